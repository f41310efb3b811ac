package com.bradania.respond

import com.bradania.respond.core.RespondCore
import com.bradania.respond.desktop.DesktopPlatform
import com.bradania.respond.ui.RespondModel
import com.bradania.respond.ui.RespondPlatform
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The real DesktopPlatform on a fresh config folder, with [extra] environment entries; the update
 * server is a closed loopback port unless [extra] names one.
 */
fun desktop(
    folder: File = Files.createTempDirectory("respond").toFile(),
    extra: Map<String, String> = mapOf("BRADANIA_RESPOND_API" to "http://127.0.0.1:9"),
) =
    DesktopPlatform { name -> if (name == "XDG_CONFIG_HOME") folder.path else extra[name] }

/** A started model on [platform], its work on one background thread, as the app's is on Main. */
fun model(platform: RespondPlatform = desktop(), language: String = "en"): RespondModel {
    val core = runBlocking { RespondCore.load(listOf(language)) }
    val main = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }.asCoroutineDispatcher()
    return RespondModel(platform, core, CoroutineScope(SupervisorJob() + main)).also { it.start() }
}

/** Waits until [check] holds, failing after five seconds. */
fun eventually(check: () -> Boolean) = runBlocking {
    withTimeout(5_000) { while (!check()) delay(20) }
}
