package com.dranefen.launcher

import android.content.Context
import android.widget.Button
import android.widget.TextView

// The f(context, …) form of the Ui.kt and I18n.kt extensions, which many screens call. Kotlin
// can't hold both forms of one name in a single file, so these stand here.
fun tr(c: Context, en: String): String = c.tr(en)
fun isHindi(c: Context): Boolean = c.isHindi()
fun ageLevel(c: Context): Int = c.ageLevel()
fun dp(c: Context, v: Int): Int = c.dp(v)
fun dpF(c: Context, v: Float): Float = c.dpF(v)
fun label(c: Context, text: String, size: Float, color: Int = Palette.INK, bold: Boolean = false): TextView =
    c.label(text, size, color, bold)
fun kidButton(c: Context, text: String, color: Int, size: Float = 22f, onClick: (Button) -> Unit): Button =
    c.kidButton(text, color, size, onClick)
