/*
 * Expo module for screen capture. start asks the user's consent, keeps ScreenCaptureService in the
 * foreground and takes the MediaProjection; captureFrame and captureFrames turn screen frames into
 * PNG files in the cache dir; stop releases it all. The parts live in the files beside this one.
 */
package dev.bradanor.airsoft.screencapture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class AirsoftScreenCaptureModule : Module() {
  /** Guards the projection, the display and the reader, and the results lists of captureFrames. */
  val lock = Any()
  private var projection: MediaProjection? = null
  private var display: VirtualDisplay? = null
  private var reader: ImageReader? = null
  @Volatile private var pendingStart: Promise? = null
  private val scheduler = Executors.newSingleThreadScheduledExecutor()

  private val context: Context
    get() = appContext.reactContext ?: throw CodedException("no_context")

  private val projectionManager: MediaProjectionManager
    get() = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

  override fun definition() = ModuleDefinition {
    Name("AirsoftScreenCapture")

    AsyncFunction("start") { promise: Promise ->
      val activity = appContext.currentActivity ?: throw CodedException("no_activity")
      pendingStart = promise
      Handler(Looper.getMainLooper()).post(ScreenCaptureLauncher(activity, projectionManager))
    }

    OnActivityResult { requestCode: Int, resultCode: Int, data: Intent? ->
      if (requestCode != REQUEST_CODE) return@OnActivityResult
      val promise = pendingStart ?: return@OnActivityResult
      pendingStart = null
      if (resultCode != Activity.RESULT_OK || data == null) {
        promise.reject(CodedException("consent_denied", "screen capture was refused", null))
        return@OnActivityResult
      }
      ScreenCaptureService.start(context)
      // onStartCommand runs on the main thread, so the wait for it must not block that thread.
      thread {
        if (!ScreenCaptureService.awaitStarted(SERVICE_TIMEOUT_MS)) {
          promise.reject(
              CodedException("service_not_started", "capture service did not start", null))
          return@thread
        }
        val p = projectionManager.getMediaProjection(resultCode, data)
        if (p == null) {
          promise.reject(CodedException("no_projection", "no media projection was granted", null))
          return@thread
        }
        // Android 14 refuses createVirtualDisplay until a callback is registered.
        p.registerCallback(
            object : MediaProjection.Callback() {
              override fun onStop() {
                releaseDisplay()
                synchronized(lock) { projection = null }
              }
            },
            Handler(Looper.getMainLooper()),
        )
        synchronized(lock) { projection = p }
        promise.resolve(null)
      }
    }

    AsyncFunction("captureFrame") { keepDisplay: Boolean, promise: Promise ->
      requestFrame(
          FRAME_TIMEOUT_MS,
          CaptureResultHandler(keepDisplay, this@AirsoftScreenCaptureModule, promise),
      )
    }

    AsyncFunction("captureFrames") {
        frameCount: Int,
        intervalMs: Int,
        keepDisplay: Boolean,
        promise: Promise ->
      val module = this@AirsoftScreenCaptureModule
      val results = mutableListOf<Map<String, Any?>>()
      val done = AtomicBoolean(false)
      for (i in 0 until frameCount) {
        scheduler.schedule(
            FrameRequestTask(module, i, frameCount, results, done, keepDisplay, promise),
            i * intervalMs.toLong(),
            TimeUnit.MILLISECONDS,
        )
      }
      // The deadline: settles with what was collected if the last frame never comes.
      scheduler.schedule(
          FinishTask(done, keepDisplay, module, promise, results),
          frameCount * intervalMs.toLong() + FRAME_TIMEOUT_MS,
          TimeUnit.MILLISECONDS,
      )
    }

    AsyncFunction("stop") { ->
      releaseDisplay()
      synchronized(lock) {
        projection?.stop()
        projection = null
      }
      ScreenCaptureService.stop(context)
    }
  }

  /**
   * Takes one frame of the screen into a PNG file in the cache dir and hands it to [callback], or
   * null and the reason when there is no projection or no frame within [timeoutMs]. Blocks the
   * calling thread meanwhile. The VirtualDisplay and its ImageReader are made at the screen's size
   * when absent.
   */
  fun requestFrame(timeoutMs: Long, callback: (File?, String?) -> Unit) {
    val r = synchronized(lock) { ensureDisplay() } ?: return callback(null, "no projection")
    val deadline = System.currentTimeMillis() + timeoutMs
    var image = r.acquireLatestImage()
    while (image == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(POLL_MS)
      image = r.acquireLatestImage()
    }
    if (image == null) return callback(null, "no frame within $timeoutMs ms")
    callback(image.use { writePng(it) }, null)
  }

  private fun ensureDisplay(): ImageReader? {
    val p = projection ?: return null
    reader?.let { return it }
    val metrics = context.resources.displayMetrics
    val r =
        ImageReader.newInstance(
            metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
    display =
        p.createVirtualDisplay(
            "airsoft_capture",
            metrics.widthPixels,
            metrics.heightPixels,
            metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            r.surface,
            null,
            null,
        )
    reader = r
    return r
  }

  private fun writePng(image: Image): File {
    val plane = image.planes[0]
    val buffer = plane.buffer
    // Rows can be padded past width * 4 bytes, so each pixel is read at its row's stride.
    fun channel(i: Int) = buffer.get(i).toInt() and 0xff
    val colors = IntArray(image.width * image.height)
    for (y in 0 until image.height) {
      for (x in 0 until image.width) {
        val i = y * plane.rowStride + x * plane.pixelStride
        colors[y * image.width + x] =
            Color.argb(channel(i + 3), channel(i), channel(i + 1), channel(i + 2))
      }
    }
    val bitmap = Bitmap.createBitmap(colors, image.width, image.height, Bitmap.Config.ARGB_8888)
    val file = File.createTempFile("capture_", ".png", context.cacheDir)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    bitmap.recycle()
    return file
  }

  /** What JavaScript gets of a captured frame: its file:// uri and its size. */
  fun describe(file: File): Map<String, Any?> {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    return mapOf(
        "uri" to Uri.fromFile(file).toString(),
        "width" to bounds.outWidth,
        "height" to bounds.outHeight,
    )
  }

  fun releaseDisplay() {
    synchronized(lock) {
      display?.release()
      display = null
      reader?.close()
      reader = null
    }
  }

  companion object {
    /** The request code that ScreenCaptureLauncher starts the consent screen with. */
    internal const val REQUEST_CODE = 41253
    private const val SERVICE_TIMEOUT_MS = 5000L
    internal const val FRAME_TIMEOUT_MS = 3000L
    private const val POLL_MS = 20L

    /**
     * Settles a captureFrames promise once, with the frames collected so far, whichever of the last
     * frame and the deadline comes first; the display is released unless it is to be kept.
     */
    fun finish(
        done: AtomicBoolean,
        keepDisplay: Boolean,
        module: AirsoftScreenCaptureModule,
        promise: Promise,
        results: MutableList<Map<String, Any?>>,
    ) {
      if (!done.compareAndSet(false, true)) return
      if (!keepDisplay) {
        module.releaseDisplay()
      }
      promise.resolve(synchronized(module.lock) { results.toList() })
    }
  }
}
