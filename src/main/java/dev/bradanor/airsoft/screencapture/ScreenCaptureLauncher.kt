/*
 * Asks the system for the user's screen-capture consent by starting the platform capture intent
 * from the given activity.
 */
package dev.bradanor.airsoft.screencapture

import android.app.Activity
import android.media.projection.MediaProjectionManager

internal class ScreenCaptureLauncher(
    private val activity: Activity,
    private val mpm: MediaProjectionManager,
) : Runnable {
  override fun run() {
    // The answer comes back to that activity's onActivityResult under REQUEST_CODE, so the
    // receiving code must check that same code.
    @Suppress("DEPRECATION")
    activity.startActivityForResult(
        mpm.createScreenCaptureIntent(), AirsoftScreenCaptureModule.REQUEST_CODE)
  }
}
