/*
 * Device stand-in, a Robolectric shadow that the tests and the example apply: the screen behind an
 * ImageReader. Robolectric's reader never gives pixels, so each acquireLatestImage hands back a
 * ScreenFrame of the reader's size.
 */
package device

import android.media.Image
import android.media.ImageReader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader

@Implements(ImageReader::class)
class DeviceImageReader : ShadowImageReader() {
  @RealObject lateinit var reader: ImageReader

  @Implementation
  fun acquireLatestImage(): Image = ScreenFrame(reader.width, reader.height)
}
