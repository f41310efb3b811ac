/*
 * Tests the update check end to end against a real HTTP server on loopback, then tests its pure
 * rules. UpdateServer answers with a body and status that the test sets, counts requests, and can
 * hold each request on a latch so the test sees the app before the answer lands. Models are built
 * over an in-memory MapPrefs, and a second model given the same prefs reads what the first stored,
 * as a later launch would. checked() turns the asynchronous check into a blocking call with a 10 s
 * limit.
 */
package com.bradania.common

import com.bradania.common.AppUpdateInfo.Companion.compareVersions
import com.bradania.common.AppUpdateInfo.Companion.isVersion
import com.bradania.common.AppUpdatePolicy.Decision
import com.bradania.common.AppUpdatePolicy.Kind
import com.bradania.common.ui.AppUpdateModel
import com.bradania.common.ui.UpdateTexts
import com.bradania.respond.desktop
import com.bradania.respond.eventually
import com.bradania.respond.model
import com.bradania.respond.ui.RespondPlatform
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

private const val RELEASE = "https://vendor.example/download/linux/respond"

/** The update server on a free loopback port: answers [status] and [body], counts [hits], waits for [gate]. */
private class UpdateServer : AutoCloseable {
    /**
     * These fields are volatile because the server's handler thread reads what the test thread
     * sets. A gate with count 0 lets requests through at once; a gate with count 1 holds each
     * request until the test counts it down, for at most 10 s.
     */
    @Volatile var body = ""
    @Volatile var status = 200
    @Volatile var gate = CountDownLatch(0)
    val hits = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/app-update") { exchange ->
            hits.incrementAndGet()
            gate.await(10, TimeUnit.SECONDS)
            val bytes = body.toByteArray()
            // The body is sent with any status, so a 503 can still carry a valid answer and the
            // checker has to reject it on status alone.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

/** The server's answer for [platform]: [latest] and [minimum] version, the release URL and two messages. */
private fun answer(latest: String, minimum: String, platform: String = "respond-linux") =
    """{"platforms": {"$platform": {"latestVersion": "$latest", "minimumVersion": "$minimum", "url": "$RELEASE",
    "messages": {"en": "Please update.", "de": "Bitte aktualisieren."}}}}"""

private class MapPrefs : Prefs {
    private val map = ConcurrentHashMap<String, String>()
    override fun string(key: String) = map[key]
    override fun putString(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
}

/**
 * Answers are judged against the running version 1.0.1. A minimum of 1.1.0 makes the update
 * required, a latest of 1.2.0 with a minimum of 1.0.0 makes it recommended, and a latest of 1.0.1
 * means no update.
 */
private val client = ClientInfo("respond", "linux", "1.0.1", "2")
private val names = AppUpdateNames("respond", "com.bradania.respond")

private fun updates(prefs: Prefs, base: String, opened: MutableList<String> = mutableListOf(), c: ClientInfo = client) =
    AppUpdateModel.of(c, names, prefs, "respond", base, sideload = false, openUrl = { opened += it })

/** Runs the model's check and waits for it to finish. */
private fun AppUpdateModel.checked() = apply {
    val done = CountDownLatch(1)
    // The callback fires when the check ends; the assert fails the test if that takes more than 10
    // s.
    checkIfStale { done.countDown() }
    assertTrue(done.await(10, TimeUnit.SECONDS))
}

private fun texts(language: String) = UpdateTexts("", "Fallback", "", { it }, "", "", language)

/** Job 13 and the update check's rules. */
class UpdateCheckTest {
    @Test
    fun `job 13 a required update closes the sheets, deselects and opens the release`() = UpdateServer().use { server ->
        val opened = CopyOnWriteArrayList<String>()
        val platform = object : RespondPlatform by desktop(extra = mapOf("BRADANIA_RESPOND_API" to server.base)) {
            override fun openUrl(url: String) { opened += url }
        }
        // The answer is keyed by the desktop platform's own id so that it matches whatever id the
        // running build reports.
        server.body = answer("1.2.0", "1.1.0", platform.client.platform)
        // Holding back the answer lets the test open a sample and the settings first, so the
        // required update must undo both when it lands.
        server.gate = CountDownLatch(1)
        val m = model(platform)
        runBlocking { m.openSample().join() }
        m.showsSettings = true
        assertNotNull(m.selection)
        assertFalse(m.updates.blocks)
        server.gate.countDown()
        eventually { m.updates.blocks && m.selection == null && m.open == null && !m.showsSettings }
        assertEquals("Please update.", m.updates.message(m.updateTexts))
        m.updates.update()
        assertEquals(listOf(RELEASE), opened)
        assertEquals(1, server.hits.get())
        m.close()
    }

