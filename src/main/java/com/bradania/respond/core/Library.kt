package com.bradania.respond.core

import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * One JSON document per project under [directory].
 *
 * A corrupt document is dropped on load rather than failing the whole library.
 */
class Library(private val directory: File) {
    /**
     * Published before the write. [add] and [update] do not propagate write failure, so this
     * flow may hold changes that a restart will not reload from disk.
     */
    private val state = MutableStateFlow<List<Project>>(emptyList())
    val projects: StateFlow<List<Project>> = state.asStateFlow()

    init {
        directory.mkdirs()
        state.value = load()
    }

    /**
     * A null id yields null.
     */
    fun project(id: String?): Project? = id?.let { wanted -> state.value.firstOrNull { it.id == wanted } }

    @Synchronized fun add(project: Project): Project {
        // Puts the project first and drops any entry with the same id, so adding twice replaces
        // rather than duplicates.
        state.value = listOf(project) + state.value.filterNot { it.id == project.id }
        write(project)
        return project
    }

    @Synchronized fun update(project: Project): Project {
        val kept = project.copy(updated = Project.now())
        // Keeps the entry's position. An id that is not in the list leaves the flow unchanged but
        // is still written, so it appears after the next load.
        state.value = state.value.map { existing -> if (existing.id == kept.id) kept else existing }
        write(kept)
        return kept
    }

    @Synchronized fun delete(id: String) {
        state.value = state.value.filterNot { it.id == id }
        file(id).delete()
    }

    private fun file(id: String) = directory.resolve("$id.json")

    private fun load(): List<Project> {
        // Leftover side files end in ".tmp", so this filter skips them. A missing or unreadable
        // directory makes listFiles return null, which loads as an empty library.
        return (directory.listFiles { file -> file.isFile && file.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { file ->
                runCatching { JSON.decodeFromString(Project.serializer(), file.readText()) }.getOrNull()
            }
            // Instant, not String — RFC3339 strings only order lexically when every value has the
            // same fractional-seconds width.
            .sortedByDescending { project -> runCatching { Instant.parse(project.updated) }.getOrDefault(Instant.EPOCH) }
    }

    // Serialize into a hidden side file and rename it over the final name, so a crash does not
    // leave a truncated document behind. Any failure here is swallowed.
    private fun write(project: Project) {
        runCatching {
            directory.mkdirs()
            val target = file(project.id)
            val temporary = directory.resolve(".${project.id}.json.tmp")
            temporary.writeText(JSON.encodeToString(Project.serializer(), project))
            if (!temporary.renameTo(target)) {
                // Some platforms refuse to rename over an existing file.
                target.delete()
                if (!temporary.renameTo(target)) {
                    error("could not keep ${target.name}")
                }
            }
        }
    }

    companion object {
        /**
         * Unknown keys are ignored, so documents with extra fields still load instead of being
         * dropped as corrupt.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
