/*
 * Stand-in for OpenCV's Android loader: loads the natives that org.openpnp:opencv carries for
 * this machine, and answers false when they can't be loaded.
 */
package org.opencv.android

object OpenCVLoader {
  @JvmStatic
  fun initLocal(): Boolean = runCatching { nu.pattern.OpenCV.loadLocally() }.isSuccess
}
