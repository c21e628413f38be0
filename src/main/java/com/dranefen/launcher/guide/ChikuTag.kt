/*
 * Each tag sets the bubble colour plus the chip's fill and text colours. NONE has an empty label
 * and zero chip colours, and buildBubble draws no chip for it.
 */
package com.dranefen.launcher.guide

import android.graphics.Color

enum class ChikuTag(val label: String, val bubble: Int, val chipBg: Int, val chipFg: Int) {
    NONE("", Color.WHITE, 0, 0),
    HINT("💡 Hint", Color.parseColor("#FFF8E1"), Color.parseColor("#FFE7A3"), Color.parseColor("#8A5A00")),
    WHY("✅ Why", Color.parseColor("#EEFCF6"), Color.parseColor("#C6F3E3"), Color.parseColor("#00704F")),
    HOW("❓ How to play", Color.WHITE, Color.parseColor("#E8E5FF"), Color.parseColor("#5A4BD6")),
}
