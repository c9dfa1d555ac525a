package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

/**
 * Keeps the job in state so a later dispose can cancel it.
 */
internal class DrawJobSetter(val drawJob: MutableState<Job?>) : (kotlinx.coroutines.Job) -> Unit {
    override operator fun invoke(it: kotlinx.coroutines.Job) { drawJob.value = it }
}
