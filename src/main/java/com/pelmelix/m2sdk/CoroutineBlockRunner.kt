/*
 * Runs the given suspending block directly in the receiving coroutine scope.
 */
package com.pelmelix.m2sdk

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.runBlock(block: suspend CoroutineScope.() -> Unit) {
    block()
}