    @Test
    fun `the server's answer decides required, recommended until dismissed, or none`() = UpdateServer().use { server ->
        val opened = mutableListOf<String>()
        server.body = answer("1.2.0", "1.1.0")
        val required = updates(MapPrefs(), server.base, opened).checked()
        assertEquals(Decision(Kind.REQUIRED, "1.2.0", null, RELEASE), required.decision)
        assertTrue(required.blocks)
        assertNull(required.notice)
        // de-AT has no message of its own, so its language, de, supplies the message.
        assertEquals("Bitte aktualisieren.", required.message(texts("de-AT")))
        required.update()
        assertEquals(listOf(RELEASE), opened)

        server.body = answer("1.2.0", "1.0.0")
        val prefs = MapPrefs()
        val recommended = updates(prefs, server.base).checked()
        assertFalse(recommended.blocks)
        assertEquals("1.2.0", recommended.notice?.version)
        recommended.dismissNotice()
        assertNull(recommended.notice)
        // The next launch holds the same release from its cache and still does not mention it.
        assertNull(updates(prefs, server.base).notice)

        server.body = answer("1.0.1", "1.0.0")
        val none = updates(MapPrefs(), server.base).checked()
        assertEquals(Decision.NONE, none.decision)
        assertNull(none.notice)
    }

    @Test
    fun `a fresh answer is kept, a stale one asked again, a failed ask keeps the last answer`() = UpdateServer().use { server ->
        val prefs = MapPrefs()
        server.body = answer("1.2.0", "1.0.0")
        // The first model checks and then dismisses 1.2.0. The second shares its prefs, finds the
        // check fresh and sends no request, so it keeps the cached 1.2.0 even though the server
        // now offers 1.3.0.
        updates(prefs, server.base).checked().dismissNotice()
        server.body = answer("1.3.0", "1.0.0")
        val m = updates(prefs, server.base).checked()
        assertEquals(1, server.hits.get())
        assertEquals("1.2.0", m.decision.version)

        val store = AppUpdateModel.PrefsStore(prefs, "respond")
        // Back-dating by exactly one interval makes the check stale, because isStale treats that
        // age as stale.
        store.checkedAtMillis = System.currentTimeMillis() - AppUpdatePolicy.CHECK_INTERVAL_MILLIS
        m.checked()
        assertEquals(2, server.hits.get())
        // A newer release than the dismissed one is mentioned again.
        assertEquals("1.3.0", m.notice?.version)

        store.checkedAtMillis = System.currentTimeMillis() - AppUpdatePolicy.CHECK_INTERVAL_MILLIS
        // Neither a non-JSON body nor a 503 counts as a successful check, so checkedAtMillis stays
        // old and each call asks again: the 2 earlier hits plus these 2 make 4.
        server.body = "<html>maintenance</html>"
        m.checked()
        server.body = answer("1.4.0", "1.4.0")
        server.status = 503
        m.checked()
        assertEquals(4, server.hits.get())
        // This model has no server at its address, so its fetch fails and it falls back on the
        // 1.3.0 answer stored in the same prefs.
        val unreachable = updates(prefs, "http://127.0.0.1:9").checked()
        for (after in listOf(m, unreachable)) {
            assertEquals(Kind.RECOMMENDED, after.decision.kind)
            assertEquals("1.3.0", after.notice?.version)
        }
    }

