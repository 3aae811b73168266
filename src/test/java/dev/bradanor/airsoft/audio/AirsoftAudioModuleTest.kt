package dev.bradanor.airsoft.audio

import android.media.SoundPool
import dev.bradanor.airsoft.hosted
import dev.bradanor.airsoft.settled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowSoundPool.Playback

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AirsoftAudioModuleTest.RecordingSoundPool::class])
class AirsoftAudioModuleTest {
  /** Robolectric's pool, which also records the stream calls that it leaves to native code. */
  @Implements(SoundPool::class)
  class RecordingSoundPool : ShadowSoundPool() {
    val calls = mutableListOf<String>()

    @Implementation fun stop(streamId: Int) {
      calls += "stop $streamId"
    }

    @Implementation fun setVolume(streamId: Int, left: Float, right: Float) {
      calls += "setVolume $streamId $left $right"
    }

    @Implementation fun unload(soundId: Int): Boolean {
      calls += "unload $soundId"
      return true
    }
  }

  private val module = AirsoftAudioModule()
  private val audio = module.hosted()

  private val pool: RecordingSoundPool
    get() {
      val field = AirsoftAudioModule::class.java.getDeclaredField("pool")
      return Shadow.extract(field.apply { isAccessible = true }.get(module))
    }

  private var sound = 0

  @Before
  fun load() {
    sound = audio.call("load", "/sdcard/shot.ogg").settled() as Int
  }

  @Test
  fun load_givesEachSoundAnIdAndAFileUriReachesThePoolAsAPath() {
    val second = audio.call("load", "file:///sdcard/a%20b.ogg").settled() as Int
    assertEquals(sound + 1, second)
    audio.call("play", second, 1.0, 1.0)
    assertTrue(pool.wasPathPlayed("/sdcard/a b.ogg"))
  }

  @Test
  fun play_playsOnceAtTheVolumeAndRate() {
    val stream = audio.call("play", sound, 0.5, 1.5).settled() as Int
    assertTrue(stream > 0)
    assertEquals(listOf(Playback(sound, 0.5f, 0.5f, 1, 0, 1.5f)), pool.getPathPlaybacks("/sdcard/shot.ogg"))
  }

  @Test
  fun loop_loopsUntilStopped() {
    val stream = audio.call("loop", sound, 0.25).settled() as Int
    audio.call("stop", stream)
    assertEquals(listOf(Playback(sound, 0.25f, 0.25f, 1, -1, 1f)), pool.getPathPlaybacks("/sdcard/shot.ogg"))
    assertEquals(listOf("stop $stream"), pool.calls)
  }

  @Test
  fun setVolume_setsBothChannelsOfTheStream() {
    audio.call("setVolume", 7, 0.5)
    assertEquals(listOf("setVolume 7 0.5 0.5"), pool.calls)
  }

  @Test
  fun unload_unloadsTheSound() {
    audio.call("unload", sound)
    assertEquals(listOf("unload $sound"), pool.calls)
  }

  @Test
  fun afterDestroy_callsDoNothing() {
    val released = pool
    audio.onDestroy()
    assertEquals(-1, audio.call("load", "/sdcard/shot.ogg").settled())
    assertEquals(0, audio.call("play", sound, 1.0, 1.0).settled())
    assertEquals(0, audio.call("loop", sound, 1.0).settled())
    for (call in listOf("stop", "unload")) assertNull(audio.call(call, 1).settled())
    assertNull(audio.call("setVolume", 1, 1.0).settled())
    assertEquals(emptyList<String>(), released.calls)
    assertTrue(released.getPathPlaybacks("/sdcard/shot.ogg").isEmpty())
  }
}
