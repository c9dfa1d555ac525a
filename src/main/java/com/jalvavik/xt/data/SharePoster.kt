/*
 * Draws a poster for one card onto a fixed 1080×1620 bitmap. It stacks layers in order: background
 * gradients, a white rounded paper panel, the card's cover image, tinted washes, a deck-name pill,
 * the title, punchline and explanation, frame strokes, and a footer that holds either a QR badge
 * or a centred signature. Colours come from the deck's palette and are turned into ARGB ints by
 * the two file-private extensions at the end. The finished bitmap is written as a PNG into a
 * "share" folder under the cache directory, and only the returned File outlives the call. The
 * typeface is created once and reused.
 */
package com.jalvavik.xt.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.jalvavik.xt.ui.theme.DeckPalette
import java.io.File
import java.io.FileOutputStream

/**
 * Renders a single JalvaVik to a shareable PNG poster and saves it into the
 * app's cache share directory.
 */
object SharePoster {

    /**
     * All layout coordinates below are absolute pixels derived from these two sizes, so changing
     * them shifts every hard-coded offset.
     */
    private const val W = 1080
    private const val H = 1620

    /**
     * Volatile so a typeface stored by one thread is seen by others. Two threads calling loadLxgw
     * together may each create one, and whichever writes last is kept.
     */
    @Volatile private var cachedLxgw: Typeface? = null

    /**
     * Builds the whole poster synchronously and returns the written PNG. With showQR false the
     * footer shows a centred signature line instead of the caption and badge.
     */
    fun render(context: Context, deck: CardDeck, card: JalvaVik, showQR: Boolean = true): File {
        val palette = DeckPalette.palette(deck.id)
        val typeface = loadLxgw(context)

        // ARGB_8888 uses 4 bytes per pixel, so this bitmap holds 1080×1620×4 = 6,998,400 bytes
        // until it is recycled after saving.
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // 0. Whole-poster background — soft version of the deck gradient.
        run {
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            bgPaint.shader = LinearGradient(
                0f, 0f, W.toFloat(), H.toFloat(),
                palette.primary.toArgbDimmed(0.42f), palette.secondary.toArgbDimmed(0.32f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawRect(0f, 0f, W.toFloat(), H.toFloat(), bgPaint)
            // soft top-right glow
            val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            // Glow centre is (842.4, 162) with radius 756. CLAMP holds the transparent end colour
            // beyond the radius, so drawing the full rect only tints the top-right area.
            glowPaint.shader = RadialGradient(
                W * 0.78f, H * 0.10f, W * 0.7f,
                palette.primary.toArgbDimmed(0.30f), 0x00FFFFFF, Shader.TileMode.CLAMP,
            )
            canvas.drawRect(0f, 0f, W.toFloat(), H.toFloat(), glowPaint)
        }

        // 1. Paper surface (white)
        val margin = 80f
        // With these values the paper spans (80, 60) to (1000, 1440), which is 920 wide and 1380
        // tall. The 180 px below it is the footer band.
        val cardTop = 60f
        // leave room for the "脚印" caption close to the bottom
        val cardBottom = H - 180f
        val frame = RectF(margin, cardTop, W - margin, cardBottom)
        val radius = 56f
        // This one rounded path clips the cover and the washes so nothing bleeds past the paper's
        // corners.
        val clipPath = Path().apply {
            addRoundRect(frame, radius, radius, Path.Direction.CW)
        }

        // soft drop shadow under paper, drawn with an opaque white fill
        val paperShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE_OPAQUE
            // The shadow layer belongs only to this paint. The fill drawn right after uses a plain
            // paint, so the shadow is cast once.
            setShadowLayer(60f, 0f, 20f, 0x55000000)
        }
        canvas.drawRoundRect(frame, radius, radius, paperShadow)
        val paper = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE_OPAQUE }
        canvas.drawRoundRect(frame, radius, radius, paper)

        // 2. Card artwork — the card's own cover illustration,
        //    NOT the deck palette gradient.
        val coverName = BackgroundCatalog.coverFor(card)
        // getIdentifier returns 0 when no drawable has that name. In that case the cover step is
        // skipped and the paper stays plain white under the washes.
        val resId = context.resources.getIdentifier(coverName, "drawable", context.packageName)
        if (resId != 0) {
            val src = BitmapFactory.decodeResource(context.resources, resId)
            val coverPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                // 0.42 × 255 = 107.1, truncated to an alpha of 107.
                alpha = (0.42f * 255f).toInt()
            }
            // CENTER_CROP: compute scale so the bitmap fully covers `frame`;
            // the rounded-rect clip hides the overflow.
            canvas.save()
            canvas.clipPath(clipPath)
            val bw = src.width.toFloat(); val bh = src.height.toFloat()
            // Example: a 1000×1000 source gives max(0.92, 1.38) = 1.38. It is drawn 1380×1380
            // centred at (540, 750), spanning x from -150 to 1230, and the clip trims the sides.
            val scale = maxOf(frame.width() / bw, frame.height() / bh)
            val drawW = bw * scale; val drawH = bh * scale
            val cx = frame.centerX(); val cy = frame.centerY()
            val dst = RectF(cx - drawW / 2f, cy - drawH / 2f, cx + drawW / 2f, cy + drawH / 2f)
            canvas.drawBitmap(src, null, dst, coverPaint)
            canvas.restore()
            // The pixels are already drawn into bmp, so the decoded source can be released at
            // once.
            src.recycle()
        }

