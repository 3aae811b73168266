/*
 * Exposes an Android SoundPool to JavaScript as the Expo module AirsoftAudio. OnCreate builds the
 * pool and registers a load listener; "load" parks its promise under the new sound id, and the
 * listener later settles it with that id on success or -1 otherwise. The playback calls pass
 * straight to the pool and return 0 or do nothing once OnDestroy has released it. Load calls and
 * the listener share the loading map under one lock.
 */
package dev.bradanor.airsoft.audio

import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AirsoftAudioModule : Module() {
  private var pool: SoundPool? = null
  // Loads that the pool is still decoding, by sound id; each settles when the pool reports it.
  private val loading = HashMap<Int, Promise>()

  override fun definition() = ModuleDefinition {
    Name("AirsoftAudio")

    OnCreate {
      pool = SoundPool
        .Builder()
        .setMaxStreams(MAX_STREAMS)
        .setAudioAttributes(
          AudioAttributes
            .Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
        ).build()
      pool?.setOnLoadCompleteListener { _, soundId, status ->
        synchronized(loading) { loading.remove(soundId) }?.resolve(if (status == 0) soundId else -1)
      }
    }

    AsyncFunction("load") { uri: String, promise: Promise ->
      val ref = pool ?: return@AsyncFunction promise.resolve(-1)
      // The lock spans the load call, so a completion reported on another thread waits until the
      // promise is stored.
      synchronized(loading) {
        val id = runCatching { ref.load(uriToPath(uri), 1) }.getOrDefault(-1)
        // An id of 0 or below, including -1 from a thrown error, resolves at once.
        if (id > 0) loading[id] = promise else promise.resolve(id)
      }
    }

    Function("play") { soundId: Int, volume: Double, rate: Double ->
      pool?.play(soundId, volume.toFloat(), volume.toFloat(), 1, 0, rate.toFloat()) ?: 0
    }

    // A loop count of -1 repeats until stopped, at normal rate.
    Function("loop") { soundId: Int, volume: Double ->
      pool?.play(soundId, volume.toFloat(), volume.toFloat(), 1, -1, 1f) ?: 0
    }

    Function("stop") { streamId: Int ->
      pool?.stop(streamId)
    }

    Function("setVolume") { streamId: Int, volume: Double ->
      pool?.setVolume(streamId, volume.toFloat(), volume.toFloat())
    }

    Function("unload") { soundId: Int ->
      pool?.unload(soundId)
    }

    OnDestroy {
      pool?.release()
      pool = null
    }
  }

  private fun uriToPath(uri: String): String =
    if (uri.startsWith("file://")) Uri.parse(uri).path ?: uri else uri

  companion object {
    private const val MAX_STREAMS = 24
  }
}
