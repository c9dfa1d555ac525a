/*
 * Wraps view haptic and click-sound calls for the UI and provides a Compose shake detector. The
 * detector registers an accelerometer listener only while enabled. It unregisters that listener
 * when the effect leaves composition or enabled changes. The listener keeps its own last-shake
 * time and always calls the newest onShake.
 */
package com.jalvavik.xt.ui.components

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.SoundEffectConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlin.math.sqrt

/** 触感与音效反馈，以及摇一摇检测。 */
fun hapticLight(view: View) {
    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
}

fun hapticTick(view: View) {
    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
}

fun hapticFlip(view: View) {
    view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
}

fun hapticConfirm(view: View) {
    // CONFIRM exists only from API 30 (R); older devices get LONG_PRESS instead.
    view.performHapticFeedback(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
        else HapticFeedbackConstants.LONG_PRESS
    )
}

/** A thud as the card turns onto its front or its back face. */
fun seThudFront(view: View) {
    view.playSoundEffect(SoundEffectConstants.CLICK)
    view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
}

fun seThudBack(view: View) = seThudFront(view)

private const val SHAKE_THRESHOLD_G = 2.5f
private const val SHAKE_COOLDOWN_MS = 1200L

/** 摇一摇：仅在 [enabled] 时监听加速度计；一次用力摇晃触发一次 [onShake]，之后冷却一小会儿。 */
@Composable
fun rememberShakeDetector(enabled: Boolean, onShake: () -> Unit) {
    val context = LocalContext.current
    // Held as updated state, so a new onShake lambda takes effect without re-registering the
    // listener.
    val currentOnShake by rememberUpdatedState(onShake)
    DisposableEffect(enabled) {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // When disabled or without an accelerometer, nothing is registered and disposal does
        // nothing.
        if (!enabled || manager == null || sensor == null) return@DisposableEffect onDispose { }
        val listener = object : SensorEventListener {
            // Starting one cooldown in the past lets the first shake fire: with now = 500, 500 -
            // (-1200) = 1700, which exceeds 1200.
            private var lastShakeMs = -SHAKE_COOLDOWN_MS

            override fun onSensorChanged(event: SensorEvent) {
                val (x, y, z) = event.values
                // Vector magnitude over standard gravity: at rest this is about 1, so firing needs
                // more than 2.5 g, roughly 24.5 m/s².
                val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
                val now = SystemClock.uptimeMillis()
                if (gForce > SHAKE_THRESHOLD_G && now - lastShakeMs > SHAKE_COOLDOWN_MS) {
                    lastShakeMs = now
                    currentOnShake()
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        onDispose { manager.unregisterListener(listener) }
    }
}
