package com.bradania.respond.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.text.BreakIterator
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import javax.xml.parsers.SAXParserFactory

import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads the comments out of a .docx.
 *
 * Only [DOCUMENT], [COMMENTS] and [EXTENDED] are ever inflated, so a document's
 * media is never read.
 *
 * A file that cannot be read is refused with a [Failure].
 */
object DocxComments {

    /** The largest part that is read. */
    const val MAX_PART_SIZE = 64 * 1024 * 1024

    /** How many graphemes of the text a comment anchors on are kept. */
    const val ANCHOR_LIMIT = 4000

    private const val DOCUMENT = "word/document.xml"
    private const val COMMENTS = "word/comments.xml"
    private const val EXTENDED = "word/commentsExtended.xml"

    /** Parser features that keep doctypes and external entities out. */
    private val features = listOf(
        "http://apache.org/xml/features/disallow-doctype-decl" to true,
        "http://xml.org/sax/features/external-general-entities" to false,
        "http://xml.org/sax/features/external-parameter-entities" to false,
        "http://apache.org/xml/features/nonvalidating/load-external-dtd" to false,
    )

    /**
     * The stream is closed on return and on failure.
     */
    fun read(file: File): List<DocComment> =
        file.inputStream().buffered().use { read(it) }

    fun read(bytes: ByteArray): List<DocComment> = read(ByteArrayInputStream(bytes))

    /** What a `.docx` fails for, said about the file. */
    sealed class Failure(message: String) : Exception(message) {
        /** Not a Word document. */
        class NotDocx : Failure("not a Word document (.docx)")

        /** Opens, but cannot be read through. */
        class Corrupt : Failure("the .docx is damaged")

        /** An entry compressed with a method other than stored or deflated. */
        class UnsupportedMethod(val method: Int) : Failure("the .docx uses compression method $method")

        // A part whose declared or actual size passes MAX_PART_SIZE.
        class TooLarge : Failure("a part of the .docx is too large")
    }

    private fun read(input: InputStream): List<DocComment> {
        // The parts are gathered first, since a zip stream hands its entries over
        // in whatever order they were written.
        //
        // A .docx without `word/comments.xml` has no comments; one without
        // `word/document.xml` is not a .docx.
        val parts = parts(input)

        val documentXml = parts[DOCUMENT] ?: throw Failure.NotDocx()
        val commentsXml = parts[COMMENTS] ?: return emptyList()

        val commentsParser = CommentsParser()
        parse(commentsXml, commentsParser)
        val raw = commentsParser.comments

        val extended = parts[EXTENDED]?.let {
            val parser = ExtendedParser()
            parse(it, parser)
            parser.out
        }.orEmpty()
        val anchors = AnchorParser()
        parse(documentXml, anchors)

        // A reply points at the paragraph of the comment it answers and is folded
        // into that comment. Only a reply whose parent exists folds in; an orphan
        // stays a comment of its own.
        val index = HashMap<String, Int>()
        // If two comments share a paragraph id, the later one wins.
        raw.forEachIndexed { i, comment -> comment.lastParaId?.let { index[it] = i } }
        val replies = mutableMapOf<Int, MutableList<DocComment.Reply>>()
        val folded = mutableSetOf<Int>()
        raw.forEachIndexed { i, comment ->
            val parent = comment.lastParaId?.let { extended[it]?.parent } ?: return@forEachIndexed
            var head = index[parent] ?: return@forEachIndexed
            // A reply to a reply folds into the comment its thread starts at. A thread that leads
            // back to this comment leaves it a comment of its own.
            val seen = mutableSetOf(i, head)
            while (true) {
                val up = raw[head].lastParaId?.let { extended[it]?.parent }?.let { index[it] } ?: break
                if (up == i) return@forEachIndexed
                if (!seen.add(up)) break
                head = up
            }
            // A comment that names its own paragraph as parent is not its own reply.
            if (head == i) return@forEachIndexed
            folded += i
            replies.getOrPut(head) { mutableListOf() }
                .add(DocComment.Reply(comment.author, comment.text))
        }

        // Comments come in the order their anchors appear in the document; one that
        // never anchored goes to the back, and ties keep the file's order.
        //
        // A comment met twice takes its first place, and replies leave the list.
        val rank = HashMap<String, Int>().apply {
            // putIfAbsent keeps an id's first appearance, so a later repeat does not move it.
            anchors.order.forEachIndexed { i, id -> putIfAbsent(id, i) }
        }
        val done = raw.withIndex()
            .filter { it.index !in folded }
            .sortedWith(compareBy({ rank[it.value.id] ?: Int.MAX_VALUE }, { it.index }))

        // i is the index into raw, which is the same key the replies were collected under.
        return done.map { (i, c) ->
            DocComment(
                id = c.id,
                author = c.author,
                text = c.text,
                created = c.date,
                resolved = c.lastParaId?.let { extended[it]?.done } == true,
                anchor = anchors.text[c.id]?.toString()?.prefix(ANCHOR_LIMIT).orEmpty(),
                replies = replies[i].orEmpty(),
            )
        }
    }

