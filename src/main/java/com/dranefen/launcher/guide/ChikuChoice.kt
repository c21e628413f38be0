package com.dranefen.launcher.guide

/** A button offered at the end of a [ChikuFloat.say]. */
class ChikuChoice(val text: String, val color: Int, val onTap: () -> Unit)
