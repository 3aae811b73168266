/*
 * Stand-in for the Expo runtime's promise, as the modules call it: the first resolve or reject
 * settles the future that the host waits on, and later ones are ignored as in JavaScript.
 */
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CompletableFuture

open class Promise {
  val future = CompletableFuture<Any?>()

  open fun resolve(value: Any?) {
    future.complete(value)
  }

  open fun reject(exception: CodedException) {
    future.completeExceptionally(exception)
  }
}
