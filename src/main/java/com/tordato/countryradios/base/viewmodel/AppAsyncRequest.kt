/*
 * Models an asynchronous request as loading, failed with a cause, or succeeded with untyped data.
 */
package com.tordato.countryradios.base.viewmodel

sealed interface AppAsyncRequest {

    data object Loading : AppAsyncRequest
    data class Failed(val throwable: Throwable) : AppAsyncRequest {
        constructor(message: String) : this(RuntimeException(message));
    }
    data class Success(val data: Any) : AppAsyncRequest

}
