/*
 * Drives AirsoftScreenCapture through consent, service start, capture and stop, with the two
 * device shadows applied. The start helper answers consent with the result the test picks and,
 * when the module asked for the service, runs its onStartCommand, which the module's background
 * thread waits for before taking the projection. displays counts DisplayManager's displays: 1 is
 * the built-in screen alone, 2 means a capture VirtualDisplay is still alive. Frames come from
 * DeviceImageReader at the reader's size.
 */
package dev.bradanor.airsoft.screencapture

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Looper
import dev.bradanor.airsoft.hosted
import dev.bradanor.airsoft.settled
import device.DeviceImageReader
import device.DeviceMediaProjectionManager
import expo.modules.kotlin.Promise
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceMediaProjectionManager::class, DeviceImageReader::class])
class AirsoftScreenCaptureModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val module = AirsoftScreenCaptureModule()
  /**
   * Hosted with the activity, since start needs a current activity to launch the consent screen
   * from.
   */
  private val capture = module.hosted(activity)

  private val displays
    get() = activity.getSystemService(DisplayManager::class.java)!!.displays.size

  /** Calls start, answers the consent screen with [resultCode] and, as the system does, runs the service. */
  private fun start(resultCode: Int): CompletableFuture<Any?> {
    val started = capture.call("start")
    // Runs the launcher that start posted to the main looper, which opens the consent screen for a
    // result.
    shadowOf(Looper.getMainLooper()).idle()
    val consent = shadowOf(activity).nextStartedActivityForResult
    capture.onActivityResult(consent.requestCode, resultCode, Intent())
    // Only a granted consent leads the module to ask for the service; without running it here,
    // awaitStarted would wait its 5 s and reject with service_not_started.
    if (shadowOf(activity.application).peekNextStartedService() != null) {
      Robolectric.buildService(ScreenCaptureService::class.java).create().startCommand(0, 1)
    }
    return started
  }

  private fun uris(frames: Any?) = (frames as List<*>).map { (it as Map<*, *>)["uri"] }

  @Test
  fun start_asksConsentThenRunsTheForegroundService() {
    val started = capture.call("start")
    shadowOf(Looper.getMainLooper()).idle()
    // The module's REQUEST_CODE; onActivityResult ignores any other code.
    assertEquals(41253, shadowOf(activity).peekNextStartedActivityForResult().requestCode)
    capture.onActivityResult(41253, Activity.RESULT_OK, Intent())
    val intent = shadowOf(activity.application).nextStartedService
    assertEquals(ScreenCaptureService::class.java.name, intent.component?.className)
    val service =
      Robolectric.buildService(ScreenCaptureService::class.java, intent).create().startCommand(0, 1).get()
    assertEquals("Sentinel", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
    assertNull(started.settled())
  }

  @Test
  fun refusedConsent_rejectsAndStartsNoService() {
    assertEquals("consent_denied", start(Activity.RESULT_CANCELED).settled())
    assertNull(shadowOf(activity.application).nextStartedService)
  }

  @Test
  fun captureFrame_writesTheScreenToAPngFile() {
    start(Activity.RESULT_OK).settled()
    val frame = capture.call("captureFrame", false).settled() as Map<*, *>
    // ensureDisplay sizes the reader from the display metrics, which Robolectric's default screen
    // makes 320 by 470 px.
    assertEquals(320 to 470, frame["width"] to frame["height"])
    val png = BitmapFactory.decodeFile(Uri.parse(frame["uri"] as String).path)
    // The left half of the stand-in screen is red and the right half blue, on every row.
    for (y in listOf(0, 469)) {
      val row = listOf(0, 159, 160, 319).map { png.getPixel(it, y) }
      assertEquals(listOf(Color.RED, Color.RED, Color.BLUE, Color.BLUE), row)
    }
    // keepDisplay false released the virtual display after the frame.
    assertEquals(1, displays)
  }

  @Test
  fun captureWithoutConsent_rejectsNoFrame() {
    // With no projection requestFrame reports at once, and the promise rejects with no_frame.
    assertEquals("no_frame", capture.call("captureFrame", false).settled())
  }

  @Test
  fun captureFrames_collectsEveryFrameIntoOneList() {
    start(Activity.RESULT_OK).settled()
    // Frames are scheduled at 0, 50 and 100 ms; the deadline would settle at 150 + 3000 ms if the
    // last never came.
    val frames = capture.call("captureFrames", 3, 50, false).settled()
    // Distinct uris, since each frame is written to its own temp file.
    assertEquals(3, uris(frames).toSet().size)
    assertEquals(1, displays)
  }

  @Test
  fun finish_settlesOnceWhenTheLastFrameComesAfterTheDeadline() {
    start(Activity.RESULT_OK).settled()
    val settled = mutableListOf<Any?>()
    val promise = object : Promise() {
      override fun resolve(value: Any?) {
        settled += value
      }
    }
    val results = mutableListOf<Map<String, Any?>>()
    val done = AtomicBoolean(false)
    // The deadline runs first and settles with an empty copy of results; the later frame's finish
    // finds done already set and resolves nothing.
    FinishTask(done, false, module, promise, results).run()
    FrameRequestTask(module, 0, 1, results, done, false, promise).run()
    assertEquals(listOf(emptyList<Any>()), settled)
  }

  @Test
  fun keepDisplay_keepsTheDisplayForTheNextCapture() {
    start(Activity.RESULT_OK).settled()
    // 2 counts the built-in display plus the kept virtual one.
    capture.call("captureFrame", true).settled()
    assertEquals(2, displays)
    // Interval 0 schedules both frames at once, and ensureDisplay reuses the kept reader, so no
    // further display appears.
    capture.call("captureFrames", 2, 0, true).settled()
    assertEquals(2, displays)
    capture.call("captureFrame", false).settled()
    assertEquals(1, displays)
  }

  @Test
  fun stop_releasesTheProjectionAndStopsTheService() {
    start(Activity.RESULT_OK).settled()
    capture.call("captureFrame", true).settled()
    assertNull(capture.call("stop").settled())
    assertEquals(1, displays)
    val stopped = shadowOf(activity.application).nextStoppedService
    assertEquals(ScreenCaptureService::class.java.name, stopped.component?.className)
    // stop cleared the projection, so capture fails just as before consent.
    assertEquals("no_frame", capture.call("captureFrame", false).settled())
  }
}
