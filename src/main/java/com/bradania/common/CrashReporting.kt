package com.bradania.common

/**
 * Crash reporting is switched as a whole through one allowed flag.
 */
interface CrashReporting {
    /** Turns crash reporting on or off. */
    fun apply(allowed: Boolean)
}
