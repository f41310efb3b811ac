/*
 * Exercises the letter workflow of RespondModel and ProjectModel on the desktop platform: pasting
 * a review letter, marking points, splitting and merging, adding rounds, copying the table, the
 * sample project, renaming, deleting, restarting and choosing a language. LETTER is the shared
 * input, and points() flattens the latest round's sections into the label map most assertions
 * read. opened() pastes and then waits, since the view can still be null once the paste job has
 * joined. Library progress is also filled in later and is polled with eventually.
 */
package com.bradania.respond

import com.bradania.respond.core.Library
import com.bradania.respond.core.Project
import com.bradania.respond.core.RespondCore
import com.bradania.respond.core.RespondView
import com.bradania.respond.ui.ProjectModel
import com.bradania.respond.ui.RespondModel
import com.bradania.respond.ui.RespondPlatform
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Two reviewers, five points; R1.2 has a paragraph break. Ids p1..p5 in order. */
internal val LETTER = """
    Dear authors,

    Reviewer 1:

    1. The methods on p. 4 are unclear.

    2. Lines 12-15 repeat Fig. 2.

    More on this.

    Reviewer 2:

    1. Typo in the title.
    2. The abstract is long.
    3. Cite the older work.
""".trimIndent()

/** The letter's points by label. */
internal fun RespondView.points(): Map<String, RespondView.Point> =
    letter!!.rounds.last().sections.flatMap { it.points }.associateBy { it.label }

/** Jobs 1-5, 8-10 and 15 through RespondModel / ProjectModel on the real DesktopPlatform. */
class LetterJobsTest {
    /** Pastes [letter] as a new project and waits for its view. */
    private fun opened(m: RespondModel, letter: String = LETTER): ProjectModel {
        runBlocking { m.newFromLetter(letter).join() }
        val open = assertNotNull(m.open)
        eventually { open.view != null }
        return open
    }

    private val ProjectModel.shown get() = view!!.points()

    @Test
    fun `job 1 start loads the core and seeds the progress of saved projects`() {
        val folder = Files.createTempDirectory("respond").toFile()
        // A separate core splits LETTER into points and is closed before the model starts, so the
        // model finds a project it did not create.
        val core = runBlocking { RespondCore.load(listOf("en")) }
        val file = runBlocking { core.paste(core.emptyFile(), LETTER) }!!.file
        core.close()
        // The project is written into the Projects folder that the desktop platform uses under the
        // given folder.
        val saved = Library(File(folder, "bradania-respond/Projects")).add(Project(title = "Saved", points = file))
        val m = model(desktop(folder))
        assertEquals("Respond", m.core.t("appName"))
        assertNull(m.open)
        assertEquals(listOf(saved.id), m.library.projects.value.map { it.id })
        // Progress for saved projects arrives in the background, so it is polled.
        eventually { m.progress[saved.id] == "0 of 5 done" }
        m.close()
    }

    @Test
    fun `job 2 a pasted letter opens a project with points under two headings`() {
        val m = model()
        val open = opened(m)
        val letter = open.view!!.letter!!
        // Section keys R1 and R2 come from the reviewer headings, and labels number the points
        // within each section.
        assertEquals(listOf("R1" to "Reviewer 1", "R2" to "Reviewer 2"), letter.rounds.single().sections.map { it.key to it.title })
        assertEquals(listOf("R1.1", "R1.2", "R2.1", "R2.2", "R2.3"), open.shown.keys.toList())
        // The summary counts 5 points from 2 reviewers; the paragraph break in R1.2 does not make
        // a sixth point.
        assertEquals("5 points from 2 reviewers", open.justSplit)
        assertTrue(open.project.title.startsWith("Review letter · "))
        // The new project becomes the selection.
        assertEquals(open.project.id, m.selection)
        eventually { m.progress[open.project.id] == "0 of 5 done" }
        m.close()
    }

    @Test
    fun `job 3 status and note move the progress line and keep the note`() {
        val m = model()
        val open = opened(m)
        runBlocking {
            open.setNote("p1", "Rewritten.").join()
            open.setStatus("p1", "done").join()
            open.setStatus("p3", "no-change").join()
        }
        // done and no-change both count as done: p1 and p3 give 2 of 5.
        assertEquals("2 of 5 done", open.view!!.letter!!.progress)
        assertEquals("done" to "Rewritten.", open.shown.getValue("R1.1").let { it.status to it.note })
        eventually { m.progress[open.project.id] == "2 of 5 done" }
        m.close()
    }

    @Test
    fun `job 4 split and merge change the card`() {
        val m = model()
        val open = opened(m)
        // Splitting p2 at its paragraph break makes a new point p6, labelled R1.3, with the second
        // paragraph; merging p6 puts the break back.
        open.split("p2")
        eventually { open.shown.size == 6 }
        assertEquals("Lines 12-15 repeat Fig. 2.", open.shown.getValue("R1.2").text)
        assertEquals("p6" to "More on this.", open.shown.getValue("R1.3").let { it.id to it.text })
        open.merge("p6")
        eventually { open.shown.size == 5 }
        assertEquals("Lines 12-15 repeat Fig. 2.\n\nMore on this.", open.shown.getValue("R1.2").text)
        // The split summary is gone after a split and a merge.
        assertNull(open.justSplit)
        m.close()
    }

