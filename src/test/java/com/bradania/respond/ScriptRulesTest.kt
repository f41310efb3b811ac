/*
 * Tests that RespondCore's paste turns a reviewer letter into rounds, sections and numbered
 * points, that edits keep point ids and refuse what cannot be done, and that the table export
 * flattens text and escapes HTML. Each call returns a new file string, which view reads back or
 * the next edit takes in. Every paste uses one fixed date, so round titles can be compared
 * exactly.
 */
package com.bradania.respond

import com.bradania.respond.core.DocComment
import com.bradania.respond.core.RespondCore
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** The script's letter, edit and table rules, called through RespondCore. */
class ScriptRulesTest {
    private val core = runBlocking { RespondCore.load(listOf("en")) }

    /**
     * Each test instance loads its own core, and this releases it after the test.
     */
    @AfterTest
    fun close() = core.close()

    /**
     * With no file, the letter goes into a fresh empty file; a letter with nothing to read gives
     * null.
     */
    private fun paste(letter: String, file: String? = null) = runBlocking {
        core.paste(file ?: core.emptyFile(), letter, LocalDate.of(2024, 5, 3))
    }

    private fun view(file: String, comments: List<DocComment>? = null) = runBlocking { core.view(file, comments) }

    @Test
    fun `parser reads headings, intro, numbering, paragraphs and places`() {
        val letter = """
            Dear Dr. Lee,

            Thank you.
            Best wishes.

            Reviewer #2:

            1. See p. 4 and lines 12-15.

            More on the same point.
            2) In Fig. 2 the axis is cut.
            (3) Third.
            Comment 4: Fourth.
            Point 5 Fifth.

            Referee 3

            First paragraph without a number.

            Second paragraph on lines 8-9.

            Comments from Reviewer 1

            1. Only one.

            Editor

            Please answer both.

            Associate Editor

            1. A note.
        """.trimIndent()
        val pasted = paste(letter)!!
        // R2 gives five points from five numbering styles, R3 two unnumbered paragraphs, and R1, E
        // and AE one each: ten in all.
        assertEquals(5 to 10, pasted.reviewers to pasted.points)
        assertEquals("10 points from 5 reviewers", pasted.summary)
        val round = view(pasted.file).letter!!.rounds.single()
        assertNull(round.title)
        // Text before the first heading becomes the intro, and a single line break stays inside
        // its paragraph.
        assertEquals(listOf("Dear Dr. Lee,", "Thank you.\nBest wishes."), round.intro)
        assertEquals(
            listOf("R2" to "Reviewer #2", "R3" to "Referee 3", "R1" to "Comments from Reviewer 1", "E" to "Editor", "AE" to "Associate Editor"),
            round.sections.map { it.key to it.title },
        )
        val points = round.sections.flatMap { it.points }.associateBy { it.label }
        assertEquals(listOf("R2.1", "R2.2", "R2.3", "R2.4", "R2.5", "R3.1", "R3.2", "R1.1", "E.1", "AE.1"), points.keys.toList())
        // An unnumbered paragraph after a numbered point joins that point, with a blank line
        // between them.
        assertEquals("See p. 4 and lines 12-15.\n\nMore on the same point.", points.getValue("R2.1").text)
        assertEquals(listOf("In Fig. 2 the axis is cut.", "Third.", "Fourth.", "Fifth."), (2..5).map { points.getValue("R2.$it").text })
        assertEquals("Second paragraph on lines 8-9.", points.getValue("R3.2").text)
        // The place is the first page, figure or lines reference in the point, or empty when there
        // is none, as in R2.3.
        assertEquals(listOf("p. 4", "Fig. 2", "", "lines 8-9"), listOf("R2.1", "R2.2", "R2.3", "R3.2").map { points.getValue(it).place })
        val two = view(paste("Editor\n\nThanks.", pasted.file)!!.file).letter!!
        // A second paste into the same file adds a round; once there are two, each is titled with
        // its paste date, while a lone round has no title.
        assertEquals(listOf("Round 1 · May 3, 2024", "Round 2 · May 3, 2024"), two.rounds.map { it.title })
        // The progress counts only the latest round, whose one point is still open.
        assertEquals("0 of 1 done", two.progress)
        // Nothing to read gives no round.
        assertNull(paste(""))
        assertNull(paste(" \n\t\n "))
    }

