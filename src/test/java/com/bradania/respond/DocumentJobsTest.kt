/*
 * Drives the project model end to end with .docx files. docxOf and paperDocx build documents in
 * memory, and Picking wraps the desktop platform so its file dialog returns a chosen file.
 * paperDocx spreads comments, reply links and done flags over three zip parts that the reader must
 * join by comment id and paragraph id. The tests check how comments are read, grouped, re-read,
 * marked, tabled and kept across a restart. Background saves and progress are awaited with
 * eventually before they are read.
 */
package com.bradania.respond

import com.bradania.respond.core.DocComment
import com.bradania.respond.core.RespondView
import com.bradania.respond.desktop.DesktopPlatform
import com.bradania.respond.ui.PickedDocument
import com.bradania.respond.ui.ProjectModel
import com.bradania.respond.ui.RespondPlatform
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** A .docx-like zip of [parts] (entry name to text), each deflated, in the order given. */
internal fun docxOf(vararg parts: Pair<String, String>): ByteArray =
    ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            for ((name, text) in parts) {
                // Each entry is written as the string's UTF-8 bytes and closed before the next;
                // use closes the zip before toByteArray, so the central directory is in the
                // result.
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }.toByteArray()

/**
 * Namespace declaration for the w: prefix, spliced into both the document root and the comments
 * root.
 */
private const val W = """xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main""""

/**
 * A .docx with Ada's two-paragraph comment 0 on "the main result" and Ben's reply 1 to it, both
 * keyed by their last paragraph as Word keys them, and Ben's resolved comment 2 on "Table 2",
 * which comes first in the text. With [more], Ada's comment 3 anchors nowhere.
 */
internal fun paperDocx(more: Boolean = false): ByteArray {
    // Each paragraph carries a w14:paraId, which commentsExtended uses to link replies and done
    // flags to a comment.
    fun comment(id: Int, author: String, vararg paragraphs: Pair<String, String>) =
        """<w:comment w:id="$id" w:author="$author" w:date="2024-05-03T10:00:00Z">""" +
            paragraphs.joinToString("") { (para, text) -> """<w:p w14:paraId="$para"><w:r><w:t>$text</w:t></w:r></w:p>""" } +
            "</w:comment>"
    // Comment 2's range comes before the shared range of comments 0 and 1, so text order differs
    // from id order.
    val document = """
        <w:document $W><w:body><w:p>
          <w:r><w:t xml:space="preserve">As </w:t></w:r>
          <w:commentRangeStart w:id="2"/><w:r><w:t>Table 2</w:t></w:r><w:commentRangeEnd w:id="2"/>
          <w:r><w:commentReference w:id="2"/></w:r><w:r><w:t xml:space="preserve"> shows, </w:t></w:r>
          <w:commentRangeStart w:id="0"/><w:commentRangeStart w:id="1"/><w:r><w:t>the main</w:t></w:r>
          <w:r><w:t xml:space="preserve"> result</w:t></w:r><w:commentRangeEnd w:id="0"/><w:commentRangeEnd w:id="1"/>
          <w:r><w:commentReference w:id="0"/></w:r><w:r><w:commentReference w:id="1"/></w:r>
          <w:r><w:t xml:space="preserve"> holds.</w:t></w:r>
        </w:p></w:body></w:document>
    """.trimIndent()
    // Comment 3 is added only with more and has no range in the document.
    val comments = """<w:comments $W xmlns:w14="http://schemas.microsoft.com/office/word/2010/wordml">""" +
        comment(0, "Ada", "00000A01" to "Please expand.", "00000A02" to "And say how.") +
        comment(1, "Ben", "00000B01" to "Agreed.") +
        comment(2, "Ben", "00000C01" to "Fixed in Table 2.") +
        (if (more) comment(3, "Ada", "00000D01" to "Cite Smith.") else "") +
        "</w:comments>"
    // Links go by each comment's last paragraph: B01 names A02, comment 0's second paragraph, as
    // parent, which makes comment 1 a reply, and C01 with done="1" marks comment 2 resolved.
    val extended = """
        <w15:commentsEx xmlns:w15="http://schemas.microsoft.com/office/word/2012/wordml">
          <w15:commentEx w15:paraId="00000A02" w15:done="0"/>
          <w15:commentEx w15:paraId="00000B01" w15:paraIdParent="00000A02" w15:done="0"/>
          <w15:commentEx w15:paraId="00000C01" w15:done="1"/>
        </w15:commentsEx>
    """.trimIndent()
    return docxOf("word/document.xml" to document, "word/comments.xml" to comments, "word/commentsExtended.xml" to extended)
}

/** Jobs 6 and 7: Word documents through RespondModel / ProjectModel on the real DesktopPlatform. */
class DocumentJobsTest {
    /** The real DesktopPlatform on [folder], save that its file dialog picks [next]. */
    private class Picking(folder: File, private val real: DesktopPlatform = desktop(folder)) : RespondPlatform by real {
        /**
         * The file the next pick returns; null makes pickDocument return null.
         */
        var next: File? = null
        /**
         * When false, the pick carries only the path, so the model has to read the file itself.
         */
        var withBytes = true

        /**
         * The title is the file name without its extension, and the bytes come from the real
         * platform's reader.
         */
        override suspend fun pickDocument() =
            next?.let { PickedDocument(it.nameWithoutExtension, real.readDocument(it.path).takeIf { withBytes }, it.path) }
    }

    private fun temp() = Files.createTempDirectory("respond").toFile()

