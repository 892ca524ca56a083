/*
 * Draws a title and text lines onto A4-sized PDF pages and saves the result in the app's private
 * reports folder. The line loop and the local newPage helper share the current page, canvas and
 * baseline y.
 */
package cz.ixlerel.obd.report

import android.content.Context
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream

/**
 * Writes a simple PDF (one column of wrapped lines) into app private storage
 * and returns the file.
 */
class PdfExporter(private val context: Context) {

    fun export(fileName: String, title: String, lines: List<String>): File {
        val doc = PdfDocument()
        // A4 measured in PDF points.
        val pageW = 595
        val pageH = 842
        val margin = 36f

        var pageNo = 1
        var y = margin + 16f
        var page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNo).create())
        var canvas = page.canvas
        val body = Paint().apply { textSize = 9f; isAntiAlias = true }
        val head = Paint().apply { textSize = 14f; isFakeBoldText = true; isAntiAlias = true }

        fun newPage() {
            // A page must be finished before the next one is started.
            doc.finishPage(page)
            pageNo++
            page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNo).create())
            canvas = page.canvas
            y = margin + 12f
        }

        canvas.drawText(title.take(90), margin, y, head); y += 20f
        for (line in lines) {
            for (piece in wrap(line, 100)) {
                // The check comes before drawing, so page one fits 62 body lines (y from 72 to
                // 804) and later pages fit 64 (from 48).
                if (y > pageH - margin) newPage()
                canvas.drawText(piece, margin, y, body)
                y += 12f
            }
        }
        doc.finishPage(page)

        val dir = File(context.filesDir, "reports").apply { mkdirs() }
        val out = File(dir, fileName)
        // close runs in finally even if writing fails, and a file with the same name is
        // overwritten.
        try {
            FileOutputStream(out).use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
        return out
    }

    private fun wrap(text: String, max: Int): List<String> {
        // Cuts every 100 characters without regard to word boundaries, and an empty line still
        // yields one blank row.
        if (text.length <= max) return listOf(text)
        return text.chunked(max)
    }
}
