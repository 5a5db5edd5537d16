// Stand-in for Play services Tasks: each task is already complete.
package com.google.android.gms.tasks

class Task<T> private constructor(val result: T?, val exception: Exception?) {
    fun <R> continueWithTask(next: (Task<T>) -> Task<R>): Task<R> =
        try { next(this) } catch (e: Exception) { failed(e) }

    fun addOnSuccessListener(listener: (T?) -> Unit): Task<T> {
        if (exception == null) listener(result)
        return this
    }

    companion object {
        fun <T> done(result: T) = Task(result, null)
        fun <T> failed(e: Exception) = Task<T>(null, e)
    }
}
