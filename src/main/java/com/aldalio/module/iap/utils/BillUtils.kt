/*
 * Gates debug and error logging behind one compile-time switch and stores the user's premium flag
 * and purchase token in the app's default SharedPreferences. Other classes read and write these
 * values through the setter/getter pairs, using any Context.
 */
package com.aldalio.module.iap.utils

import android.content.Context
import android.util.Log

import androidx.preference.PreferenceManager

object BillUtils {
    /**
     * Setting this to false turns both d and e into no-ops.
     */
    private const val ENABLED = true
    private const val TAG = "MyLog"
    private const val IS_PREMIUM_USER = "IS_PREMIUM_USER"
    private const val PURCHASE_TOKEN = "PURCHASE_TOKEN"

    fun d(tag: String, debug: String?) {
        // Null messages are skipped because Log.d needs a non-null message.
        if (ENABLED && debug != null) {
            Log.d("$TAG:$tag", debug)
        }
    }

    fun e(tag: String, error: String?) {
        if (ENABLED && error != null) {
            Log.e("$TAG:$tag", error)
        }
    }

    /**
     * apply() writes to disk in the background, but the in-memory value is updated at once, so a
     * following isPremiumUser call already sees it.
     */
    fun setPremiumUser(context: Context, premium: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putBoolean(IS_PREMIUM_USER, premium)
            .apply()
    }

    fun isPremiumUser(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_PREMIUM_USER, false)
    }

    fun setPurchaseToken(context: Context, token: String) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString(PURCHASE_TOKEN, token)
            .apply()
    }

    /**
     * Falls back to the given default when no token was ever stored.
     */
    fun getPurchaseToken(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PURCHASE_TOKEN, "")
    }
}
