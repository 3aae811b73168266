/*
 * Callback for a single capture. It frees the virtual display unless told to keep it, then settles
 * the promise with the frame's description or a no_frame error.
 */
package dev.bradanor.airsoft.screencapture

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.io.File

internal class CaptureResultHandler(
    private val keepDisplay: Boolean,
    private val module: AirsoftScreenCaptureModule,
    private val promise: Promise,
) : (File?, String?) -> Unit {
  override fun invoke(file: File?, err: String?) {
    if (!keepDisplay) {
      module.releaseDisplay()
    }
    // A file takes priority even if error text also arrives. The early return stops the promise
    // from being rejected after it resolves.
    file?.let { f ->
      promise.resolve(module.describe(f))
      return
    }
    promise.reject(CodedException("no_frame", err ?: "no frame", null))
  }
}
