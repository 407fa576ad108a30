package b2

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** The continuation that a block run in a scope completes; it hands the result on to the caller's. */
open class JobScope(private val uCont: Continuation<Any?>) : Continuation<Any?> {
    override val context: CoroutineContext get() = uCont.context

    override fun resumeWith(result: Result<Any?>) = uCont.resumeWith(result)

    /** The state the scope completes with; a scope that must still wait gives W1.UNDEFINED. */
    open fun afterResume(state: Any?): Any? = state
}