    /**
     * The three parts read here, and only those, whatever the archive declares.
     * A `.docx` is one whose `word/document.xml` is there to find.
     */
    private fun parts(input: InputStream): Map<String, ByteArray> {
        val parts = HashMap<String, ByteArray>()
        try {
            val zip = ZipInputStream(input)
            // The loop ends as soon as all three parts are held, so entries after them are never
            // opened and their methods are never checked.
            while (parts.size < 3) {
                val entry = zip.nextEntry ?: break
                // Only stored and deflated entries can be read; anything else is
                // refused with the method named.
                if (entry.method != ZipEntry.STORED && entry.method != ZipEntry.DEFLATED) {
                    throw Failure.UnsupportedMethod(entry.method)
                }
                val name = entry.name
                if (name !in setOf(DOCUMENT, COMMENTS, EXTENDED)) continue
                // Only the first entry under a name is read.
                if (name in parts) continue
                parts[name] = try {
                    part(zip, entry)
                } catch (_: IOException) {
                    throw Failure.Corrupt()
                }
            }
        } catch (e: IOException) {
            // Failure is not an IOException, so failures thrown above pass through unchanged.
            throw if (DOCUMENT in parts) Failure.Corrupt() else Failure.NotDocx()
        } catch (e: IllegalArgumentException) {
            // Thrown for an entry name that cannot be decoded.
            throw if (DOCUMENT in parts) Failure.Corrupt() else Failure.NotDocx()
        }
        return parts
    }

