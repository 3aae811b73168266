/*
 * Device stand-in, a Robolectric shadow that the tests and the example apply: the system's answer
 * to a screen-capture consent. Robolectric has none, so a granted consent (RESULT_OK) gets a
 * projection with an idle system side, and any other answer gets null, as on a device.
 */
package device

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaProjectionManager::class)
class DeviceMediaProjectionManager {
  @Implementation
  fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? =
    if (resultCode == Activity.RESULT_OK) {
      MediaProjection(RuntimeEnvironment.getApplication(), IMediaProjection.Default())
    } else {
      null
    }
}
