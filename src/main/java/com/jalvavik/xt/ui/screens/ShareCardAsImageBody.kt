package com.jalvavik.xt.ui.screens

import android.content.Context
import com.jalvavik.xt.data.JalvaVik
import java.io.File

/** Coroutine body used when sharing a card as an image: hands the rendered file to the share intent. */
suspend fun shareCardAsImageBody(ctx: Context, file: File, card: JalvaVik) {
    // The file must already hold the rendered image; nothing is drawn here.
    launchShareIntent(ctx, file, card)
}
