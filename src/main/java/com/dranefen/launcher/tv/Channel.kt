package com.dranefen.launcher.tv

/** One channel the parent added; stored as JSON {"id","title"}. */
data class Channel(val id: String, val title: String)
