package com.google.android.gms.tasks

/** Stand-in for Play services' Task (play-services-tasks): one that is already complete. */
class Task<TResult> internal constructor(
    val result: TResult?,
    val exception: Exception?,
    val isCanceled: Boolean,
) {
    val isSuccessful: Boolean get() = !isCanceled && exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> = apply { listener.onComplete(this) }
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
