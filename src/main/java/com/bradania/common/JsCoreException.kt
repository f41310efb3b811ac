/*
 * An Exception subclass that requires a message and may wrap an underlying cause.
 */
package com.bradania.common

class JsCoreException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