    /**
     * Builds an expected view comment; the defaults describe a fresh comment that is unmarked and
     * unresolved.
     */
    private fun comment(
        id: String, anchor: String, text: String, resolved: Boolean = false,
        replies: List<DocComment.Reply> = emptyList(), status: String = "open", note: String = "",
    ) = RespondView.Comment(id, anchor, text, replies, resolved, status, note)

    /**
     * Comment 0's two paragraphs are joined with a newline, and comment 1 is folded in as its
     * reply rather than listed alone.
     */
    private val ada0 = comment("0", "the main result", "Please expand.\nAnd say how.", replies = listOf(DocComment.Reply("Ben", "Agreed.")))
    private val ben2 = comment("2", "Table 2", "Fixed in Table 2.", resolved = true)

    /**
     * Pairs each author group with its comments, in view order.
     */
    private val ProjectModel.groups get() = view!!.comments!!.groups.map { it.author to it.comments }

    @Test
    fun `job 6 a Word document makes a project, attaches to one and is read again`() {
        val file = File(temp(), "paper.docx").apply { writeBytes(paperDocx()) }
        val platform = Picking(temp()).apply { next = file }
        val m = model(platform)
        runBlocking { m.newFromDocument().join() }
        val open = assertNotNull(m.open)
        assertEquals(listOf("paper", "paper", file.path), open.project.let { listOf(it.title, it.documentName, it.documentLocation) })
        // The author of comment 2 comes first because that comment anchors earlier in the text;
        // comment 1 is only a reply, so progress counts 2 comments.
        assertEquals(listOf("Ben" to listOf(ben2), "Ada" to listOf(ada0)), open.groups)
        assertEquals("0 of 2 done", open.view!!.comments!!.progress)
        assertEquals("Comments read from the document.", open.documentMessage)

        // Read again takes the file as it is now: Ada's new comment anchors nowhere, so it goes last.
        file.writeBytes(paperDocx(more = true))
        runBlocking { open.reread().join() }
        assertEquals(listOf("Ben" to listOf(ben2), "Ada" to listOf(ada0, comment("3", "", "Cite Smith."))), open.groups)

        // A file gone, or one that is no .docx, leaves the project as it was and says why.
        val before = open.project
        file.delete()
        runBlocking { open.reread().join() }
        assertEquals("The document could not be found.", open.documentMessage)
        platform.next = File(temp(), "notes.docx").apply { writeText("not a zip") }
        runBlocking { open.openDocument().join() }
        assertEquals("The comments in this document could not be read.", open.documentMessage)
        assertSame(before, open.project)
        // The total counts top-level comments: 0, 2 and the unanchored 3 from the last successful
        // read.
        assertEquals(3, open.view!!.comments!!.total)

        // The project menu's document item attaches a document beside a pasted letter.
        runBlocking { m.newFromLetter("Reviewer 1\n\n1. Shorten the abstract.").join() }
        val letter = assertNotNull(m.open)
        platform.next = File(temp(), "draft.docx").apply { writeBytes(paperDocx()) }
        runBlocking { letter.openDocument().join() }
        assertEquals("draft", letter.project.documentName)
        assertEquals(listOf("Ben", "Ada"), letter.groups.map { it.first })
        // Rows are the letter's one point plus the two top-level comments; after the longer
        // document they become four.
        assertEquals(3, letter.view!!.rows)
        // The library's progress for this project reads 0 of 1, the pasted letter's single point.
        eventually { m.progress[letter.project.id] == "0 of 1 done" }

        // A pick that hands over only the location is read from there.
        platform.withBytes = false
        platform.next = file.apply { writeBytes(paperDocx(more = true)) }
        runBlocking { letter.openDocument().join() }
        assertEquals(4, letter.view!!.rows)
        m.close()
    }

    @Test
    fun `job 7 comment marks reach the view, table and progress and outlive a restart and a re-read`() {
        val folder = temp()
        val platform = Picking(folder).apply { next = File(temp(), "paper.docx").apply { writeBytes(paperDocx()) } }
        val m = model(platform)
        runBlocking { m.newFromDocument().join() }
        val open = assertNotNull(m.open)
        val id = open.project.id
        runBlocking {
            // Each call is joined before the next, so the marks apply in order.
            open.setCommentNote("0", "Expanded in §3.").join()
            open.setCommentStatus("0", "change").join()
            open.setCommentStatus("2", "done").join()
            // An unknown comment or status changes nothing.
            open.setCommentStatus("9", "done").join()
            open.setCommentStatus("0", "later").join()
        }
        val marked = listOf(
            "Ben" to listOf(ben2.copy(status = "done")),
            "Ada" to listOf(ada0.copy(status = "change", note = "Expanded in §3.")),
        )
        assertEquals(marked, open.groups)
        // Only comment 2 is done, since change does not count as done: 1 of 2.
        assertEquals("1 of 2 done", open.view!!.comments!!.progress)
        eventually { m.progress[id] == "1 of 2 done" }
        val table = runBlocking { m.core.table(open.project.points, open.project.comments) }.text
        // The table row quotes the anchor, joins the comment's paragraphs with a space, and shows
        // the change status by its label.
        assertTrue("Ada\t“the main result”: Please expand. And say how.\tWill change\tExpanded in §3." in table.lines(), table)

        // The marks survive a re-read of the same file.
        runBlocking { open.reread().join() }
        assertEquals(marked, open.groups)
        m.close()

        // A new model on the same folder shows the marks, so they are saved with the project.
        val again = model(desktop(folder))
        eventually { again.progress[id] == "1 of 2 done" }
        again.select(id)
        val reopened = assertNotNull(again.open)
        eventually { reopened.view != null }
        assertEquals(marked, reopened.groups)
        again.close()
    }
}
