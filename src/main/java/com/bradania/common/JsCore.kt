package com.bradania.common

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.function
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A long-lived QuickJS runtime whose script has bound one global object.
 *
 * The context stays open between calls, so state the script keeps in its globals
 * survives from one call to the next. Calls are serialised and run on the
 * runtime's dispatcher.
 *
 * Arguments are not written into the evaluated source: a call parks them in
 * [pending], a registered binding returns them, and the entry is applied to that
 * array. Only names checked against [FUNCTION_NAME] are interpolated.
 */
class JsCore private constructor(
    private val js: QuickJs,
    private val global: String,
    private val dispatcher: CoroutineDispatcher,
    private val ownsDispatcher: Boolean,
) {
    /**
     * `call()` suspends mid-flight, so without this a second call could overwrite
     * [pending] before the first one's entry has read it. One call in flight at a time.
     */
    private val calling = Mutex()

    /**
     * The current call's arguments, returned to the script by the arguments binding.
     * Written and read only on the runtime's dispatcher.
     */
    internal var pending: Array<Any?> = emptyArray()

    /**
     * Call `globalThis.<global>[<function>]` with [args] spread into it.
     *
     * @throws IllegalArgumentException if [function] is not an identifier.
     * @throws JsCoreException if evaluating the call fails.
     */
    suspend fun call(function: String, vararg args: Any?): Any? = calling.withLock {
        // Checked before switching threads and outside the try, so a bad name throws
        // IllegalArgumentException unwrapped and never reaches the runtime.
        require(FUNCTION_NAME.matches(function)) { "not a function name: $function" }
        withContext(dispatcher) {
            // Copy the caller's array so the parked references don't change under the call.
            pending = arrayOf(*args)
            try {
                // For global "app" and function "run" this evaluates app["run"].apply(app,
                // __bradaniaCoreArgs()), so the function gets the parked array as its arguments and
                // the global object as this.
                val code = "$global[${function.quote()}].apply($global, $ARGS_FUNCTION())"
                js.evaluate<Any?>(code, filename = "call-$function.js").convert()
            } catch (e: Throwable) {
                throw JsCoreException("$global.$function: ${e.message}", e)
            } finally {
                // Drop the arguments whether or not the call succeeded.
                pending = emptyArray()
            }
        }
    }

    /** Convenience over [call] for the common string-result (and void) case. */
    suspend fun string(function: String, args: Array<Any?>): String? =
        call(function, *args) as String?

    /** Read `globalThis.<global>[<property>]` as it currently is. */
    suspend fun property(property: String): Any? = calling.withLock {
        require(FUNCTION_NAME.matches(property)) { "not a property name: $property" }
        withContext(dispatcher) {
            js.evaluate<Any?>("$global[${property.quote()}]", filename = "property.js").convert()
        }
    }

    /** Close the runtime immediately and release its thread if it owns one. */
    fun close() {
        runCatching { js.close() }
        endThread()
    }

    /** Close the runtime once the call in flight, if any, has returned. */
    suspend fun closeWhenIdle() {
        // Taking the lock waits for the call in flight to return, and the close itself runs on the
        // runtime's dispatcher.
        calling.withLock {
            withContext(dispatcher) { runCatching { js.close() } }
        }
        // The thread is released only after the close that ran on it has returned.
        endThread()
    }

    private fun endThread() {
        // A dispatcher passed in by the caller is left open for its owner to close.
        if (ownsDispatcher) {
            (dispatcher as? ExecutorCoroutineDispatcher)?.close()
        }
    }

    /** Hands unsigned byte arrays from QuickJS back as copies in a plain [ByteArray]. */
    @OptIn(ExperimentalUnsignedTypes::class)
    private fun Any?.convert(): Any? = if (this is UByteArray) asByteArray().copyOf() else this

    companion object {
        /** A single daemon thread whose name says whose JS it is running. */
        fun newDispatcher(name: String): CoroutineDispatcher =
            Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }
                .asCoroutineDispatcher()

        /**
         * Create a runtime and evaluate [script], which must leave
         * `globalThis.<global>` bound to an object.
         *
         * @param filename names the script in QuickJS errors.
         * @param dispatcher the runtime's dispatcher, or null for a thread of its own
         *   (released by [close] and [closeWhenIdle]).
         */
        suspend fun load(
            script: String,
            global: String,
            filename: String,
            dispatcher: CoroutineDispatcher? = null,
        ): JsCore {
            val ownsDispatcher = dispatcher == null
            // For global "app" the owned thread is named "app-js".
            val on = dispatcher ?: newDispatcher("$global-js")
            return try {
                loadOn(script, global, filename, on, ownsDispatcher)
            } catch (e: Throwable) {
                // Loading failed, so release a thread created here.
                if (ownsDispatcher) (on as? ExecutorCoroutineDispatcher)?.close()
                throw e
            }
        }

        private suspend fun loadOn(
            script: String,
            global: String,
            filename: String,
            dispatcher: CoroutineDispatcher,
            ownsDispatcher: Boolean,
        ): JsCore = withContext(dispatcher) {
            // Checked before the runtime exists, so a bad name creates nothing, and a thread made
            // by load is still released by its catch.
            require(FUNCTION_NAME.matches(global)) { "not a global name: $global" }
            val js = QuickJs.create(dispatcher)
            // The binding is defined before core exists and reads core only when the script calls
            // it, which a call does after core is assigned below. A script that calls it while
            // loading hits an uninitialized lateinit, and that failure is reported like any other
            // load error.
            lateinit var core: JsCore
            // The binding reads whatever the current call parked in pending.
            js.function(ARGS_FUNCTION) { core.pending }
            try {
                js.evaluate<Any?>(script, filename = filename)
                // The script must leave the global bound to an object.
                val kind = js.evaluate<String>("typeof globalThis[${global.quote()}]", "check.js")
                // A script that never assigns the global gives "undefined" here.
                if (kind != "object") throw JsCoreException("$filename did not set globalThis.$global (it is $kind)")
            } catch (e: Throwable) {
                // Close the runtime and report the failure as a JsCoreException.
                runCatching { js.close() }
                // A failed type check is already a JsCoreException and is rethrown as is, not
                // wrapped twice.
                throw if (e is JsCoreException) e else JsCoreException("$filename: ${e.message}", e)
            }
            core = JsCore(js, global, dispatcher, ownsDispatcher)
            core
        }

        /** Name of the binding that returns the current call's arguments. */
        private const val ARGS_FUNCTION = "__bradaniaCoreArgs"

        /** Plain identifiers only, so a checked name can be interpolated into source. */
        internal val FUNCTION_NAME = Regex("[A-Za-z_$][A-Za-z0-9_$]*")

        /** Wraps a name in double quotes for use as a property key. */
        internal fun String.quote(): String = "\"$this\""
    }
}
