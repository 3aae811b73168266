/*
 * Checks AirsoftAruco through the calls JavaScript makes, with TargetPhoto sheets as input. detect
 * must find ids 0 to 3 at their drawn corners, generate must give a PNG that detect reads back,
 * and the two impact calls must give centres in the sheet's cm frame. Each helper waits with
 * settled, so a rejected call comes back as its code string instead of throwing. The impact calls
 * get TargetPhoto's ids and cm corners, which tie pixels to centimetres.
 */
package dev.bradanor.airsoft.aruco

import dev.bradanor.airsoft.TargetPhoto
import dev.bradanor.airsoft.hosted
import dev.bradanor.airsoft.settled
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AirsoftArucoModuleTest {
  /**
   * JUnit builds a new instance for each test, so each test gets a freshly hosted module whose
   * OnCreate has run.
   */
  private val aruco = AirsoftArucoModule().hosted()
  private val red = Scalar(0.0, 0.0, 255.0)
  private val redHsv = listOf(0, 100, 100, 10, 255, 255, 170, 100, 100, 179, 255, 255)
  private val params = listOf(0.2, 5.0, 10.0, 9.0)
  private val impacts = listOf(-5.0 to 2.0, 3.0 to -4.0)
  private val ids = TargetPhoto.markerIds
  private val cornersCm = TargetPhoto.markerCornersCm

  /**
   * A rejected call yields a code string, so this cast fails with a ClassCastException, not an
   * assertion.
   */
  private fun detect(photo: String, dictionary: String) =
    aruco.call("detect", photo, dictionary).settled() as Map<*, *>

  private fun markerIds(photo: String, dictionary: String) =
    (detect(photo, dictionary)["markers"] as List<*>).map { (it as Map<*, *>)["id"] }.toSet()

  private fun detectRed(photo: String, ids: List<Int>) =
    aruco.call("detectImpactsRed", photo, "DICT_4X4_50", ids, cornersCm, redHsv, params).settled()

  private fun detectAuto(photo: String, ids: List<Int>) =
    aruco.call("detectImpactsAuto", photo, "DICT_4X4_50", ids, cornersCm, params).settled()

  /**
   * Found impacts are sorted by x and paired in order, so expected must be listed by ascending x,
   * as impacts is; each centre may be off by 0.2 cm on either axis.
   */
  private fun assertImpacts(expected: List<Pair<Double, Double>>, result: Any?) {
    assertEquals(true, (result as Map<*, *>)["rectOk"])
    val found = (result["impacts"] as List<*>).map { it as Map<*, *> }.sortedBy { it["x"] as Double }
    assertEquals(expected.size, found.size)
    for ((cm, impact) in expected.zip(found)) {
      assertEquals(cm.first, impact["x"] as Double, 0.2)
      assertEquals(cm.second, impact["y"] as Double, 0.2)
    }
  }

  @Test
  fun detect_givesEachMarkerWithItsCornersAndTheImageSize() {
    val result = detect(TargetPhoto.base64(TargetPhoto.sheet(emptyList(), red)), "DICT_4X4_50")
    assertEquals(TargetPhoto.SIZE_PX to TargetPhoto.SIZE_PX, result["width"] to result["height"])
    val markers = (result["markers"] as List<*>).map { it as Map<*, *> }.associateBy { it["id"] }
    assertEquals(ids.toSet(), markers.keys)
    for ((k, id) in ids.withIndex()) {
      val corners = markers.getValue(id)["corners"] as List<*>
      for ((c, corner) in corners.withIndex()) {
        // Corner c of marker k sits at entries 8k+2c and 8k+2c+1; for k = 0, c = 0 that is (-14.5,
        // 14.5) cm, which pixel maps to (126, 126) px, with 1.5 px allowed.
        val expected = TargetPhoto.pixel(cornersCm[8 * k + 2 * c], cornersCm[8 * k + 2 * c + 1])
        assertEquals(expected.x, (corner as Map<*, *>)["x"] as Double, 1.5)
        assertEquals(expected.y, corner["y"] as Double, 1.5)
      }
    }
  }

  @Test
  fun detect_rejectsDataThatIsNoImage() {
    val notAnImage = Base64.getEncoder().encodeToString("not an image".toByteArray())
    assertEquals("decode_failed", aruco.call("detect", notAnImage, "DICT_4X4_50").settled())
  }

  @Test
  fun unknownDictionaryNames_fallBackTo4x4_50() {
    val photo = TargetPhoto.base64(TargetPhoto.sheet(emptyList(), red))
    assertEquals(ids.toSet(), markerIds(photo, "DICT_NONE"))
    // Both names must also yield the identical base64 PNG for marker 3 at 60 px.
    val generated = listOf("DICT_4X4_50", "DICT_NONE").map { aruco.call("generate", 3, 60, it).settled() }
    assertEquals(generated[0], generated[1])
  }

  @Test
  fun generate_givesAPngOfTheMarkerThatDetectReads() {
    val png = Base64.getDecoder().decode(aruco.call("generate", 7, 120, "DICT_5X5_50").settled() as String)
    val marker = Imgcodecs.imdecode(MatOfByte(*png), Imgcodecs.IMREAD_COLOR)
    assertEquals(120 to 120, marker.cols() to marker.rows())
    // The marker's border is black, and the PNG holds it as such.
    assertEquals(listOf(0.0, 0.0, 0.0), marker.get(0, 0).toList())
    val padded = Mat()
    // A 30 px white margin on each side, so the marker's black edge stands against white, as on
    // the sheets.
    Core.copyMakeBorder(marker, padded, 30, 30, 30, 30, Core.BORDER_CONSTANT, Scalar(255.0, 255.0, 255.0))
    assertEquals(setOf(7), markerIds(TargetPhoto.base64(padded), "DICT_5X5_50"))
  }

  @Test
  fun detectImpactsRed_givesRedImpactCentresInCm() {
    assertImpacts(impacts, detectRed(TargetPhoto.base64(TargetPhoto.sheet(impacts, red)), ids))
  }

  @Test
  fun detectImpactsAuto_givesDarkRoundImpactCentresInCm() {
    val sheet = TargetPhoto.sheet(impacts, Scalar(40.0, 40.0, 40.0))
    // A dark scratch of 3 by 0.5 cm is in the area range but too far from round.
    Imgproc.line(sheet, TargetPhoto.pixel(-2.0, -6.0), TargetPhoto.pixel(1.0, -6.0), Scalar(40.0, 40.0, 40.0), 6)
    assertImpacts(impacts, detectAuto(TargetPhoto.base64(sheet), ids))
  }

  @Test
  fun fewerThanFourKnownMarkers_giveRectOkFalse() {
    val photo = TargetPhoto.base64(TargetPhoto.sheet(impacts, red))
    val noRect = mapOf("rectOk" to false, "impacts" to emptyList<Any>())
    // Only ids 0 to 2 are given although marker 3 is in the photo, and the whole result must be
    // exactly this map.
    assertEquals(noRect, detectRed(photo, ids.take(3)))
    assertEquals(noRect, detectAuto(photo, ids.take(3)))
  }
}
