// Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks), part of the
// location stand-in: the result of FusedLocationProviderClient.requestLocationUpdates, already
// settled; a failure reaches each failure listener on the request's looper.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

class Task(private val failure: Exception?, looper: Looper) {
    private val handler = Handler(looper)

    fun addOnFailureListener(listener: OnFailureListener): Task = apply {
        failure?.let { handler.post { listener.onFailure(it) } }
    }
}
