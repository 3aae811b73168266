/*
 * Checks AirsoftAudio against a SoundPool shadow: play and loop show up in Robolectric's playback
 * record, and stop, setVolume and unload in RecordingSoundPool's list. The pool getter reads the
 * module's private pool field by reflection and extracts its shadow, so the tests see the pool the
 * module made. Each test starts with shot already loaded, and a load promise settles only once the
 * main looper is idled.
 */
package dev.bradanor.airsoft.audio

import android.media.SoundPool
import android.os.Looper
import dev.bradanor.airsoft.hosted
import dev.bradanor.airsoft.settled
import device.DeviceSoundPool
import java.io.File
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSoundPool.Playback

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AirsoftAudioModuleTest.RecordingSoundPool::class])
class AirsoftAudioModuleTest {
  /** The device's pool, which also records the stream calls that Robolectric leaves to native code. */
  @Implements(SoundPool::class)
  class RecordingSoundPool : DeviceSoundPool() {
    /**
     * Filled only by the three overrides below, in call order.
     */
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
  /**
   * JUnit makes a new instance per test, so each test has its own module and pool.
   */
  private val audio = module.hosted()

  private val pool: RecordingSoundPool
    get() {
      val field = AirsoftAudioModule::class.java.getDeclaredField("pool")
      return Shadow.extract(field.apply { isAccessible = true }.get(module))
    }

  private val dir = RuntimeEnvironment.getApplication().cacheDir
  private val shot = File(dir, "shot.ogg").apply { writeBytes(ByteArray(8)) }.path
  private var sound = 0

  /** The value of a load call, once the pool has finished on the main looper. */
  private fun loaded(loading: CompletableFuture<Any?>): Any? {
    shadowOf(Looper.getMainLooper()).idle()
    return loading.settled()
  }

  @Before
  fun load() {
    sound = loaded(audio.call("load", shot)) as Int
  }

  @Test
  fun load_settlesOnceThePoolHasTheSound_fileUriReachesItAsAPath_unreadableFileFails() {
    File(dir, "a b.ogg").writeBytes(ByteArray(8))
    val loading = audio.call("load", "file://$dir/a%20b.ogg")
    // Not done yet: the value waits for the pool to finish loading, which happens only when the
    // main looper runs.
    assertFalse(loading.isDone)
    // The pool numbers sounds in load order, so the second load gets sound + 1.
    assertEquals(sound + 1, loaded(loading))
    audio.call("play", sound + 1, 1.0, 1.0)
    // The %20 of the file uri arrives as a space in the path the pool played.
    assertTrue(pool.wasPathPlayed("$dir/a b.ogg"))
    // A missing file settles with -1 rather than a rejection.
    assertEquals(-1, loaded(audio.call("load", "$dir/missing.ogg")))
  }

  @Test
  fun play_playsOnceAtTheVolumeAndRate() {
    val stream = audio.call("play", sound, 0.5, 1.5).settled() as Int
    assertTrue(stream > 0)
    // Playback holds sound id, left and right volume, priority 1, loop 0 (play once) and rate 1.5.
    assertEquals(listOf(Playback(sound, 0.5f, 0.5f, 1, 0, 1.5f)), pool.getPathPlaybacks(shot))
  }

  @Test
  fun loop_loopsUntilStopped() {
    val stream = audio.call("loop", sound, 0.25).settled() as Int
    audio.call("stop", stream)
    // Loop -1 repeats until stopped, at rate 1.
    assertEquals(listOf(Playback(sound, 0.25f, 0.25f, 1, -1, 1f)), pool.getPathPlaybacks(shot))
    assertEquals(listOf("stop $stream"), pool.calls)
  }

  @Test
  fun setVolume_setsBothChannelsOfTheStream() {
    // Stream 7 was never played; the id is forwarded as given, with the volume on both channels.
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
    // Taken before onDestroy, so the checks below look at the pool the module used while hosted.
    val released = pool
    audio.onDestroy()
    // After destroy every call still settles: load with -1, play and loop with 0, the rest with
    // null.
    assertEquals(-1, audio.call("load", shot).settled())
    assertEquals(0, audio.call("play", sound, 1.0, 1.0).settled())
    assertEquals(0, audio.call("loop", sound, 1.0).settled())
    for (call in listOf("stop", "unload")) assertNull(audio.call(call, 1).settled())
    assertNull(audio.call("setVolume", 1, 1.0).settled())
    assertEquals(emptyList<String>(), released.calls)
    assertTrue(released.getPathPlaybacks(shot).isEmpty())
  }
}
