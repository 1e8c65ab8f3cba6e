/*
 * Opens one private SharedPreferences file named from the package name, so every caller reads and
 * writes the same store.
 */
package com.alrevel.device_rental

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's private preferences, shared by every component under one name.
 */
object SecurePreferences {
    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
}
