/*
 * Checks how the respond model turns the share-usage switch into calls on the crash reporter and
 * the telemetry sink. It also checks that crash events lose home paths and user names before
 * sending, that environment variables become launch options a release drops, that FilePrefs keeps
 * settings, and how the app-id and DSN guards judge their input. A Recorder stands in for both
 * reporting interfaces, so each test can read back the model's calls in order; take() empties it,
 * so each assertion sees only the calls since the previous one. Tests that change global state
 * (the scrubber environment, a system property) put it back in finally blocks.
 */
package com.bradania.respond

import com.bradania.common.CrashReporting
import com.bradania.common.CrashScrubber
import com.bradania.common.ObservabilityConfig.validAppId
import com.bradania.common.ObservabilityConfig.validDsn
import com.bradania.common.SentryDsnGuard
import com.bradania.common.Telemetry
import com.bradania.common.TelemetryDeckAppIdGuard
import com.bradania.common.TelemetryDeckAppIdGuard.Verdict
import com.bradania.common.TelemetrySink
import com.bradania.common.sentry.SentryScrubber
import com.bradania.common.sha256
import com.bradania.respond.core.RespondIds
import com.bradania.respond.desktop.FilePrefs
import com.bradania.respond.ui.LaunchOptions
import com.bradania.respond.ui.RespondPlatform
import io.sentry.Hint
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.protocol.Message
import io.sentry.protocol.SentryException
import io.sentry.protocol.SentryStackFrame
import io.sentry.protocol.SentryStackTrace
import io.sentry.protocol.User
import java.io.File
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Records what the model hands the crash reporter and the telemetry sink, in order. */
private class Recorder : CrashReporting, TelemetrySink {
    /**
     * A copy-on-write list lets calls append from any thread while take() copies a snapshot,
     * without the two interfering.
     */
    private val events = CopyOnWriteArrayList<String>()
    override fun apply(allowed: Boolean) { events += "crash $allowed" }
    /**
     * Only testMode is kept, so tests tell start calls apart by mode alone; the app id and user
     * are dropped.
     */
    override fun start(appId: String, testMode: Boolean, user: String) { events += "start $testMode" }
    override fun stop() { events += "stop" }
    /**
     * A signal is kept by its name only; its parameters are not recorded.
     */
    override fun signal(name: String, parameters: Map<String, String>) { events += name }
    /**
     * Snapshot, then clear: each call returns only what arrived since the previous take.
     */
    fun take(): List<String> = events.toList().also { events.clear() }
}

/**
 * Environment key for the API base; the tests point it at a loopback address.
 */
private const val CLOSED_API = "BRADANIA_RESPOND_API"
/**
 * A well-formed id that matches neither digest in the guard test, and that serves as the
 * consenting platform's app id.
 */
private const val UNKNOWN_ID = "6f1b2c3d-0000-4000-8000-00000000000c"

/** Jobs 11, 12 and 14 and the consent, scrubbing and launch rules they rest on. */
class ConsentAndLaunchTest {
    /** The real platform on [folder], sending through [r] under an app id the guard lets start outside release. */
    private fun consenting(folder: File, r: Recorder) = object : RespondPlatform by desktop(folder) {
        override val crashReporting = r
        override val telemetrySink = r
        override val telemetryDeckAppId = UNKNOWN_ID
        // With debug on, the first test expects each recorded start to carry testMode true.
        override val observabilityDebug = true
    }

    @Test
    fun `jobs 11 and 12 the share switch drives crash reports and usage only after the start page`() {
        // A temporary folder that three models in turn share, so the switch and the first-run
        // state carry over between them.
        val folder = Files.createTempDirectory("respond").toFile()
        val r = Recorder()
        val m = model(consenting(folder, r))
        // Building the model alone refuses crash reports and starts no telemetry: sharing waits
        // until the start page is left.
        assertEquals(listOf("crash false"), r.take())
        runBlocking { m.openSample().join() }
        // Opening the sample leaves the start page: telemetry starts first, crash reporting is
        // allowed second, and then the first-run signal and the sample signal follow, in that
        // order.
        assertEquals(listOf("start true", "crash true", Telemetry.NEW_INSTALL, "Respond.sample.opened"), r.take())
        m.changeShareUsage(false)
        // Turning sharing off stops telemetry before crash reporting is refused; turning it back
        // on restarts both and does not repeat the install signal.
        assertEquals(listOf("stop", "crash false"), r.take())
        m.changeShareUsage(true)
        assertEquals(listOf("start true", "crash true"), r.take())
        m.close()

        val again = model(consenting(folder, r))
        // A second model on the same folder starts at construction and signals a launch instead of
        // a new install.
        assertEquals(listOf("start true", "crash true", "Respond.launched"), r.take())
        again.changeShareUsage(false)
        again.close()
        r.take()
        // The switch is written to the settings file under the app folder; the third model reads
        // it back as off and only refuses crash reporting.
        assertTrue("respond.shareUsage=false" in File(folder, "bradania-respond/settings.properties").readText())
        val off = model(consenting(folder, r))
        assertFalse(off.shareUsage)
        assertEquals(listOf("crash false"), r.take())
        off.close()
    }

