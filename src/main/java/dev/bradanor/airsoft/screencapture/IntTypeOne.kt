/*
 * Zero-argument function object that returns the KType of non-null Int.
 */
package dev.bradanor.airsoft.screencapture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object IntTypeOne : kotlin.jvm.functions.Function0<kotlin.reflect.KType> {
  override fun invoke(): KType = typeOf<Int>()
}