    @Test
    fun `edits keep ids, refuse what cannot be done and keep comment marks`() {
        val file = paste(LETTER)!!.file
        val before = view(file).points()
        // The false entries mark the first point of each section, which cannot be merged.
        assertEquals(listOf(false, true, false, true, true), before.values.map { it.mergeable })
        // Merging a section's first point changes nothing.
        assertEquals(before, view(runBlocking { core.merge(file, "p3") }).points())
        // Splitting a point without a paragraph break is refused.
        assertNull(runBlocking { core.split(file, "p1") })
        val edited = runBlocking {
            var f = core.setNote(file, "p4", "Shortened.")
            f = core.setStatus(f, "p3", "done")
            f = core.merge(f, "p4")
            // Split gives null when it is refused, so the edits above must leave p2 splittable.
            core.split(f, "p2")!!
        }
        val after = view(edited).points()
        assertEquals(
            listOf("R1.1" to "p1", "R1.2" to "p2", "R1.3" to "p6", "R2.1" to "p3", "R2.2" to "p5"),
            after.map { it.key to it.value.id },
        )
        // Merging p4 into p3 joins their texts, keeps p3's status and brings p4's note along.
        assertEquals(Triple("Typo in the title.\n\nThe abstract is long.", "done", "Shortened."), after.getValue("R2.1").let { Triple(it.text, it.status, it.note) })
        // The point split off p2 gets the new id p6, starts open and has an empty note.
        assertEquals("open" to "", after.getValue("R1.3").let { it.status to it.note })
        // Clearing the letters keeps the marks of document comments.
        val comment = DocComment(id = "c1", author = "A", text = "Why?")
        // The comment's status is set before the letters are cleared, to show that clearing keeps
        // it.
        val cleared = runBlocking { core.clearLetters(core.setCommentStatus(edited, comment, "done")) }
        val v = view(cleared, listOf(comment))
        assertNull(v.letter)
        assertEquals("done" to "1 of 1 done", v.comments!!.groups.single().comments.single().status to v.comments!!.progress)
    }

    @Test
    fun `table escapes HTML, flattens text and adds a row per comment`() {
        val file = paste("Reviewer 1\n\n1. Use <b> & \"quotes\"\nhere.\n\n2. Fine.")!!.file
        val comment = DocComment(id = "c1", author = "Ann", text = "Odd <i>", anchor = "the data")
        val table = runBlocking { core.table(file, listOf(comment)) }
        // In the text form, a line break inside a point becomes a space and nothing is escaped. A
        // document comment's row shows its author, then its anchor in curly quotes before its
        // text.
        assertEquals(
            listOf(
                "Point\tComment\tStatus\tResponse",
                "R1.1\tUse <b> & \"quotes\" here.\tOpen\t",
                "R1.2\tFine.\tOpen\t",
                "Ann\t“the data”: Odd <i>\tOpen\t",
            ),
            table.text.lines(),
        )
        // The HTML form escapes <, >, & and the double quote, and turns line breaks into <br>.
        assertEquals(
            "<table border=\"1\"><tr><th>Point</th><th>Comment</th><th>Status</th><th>Response</th></tr>" +
                "<tr><td>R1.1</td><td>Use &lt;b&gt; &amp; &quot;quotes&quot;<br>here.</td><td>Open</td><td></td></tr>" +
                "<tr><td>R1.2</td><td>Fine.</td><td>Open</td><td></td></tr>" +
                "<tr><td>Ann</td><td>“the data”: Odd &lt;i&gt;</td><td>Open</td><td></td></tr></table>",
            table.html,
        )
    }
}