    @Test
    fun `the shipped build keeps usage analytics off, its app id being a placeholder`() {
        val r = Recorder()
        val shipped = desktop(extra = mapOf(CLOSED_API to "http://127.0.0.1:9", "BRADANIA_RESPOND_OBSERVABILITY_DEBUG" to "1"))
        // With the shipped app id, the product guard gives Telemetry no appId, even with the debug
        // flag set.
        assertNull(Telemetry("Respond.", r, shipped.telemetryDeckAppId, RespondIds.telemetryGuard, false, true) { "" }.appId)
        val m = model(object : RespondPlatform by shipped {
            override val crashReporting = r
            override val telemetrySink = r
        })
        runBlocking { m.openSample().join() }
        // Crash reporting is still switched on after the start page, but the sink records no start
        // and no signal.
        assertEquals(listOf("crash false", "crash true"), r.take())
        m.close()
    }

    @Test
    fun `a crash report leaves without the home folder and user name`() {
        // Scrubbing is installed as the options' beforeSend hook; the home folder and user name
        // live in a global scrubber environment, which is reset in finally.
        val options = SentryOptions()
        SentryScrubber.configure(options, "https://k@sentry.example/0", "r", "debug", false)
        SentryScrubber.setEnvironment(CrashScrubber.Environment.of("/home/jdoe/", "jdoe"))
        try {
            // The filename uses backslashes and different case, so the home match must cover both
            // separators and any case.
            val frame = SentryStackFrame().apply { absPath = "/home/jdoe/src/Main.kt"; filename = "\\home\\JDoe\\Main.kt" }
            val event = SentryEvent().apply {
                message = Message().apply {
                    message = "Cannot open /home/jdoe/paper.docx for jdoe"
                    formatted = message
                    params = listOf("jdoe")
                }
                exceptions = listOf(SentryException().apply { value = "JDoe: /home/jdoe/x (jdoes)"; stacktrace = SentryStackTrace(listOf(frame)) })
                serverName = "jdoe-laptop"
                user = User().apply { username = "jdoe" }
            }
            val sent = options.beforeSend!!.execute(event, Hint())!!
            assertFalse(options.isSendDefaultPii)
            // Home paths become ~, and the user name as a whole word becomes "user" in any case,
            // while a longer word that contains it stays.
            assertEquals("Cannot open ~/paper.docx for user", sent.message!!.formatted)
            assertEquals(listOf("user"), sent.message!!.params)
            assertEquals("user: ~/x (jdoes)", sent.exceptions!!.single().value)
            assertEquals(listOf("~/src/Main.kt", "~\\Main.kt"), listOf(frame.absPath, frame.filename))
            // The host name and user object are removed outright, and sending default PII stays
            // off.
            assertNull(sent.serverName)
            assertNull(sent.user)
            // A root home and a one-letter user scrub nothing: "/x j" passes through unchanged.
            assertEquals("/x j", CrashScrubber.Environment.of("/", "j").scrub("/x j"))
        } finally {
            SentryScrubber.setEnvironment(CrashScrubber.Environment.NONE)
        }
    }

    @Test
    fun `job 14 launch options come from the environment, and a release ignores them`() {
        val options = mapOf(
            "BRADANIA_RESPOND_RESET" to "1",
            "BRADANIA_RESPOND_SCENE" to "settings",
            "BRADANIA_RESPOND_LANGUAGE" to "de",
            CLOSED_API to " http://127.0.0.1:9/ ",
            "BRADANIA_RESPOND_OBSERVABILITY_DEBUG" to "1",
        )
        // Dev run: reset and scene become LaunchOptions, the language override leads the list, the
        // API base loses its spaces and trailing slash, and the debug flag reads "1" as true.
        val dev = desktop(extra = options)
        assertEquals(LaunchOptions(reset = true, scene = "settings"), dev.launch)
        assertEquals("de", dev.languages.first())
        assertEquals("http://127.0.0.1:9", dev.apiBase)
        assertTrue(dev.observabilityDebug)
        // Without the debug flag, so no real crash reporter starts.
        val m = model(desktop(extra = options - "BRADANIA_RESPOND_OBSERVABILITY_DEBUG"))
        // The settings scene and the sample project open on their own, and this launch sets up no
        // update checker.
        eventually { m.showsSettings && m.open?.project?.sample == true }
        assertNull(m.updates.checker)
        m.close()

        val system = listOf(Locale.getDefault().toLanguageTag())
        // Loose values: an ftp API base falls back to the same base a release uses, a blank scene
        // and "yes" flags give no options and no debug, and an empty language leaves the system
        // locale.
        val loose = desktop(
            extra = options.mapValues { (key, _) -> if (key == CLOSED_API) "ftp://vendor.example" else if (key.endsWith("SCENE")) " " else "yes" } +
                ("BRADANIA_RESPOND_LANGUAGE" to ""),
        )
        assertEquals(listOf(LaunchOptions.NONE, system, "https://vendor.example", false), listOf(loose.launch, loose.languages, loose.apiBase, loose.observabilityDebug))
        // A set jpackage.app-path marks the run as a release; the earlier value is restored so
        // that later tests are not releases.
        val before = System.getProperty("jpackage.app-path")
        System.setProperty("jpackage.app-path", "/opt/respond/bin/Respond")
        try {
            val release = desktop(extra = options)
            assertTrue(release.isRelease)
            // A release drops every override and gives the same results as the loose values.
            assertEquals(listOf(LaunchOptions.NONE, system, "https://vendor.example", false), listOf(release.launch, release.languages, release.apiBase, release.observabilityDebug))
        } finally {
            if (before == null) System.clearProperty("jpackage.app-path") else System.setProperty("jpackage.app-path", before)
        }
    }

