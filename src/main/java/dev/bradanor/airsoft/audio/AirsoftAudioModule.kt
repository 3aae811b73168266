package dev.bradanor.airsoft.audio

import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AirsoftAudioModule : Module() {
  private var pool: SoundPool? = null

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
    }

    AsyncFunction("load") { uri: String ->
      val ref = pool ?: return@AsyncFunction -1
      runCatching { ref.load(uriToPath(uri), 1) }.getOrDefault(-1)
    }

    Function("play") { soundId: Int, volume: Double, rate: Double ->
      pool?.play(soundId, volume.toFloat(), volume.toFloat(), 1, 0, rate.toFloat()) ?: 0
    }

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
      // Cleared after release so later calls become no-ops.
      pool = null
    }
  }

  private fun uriToPath(uri: String): String =
    if (uri.startsWith("file://")) Uri.parse(uri).path ?: uri else uri

  companion object {
    private const val MAX_STREAMS = 24
  }
}
