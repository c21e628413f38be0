package com.dranefen.launcher

import android.app.Activity

/**
 * An entry for a kid activity: its key, label, tint, icon, category and
 * the Activity class behind it.
 */
data class KidAct(
    val id: String,
    val name: String,
    val color: Int,
    val icon: String,            // IconView key
    val category: String,
    val cls: Class<out Activity>,
    val emoji: String = "",
)
