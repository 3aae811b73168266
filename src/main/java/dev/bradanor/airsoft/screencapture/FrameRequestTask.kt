/*
 * Runnable that asks the module for one frame within FRAME_TIMEOUT_MS. It routes the answer to a
 * FrameCollector built with this task's index, count, shared results list, done flag and promise.
 * Tasks for indexes 0 to frameCount-1 therefore fill the same list.
 */
package dev.bradanor.airsoft.screencapture

import expo.modules.kotlin.Promise
import java.util.concurrent.atomic.AtomicBoolean

internal class FrameRequestTask(
    private val module: AirsoftScreenCaptureModule,
    private val index: Int,
    private val frameCount: Int,
    private val results: MutableList<Map<String, Any?>>,
    private val done: AtomicBoolean,
    private val keepDisplay: Boolean,
    private val promise: Promise,
) : Runnable {
  override fun run() {
    module.requestFrame(
        AirsoftScreenCaptureModule.FRAME_TIMEOUT_MS,
        FrameCollector(
            module,
            index,
            frameCount,
            results,
            done,
            keepDisplay,
            promise,
        ),
    )
  }
}
