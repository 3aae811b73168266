/*
 * Zero-argument function object that returns typeOf<Promise>() to code expecting a KType provider.
 */
package dev.bradanor.airsoft.screencapture

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncPromiseTypeThree : kotlin.jvm.functions.Function0<kotlin.reflect.KType> {
  override fun invoke(): KType = typeOf<Promise>()
}
