/*
 * Exposes one SharedPreferences key as LiveData. A subclass supplies the typed read. onActive
 * loads the current value and starts listening, and onInactive stops listening. Int, Boolean and
 * String subclasses are built by extension factories and by plain-function twins for callers
 * passing the preferences as an argument.
 */
package org.selsaro.appv4.utils

import android.content.SharedPreferences
import androidx.lifecycle.LiveData

/**
 * LiveData of one SharedPreferences key: it holds the stored value (or the default) while
 * observed and follows every later write of that key.
 */
abstract class PreferencesLiveData<T>(
    val sharedPrefs: SharedPreferences,
    private val key: String,
    private val defValue: T
) : LiveData<T>() {

    abstract fun getValueFromPreferences(key: String, defValue: T): T

    /**
     * Only this key triggers a reload; writes to other keys in the same file are ignored.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
        if (changed == key) value = getValueFromPreferences(key, defValue)
    }

    override fun onActive() {
        super.onActive()
        // The value is read before the listener is registered. This way a new observer gets the
        // current value at once, and writes made while the LiveData was inactive are picked up
        // here.
        value = getValueFromPreferences(key, defValue)
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onInactive() {
        // The listener is removed when no observer is active, so an unobserved instance stays
        // unregistered in the preferences.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
        super.onInactive()
    }
}

class PreferencesIntLiveData(prefs: SharedPreferences, key: String, defValue: Int) :
    PreferencesLiveData<Int>(prefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defValue: Int): Int = sharedPrefs.getInt(key, defValue)
}

class PreferencesBooleanLiveData(prefs: SharedPreferences, key: String, defValue: Boolean) :
    PreferencesLiveData<Boolean>(prefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defValue: Boolean): Boolean = sharedPrefs.getBoolean(key, defValue)
}

class PreferencesStringLiveData(prefs: SharedPreferences, key: String, defValue: String) :
    PreferencesLiveData<String>(prefs, key, defValue) {
    /**
     * getString is typed as nullable in Kotlin, so the default fills in and keeps the value
     * non-null.
     */
    override fun getValueFromPreferences(key: String, defValue: String): String = sharedPrefs.getString(key, defValue) ?: defValue
}

fun SharedPreferences.intLiveData(key: String, defValue: Int): PreferencesLiveData<Int> =
    PreferencesIntLiveData(this, key, defValue)

fun SharedPreferences.booleanLiveData(key: String, defValue: Boolean): PreferencesLiveData<Boolean> =
    PreferencesBooleanLiveData(this, key, defValue)

fun SharedPreferences.stringLiveData(key: String, defValue: String): PreferencesLiveData<String> =
    PreferencesStringLiveData(this, key, defValue)

// The same factories called with the preferences as their first argument.
@JvmName("intLiveDataOf")
fun intLiveData(prefs: SharedPreferences, key: String, defValue: Int): PreferencesLiveData<Int> = prefs.intLiveData(key, defValue)

/**
 * These plain functions have the same JVM signature as the extensions, so the JvmName keeps the
 * two apart.
 */
@JvmName("booleanLiveDataOf")
fun booleanLiveData(prefs: SharedPreferences, key: String, defValue: Boolean): PreferencesLiveData<Boolean> =
    prefs.booleanLiveData(key, defValue)

@JvmName("stringLiveDataOf")
fun stringLiveData(prefs: SharedPreferences, key: String, defValue: String): PreferencesLiveData<String> =
    prefs.stringLiveData(key, defValue)
