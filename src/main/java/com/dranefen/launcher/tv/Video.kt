package com.dranefen.launcher.tv

/** One video. */
data class Video(
    val id: String,
    val title: String,
    val channelId: String,
    val channelTitle: String,
    val published: Long,
    val isShort: Boolean,
)
