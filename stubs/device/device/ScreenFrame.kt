/*
 * Device stand-in: one RGBA_8888 frame of a screen whose left half is red and right half blue.
 * Like a device's, its rows are padded past width * 4 bytes, here with green.
 */
package device

import android.graphics.PixelFormat
import android.media.Image
import java.nio.ByteBuffer

class ScreenFrame(private val width: Int, private val height: Int) : Image() {
  private val stride = width * 4 + PADDING
  private val pixels = ByteBuffer.allocate(stride * height)

  init {
    for (y in 0 until height) {
      for (x in 0 until stride / 4) {
        val rgba = when {
          x >= width -> byteArrayOf(0, -1, 0, -1)
          x < width / 2 -> byteArrayOf(-1, 0, 0, -1)
          else -> byteArrayOf(0, 0, -1, -1)
        }
        pixels.put(rgba)
      }
    }
    pixels.rewind()
  }

  override fun getFormat() = PixelFormat.RGBA_8888

  override fun getWidth() = width

  override fun getHeight() = height

  override fun getTimestamp() = 0L

  override fun getTransform() = 0

  override fun getScalingMode() = 0

  override fun getPlanes(): Array<Plane> =
    arrayOf(
      object : Plane() {
        override fun getRowStride() = stride

        override fun getPixelStride() = 4

        override fun getBuffer(): ByteBuffer = pixels
      },
    )

  override fun close() {}

  private companion object {
    const val PADDING = 64
  }
}
