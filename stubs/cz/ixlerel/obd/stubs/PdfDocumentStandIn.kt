// Stand-in for the platform's PDF renderer: Robolectric implements none of PdfDocument's natives.
// This shadow keeps each page's canvas and, on writeTo, writes a minimal real PDF (base-14 Helvetica)
// of the text drawn on it, which Robolectric's legacy canvas records. Registered in robolectric.properties.
package cz.ixlerel.obd.stubs

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.text.Normalizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(PdfDocument::class)
class PdfDocumentStandIn {

    @RealObject
    private lateinit var real: PdfDocument
    /** Each page with its canvas, kept past finishPage, which drops the canvas from the page. */
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Canvas>>()

    /**
     * Every document gets the fixed handle 1, where the platform creates a native document for
     * each instance.
     */
    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        reflector(PdfDocumentReflector::class.java, real).startPage(info).also { pages += info to it.canvas }

    @Implementation
    protected fun nativeFinishPage(document: Long) = Unit

    @Implementation
    protected fun nativeClose(document: Long) = Unit

    /**
     * The chunk buffer goes unused, and only the text recorded from drawText calls is written;
     * lines, shapes and bitmaps, which the platform's PdfDocument puts into the file, are left
     * out.
     */
    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        out.write(pdf())
    }

    private fun pdf(): ByteArray {
        val texts = pages.map { (_, pageCanvas) ->
            val canvas = Shadow.extract<ShadowCanvas>(pageCanvas)
            (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it) }
        }
        // Each non-ASCII character gets a code from 128 up, named in the font's /Differences.
        val codes = linkedMapOf<Char, Int>()
        texts.flatten().forEach { e -> e.text.filter { it.code > 126 }.forEach { codes.getOrPut(it) { 128 + codes.size } } }
        fun literal(s: String) = s.map { ch ->
            when {
                ch == '(' || ch == ')' || ch == '\\' -> "\\$ch"
                ch.code in 32..126 -> ch.toString()
                else -> "\\%03o".format(codes[ch] ?: '?'.code)
            }
        }.joinToString("")

        val objects = mutableListOf<String>()
        val pageIds = pages.indices.map { 4 + 2 * it }
        objects += "<< /Type /Catalog /Pages 2 0 R >>"
        objects += "<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${pages.size} >>"
        objects += "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding << /Type /Encoding " +
            "/BaseEncoding /WinAnsiEncoding /Differences [128 ${codes.keys.joinToString(" ") { "/" + glyphName(it) }}] >> >>"
        pages.forEachIndexed { i, (info, _) ->
            val h = info.pageHeight
            val content = texts[i].joinToString("\n") { e ->
                "BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET".format(java.util.Locale.US, e.paint.textSize, e.x, h - e.y, literal(e.text))
            }
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} $h] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${pageIds[i] + 1} 0 R >>"
            objects += "<< /Length ${content.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$content\nendstream"
        }
        val out = ByteArrayOutputStream()
        out.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { i, body ->
            out.size().also { out.write("${i + 1} 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1)) }
        }
        val xref = out.size()
        out.write(("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n" +
            offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        return out.toByteArray()
    }

    /** Adobe glyph name: a letter with its accent (č → ccaron), a few signs, else uniXXXX. */
    private fun glyphName(ch: Char): String {
        val named = mapOf('—' to "emdash", '–' to "endash", '°' to "degree", '·' to "periodcentered",
            '…' to "ellipsis", '„' to "quotedblbase", '“' to "quotedblleft", '”' to "quotedblright")
        named[ch]?.let { return it }
        val parts = Normalizer.normalize(ch.toString(), Normalizer.Form.NFD)
        val accents = mapOf('\u0301' to "acute", '\u030C' to "caron", '\u030A' to "ring", '\u0308' to "dieresis")
        if (parts.length == 2 && parts[0].isLetter()) accents[parts[1]]?.let { return parts[0] + it }
        return "uni%04X".format(ch.code)
    }

    @ForType(PdfDocument::class)
    interface PdfDocumentReflector {
        @Direct
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page
    }

    companion object {
        /** The page canvas needs a handle that Robolectric's canvas accepts. */
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster", ClassParameter.from(Long::class.javaPrimitiveType, 0L))
    }
}
