package com.dranefen.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import kotlin.random.Random

// A self-contained full-screen background: the photo if chosen, otherwise
// a built-in preset scene drawn on demand.
//
// Changing preset/dim/photo invalidates the view, so it redraws right away.
class WallpaperView(context: Context) : View(context) {

    var preset = 0           // 0=sunny hills 1=space 2=ocean 3=jungle
        set(v) { field = v; invalidate() }
    var photo: Bitmap? = null
        set(v) { field = v; invalidate() }
    var dim = 0.12f          // 0..1 strength of a dark wash over the background
        set(v) { field = v; invalidate() }

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val m = Matrix()

    override fun onDraw(c: Canvas) {
        val ph = photo
        if (ph != null) {
            // center-crop the photo to fill the view
            val s = maxOf(width / ph.width.toFloat(), height / ph.height.toFloat())
            m.reset()
            m.setScale(s, s)
            m.postTranslate((width - ph.width * s) / 2f, (height - ph.height * s) / 2f)
            c.drawBitmap(ph, m, p)
        } else {
            drawPreset(c)
        }
        // The wash goes over the photo or preset alike; alpha is dim*255 clamped, e.g. 0.12 gives
        // 30.
        if (dim > 0f) {
            c.drawColor(android.graphics.Color.argb(
                (dim * 255).toInt().coerceIn(0, 255), 20, 24, 48))
        }
    }

    /**
     * Every shape shares the one Paint, so each call overwrites the colour left by the previous
     * draw.
     */
    private fun fill(color: Int): Paint = p.apply { this.color = color; style = Paint.Style.FILL }

    private fun drawPreset(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Any value other than 1, 2 or 3, including out-of-range ones, draws sunny hills.
        when (preset) {
            1 -> { // space: deep sky, stars, a planet
                c.drawColor(android.graphics.Color.parseColor("#1E2A5A"))
                // A fixed seed keeps the stars in the same places on every redraw.
                val r = Random(7)
                repeat(60) { c.drawCircle(r.nextFloat() * w, r.nextFloat() * h, 1.5f + r.nextFloat() * 3f, fill(android.graphics.Color.WHITE)) }
                c.drawCircle(w * 0.30f, h * 0.55f, w * 0.16f, fill(android.graphics.Color.parseColor("#F0932B")))
                c.drawCircle(w * 0.78f, h * 0.30f, w * 0.07f, fill(android.graphics.Color.parseColor("#A29BFE")))
            }
            2 -> { // ocean: sun, water band and a deeper wave under a sky
                c.drawColor(android.graphics.Color.parseColor("#74C0FC"))
                c.drawCircle(w * 0.75f, h * 0.35f, w * 0.13f, fill(android.graphics.Color.parseColor("#FFF3BF")))
                c.drawOval(-w * 0.5f, h * 0.60f, w * 1.10f, h * 1.20f, fill(android.graphics.Color.parseColor("#1C7ED6")))
                c.drawOval(-w * 0.10f, h * 0.70f, w * 1.60f, h * 1.30f, fill(android.graphics.Color.parseColor("#1864AB")))
            }
            3 -> { // jungle: layered green ovals
                c.drawColor(android.graphics.Color.parseColor("#B2F2BB"))
                c.drawOval(-w * 0.20f, h * 0.35f, w * 0.45f, h * 0.95f, fill(android.graphics.Color.parseColor("#2B8A3E")))
                c.drawOval(w * 0.55f, h * 0.40f, w * 1.20f, h * 1.05f, fill(android.graphics.Color.parseColor("#37B24D")))
                c.drawOval(-w * 0.30f, h * 0.75f, w * 1.30f, h * 1.25f, fill(android.graphics.Color.parseColor("#2F9E44")))
            }
            else -> { // sunny hills: the default
                c.drawColor(android.graphics.Color.parseColor("#8FD3F4"))
                c.drawCircle(w * 0.78f, h * 0.42f, w * 0.15f, fill(android.graphics.Color.parseColor("#FFD66B")))
                // Alpha is set after the colour because setting a colour also sets alpha; the next
                // fill() makes the paint opaque again.
                p.color = android.graphics.Color.WHITE; p.alpha = 215; p.style = Paint.Style.FILL
                c.drawRoundRect(w * 0.10f, h * 0.30f, w * 0.33f, h * 0.34f, 40f, 40f, p)
                c.drawOval(-w * 0.67f, h * 0.62f, w * 0.97f, h * 1.12f, fill(android.graphics.Color.parseColor("#7BCB7A")))
                c.drawOval(w * 0.10f, h * 0.69f, w * 1.69f, h * 1.19f, fill(android.graphics.Color.parseColor("#5DB86A")))
            }
        }
    }

    // Convenience: load what the user saved (preset + photo + dim) and apply.
    fun loadSaved() {
        preset = Prefs.wallPreset(context)
        // Prefs holds dim as a percent, e.g. 12 becomes 0.12.
        dim = Prefs.wallDim(context) / 100f
        // A missing or unreadable photo gives null, so the preset is drawn instead.
        photo = if (Prefs.wallUsePhoto(context)) WallpaperStore.load(context) else null
    }

    companion object {
        // Display names of the presets, by index.
        val PRESET_NAMES = listOf("Sunny hills", "Space", "Ocean", "Jungle")
    }
}
