/*
 * Key predicate that returns true for every key, filtering nothing.
 */
package com.dranefen.launcher

/** Accepts every key. */
internal object AlwaysTrueFilter : (String) -> Boolean {
    override fun invoke(key: String): Boolean = true
}
