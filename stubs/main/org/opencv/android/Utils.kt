/*
 * Stand-in for OpenCV's Android bitmap glue: copies an 8-bit grey, RGB or RGBA Mat's pixels into
 * an ARGB_8888 Bitmap of the same size.
 */
package org.opencv.android

import android.graphics.Bitmap
import android.graphics.Color
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object Utils {
  @JvmStatic
  fun matToBitmap(mat: Mat, bitmap: Bitmap) {
    val rgba = Mat()
    when (mat.channels()) {
      1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
      3 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA)
      else -> mat.copyTo(rgba)
    }
    val bytes = ByteArray(rgba.cols() * rgba.rows() * 4)
    rgba.get(0, 0, bytes)
    rgba.release()
    fun channel(i: Int) = bytes[i].toInt() and 0xff
    val colors = IntArray(bytes.size / 4) {
      Color.argb(channel(it * 4 + 3), channel(it * 4), channel(it * 4 + 1), channel(it * 4 + 2))
    }
    bitmap.setPixels(colors, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
  }
}
