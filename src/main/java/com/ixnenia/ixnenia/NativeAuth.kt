package com.ixnenia.ixnenia

import android.content.Context

/** What the app stored after sign-in: SharedPreferences "native_auth", keys "access" and "api_base".
 * No address is built in: with no base stored, a request built on it fails. */
object NativeAuth {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("native_auth", Context.MODE_PRIVATE)

    /** The Bearer token, or null when none is stored. */
    fun access(ctx: Context): String? = prefs(ctx).getString("access", null)

    fun apiBase(ctx: Context): String = prefs(ctx).getString("api_base", null) ?: ""
}