        // 3. Tinted washes over the cover, clipped to the paper.
        canvas.save()
        // The clip stays active for all three washes and is removed at the restore below. That
        // matters because the frame stroke straddles the paper edge and the footer lies outside
        // it.
        canvas.clipPath(clipPath)
        // top wash — fairly dense
        run {
            val topPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            // Centre is (300.8, 280.8) with radius 874, so the wash is densest near the upper-left
            // third of the paper.
            topPaint.shader = RadialGradient(
                frame.left + frame.width() * 0.24f,
                frame.top + frame.height() * 0.16f,
                frame.width() * 0.95f,
                palette.primary.toArgbDimmed(0.4f), 0x00FFFFFF, Shader.TileMode.CLAMP,
            )
            canvas.drawRect(frame, topPaint)
        }
        // bottom soft accent
        run {
            val bottomPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            bottomPaint.shader = RadialGradient(
                frame.left + frame.width() * 0.82f,
                frame.top + frame.height() * 0.86f,
                frame.width() * 0.85f,
                palette.secondary.toArgbDimmed(0.30f), 0x00FFFFFF, Shader.TileMode.CLAMP,
            )
            canvas.drawRect(frame, bottomPaint)
        }
        // white veil — dense at the top of the frame, fading to transparent
        // at the centre.
        run {
            val veil = Paint(Paint.ANTI_ALIAS_FLAG)
            // The gradient runs from y = 60 to y = 750, and the middle stop falls at 60 + 0.55 ×
            // 690 = 439.5. Below the centre, CLAMP keeps the transparent end, so the lower half is
            // not veiled.
            veil.shader = LinearGradient(
                frame.centerX(), frame.top,
                frame.centerX(), frame.centerY(),
                intArrayOf(0xD8FFFFFF.toInt(), 0x68FFFFFF.toInt(), 0x00FFFFFF),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawRect(frame, veil)
        }
        canvas.restore()

        // 4. Brand chip
        val brandPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 44f
            color = Color.WHITE
            isFakeBoldText = true
            letterSpacing = 0.08f
        }
        val brandText = deck.name
        val brandWidth = brandPaint.measureText(brandText)
        val brandH = brandPaint.textSize + 38f
        // The pill is the text width plus 40 px on each side. It is 44 + 38 = 82 px tall, with its
        // top at 140.
        val brandRect = RectF(
            (W.toFloat() - brandWidth - 80f) / 2f,
            cardTop + 80f,
            (W.toFloat() + brandWidth + 80f) / 2f,
            cardTop + 80f + brandH,
        )
        val brandPillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // 封面主体暖色作整张胶囊的统一背景
            color = palette.deepAccent.toArgb()
            // 同色实底投影
            setShadowLayer(22f, 0f, 8f, palette.deepAccent.toArgbDimmed(0.45f))
        }
        // A corner radius of half the height (41) turns the rect into a full capsule.
        val radiusPill = brandRect.height() / 2f
        canvas.drawRoundRect(brandRect, radiusPill, radiusPill, brandPillPaint)
        // 一道细高光描在边缘
        val brandEdgeStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.5f
            color = 0x80FFFFFF.toInt()
        }
        canvas.drawRoundRect(brandRect, radiusPill, radiusPill, brandEdgeStroke)
        // Ascent is negative and descent positive, so subtracting their mean centres the glyph box
        // vertically. Here that is on y = 181, the pill's centre.
        val brandBaseline = brandRect.centerY() - (brandPaint.fontMetrics.ascent + brandPaint.fontMetrics.descent) / 2f
        canvas.drawText(brandText, (W.toFloat() - brandWidth) / 2f, brandBaseline, brandPaint)

        // 5. Title (with ruler-style accent lines)
        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 50f
            color = INK_SOFT
            isFakeBoldText = true
        }
        val titleText = card.title
        val titleWidth = titlePaint.measureText(titleText)
        // Title baseline sits a fixed 90px below the brand chip.
        val titleY = brandRect.bottom + 90f
        val titleX = (W.toFloat() - titleWidth) / 2f
        // Short hairlines flanking the title
        val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = INK_FAINT
            strokeWidth = 2.4f
        }
        val rulerPad = 26f
        val rulerLen = 64f
        // This is 312 − 50/2.4 ≈ 291.2, roughly mid-height of the glyphs above the baseline. Both
        // hairlines sit there, each 64 px long and 26 px clear of the text.
        val ruleY = titleY - titlePaint.textSize / 2.4f
        canvas.drawLine(titleX - rulerPad - rulerLen, ruleY, titleX - rulerPad, ruleY, rule)
        canvas.drawText(titleText, titleX, titleY, titlePaint)
        canvas.drawLine(titleX + titleWidth + rulerPad, ruleY, titleX + titleWidth + rulerPad + rulerLen, ruleY, rule)

        // 6. Punchline
        val punchPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 74f
            color = INK_QUARTZ
            isFakeBoldText = true
        }
        val punchClean = formatPoeticLines(card.punchline)
        val punchInner = 120f
        // 1080 − 240 − 276 = 564 px of wrap width. Drawn from x = 340, the text ends at 904,
        // inside the paper's right edge at 1000.
        val punchWidth = (W.toFloat() - 2f * punchInner - 276f).toInt().coerceAtLeast(200)
        // StaticLayout wraps the text to punchWidth. setLineSpacing(32f, 1f) adds 32 px to every
        // line on top of the font's own height.
        val punchLayout = StaticLayout.Builder.obtain(punchClean, 0, punchClean.length, punchPaint, punchWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(32f, 1f)
            .build()
        // Punchline top is 312 + 180 = 492.
        val punchTop = titleY + 180f
        canvas.save()
        canvas.translate(punchInner + 220f, punchTop)
        punchLayout.draw(canvas)
        canvas.restore()

        // 7. Explanation — separated by a hairline divider
        val divY = punchTop + punchLayout.height + 50f
        val divider = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.deepAccent.toArgbDimmed(0.55f)
            strokeWidth = 4f
        }
        canvas.drawLine(punchInner + 220f, divY, punchInner + 220f + 72f, divY, divider)

        val explPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 44f
            color = INK_SOFT
        }
        val explClean = formatPoeticLines(card.explanation)
        // 1080 − 240 − 220 − 70 = 550 px of wrap width. The text shares the same left edge at x =
        // 340 as the punchline and divider.
        val explWidth = (W.toFloat() - 2f * punchInner - 220f - 70f).toInt().coerceAtLeast(200)
        val explLayout = StaticLayout.Builder.obtain(explClean, 0, explClean.length, explPaint, explWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(30f, 1f)
            .build()
        val explTop = divY + 40f
        canvas.save()
        canvas.translate(punchInner + 220f, explTop)
        explLayout.draw(canvas)
        canvas.restore()

        // 8. Inner border hairline.
        val innerFrame = RectF(frame.left + 8f, frame.top + 8f, frame.right - 8f, frame.bottom - 8f)
        val innerHairline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.6f
            color = 0x45FFFFFF
        }
        canvas.drawRoundRect(innerFrame, radius - 8f, radius - 8f, innerHairline)

        // 9. Gradient frame stroke (deck-tinted accent)
        val gradientStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 4f
            // The gradient runs diagonally from the paper's top-left to its bottom-right, shifting
            // the stroke toward the deck accent at the lower right.
            shader = LinearGradient(
                frame.left, frame.top, frame.right, frame.bottom,
                intArrayOf(FRAME_STROKE_START, palette.deepAccent.toArgbDimmed(0.45f)),
                floatArrayOf(0f, 1f), Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRoundRect(frame, radius, radius, gradientStroke)

        // 10. Signature footer (outside paper).
        //     - showQR=true（默认）→ left: 心卡 brand + 扫码下载 hint，
        //       right: 入口二维码徽章。
        //     - showQR=false → 中央 JalvaVik 字印。
        if (showQR) {
            val cap = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                textSize = 40f
                color = palette.deepAccent.toArgbDimmed(0.90f)
                isFakeBoldText = true
                letterSpacing = 0.18f
            }
            val sub = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                textSize = 24f
                color = INK_MUTED
                letterSpacing = 0.15f
            }
            val leftX = margin + 30f
            // (1440 + 1550) / 2 + 21 = 1516 for the caption baseline. The sub-line sits 38 px
            // lower at 1554.
            val capBaseline = (cardBottom + H - 70f) / 2f + 21f
            canvas.drawText("心卡 JalvaVik", leftX, capBaseline, cap)
            canvas.drawText("扫码下载这一句话", leftX, capBaseline + 38f, sub)
            // The badge's left edge is 1080 − 80 − 30 − 160 = 810. It spans y from 1458 to 1618,
            // just inside the 1620 canvas bottom.
            drawQrBadge(canvas, W - margin - 30f - QR_BADGE_SIZE, capBaseline - 58f, QR_BADGE_SIZE, palette)
        } else {
            val footer = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                textSize = 32f
                color = palette.deepAccent.toArgbDimmed(0.80f)
                isFakeBoldText = true
                letterSpacing = 0.30f
            }
            val footerText = "·  心卡 JalvaVik  ·"
            val footerWidth = footer.measureText(footerText)
            canvas.drawText(
                footerText,
                (W.toFloat() - footerWidth) / 2f,
                (cardBottom + H - 70f) / 2f + 35f,
                footer,
            )
        }

        // save to cache share dir (auto-cleanup older than 10 min)
        val dir = File(context.cacheDir, "share")
        dir.mkdirs()
        // listFiles returns null if the folder can't be listed, and the safe call then skips
        // pruning. Pruning runs before the new file is written, so the file returned by this call
        // is never removed here.
        dir.listFiles()?.forEach { f ->
            if (System.currentTimeMillis() - f.lastModified() > 10 * 60 * 1000L) f.delete()
        }
        // The millisecond timestamp in the name keeps repeated shares of the same card from
        // overwriting each other.
        val out = File(dir, "card_${card.id}_${System.currentTimeMillis()}.png")
        // PNG is lossless, so the quality argument has no effect. use closes the stream even if
        // compress throws.
        FileOutputStream(out).use { fos -> bmp.compress(Bitmap.CompressFormat.PNG, 100, fos) }
        // After compressing, the bitmap's memory is freed. Callers get only the file.
        bmp.recycle()
        return out
    }

    private fun loadLxgw(context: Context): Typeface {
        // Once cached, later calls skip reading the asset.
        cachedLxgw?.let { return it }
        val tf = Typeface.createFromAsset(context.assets, "fonts/LXGWWenKai-Regular.ttf")
        cachedLxgw = tf
        return tf
    }

    /**
     * Deck-tinted QR badge: white rounded card on the lower-right of the footer,
     * with a QR code of `QR_URL` tinted from deepAccent to primary.
     */
    private fun drawQrBadge(canvas: Canvas, x: Float, y: Float, size: Float, palette: DeckPalette) {
        // Draws the white card three times: once with its shadow, once as a plain fill, and once
        // as an edge stroke.
        val rect = RectF(x, y, x + size, y + size)
        val r = 24f
        // white card with soft shadow
        val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            setShadowLayer(22f, 0f, 6f, palette.deepAccent.toArgbDimmed(0.30f))
        }
        canvas.drawRoundRect(rect, r, r, shadow)
        val cardFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawRoundRect(rect, r, r, cardFill)
        val cardStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.5f
            color = palette.deepAccent.toArgbDimmed(0.25f)
        }
        canvas.drawRoundRect(rect, r, r, cardStroke)

        val padding = 16f
        // With the 160 px badge and 16 px padding, the code area is 128 px square.
        val innerSize = size - 2f * padding
        // Error correction H and zero margin are requested, so the white card's padding serves as
        // the quiet zone.
        val bits = MultiFormatWriter().encode(
            QR_URL,
            BarcodeFormat.QR_CODE,
            200, 200,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                EncodeHintType.MARGIN to 0,
            ),
        )
        val cells = bits.width
        // cells is the matrix width, not the module count. When the matrix comes back 200 wide,
        // each bit maps to 128 / 200 = 0.64 px.
        val cellPx = innerSize / cells
        val qrPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // One shader spans the whole inner square. Each cell takes its colour from where it
            // sits, so the code fades diagonally as one piece.
            shader = LinearGradient(
                x + padding, y + padding,
                x + padding + innerSize, y + padding + innerSize,
                palette.deepAccent.toArgb(), palette.primary.toArgb(),
                Shader.TileMode.CLAMP,
            )
        }
        val ox = x + padding
        val oy = y + padding
        for (iy in 0 until bits.height) {
            for (ix in 0 until bits.width) {
                // Unset bits are skipped, so the white card shows through as the light modules.
                if (!bits.get(ix, iy)) continue
                canvas.drawRect(
                    ox + ix * cellPx,
                    oy + iy * cellPx,
                    ox + (ix + 1) * cellPx,
                    oy + (iy + 1) * cellPx,
                    qrPaint,
                )
            }
        }
    }

    private const val QR_URL = "https://jalvavik-app.example/privacy/"
    /**
     * Side length in pixels of the square badge. Its footer position and inner code size are both
     * derived from it.
     */
    private const val QR_BADGE_SIZE = 160f
    // Solid opaque white used for the paper card and its shadow layer.
    private const val WHITE_OPAQUE = 0xFFFFFFFF.toInt()
    private const val FRAME_STROKE_START = 0xE6FFFFFF.toInt()  // ~90% white, start of the frame stroke gradient
    /**
     * This ink is shared by the title and the explanation text.
     */
    private const val INK_SOFT = 0xFF6B6770.toInt()
    private const val INK_FAINT = 0xFFA6A1A8.toInt()
    private const val INK_QUARTZ = 0xFF24222C.toInt()
    private const val INK_MUTED = 0xFF9A969E.toInt()
}

/** Compose Color → Android Color Int (ARGB). */
private fun androidx.compose.ui.graphics.Color.toArgb(): Int {
    // Each channel in 0..1 is scaled to 0..255 and truncated rather than rounded, so red 0.5
    // becomes 127. The mask keeps each channel in one byte before packing.
    val a = (alpha * 255f).toInt() and 0xFF
    val r = (red * 255f).toInt() and 0xFF
    val g = (green * 255f).toInt() and 0xFF
    val b = (blue * 255f).toInt() and 0xFF
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}

/** Compose Color with its alpha scaled by [alphaScale] → Android Color Int. */
private fun androidx.compose.ui.graphics.Color.toArgbDimmed(alphaScale: Float): Int {
    // Only alpha is scaled, so colours fade toward whatever lies beneath instead of darkening. For
    // example, alpha 1 with a scale of 0.42 gives 107, while RGB stay unchanged.
    val a = ((alpha * alphaScale) * 255f).toInt() and 0xFF
    val r = (red * 255f).toInt() and 0xFF
    val g = (green * 255f).toInt() and 0xFF
    val b = (blue * 255f).toInt() and 0xFF
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}
