// Stand-in for Play services' Task: the outcome is known when the task is made, so listeners
// run at once on the caller's thread.
package com.google.android.gms.tasks

class Task<T> private constructor(private val value: T?, private val failure: Exception?) {
    companion object {
        fun <T> of(compute: () -> T): Task<T> =
            try { Task(compute(), null) } catch (e: Exception) { Task(null, e) }
    }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { if (failure == null) listener(value as T) }

    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { failure?.let(listener) }
}
