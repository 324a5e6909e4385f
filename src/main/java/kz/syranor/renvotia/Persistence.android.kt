/*
 * Stores string values by key in a private SharedPreferences file, doing each read and write on
 * the IO dispatcher.
 */
package kz.syranor.renvotia

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stays null until initAndroidPersistence runs; until then saves and clears do nothing and loads
 * return null.
 */
private var androidPrefs: SharedPreferences? = null

fun initAndroidPersistence(context: Context) {
    androidPrefs = context.applicationContext.getSharedPreferences("renvotia_state", Context.MODE_PRIVATE)
}

suspend fun persistSave(key: String, value: String) = withContext(Dispatchers.IO) {
    androidPrefs?.edit()?.putString(key, value)?.apply()
}

suspend fun persistLoad(key: String): String? = withContext(Dispatchers.IO) {
    androidPrefs?.getString(key, null)
}

suspend fun persistClear(key: String) = withContext(Dispatchers.IO) {
    androidPrefs?.edit()?.remove(key)?.apply()
}