    @Test
    fun `versions, decisions and release targets follow their rules`() {
        // Parts compare as numbers, so 10 is greater than 9. A missing part and the non-numeric x
        // both count as 0.
        assertTrue(compareVersions("1.10", "1.9") > 0)
        assertEquals(0, compareVersions("1.0", "1"))
        assertEquals(0, compareVersions("1.x", "1.0"))
        assertTrue(isVersion("1.0.1"))
        listOf("v1.0", "1..0", "", "1.0-beta").forEach { assertFalse(isVersion(it), it) }
        assertNull(AppUpdateInfo.platforms("[]"))
        // The entry is kept, but its unusable version is dropped to null.
        assertNull(AppUpdateInfo.parse("""{"platforms": {"p": {"latestVersion": "v2"}}}""", "p")!!.latestVersion)
        val messages = AppUpdateInfo(messages = mapOf("en" to "E", "de" to "D", "de_AT" to "A", "fr" to " "))
        // de-at matches de_AT once both are normalised, de-CH falls back to de, and fr is blank so
        // it falls back to en.
        assertEquals(listOf("A", "D", "E"), listOf("de-at", "de-CH", "fr").map { messages.messageFor(it) })
        assertNull(AppUpdateInfo().messageFor("en"))
        val unchecked = updates(MapPrefs(), "http://127.0.0.1:9", c = client.copy(version = "dev"))
        assertNull(unchecked.checker)
        assertEquals("Fallback", unchecked.message(texts("de")))

        val info = AppUpdateInfo(latestVersion = "1.2.0", minimumVersion = "1.0.0", latestBuild = 5, minimumBuild = 3, url = "u")
        fun decide(version: String, build: Int?, i: AppUpdateInfo = info) = AppUpdatePolicy.decide(version, build, i)
        // 0.9 is below the minimum of 1.0.0, so the update is required whatever the build. Version
        // 1.2.0 with build 2 is below minimumBuild 3, so it is required too. Build 4 lies between
        // 3 and 5, so the update is recommended. A null build is judged by version alone.
        assertEquals(Decision(Kind.REQUIRED, "1.2.0", 5, "u"), decide("0.9", 9))
        assertEquals(Kind.REQUIRED, decide("1.2.0", 2).kind)
        assertEquals(Decision(Kind.RECOMMENDED, "1.2.0", 5, "u"), decide("1.2.0", 4))
        assertEquals(Decision(Kind.RECOMMENDED, "1.2.0", null, "u"), decide("1.1.0", null))
        assertEquals(Decision.NONE, decide("1.2.0", 5))
        assertEquals(Decision.NONE, decide("dev", 1))
        // When the minimum is above the latest, the minimum becomes the version to update to.
        assertEquals("1.5.0", decide("1.0.0", null, AppUpdateInfo(latestVersion = "1.0.0", minimumVersion = "1.5.0")).version)
        // The notice key includes the build, so dismissing build 5 does not silence build 6.
        assertNotEquals(Decision(Kind.RECOMMENDED, "1.2", 5).noticeKey, Decision(Kind.RECOMMENDED, "1.2", 6).noticeKey)
        val now = 10 * AppUpdatePolicy.CHECK_INTERVAL_MILLIS
        // With now at ten intervals, three cases are stale: no check yet, a check exactly one
        // interval old, and a time in the future. A check one millisecond old is fresh.
        assertEquals(
            listOf(true, true, false, true),
            listOf(null, now - AppUpdatePolicy.CHECK_INTERVAL_MILLIS, now - 1, now + 1).map { AppUpdatePolicy.isStale(it, now) },
        )

        val play = names.play
        assertFalse(AppUpdate.opens("http://vendor.example/x", "linux", false))
        assertFalse(AppUpdate.opens("https:///x", "linux", false))
        // A Play listing opens only on an Android build that was not sideloaded.
        assertEquals(listOf(false, true, false), listOf("linux" to false, "android" to false, "android" to true).map { (os, side) -> AppUpdate.opens(play, os, side) })
        assertTrue(AppUpdate.isPlay("https://PLAY.google.com/store"))
        // The test expects target to pick the Mac download by architecture and to put the Windows
        // download in place of an http URL. On Android it picks Play or the direct download
        // depending on sideload, and for an unknown system it returns the base address.
        assertEquals(names.macDownload, names.target(null, "macos", false, "aarch64"))
        assertEquals(names.macIntelDownload, names.target(null, "macos", false, "x86_64"))
        assertEquals(names.windowsDownload, names.target("http://insecure.example/", "windows", false))
        assertEquals(play, names.target(null, "android", false))
        assertEquals(names.androidDownload, names.target(play, "android", true))
        assertEquals("https://vendor.example/", names.target(null, "plan9", false))
    }
}
