/*
 * Stand-in for the Expo runtime's coded exception: its code is what a rejected JavaScript promise
 * carries.
 */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) :
  Exception(message, cause) {
  constructor(code: String) : this(code, code, null)
}
