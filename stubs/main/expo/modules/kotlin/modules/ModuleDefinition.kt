/*
 * Stand-in for the Expo runtime's module definition and for its calls into it. ModuleDefinition { }
 * collects a module's name, hooks and functions; call runs one by name with JavaScript's values
 * (numbers as Double or Int, lists) the way the runtime does. A Function answers on the caller's
 * thread, an AsyncFunction on the module's own thread. The promise that the future follows is the
 * function's last parameter when that is a Promise; otherwise the returned value (null for Unit)
 * resolves it and a thrown CodedException rejects it.
 */
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Each builder overload records its parameters' types with typeOf and wraps the body in a lambda
 * that takes a list, and build freezes these into the data object. Its call converts each argument
 * by its position against the recorded types, appends the Promise when the last type is Promise,
 * and then runs the body.
 */
class FunctionData(val async: Boolean, val types: List<KType>, val body: (List<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
  val onActivityResult: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit,
  private val functions: Map<String, FunctionData>,
) {
  private val queue = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }

  fun call(function: String, vararg args: Any?): CompletableFuture<Any?> {
    val f = functions.getValue(function)
    val promise = Promise()
    val takesPromise = f.types.lastOrNull()?.classifier == Promise::class
    val values = args.mapIndexed { i, arg -> convert(arg, f.types[i]) } +
      listOfNotNull(promise.takeIf { takesPromise })
    val run = Runnable {
      try {
        val result = f.body(values)
        if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
      } catch (e: CodedException) {
        promise.reject(e)
      }
    }
    // An AsyncFunction call here blocks the caller until its body returns on the module's thread,
    // unlike Expo, where JavaScript gets a pending promise right away; a body that takes a Promise
    // may still settle the returned future later.
    if (f.async) queue.submit(run).get() else run.run()
    return promise.future
  }

  private fun convert(value: Any?, type: KType): Any? = when {
    value is Number && type.classifier == Int::class -> value.toInt()
    value is Number && type.classifier == Double::class -> value.toDouble()
    value is List<*> -> value.map { convert(it, type.arguments.single().type!!) }
    else -> value
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  private var onActivityResult: (Int, Int, Intent?) -> Unit = { _, _, _ -> }
  private val functions = mutableMapOf<String, FunctionData>()

  fun Name(name: String) {
    this.name = name
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnActivityResult(body: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
    onActivityResult = body
  }

  @PublishedApi
  internal fun add(name: String, async: Boolean, types: List<KType>, body: (List<Any?>) -> Any?) {
    functions[name] = FunctionData(async, types, body)
  }

  inline fun <reified P0, R> Function(name: String, noinline body: (P0) -> R) =
    add(name, false, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> Function(name: String, noinline body: (P0, P1) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> Function(
    name: String,
    noinline body: (P0, P1, P2) -> R,
  ) = add(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  fun <R> AsyncFunction(name: String, body: () -> R) = add(name, true, emptyList()) { body() }

  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) =
    add(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3, P4) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = add(
    name,
    true,
    listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>()),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }

  fun build() = ModuleDefinitionData(name, onCreate, onDestroy, onActivityResult, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
