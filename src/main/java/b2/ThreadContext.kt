@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package b2

import kotlin.coroutines.CoroutineContext

/** Installs the context's ThreadContextElements on this thread; returns what restore needs. */
fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? =
    kotlinx.coroutines.internal.updateThreadContext(context, countOrElement)

/** Puts back the thread's state from before updateThreadContext. */
fun restoreThreadContext(context: CoroutineContext, oldState: Any?) =
    kotlinx.coroutines.internal.restoreThreadContext(context, oldState)
