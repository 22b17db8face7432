/*
 * Reads and writes typed values in SharedPreferences. The file is either one named after the
 * calling Activity's or Fragment's simple class name, or the shared "config" file opened from the
 * application context. Every path ends in get or put, which choose the SharedPreferences call from
 * the runtime type of the default or the value. Writes are queued with apply, so they return
 * before the data reaches disk.
 */
package ru.rentaza.installer.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.Fragment

/**
 * 数据存取工具
 */
object SPUtils {

    private const val USER = "config"

    //	--------------------------	私有数据	----------------------------

    fun <T> Activity.privateGet(key: String, defValue: T): T {
        // The file name is only the simple class name, so two classes with the same simple name in
        // different packages share one file.
        return get(getSharedPreferences(this.javaClass.simpleName, Context.MODE_PRIVATE), key, defValue)
    }

    fun <T> Fragment.privateGet(key: String, defValue: T): T {
        // context!! throws if the Fragment is not attached.
        return get(context!!.getSharedPreferences(this.javaClass.simpleName, Context.MODE_PRIVATE), key, defValue)
    }

    fun <T> Activity.privateSet(key: String, value: T) {
        put(getSharedPreferences(this.javaClass.simpleName, Context.MODE_PRIVATE), key, value)
    }

    fun <T> Fragment.privateSet(key: String, value: T) {
        put(context!!.getSharedPreferences(this.javaClass.simpleName, Context.MODE_PRIVATE), key, value)
    }

    //	--------------------------	全局通用数据	----------------------------

    @Suppress("UNCHECKED_CAST")
    fun <T> Context.get(key: String, defValue: T): T {
        // applicationContext makes every caller's Context open the same file.
        val mShareConfig = applicationContext.getSharedPreferences(USER, Context.MODE_PRIVATE)
        return get(mShareConfig, key, defValue)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(mShareConfig: SharedPreferences, key: String, defValue: T): T {
        // The branch follows defValue's runtime type, so get(prefs, "n", 0) reads an Int. A null
        // default, or one of an unhandled type such as Double, is returned without reading.
        when (defValue) {
            is String -> return mShareConfig.getString(key, defValue) as T
            is Long -> return mShareConfig.getLong(key, defValue) as T
            is Boolean -> return mShareConfig.getBoolean(key, defValue) as T
            is Int -> return mShareConfig.getInt(key, defValue) as T
            is Float -> return mShareConfig.getFloat(key, defValue) as T
            else -> return defValue
        }
    }

    fun <T> Context.set(key: String, value: T) {
        val mShareConfig = applicationContext.getSharedPreferences(USER, Context.MODE_PRIVATE)
        put(mShareConfig, key, value)
    }

    fun <T> put(
        mShareConfig: SharedPreferences,
        key: String,
        value: T
    ) {
        mShareConfig.edit().run {
            // A null value or one of an unhandled type matches no branch, so apply commits an
            // empty edit.
            when (value) {
                is String -> {
                    // Leading and trailing characters at or below space are stripped, so "  ab "
                    // is stored as "ab".
                    putString(key, value.trim { it <= ' ' })
                }
                is Long -> putLong(key, value)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Float -> putFloat(key, value)
            }
            apply()
        }
    }
}