    @Test
    fun `settings survive a reload of their file, and a failed write keeps them in memory`() {
        val folder = Files.createTempDirectory("prefs").toFile()
        val file = File(folder, "deep/settings.properties")
        FilePrefs(file).apply {
            putString("a", "1")
            // The value holds characters a properties file must escape (=, :, non-ASCII, newline,
            // #).
            putString("b", "x = y: ü\n#")
            // Putting null removes the key, so the reload sees no "a".
            putString("a", null)
        }
        val reloaded = FilePrefs(file)
        assertNull(reloaded.string("a"))
        assertEquals("x = y: ü\n#", reloaded.string("b"))
        // Missing parent folders are created, and nothing but the settings file is left in the
        // folder.
        assertEquals(listOf("settings.properties"), file.parentFile.list()!!.toList())
        // A prefs object whose path is a folder cannot write; the value still reads back from
        // memory, and the real file is untouched.
        val blocked = FilePrefs(file.parentFile)
        blocked.putString("k", "v")
        assertEquals("v", blocked.string("k"))
        assertEquals("x = y: ü\n#", FilePrefs(file).string("b"))
    }

    @Test
    fun `app id and DSN guards and the observability checks`() {
        val ours = "6f1b2c3d-0000-4000-8000-00000000000a"
        val theirs = "6f1b2c3d-0000-4000-8000-00000000000b"
        // The guard is built from the digest of the expected id and the digest of one other
        // product's id.
        val guard = TelemetryDeckAppIdGuard(TelemetryDeckAppIdGuard.digest(ours), listOf(TelemetryDeckAppIdGuard.digest(theirs)))
        // Null and malformed ids are MISSING; case and surrounding whitespace are ignored when
        // matching the expected digest.
        assertEquals(
            listOf(Verdict.MISSING, Verdict.MISSING, Verdict.EXPECTED, Verdict.OTHER_PRODUCT, Verdict.UNKNOWN),
            listOf(null, "not-an-id", " ${ours.uppercase()}\n", theirs, UNKNOWN_ID).map(guard::verdict),
        )
        // One row per verdict, with columns for not-release and release: exactly one verdict may
        // start in both, and one other only outside a release.
        assertEquals(
            listOf(listOf(false, false), listOf(true, true), listOf(false, false), listOf(true, false)),
            Verdict.entries.map { v -> listOf(false, true).map { release -> guard.mayStart(v, release) } },
        )
        // The desktop platform's default app id is MISSING for the product guard.
        assertEquals(Verdict.MISSING, RespondIds.telemetryGuard.verdict(desktop().telemetryDeckAppId))

        // project() drops the key, lowercases the host and trims spaces and trailing slashes,
        // leaving host/project.
        assertEquals("sentry.example/0", SentryDsnGuard.project(" https://Key@Sentry.Example/0// "))
        val dsnGuard = SentryDsnGuard(sha256("sentry.example/0"))
        // Only the host/project digest counts: another key still starts in a release, another
        // project does not, and outside a release any project may start.
        assertTrue(dsnGuard.mayStart("https://other@sentry.example/0", isRelease = true))
        assertFalse(dsnGuard.mayStart("https://k@sentry.example/1", isRelease = true))
        assertTrue(dsnGuard.mayStart("https://k@sentry.example/1", isRelease = false))

        // validAppId trims and returns the id; null, blank, wrong-shaped and extra-segment ids
        // give null.
        assertEquals(ours, validAppId("  $ours\t"))
        listOf(null, " ", "not-an-id", "1-2-3-4-5", "$ours-0").forEach { assertNull(validAppId(it), it) }
        // validDsn trims and needs https, a key and a host without spaces; localhost is refused.
        assertEquals("https://k@o1.sentry.example/2", validDsn(" https://k@o1.sentry.example/2 "))
        listOf(null, "", "http://k@sentry.example/1", "https://sentry.example/1", "https://k@localhost/1", "https://k@sentry example/1")
            .forEach { assertNull(validDsn(it), it) }
    }
}
