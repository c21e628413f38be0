/*
 * Holds one tappable entry: its key, display name, icon view and tap callback.
 */
package com.dranefen.launcher

import android.view.View

data class Item(val key: String, val name: String, val icon: View, val onTap: () -> Unit)
