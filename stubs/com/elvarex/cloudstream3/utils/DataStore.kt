// Stand-in for the provider API's key store (com.elvarex.cloudstream3.utils.DataStore): JSON values in SharedPreferences.
package com.elvarex.cloudstream3.utils

import android.content.Context
import android.content.SharedPreferences
import com.elvarex.cloudstream3.mapper
import com.fasterxml.jackson.core.type.TypeReference

object DataStore {
    fun getSharedPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("data_store", Context.MODE_PRIVATE)

    /** The value stored as JSON under [path], or null. */
    inline fun <reified T> Context.getKey(path: String): T? =
        getSharedPrefs(this).getString(path, null)?.let { mapper.readValue(it, object : TypeReference<T>() {}) }
}
