/*
 * The example: does the Expo runtime's part, and for screen capture the user's and the system's,
 * under Robolectric. It creates each real module, runs its definition and OnCreate, calls each
 * function by name with values as JavaScript passes them, prints what comes back (a value or a
 * rejection code), then runs OnDestroy. It is no test; README.md gives the command that runs it.
 */
package dev.bradanor.airsoft

import android.app.Activity
import android.content.Intent
import android.os.Looper
import dev.bradanor.airsoft.aruco.AirsoftArucoModule
import dev.bradanor.airsoft.audio.AirsoftAudioModule
import dev.bradanor.airsoft.screencapture.AirsoftScreenCaptureModule
import dev.bradanor.airsoft.screencapture.ScreenCaptureService
import device.DeviceImageReader
import device.DeviceMediaProjectionManager
import device.DeviceSoundPool
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Scalar
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Creates a module as the runtime does: hands it the app context, reads its definition, runs OnCreate. */
fun Module.hosted(activity: Activity? = null): ModuleDefinitionData {
  appContext = AppContext(RuntimeEnvironment.getApplication(), activity)
  return definition().also { it.onCreate() }
}

/** Waits for a JavaScript promise: its value, or the code it was rejected with. */
fun CompletableFuture<Any?>.settled(): Any? =
  try {
    get(10, TimeUnit.SECONDS)
  } catch (e: ExecutionException) {
    (e.cause as CodedException).code
  }

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceMediaProjectionManager::class, DeviceImageReader::class, DeviceSoundPool::class])
class Example {
  private fun ModuleDefinitionData.show(function: String, vararg args: Any?) =
    call(function, *args).settled().also { println("$name.$function -> $it") }

  @Test
  fun run() {
    val audio = AirsoftAudioModule().hosted()
    val shot = File(RuntimeEnvironment.getApplication().cacheDir, "shot.ogg").apply { writeBytes(ByteArray(8)) }
    val loading = audio.call("load", "file://$shot")
    // The pool finishes loading on the main looper.
    shadowOf(Looper.getMainLooper()).idle()
    val sound = loading.settled().also { println("AirsoftAudio.load -> $it") }
    audio.show("play", sound, 0.8, 1.0)
    val stream = audio.show("loop", sound, 0.5)
    audio.show("setVolume", stream, 0.2)
    audio.show("stop", stream)
    audio.show("unload", sound)
    audio.onDestroy()
    audio.show("play", sound, 0.8, 1.0)

    val aruco = AirsoftArucoModule().hosted()
    val marker = aruco.call("generate", 7, 200, "DICT_4X4_50").settled() as String
    println("AirsoftAruco.generate -> ${marker.take(24)}... (a PNG, ${marker.length} base64 characters)")
    val red = TargetPhoto.base64(TargetPhoto.sheet(listOf(3.0 to -4.0, -5.0 to 2.0), Scalar(0.0, 0.0, 255.0)))
    aruco.show("detect", red, "DICT_4X4_50")
    aruco.show("detect", "bm90IGFuIGltYWdl", "DICT_4X4_50")
    val ids = TargetPhoto.markerIds
    val cornersCm = TargetPhoto.markerCornersCm
    val redHsv = listOf(0, 100, 100, 10, 255, 255, 170, 100, 100, 179, 255, 255)
    val params = listOf(0.2, 5.0, 10.0, 9.0)
    aruco.show("detectImpactsRed", red, "DICT_4X4_50", ids, cornersCm, redHsv, params)
    val darkImpacts = listOf(1.0 to 1.0, -6.0 to -3.5)
    val dark = TargetPhoto.base64(TargetPhoto.sheet(darkImpacts, Scalar(30.0, 30.0, 30.0)))
    aruco.show("detectImpactsAuto", dark, "DICT_4X4_50", ids, cornersCm, params)
    aruco.show("detectImpactsAuto", dark, "DICT_4X4_50", ids.take(3), cornersCm, params)

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val capture = AirsoftScreenCaptureModule().hosted(activity)
    val started = capture.call("start")
    shadowOf(Looper.getMainLooper()).idle()
    // The user agrees on the consent screen, and the system starts the service that start asked for.
    val consent = shadowOf(activity).nextStartedActivityForResult
    capture.onActivityResult(consent.requestCode, Activity.RESULT_OK, Intent())
    println("  service asked for: ${shadowOf(activity.application).nextStartedService.component?.className}")
    Robolectric.buildService(ScreenCaptureService::class.java).create().startCommand(0, 1)
    println("AirsoftScreenCapture.start -> ${started.settled()}")
    capture.show("captureFrame", false)
    capture.show("captureFrames", 3, 100, false)
    capture.show("stop")
    aruco.onDestroy()
    capture.onDestroy()
  }
}
