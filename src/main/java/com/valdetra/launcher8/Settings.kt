/*
 * Stores each list as one string of flattened components joined by ";". Writes go through apply()
 * without waiting, and every read parses the string again.
 */
package com.valdetra.launcher8

import android.content.ComponentName
import android.content.Context

/**
 * The launcher's kept choices: ordered lists of components in SharedPreferences, one list per key.
 */
class Settings(context: Context) {

    companion object {
        const val PREFERENCES_NAME = "LauncherSettings"
        const val KEY_COMMON_APPS_NAME = "common_apps"
        const val KEY_EMBEDDED_APPS_NAME = "embedded_apps"
        private const val SEPARATOR = ";"
    }

    private val preferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * The components kept under key, in the order they were saved; empty when nothing is kept.
     */
    fun getComponentNames(key: String): List<ComponentName> {
        // Empty segments are dropped and strings that do not unflatten are skipped, so "a/.A;;bad"
        // reads back as one component.
        val value = preferences.getString(key, null) ?: return emptyList()
        return value.split(SEPARATOR)
            .filter { it.isNotEmpty() }
            .mapNotNull { ComponentName.unflattenFromString(it) }
    }

    fun setComponentNames(key: String, components: List<ComponentName>) {
        // An empty list is stored as an empty string, which reads back as an empty list.
        preferences.edit()
            .putString(key, components.joinToString(SEPARATOR) { it.flattenToString() })
            .apply()
    }

    /**
     * The hot seat apps.
     */
    fun getCommonApps(): List<ComponentName> = getComponentNames(KEY_COMMON_APPS_NAME)

    fun setCommonApps(components: List<ComponentName>) =
        setComponentNames(KEY_COMMON_APPS_NAME, components)
}
