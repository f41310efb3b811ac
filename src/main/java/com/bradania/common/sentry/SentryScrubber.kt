package com.bradania.common.sentry

import com.bradania.common.CrashScrubber
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.protocol.SentryStackTrace

/**
 * Sentry set-up that keeps personal data out of crash reports: no default PII, no server name or
 * user, and the home folder and user name scrubbed from messages, exception values and stack
 * frame paths (see [CrashScrubber]).
 */
object SentryScrubber {
    @Volatile
    private var scrubber: CrashScrubber.Environment = CrashScrubber.Environment.NONE

    /** The home folder and user name to scrub; set once at launch, before Sentry starts. */
    fun setEnvironment(environment: CrashScrubber.Environment) {
        scrubber = environment
    }

    /** Sets [options] up for [dsn], [release] and [environment] with the scrubbing beforeSend. */
    fun configure(options: SentryOptions, dsn: String, release: String, environment: String, debug: Boolean) {
        options.dsn = dsn
        options.release = release
        options.environment = environment
        options.isDebug = debug
        options.isSendDefaultPii = false
        options.isAttachServerName = false
        options.beforeSend = SentryOptions.BeforeSendCallback { event, _ -> scrub(event) }
    }

    /** [event] with personal data removed; the same instance, changed in place. */
    fun scrub(event: SentryEvent): SentryEvent {
        val s = scrubber
        event.message?.let {
            it.formatted = s.scrub(it.formatted)
            it.message = s.scrub(it.message)
            it.params = it.params?.map { p -> s.scrub(p) ?: p }
        }
        event.exceptions?.forEach {
            it.value = s.scrub(it.value)
            frames(it.stacktrace, s)
        }
        event.threads?.forEach { frames(it.stacktrace, s) }
        event.breadcrumbs?.forEach { it.message = s.scrub(it.message) }
        event.serverName = null
        event.user = null
        return event
    }

    private fun frames(trace: SentryStackTrace?, s: CrashScrubber.Environment) {
        trace?.frames?.forEach {
            it.absPath = s.scrub(it.absPath)
            it.filename = s.scrub(it.filename)
        }
    }
}
