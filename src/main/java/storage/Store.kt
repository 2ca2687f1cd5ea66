/*
 * Wraps the private store preferences file; init must run before prefs is read, or lateinit
 * throws. putString commits on the IO dispatcher and returns after the write.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object store {
    lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE)
    }

    suspend fun putString(key: String, value: String) {
        withContext(Dispatchers.IO) { prefs.edit().putString(key, value).commit() }
    }
}