    private fun part(zip: ZipInputStream, entry: ZipEntry): ByteArray {
        // "At most": the size from the directory is a hint a damaged zip does not
        // keep. Reading stops once past it, so a zip bomb grows nothing.
        val declared = entry.size
        if (declared > MAX_PART_SIZE) throw Failure.TooLarge()
        // An unknown size (-1) is capped at MAX_PART_SIZE. A known size has already been checked
        // against it above.
        val cap = if (declared >= 0) declared else MAX_PART_SIZE.toLong()

        // A declared size up to 1 MiB is the exact starting capacity. Anything larger or unknown
        // starts at 64 KiB and grows, so a false declared size reserves no memory. For example, a
        // declared 3 MiB starts at 64 KiB.
        val out = ByteArrayOutputStream(if (declared in 0..1024 * 1024) declared.toInt() else 64 * 1024)
        val buf = ByteArray(16 * 1024)
        var total = 0L
        while (true) {
            val n = zip.read(buf)
            if (n < 0) break
            total += n
            if (total > cap) {
                // A known size that the data runs past means the entry disagrees with itself. Only
                // an unknown size that passes MAX_PART_SIZE counts as too large.
                if (declared >= 0) throw Failure.Corrupt()
                throw Failure.TooLarge()
            }
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    // A part that fails to parse is read as far as it goes, and what was read up
    // to the error is kept.
    private fun parse(xml: ByteArray, handler: Handler) {
        try {
            val factory = SAXParserFactory.newInstance().apply {
                isNamespaceAware = false
                isValidating = false
            }
            val reader = factory.newSAXParser().xmlReader
            // Refuse doctypes and external entities where the parser knows the features.
            for ((feature, on) in features) {
                try {
                    // An unknown feature throws SAXNotRecognizedException, which is a
                    // SAXException.
                    reader.setFeature(feature, on)
                } catch (_: SAXException) {
                    // A parser that does not know the feature goes without it.
                }
            }
            reader.contentHandler = handler
            // Any external entity that still gets through resolves to empty text rather than being
            // fetched.
            reader.entityResolver = handler
            reader.errorHandler = handler
            reader.parse(InputSource(ByteArrayInputStream(xml)))
        } catch (_: SAXException) {
        } catch (_: IOException) {
        } finally {
            // This always runs, even after a parse error, so text still buffered in AnchorParser
            // is kept.
            handler.finish()
        }
    }

    private abstract class Handler : DefaultHandler() {
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
            InputSource(StringReader(""))

        /** Called once parsing stops, however it stops. */
        open fun finish() {}
    }

    private class RawComment(val id: String, val author: String, val date: String?) {
        val paragraphs = mutableListOf<String>()
        var lastParaId: String? = null
        /**
         * Paragraphs are joined with newlines. Only the two ends are trimmed, so inner blank lines
         * stay.
         */
        val text get() = paragraphs.joinToString("\n").trim { it.isFoundationWhitespace() }
    }

    /**
     * The comment's paragraphs, and the id the replies point at. Run properties
     * carry no text and are kept out by reading text only inside `w:t`, `w:br` is a
     * line break inside a paragraph and not a paragraph, and a paragraph under
     * nothing is not read.
     */
    private class CommentsParser : Handler() {
        val comments = mutableListOf<RawComment>()
        private var current: RawComment? = null
        private var paragraph: StringBuilder? = null
        private var inText = false

        override fun startElement(uri: String?, localName: String?, qName: String, attrs: Attributes) {
            when (qName) {
                "w:comment" -> current = RawComment(
                    attrs.getValue("w:id") ?: "",
                    attrs.getValue("w:author") ?: "",
                    attrs.getValue("w:date"),
                )

                "w:p" -> current?.let {
                    paragraph = StringBuilder()
                    // Each paragraph with an id overwrites the last one. The comment ends up keyed
                    // by its final paragraph, which is the key replies and the done flag use.
                    attrs.getValue("w14:paraId")?.let { id -> it.lastParaId = id }
                }

                "w:t" -> if (paragraph != null) inText = true

                "w:br", "w:cr" -> paragraph?.append('\n')
                "w:tab" -> paragraph?.append('\t')
            }
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            when (qName) {
                "w:p" -> {
                    val p = paragraph
                    if (p != null) current?.paragraphs?.add(p.toString())
                    paragraph = null
                }

                "w:t" -> inText = false

                "w:comment" -> {
                    // A comment is kept only once its end tag is read, so one cut off by a parse
                    // error is dropped.
                    current?.let { comments += it }
                    current = null
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (inText) paragraph?.append(ch, start, length)
        }
    }

    private class Extended(val parent: String?, val done: Boolean)

    private class ExtendedParser : Handler() {
        val out = HashMap<String, Extended>()

        override fun startElement(uri: String?, localName: String?, qName: String, attrs: Attributes) {
            if (qName != "w15:commentEx") return
            // An entry without a paragraph id cannot be matched to a comment and is skipped.
            val id = attrs.getValue("w15:paraId") ?: return
            out[id] = Extended(
                parent = attrs.getValue("w15:paraIdParent"),
                done = attrs.getValue("w15:done") == "1",
            )
        }
    }

    /**
     * The text each comment range wraps, concatenated across runs, and the order
     * the comment ids first appear in the document.
     */
    private class AnchorParser : Handler() {
        val text = HashMap<String, StringBuilder>()
        val order = mutableListOf<String>()

        private val open = mutableListOf<String>()
        private val seen = HashSet<String>()
        private val full = HashSet<String>()
        private var inText = false
        private val pending = StringBuilder()

        /**
         * The consumer sees a run as arriving whole, where the parser hands it
         * over in chunks; whitespace is carried as written.
         */
        private fun flush() {
            if (pending.isEmpty()) return
            val text = pending.toString()
            pending.setLength(0)
            append(text)
        }

        override fun finish() = flush()

        /** Records where an id is first met. */
        private fun note(id: String) {
            if (seen.add(id)) order += id
        }

        private fun append(value: String) {
            // Text goes to every open range, so nested or overlapping comments each get all of it.
            for (id in open) {
                if (id in full) continue
                val into = text.getOrPut(id) { StringBuilder() }
                // Measured in grapheme clusters; a range whose text has reached the
                // limit is given nothing more.
                if (into.atLeast(ANCHOR_LIMIT)) full += id else into.append(value)
            }
        }

        override fun startElement(uri: String?, localName: String?, qName: String, attrs: Attributes) {
            // Buffered text is handed over before any range opens or closes. It then goes to
            // exactly the ranges that were open around it.
            flush()
            when (qName) {
                "w:commentRangeStart" -> attrs.getValue("w:id")?.let { note(it); open += it }
                "w:commentRangeEnd" -> attrs.getValue("w:id")?.let { id -> open.removeAll { it == id } }
                "w:commentReference" -> attrs.getValue("w:id")?.let { note(it) }
                "w:t" -> inText = true
                // A break or tab reads as a space, so the words either side stay apart.
                "w:br", "w:cr", "w:tab" -> if (open.isNotEmpty()) append(" ")
            }
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            flush()
            when (qName) {
                "w:t" -> inText = false
                // A paragraph end reads as a space.
                "w:p" -> if (open.isNotEmpty()) append(" ")
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (inText && open.isNotEmpty()) pending.append(ch, start, length)
        }
    }

    /** White space trimmed off a comment's text, no-break and zero-width spaces included. */
    private fun Char.isFoundationWhitespace(): Boolean = when (this) {
        '\t', '\n', '\u000b', '\u000c', '\r', ' ', '\u0085', '\u00a0', '\u1680',
        '\u2028', '\u2029', '\u202f', '\u205f', '\u3000' -> true
        else -> this in '\u2000'..'\u200b'
    }

    /** Where [count] graphemes of the text end, or -1 when there are not that many. */
    private fun String.graphemesEnd(count: Int): Int {
        val breaker = BreakIterator.getCharacterInstance(Locale.ROOT)
        breaker.setText(this)
        var end = 0
        repeat(count) {
            end = breaker.next()
            if (end == BreakIterator.DONE) return -1
        }
        return end
    }

    /** `true` when [count] or more graphemes sit in the text. */
    private fun StringBuilder.atLeast(count: Int): Boolean =
        length >= count && toString().graphemesEnd(count) >= 0

    private fun String.prefix(count: Int): String {
        // At most count chars means at most count graphemes, so the string is already short
        // enough.
        if (length <= count) return this
        val end = graphemesEnd(count)
        return if (end < 0) this else substring(0, end)
    }
}
