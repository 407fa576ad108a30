package W1

/** The state of a block that threw. */
class Failed(val cause: Throwable)

/** Marks a state that is not known yet. */
object UNDEFINED

/** The value that a completed state holds; states are not boxed here. */
fun unboxState(state: Any?): Any? = state
