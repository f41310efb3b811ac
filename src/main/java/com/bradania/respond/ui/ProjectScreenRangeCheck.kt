package com.bradania.respond.ui

/** True when [value] is at least 1 and below [Int.MAX_VALUE]. */
internal fun isInRange(value: Int): Boolean = value in 1 until Int.MAX_VALUE
