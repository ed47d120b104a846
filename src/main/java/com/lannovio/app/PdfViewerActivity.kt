/*
 * Shows a local PDF named by intent extras as a vertical scroll of page images, with right-to-left
 * layout when the language extra is "fa". Every page is rendered up front in onCreate. Any failure
 * shows a toast in that language and finishes the activity. The renderer and its descriptor stay
 * open until onDestroy closes them.
 */
package com.lannovio.app

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.File

class PdfViewerActivity : AppCompatActivity() {
    private var descriptor: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val persian = intent.getStringExtra("com.lannovio.app.extra.PDF_LANGUAGE") == "fa"
        window.decorView.layoutDirection = if (persian) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        title = intent.getStringExtra("")
        try {
            // A missing path becomes an empty path, which fails to open and ends in the catch.
            val file = File(intent.getStringExtra("com.lannovio.app.extra.PDF_FILE_PATH").orEmpty())
            // The descriptor is stored before the renderer is built, so onDestroy still closes it
            // when PdfRenderer rejects the file.
            val pdf = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).also { descriptor = it })
            renderer = pdf
            val pages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            for (index in 0 until pdf.pageCount) {
                // use closes each page before the next is opened; PdfRenderer allows only one open
                // page at a time.
                pdf.openPage(index).use { page ->
                    val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                    // render draws only the page's marks, so without this fill the unpainted areas
                    // would stay transparent.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    pages.addView(ImageView(this).apply {
                        adjustViewBounds = true
                        setImageBitmap(bitmap)
                    })
                }
            }
            setContentView(ScrollView(this).apply { addView(pages) })
        } catch (_: Exception) {
            val message = if (persian) "باز کردن این PDF ممکن نشد." else "Could not open this PDF."
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onDestroy() {
        renderer?.close()
        descriptor?.close()
        super.onDestroy()
    }
}
