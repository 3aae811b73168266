/*
 * Runnable that calls the module's shared finish step with the same done flag, display choice,
 * promise and results list that the frame collectors hold.
 */
package dev.bradanor.airsoft.screencapture

import expo.modules.kotlin.Promise
import java.util.concurrent.atomic.AtomicBoolean

internal class FinishTask(
    private val done: AtomicBoolean,
    private val keepDisplay: Boolean,
    private val module: AirsoftScreenCaptureModule,
    private val promise: Promise,
    private val results: MutableList<Map<String, Any?>>,
) : Runnable {
  override fun run() {
    AirsoftScreenCaptureModule.finish(done, keepDisplay, module, promise, results)
  }
}
