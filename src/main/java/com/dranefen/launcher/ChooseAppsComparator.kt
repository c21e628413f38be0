/*
 * Sorts pairs by their second element, a String label, ignoring case through Locale.ROOT
 * lowercasing.
 */
package com.dranefen.launcher

import java.util.Locale

internal class ChooseAppsComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val la = (a as Pair<*, *>).second as String
        val lb = (b as Pair<*, *>).second as String
        return compareValues(la.lowercase(Locale.ROOT), lb.lowercase(Locale.ROOT))
    }
}
