/*
 * Declares storage reading and writing nullable string values under string keys.
 */
package com.bradania.common

/**
 * String-keyed preference storage.
 */
interface Prefs {
    fun string(key: String): String?
    fun putString(key: String, value: String?)
}
