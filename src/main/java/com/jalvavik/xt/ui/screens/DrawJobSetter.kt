/*
 * Callback that stores a given draw job in shared state; the previous job is not cancelled here.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class DrawJobSetter(val drawJob: MutableState<Job?>) : (Job) -> Unit {
    override operator fun invoke(job: Job) { drawJob.value = job }
}
