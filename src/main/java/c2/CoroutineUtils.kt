/*
 * Runs a suspend lambda at once on the calling thread instead of dispatching it, then routes its
 * immediate outcome: runBlockUndispatched resumes a completion continuation, and awaitInScope
 * passes it through the scope's afterResume. The suppression allows calls to the internal
 * thread-context functions of kotlinx.coroutines.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package c2

import b2.JobScope
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

import W1.Failed
import W1.UNDEFINED
import W1.unboxState

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

fun runBlockUndispatched(
    block: suspend (Any?) -> Any?, receiver: Any?, completion: Continuation<Any?>
) {
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val ctx = completion.context
        // Installs the context's thread-local elements for the call, and the finally block
        // restores them even when the block throws.
        val oldState = updateThreadContext(ctx, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(ctx, oldState)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes the completion itself later, so resuming it here as well would
    // complete it twice.
    if (result !== COROUTINE_SUSPENDED) {
        actualCompletion.resumeWith(Result.success(result))
    }
}

fun JobScope.awaitInScope(receiver: Any?, block: suspend (Any?) -> Any?): Any? {
    val result = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        // A thrown error becomes a Failed value, so it goes through afterResume like any other
        // result instead of escaping here.
        Failed(e)
    }
    if (result !== COROUTINE_SUSPENDED) {
        val afterResume = afterResume(result)
        return if (afterResume === UNDEFINED) COROUTINE_SUSPENDED else
            if (afterResume is Failed) throw afterResume.cause else unboxState(afterResume)
    } else {
        return result
    }
}
