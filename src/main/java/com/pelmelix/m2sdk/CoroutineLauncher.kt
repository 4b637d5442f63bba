package com.pelmelix.m2sdk

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object CoroutineLauncher {
    internal var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Runs the block in the background; an exception it throws is logged, not rethrown. */
    fun launch(block: suspend CoroutineScope.() -> Unit) {
        val jobRef = Ref.ObjectRef<Job?>()
        jobRef.element = scope.launch { runTimeoutJobBlock(null, block, null, jobRef) }
    }
}
