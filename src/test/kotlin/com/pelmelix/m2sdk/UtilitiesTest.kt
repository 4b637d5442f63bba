/*
 * Tests three helpers: runTimeoutJobBlock's delay, job cancelling and error routing, runBlock, and
 * PrefixStripper.
 */
package com.pelmelix.m2sdk

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    @Test
    fun runTimeoutJobBlockRunsTheBlockThenCancelsTheJob() = runBlocking {
        val job = Job()
        val ran = mutableListOf<String>()
        val start = System.currentTimeMillis()
        // With a 50 ms timeout, the block runs only after at least 50 ms, and then the job held in
        // the ref is cancelled.
        runTimeoutJobBlock(50, { ran += "late" }, null, Ref.ObjectRef<Job?>().apply { element = job })
        assertTrue(System.currentTimeMillis() - start >= 50)
        assertTrue(job.isCancelled)
        // A null timeout runs the block at once, even with an empty ref.
        runTimeoutJobBlock(null, { ran += "now" }, null, Ref.ObjectRef())
        assertEquals(listOf("late", "now"), ran)
    }

    @Test
    fun runTimeoutJobBlockHandsExceptionsToOnError() = runBlocking {
        val errors = mutableListOf<Throwable>()
        runTimeoutJobBlock(null, { error("broken") }, { errors += it }, Ref.ObjectRef())
        // With no onError, the exception is swallowed and the test goes on.
        runTimeoutJobBlock(null, { error("ignored") }, null, Ref.ObjectRef())
        assertEquals(listOf("broken"), errors.map { it.message })
    }

    @Test
    fun runBlockAndPrefixStripper() {
        var ran = false
        runBlocking { runBlock { ran = true } }
        assertTrue(ran)
        // PrefixStripper drops the first three characters: "abcdef" → "def", "abc" → "", and "ab"
        // throws.
        assertEquals("def", PrefixStripper("abcdef")())
        assertEquals("", PrefixStripper("abc")())
        assertTrue(runCatching { PrefixStripper("ab")() }.exceptionOrNull() is StringIndexOutOfBoundsException)
    }
}
