/*
 * Checks two coroutine helpers against a continuation that only records its result.
 * runBlockUndispatched must run its block at once on the calling thread with the completion's
 * context installed, then restore the thread-local. It must pass a value or a throw to the
 * completion, but nothing when the block suspends. awaitInScope must return the value, rethrow the
 * throw, or give the suspension marker.
 */
package c2

import b2.JobScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.asContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class CoroutineUtilsTest {
    /**
     * Installed through asContextElement, it reads "inside" only while a block runs in that
     * context; outside it stays null.
     */
    private val local = ThreadLocal<String>()

    private class Completion(override val context: CoroutineContext) : Continuation<Any?> {
        var result: Result<Any?>? = null
        override fun resumeWith(result: Result<Any?>) { this.result = result }
    }

    /**
     * Never resumes its continuation, so a block ending here stays suspended for good and its
     * completion's result stays null.
     */
    private suspend fun suspended(): Any? = suspendCoroutineUninterceptedOrReturn { COROUTINE_SUSPENDED }

    @Test fun runBlockUndispatchedRunsAtOnceWithTheContextInstalled() {
        val completion = Completion(local.asContextElement("inside"))
        var seen: Pair<String?, Thread>? = null
        runBlockUndispatched({ _ -> seen = local.get() to Thread.currentThread(); 42 }, null, completion)
        assertEquals("inside" to Thread.currentThread(), seen)
        assertNull(local.get())
        assertEquals(Result.success(42), completion.result)

        val boom = IllegalStateException("boom")
        runBlockUndispatched({ _ -> throw boom }, null, completion)
        assertNull(local.get())
        assertSame(boom, completion.result!!.exceptionOrNull())

        val untouched = Completion(local.asContextElement("inside"))
        runBlockUndispatched({ _ -> suspended() }, null, untouched)
        assertNull(untouched.result)
    }

    @Test fun awaitInScopeGivesTheValueRethrowsOrSuspends() {
        val scope = JobScope(Completion(local.asContextElement("inside")))
        assertEquals(7, scope.awaitInScope(null) { 7 })
        assertThrows(IllegalStateException::class.java) { scope.awaitInScope(null) { throw IllegalStateException() } }
        assertSame(COROUTINE_SUSPENDED, scope.awaitInScope(null) { suspended() })
    }
}
