/*
 * Orders app entries alphabetically by name, lowercasing both names so letter case never affects
 * the order.
 */
package com.dranefen.launcher

/** Compares AppEntry by name, case-insensitively. */
internal class AppNameComparator : Comparator<MainActivity.AppEntry> {
    override fun compare(a: MainActivity.AppEntry, b: MainActivity.AppEntry): Int = a.name.lowercase().compareTo(b.name.lowercase())
}
