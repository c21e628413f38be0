/*
 * Fixed colour set, parsed once from hex strings when the object is first used; LIGHT is plain
 * white and needs no parsing.
 */
package com.dranefen.launcher

import android.graphics.Color

object Palette {
    val BG = Color.parseColor("#FFF8EC")        // screen background (warm cream)
    val INK = Color.parseColor("#2D3436")       // text
    val PURPLE = Color.parseColor("#6C5CE7")
    val BLUE = Color.parseColor("#0984E3")
    val GREEN = Color.parseColor("#00B894")
    val ORANGE = Color.parseColor("#E17055")
    val PINK = Color.parseColor("#E84393")
    val YELLOW = Color.parseColor("#FDCB6E")
    val TEAL = Color.parseColor("#00CEC9")
    val RED = Color.parseColor("#D63031")
    val LIGHT = Color.WHITE
}