    @Test
    fun `job 5 the next round gets round titles and clearing drops the letters`() {
        val m = model()
        val open = opened(m)
        // A second paste adds round 2, and only the latest round's two points count toward
        // progress.
        runBlocking { open.paste("Reviewer 1\n\n1. Thanks, resolved.\n\nReviewer 2\n\n1. Fine now.").join() }
        val rounds = open.view!!.letter!!.rounds
        assertEquals(listOf(false, true), rounds.map { it.latest })
        assertTrue(rounds[0].title!!.startsWith("Round 1 · ") && rounds[1].title!!.startsWith("Round 2 · "))
        assertEquals("0 of 2 done", open.view!!.letter!!.progress)
        assertEquals("2 points from 2 reviewers", open.justSplit)
        open.clearLetters()
        // Clearing removes the letter from the view and the project's entry from library progress.
        eventually { open.view?.letter == null && m.progress[open.project.id] == null }
        m.close()
    }

    @Test
    fun `job 8 copying the table hands text and HTML to the clipboard`() {
        val copied = mutableListOf<Pair<String, String>>()
        val desktop = desktop()
        val recording = object : RespondPlatform by desktop {
            override fun copyTable(text: String, html: String) { copied += text to html }
        }
        val m = model(recording)
        val open = opened(m)
        runBlocking {
            open.setNote("p1", "See p. 5.").join()
            open.copyTable().join()
        }
        val (text, html) = copied.single()
        val lines = text.lines()
        // The header and five point rows make six lines; the note fills Response, and the status
        // shows as its label Open.
        assertEquals("Point\tComment\tStatus\tResponse", lines[0])
        assertEquals("R1.1\tThe methods on p. 4 are unclear.\tOpen\tSee p. 5.", lines[1])
        assertEquals(6, lines.size)
        assertTrue(html.startsWith("<table") && html.contains("<th>Point</th>") && html.contains("<td>R2.3</td>"))
        m.close()
    }

    @Test
    fun `job 9 the sample opens once with its marks and comments`() {
        val m = model()
        runBlocking { m.openSample().join() }
        val open = assertNotNull(m.open)
        eventually { open.view != null }
        val id = open.project.id
        assertTrue(open.project.sample)
        val view = open.view!!
        // The sample comes with marks already set: seven points, two of them done.
        assertEquals("change", view.points().getValue("R1.1").status)
        assertEquals("no-change" to "Thank you.", view.points().getValue("R2.4").let { it.status to it.note })
        assertEquals("2 of 7 done", view.letter!!.progress)
        assertEquals(listOf("M. Okafor", "J. Brandt"), view.comments!!.groups.map { it.author })
        assertEquals("done", view.comments!!.groups[0].comments[0].status)
        assertEquals(10, view.rows)
        m.select(null)
        runBlocking { m.openSample().join() }
        // Opening the sample again selects the existing project instead of adding a second one.
        assertEquals(id, m.selection)
        assertEquals(1, m.library.projects.value.size)
        m.close()
    }

    @Test
    fun `job 10 rename and delete, and projects persist across a restart`() {
        val folder = Files.createTempDirectory("respond").toFile()
        val first = model(desktop(folder))
        val open = opened(first)
        val id = open.project.id
        runBlocking {
            open.setStatus("p1", "done").join()
            open.setNote("p2", "Later.").join()
        }
        // Renaming trims the title.
        open.rename("  Revised paper ")
        eventually { first.library.project(id)?.title == "Revised paper" }
        runBlocking { first.openSample().join() }
        val sample = first.selection!!
        first.delete(sample)
        assertNull(first.selection)
        // Deleting clears the selection and removes the project's json file.
        assertFalse(File(folder, "bradania-respond/Projects/$sample.json").exists())
        // The reload below lists newer ahead of id, and this pause lies between the two creations.
        Thread.sleep(1_100)
        val newer = opened(first).project.id
        val saved = first.library.projects.value
        first.close()

        val again = model(desktop(folder))
        // After a restart the library equals the saved list, with the newer project first.
        assertEquals(saved, again.library.projects.value)
        assertEquals(listOf(newer, id), saved.map { it.id })
        assertEquals("Revised paper", saved.last().title)
        // The marks are reloaded from disk: one done point gives 1 of 5.
        eventually { again.progress[id] == "1 of 5 done" }
        again.select(id)
        val reopened = assertNotNull(again.open)
        eventually { reopened.view != null }
        assertEquals("done", reopened.shown.getValue("R1.1").status)
        assertEquals("Later.", reopened.shown.getValue("R1.2").note)
        again.close()
    }

    @Test
    fun `job 15 German comes from the override and unknown tags fall back to English`() {
        val platform = desktop(extra = mapOf("BRADANIA_RESPOND_API" to "http://127.0.0.1:9", "BRADANIA_RESPOND_LANGUAGE" to "de-DE"))
        // The override's first language is handed to the model.
        val m = model(platform, platform.languages.first())
        // The de-DE override resolves to de, and the split summary, progress and title follow in
        // German.
        assertEquals("de", m.core.language)
        assertEquals("Abbrechen", m.core.t("cancel"))
        val open = opened(m)
        assertEquals("5 Punkte von 2 Gutachtern", open.justSplit)
        assertEquals("0 von 5 erledigt", open.view!!.letter!!.progress)
        assertTrue(open.project.title.startsWith("Gutachten · "))
        m.close()
        // fr-FR, an empty tag and an unknown tag all fall back to English.
        for (tag in listOf("fr-FR", "", "xx")) {
            val core = runBlocking { RespondCore.load(listOf(tag)) }
            assertEquals("en" to "Cancel", core.language to core.t("cancel"), tag)
            core.close()
        }
        // An underscore tag with a region also resolves to German.
        assertEquals("de", runBlocking { RespondCore.load(listOf("de_AT")) }.also { it.close() }.language)
    }
}
