/*
 * Checks what DocxComments.read refuses and what it quietly reads as no comments. Input that is no
 * zip or has no document part, a truncated deflated part, an unhandled compression method and a
 * part over MAX_PART_SIZE each raise their own Failure. A document without comments, or one whose
 * comments part declares an external entity, yields an empty list. stored() builds a minimal zip
 * and then patches its first local header in place, so a test can forge fields that
 * ZipOutputStream would not write. A second test checks how reply chains and cycles in
 * commentsExtended come out.
 */
package com.bradania.respond

import com.bradania.respond.core.DocComment
import com.bradania.respond.core.DocxComments
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** What DocxComments refuses, and what it reads as no comments rather than from elsewhere. */
class DocxCommentsTest {
    /** A zip of one stored `word/document.xml` whose local header [patch] then edits. */
    private fun stored(patch: (ByteBuffer) -> Unit): ByteArray {
        // STORED entries need their size and CRC set before writing.
        val data = "<w:document/>".toByteArray()
        val bytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(
                    ZipEntry("word/document.xml").apply {
                        method = ZipEntry.STORED
                        size = data.size.toLong()
                        crc = CRC32().apply { update(data) }.value
                    },
                )
                zip.write(data)
            }
        }.toByteArray()
        // The buffer wraps the same array, so patches land in the returned bytes; by the zip
        // format, the first local header holds the method at offset 8 and the compressed and
        // uncompressed sizes at 18 and 22.
        patch(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN))
        return bytes
    }

    @Test
    fun `a file that is no docx, a damaged one, an unknown method and a huge part are refused`() {
        assertFailsWith<DocxComments.Failure.NotDocx> { DocxComments.read("not a zip".toByteArray()) }
        // A valid zip without word/document.xml is NotDocx as well.
        assertFailsWith<DocxComments.Failure.NotDocx> { DocxComments.read(docxOf("word/styles.xml" to "<w:styles/>")) }

        // Cut ten bytes into the comments' deflated data, after the document was read whole.
        val whole = paperDocx()
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset of the
        // entry name.
        val cut = String(whole, Charsets.ISO_8859_1).indexOf("word/comments.xml") + "word/comments.xml".length + 10
        // The cut also drops the central directory, yet the result is Corrupt rather than NotDocx.
        assertFailsWith<DocxComments.Failure.Corrupt> { DocxComments.read(whole.copyOf(cut)) }

        // Method 12 (bzip2) in the local header.
        val bzip2 = assertFailsWith<DocxComments.Failure.UnsupportedMethod> { DocxComments.read(stored { it.putShort(8, 12) }) }
        assertEquals(12, bzip2.method)

        // Compressed and uncompressed sizes one past the limit.
        val huge = stored { it.putInt(18, DocxComments.MAX_PART_SIZE + 1).putInt(22, DocxComments.MAX_PART_SIZE + 1) }
        assertFailsWith<DocxComments.Failure.TooLarge> { DocxComments.read(huge) }

        // A document without comments has none; an external entity is never fetched.
        assertEquals(emptyList(), DocxComments.read(docxOf("word/document.xml" to "<w:document/>")))
        val secret = File.createTempFile("secret", ".txt").apply { writeText("secret") }
        val entity = """<?xml version="1.0"?><!DOCTYPE c [<!ENTITY x SYSTEM "${secret.toURI()}">]>""" +
            """<w:comments><w:comment w:id="0" w:author="A"><w:p><w:r><w:t>&x;</w:t></w:r></w:p></w:comment></w:comments>"""
        // The comments part with the entity declaration yields an empty list, not the temp file's
        // text.
        assertEquals(emptyList(), DocxComments.read(docxOf("word/document.xml" to "<w:document/>", "word/comments.xml" to entity)))
    }

    @Test
    fun `a reply to a reply stays in its thread, and two comments that name each other both stay`() {
        // Each comment's single paragraph gets paraId P followed by its id, so ex() can link by
        // id.
        fun comment(id: Int, author: String, text: String) =
            """<w:comment w:id="$id" w:author="$author"><w:p w14:paraId="P$id"><w:r><w:t>$text</w:t></w:r></w:p></w:comment>"""
        // The parent attribute is left out when parent is null.
        fun ex(id: Int, parent: Int?) = """<w15:commentEx w15:paraId="P$id"${parent?.let { " w15:paraIdParent=\"P$it\"" }.orEmpty()}/>"""
        val docx = docxOf(
            "word/document.xml" to "<w:document/>",
            "word/comments.xml" to "<w:comments>" + comment(0, "Ada", "Expand.") + comment(1, "Ben", "Agreed.") +
                comment(2, "Ada", "Thanks.") + comment(3, "Cy", "Which?") + comment(4, "Dee", "This.") + "</w:comments>",
            "word/commentsExtended.xml" to "<w15:commentsEx>" + ex(0, null) + ex(1, 0) + ex(2, 1) + ex(3, 4) + ex(4, 3) + "</w15:commentsEx>",
        )
        // The chain 0←1←2 collapses into comment 0 with both replies in order, while 3 and 4 name
        // each other and both stay top-level with no replies.
        val read = DocxComments.read(docx)
        assertEquals(listOf("0", "3", "4"), read.map { it.id })
        assertEquals(listOf(DocComment.Reply("Ben", "Agreed."), DocComment.Reply("Ada", "Thanks.")), read[0].replies)
        assertEquals(emptyList(), read[1].replies + read[2].replies)
    }
}
