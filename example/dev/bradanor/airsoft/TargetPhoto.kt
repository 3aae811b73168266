/*
 * A photo of a paper target as the example and the tests hand it to AirsoftAruco: a white sheet
 * seen straight on at 12 px per cm, with the origin at its centre and y up, four DICT_4X4_50
 * markers (ids 0 to 3, 5 cm wide) centred at (±12, ±12) cm, and round 1 cm impacts in a colour.
 */
package dev.bradanor.airsoft

import java.util.Base64
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.Objdetect

object TargetPhoto {
  const val SIZE_PX = 600
  private const val PX_PER_CM = 12.0
  private const val MARKER_CM = 5.0
  private val centresCm = listOf(-12.0 to 12.0, 12.0 to 12.0, 12.0 to -12.0, -12.0 to -12.0)
  val markerIds = listOf(0, 1, 2, 3)

  /** Eight values a marker: its corners in cm, clockwise from the top left, as ArUco gives them. */
  val markerCornersCm =
    centresCm.flatMap { (x, y) ->
      val h = MARKER_CM / 2
      listOf(x - h, y + h, x + h, y + h, x + h, y - h, x - h, y - h)
    }

  fun pixel(xCm: Double, yCm: Double) = Point(SIZE_PX / 2 + xCm * PX_PER_CM, SIZE_PX / 2 - yCm * PX_PER_CM)

  /** The photo, with a 1 cm impact of [bgr] at each of [impactsCm]. */
  fun sheet(impactsCm: List<Pair<Double, Double>>, bgr: Scalar): Mat {
    OpenCVLoader.initLocal()
    val sheet = Mat(SIZE_PX, SIZE_PX, CvType.CV_8UC3, Scalar(255.0, 255.0, 255.0))
    val side = (MARKER_CM * PX_PER_CM).toInt()
    val dictionary = Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_50)
    for ((id, centre) in markerIds.zip(centresCm)) {
      val marker = Mat()
      Objdetect.generateImageMarker(dictionary, id, side, marker, 1)
      Imgproc.cvtColor(marker, marker, Imgproc.COLOR_GRAY2BGR)
      val topLeft = pixel(centre.first - MARKER_CM / 2, centre.second + MARKER_CM / 2)
      marker.copyTo(sheet.submat(Rect(topLeft.x.toInt(), topLeft.y.toInt(), side, side)))
    }
    for ((x, y) in impactsCm) Imgproc.circle(sheet, pixel(x, y), (PX_PER_CM / 2).toInt(), bgr, -1)
    return sheet
  }

  /** [image] as JavaScript hands it over: a base64 PNG. */
  fun base64(image: Mat): String {
    val png = MatOfByte()
    Imgcodecs.imencode(".png", image, png)
    return Base64.getEncoder().encodeToString(png.toArray())
  }
}
