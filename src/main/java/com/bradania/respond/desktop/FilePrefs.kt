package com.bradania.respond.desktop

import com.bradania.common.Prefs
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * [Prefs] kept in a properties [file]. The file is read on first use (after a reset has wiped the
 * folder), and every change is written at once through a temporary file that replaces it, so a
 * crash never leaves half a file. Read and write failures are swallowed: the app runs on with
 * what it holds in memory.
 */
class FilePrefs(private val file: File) : Prefs {
    private val values: Properties by lazy {
        Properties().apply { runCatching { if (file.isFile) file.inputStream().use { load(it) } } }
    }

    @Synchronized
    override fun string(key: String): String? = values.getProperty(key)

    /** Stores [value] under [key], or removes the key when [value] is null, and saves the file. */
    @Synchronized
    override fun putString(key: String, value: String?) {
        if (value == null) values.remove(key) else values.setProperty(key, value)
        runCatching {
            file.absoluteFile.parentFile?.mkdirs()
            val temp = File(file.absoluteFile.parentFile, "${file.name}.tmp")
            temp.outputStream().use { values.store(it, null) }
            try {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
