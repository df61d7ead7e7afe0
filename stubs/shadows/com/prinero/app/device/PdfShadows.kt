// Stand-in for Android's PDF renderer, which Robolectric lacks in both graphics modes: Robolectric
// shadows of PdfRenderer and its Page that hand the work on to Apache PDFBox. Pages are measured
// in points and rendered to fill the bitmap, as the real renderer does without a clip or matrix.
package com.prinero.app.device

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Shadows that load the descriptor's bytes into one PDFBox document, which each page reads through
 * its renderer's shadow.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject private lateinit var real: PdfRenderer
  lateinit var document: PDDocument

  @Implementation
  protected fun __constructor__(input: ParcelFileDescriptor) {
    document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
  }

  @Implementation
  protected fun getPageCount() = document.numberOfPages

  @Implementation
  protected fun openPage(index: Int): PdfRenderer.Page {
    require(index in 0 until document.numberOfPages) { "Invalid page index" }
    return ReflectionHelpers.callConstructor(
      PdfRenderer.Page::class.java,
      ClassParameter.from(PdfRenderer::class.java, real),
      ClassParameter.from(Int::class.javaPrimitiveType, index),
    )
  }

  @Implementation
  protected fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
  private lateinit var document: PDDocument
  private var index = 0

  @Implementation
  protected fun __constructor__(renderer: PdfRenderer, index: Int) {
    document = Shadow.extract<ShadowPdfRenderer>(renderer).document
    this.index = index
  }

  @Implementation
  protected fun getWidth() = document.getPage(index).cropBox.width.toInt()

  @Implementation
  protected fun getHeight() = document.getPage(index).cropBox.height.toInt()

  /**
   * In this stub clip, transform and mode are ignored, unlike Android, which applies clip and
   * matrix and rejects unknown modes.
   */
  @Implementation
  protected fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
    val image = PDFRenderer(document).renderImage(index, destination.width / getWidth().toFloat())
    val width = minOf(image.width, destination.width)
    val height = minOf(image.height, destination.height)
    destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height)
  }

  @Implementation
  protected fun close() = Unit
}
