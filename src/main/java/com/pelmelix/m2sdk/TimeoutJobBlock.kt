/*
 * Runs block after an optional delay, logs and reports any Exception it throws, then cancels the
 * Job held in jobRef. A null timeoutMillis skips the delay. Cancellation during the delay escapes
 * before block runs. Exceptions from block, CancellationException included, are caught and never
 * rethrown.
 */
package com.pelmelix.m2sdk

import com.pelmelix.m2sdk.logger.M2SDKLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.runTimeoutJobBlock(
    timeoutMillis: Long?,
    block: suspend CoroutineScope.() -> Unit,
    onError: ((Throwable) -> Unit)?,
    jobRef: Ref.ObjectRef<Job?>
) {
    timeoutMillis?.let {
        delay(it)
    }
    try {
        block()
    } catch (exception: Exception) {
        M2SDKLogger.getLogger().e(
            "executeMNSIJob TRYBLOCK EXCEPTION ",
            exception.stackTraceToString()
        )

        // onError gets the same exception after fillInStackTrace has replaced its trace with the
        // current one; the log above keeps the original trace.
        onError?.let { error ->
            error(
                exception.fillInStackTrace()
            )
        }
    }
    /**
     * It makes sure the job is cancelled after the block is done.
     */
    jobRef.element?.cancel()
}
