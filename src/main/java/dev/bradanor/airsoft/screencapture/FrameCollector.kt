/*
 * Per-frame callback for a multi-frame capture. Each delivered file is described and added to the
 * shared results list under the module lock. The callback for the last index then runs the shared
 * finish step.
 */
package dev.bradanor.airsoft.screencapture

import expo.modules.kotlin.Promise
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

internal class FrameCollector(
    private val module: AirsoftScreenCaptureModule,
    private val index: Int,
    private val frameCount: Int,
    private val results: MutableList<Map<String, Any?>>,
    private val done: AtomicBoolean,
    private val keepDisplay: Boolean,
    private val promise: Promise,
) : (File?, String?) -> Unit {
  override fun invoke(file: File?, err: String?) {
    file?.let {
      // A missing frame is skipped, so results can hold fewer than frameCount entries.
      synchronized(module.lock) { results.add(module.describe(it)) }
    }
    // Only the last index finishes. With frameCount 3, indexes 0 and 1 only collect, and index 2
    // calls finish.
    if (index == frameCount - 1) {
      AirsoftScreenCaptureModule.finish(done, keepDisplay, module, promise, results)
    }
  }
}
