/*
 * Device stand-in, a Robolectric shadow that the tests and the example apply: the sound hardware
 * behind a SoundPool. Robolectric's pool never finishes a load by itself; here, as on a device, a
 * load reports on the main looper after load has returned, successful when the file can be read.
 */
package device

import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

@Implements(SoundPool::class)
open class DeviceSoundPool : ShadowSoundPool() {
  @Implementation
  override fun load(path: String, priority: Int): Int =
    super.load(path, priority).also {
      Handler(Looper.getMainLooper()).post { notifyPathLoaded(path, File(path).canRead()) }
    }
}
