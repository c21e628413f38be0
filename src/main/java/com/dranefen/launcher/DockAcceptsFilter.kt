package com.dranefen.launcher

/** The dock accepts only keys starting with "act:" or "fav:". */
internal object DockAcceptsFilter : (String) -> Boolean {
    /**
     * The match is case-sensitive, so "ACT:" or an empty key is rejected.
     */
    override fun invoke(key: String): Boolean =
        key.startsWith("act:") || key.startsWith("fav:")
}
