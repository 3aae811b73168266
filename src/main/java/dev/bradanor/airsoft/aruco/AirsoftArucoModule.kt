package dev.bradanor.airsoft.aruco

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.math.PI
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.calib3d.Calib3d
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.ArucoDetector
import org.opencv.objdetect.Dictionary
import org.opencv.objdetect.Objdetect

/**
 * Expo native module exposing OpenCV + ArUco to the JS layer.
 *
 * Exported functions (all asynchronous, off the UI thread):
 *
 *  - `detect(base64Image, dictionary)`: returns detected markers with their
 *    four corner coordinates in pixels.
 *  - `detectImpactsRed(...)` / `detectImpactsAuto(...)`: rectify the photo
 *    using the markers and return impact centroids in paper centimetres.
 *  - `generate(id, sizePx, dictionary)`: returns a base64 PNG of the requested
 *    marker.
 *
 * The `dictionary` argument is a string so we can swap ArUco families without
 * touching the native side; unknown names fall back to `DICT_4X4_50`.
 */
class AirsoftArucoModule : Module() {

    private var cvReady = false

    private fun ensureCv() {
        // A successful init is cached. A failed one is retried on the next call.
        if (!cvReady) cvReady = OpenCVLoader.initLocal()
        // Thrown so the JS promise rejects instead of OpenCV calls failing later.
        if (!cvReady) throw CodedException("opencv_init_failed")
    }

    private fun dictionaryOf(name: String): Dictionary = when (name) {
        "DICT_4X4_50" -> Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_50)
        "DICT_4X4_100" -> Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_100)
        "DICT_5X5_50" -> Objdetect.getPredefinedDictionary(Objdetect.DICT_5X5_50)
        "DICT_6X6_50" -> Objdetect.getPredefinedDictionary(Objdetect.DICT_6X6_50)
        else -> Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_50)
    }

    /**
     * Decodes [base64], detects markers, and solves the **homography** from
     * image pixels to the markers' known physical positions (centimetres,
     * eight values per entry of [ids] in [cornersCm]). Returns a top-down
     * ("bird's-eye") square warp of side `2 * halfCm * pxPerCm` pixels with
     * the paper origin at its centre and +y pointing up in centimetres.
     *
     * Markers whose id is not in [ids] are ignored; RANSAC rejects outlying
     * corner matches.
     *
     * Returns `null` when the image can't be decoded or fewer than four
     * known markers are found.
     * The caller owns (and must `release()`) the returned Mat.
     */
    private fun rectifyToGrid(
        base64: String,
        dictionary: String,
        ids: List<Int>,
        cornersCm: List<Double>,
        pxPerCm: Double,
        halfCm: Double,
    ): Mat? {
        val imageBytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
        val encoded = MatOfByte(*imageBytes)
        val imageMat = Imgcodecs.imdecode(encoded, Imgcodecs.IMREAD_COLOR)
        encoded.release()
        if (imageMat.empty()) {
            imageMat.release()
            return null
        }
        val grayMat = Mat()
        Imgproc.cvtColor(imageMat, grayMat, Imgproc.COLOR_BGR2GRAY)

        // A new detector is built for each call from the requested dictionary name.
        val detector = ArucoDetector(dictionaryOf(dictionary))
        val corners = mutableListOf<Mat>()
        val detectedIds = Mat()
        detector.detectMarkers(grayMat, corners, detectedIds)
        grayMat.release()

        val srcPoints = mutableListOf<Point>()
        val dstPoints = mutableListOf<Point>()
        var usedMarkers = 0
        // Warp canvas size = paper side, scaled by `pxPerCm`, at least 2 px.
        val canvasPx = maxOf(2, Math.round(halfCm * 2 * pxPerCm).toInt())
        val canvasHalfPx = canvasPx / 2.0
        for (i in corners.indices) {
            // When detectedIds has fewer rows than corners, the marker gets id -1 and is looked up
            // like any other id.
            val markerId = if (i < detectedIds.rows()) detectedIds.get(i, 0)[0].toInt() else -1
            // indexOf returns the first match, so a repeated id in ids always uses its first
            // corner block. Two detections of the same id each add four pairs.
            val markerIndex = ids.indexOf(markerId)
            if (markerIndex < 0) {
                // Every corner Mat is released on both paths, whether the marker is skipped or
                // used.
                corners[i].release()
                continue
            }
            usedMarkers++
            val mat = corners[i]
            // Each detected corner is paired with the same-order corner
            // of that marker's entry in `cornersCm`.
            for (c in 0 until 4) {
                val src = mat.get(0, c)
                srcPoints.add(Point(src[0], src[1]))
                // Corner c of the marker at ids position k reads cornersCm[8k + 2c] and [8k + 2c +
                // 1], so cornersCm needs 8 values per id. For example k = 2, c = 3 reads indices
                // 22 and 23.
                val base = markerIndex * 8 + c * 2
                val cmX = cornersCm[base]
                val cmY = cornersCm[base + 1]
                // Maps cm to canvas pixels with y flipped. With pxPerCm 10 and canvasHalfPx 150,
                // the point (2, 3) cm lands at pixel (170, 120).
                dstPoints.add(Point(
                    cmX * pxPerCm + canvasHalfPx,
                    canvasHalfPx - cmY * pxPerCm, // canvas Y is flipped vs cm-up
                ))
            }
            mat.release()
        }
        detectedIds.release()
        // At least four matched markers, which means 16 point pairs, are required before a
        // homography is attempted.
        if (usedMarkers < 4 || srcPoints.size < 4) {
            imageMat.release()
            return null
        }

        val srcMat = MatOfPoint2f()
        srcMat.fromList(srcPoints)
        val dstMat = MatOfPoint2f()
        dstMat.fromList(dstPoints)
        // The RANSAC reprojection threshold of 3.0 is measured in destination (canvas) pixels, so
        // its size in cm shrinks as pxPerCm grows.
        val homography = Calib3d.findHomography(
            srcMat, dstMat, Calib3d.RANSAC, 3.0,
        )
        srcMat.release()
        dstMat.release()

        val rectified = Mat()
        Imgproc.warpPerspective(
            imageMat, rectified, homography, Size(canvasPx.toDouble(), canvasPx.toDouble()),
        )
        // The source image is released only after the warp, because warpPerspective reads it.
        imageMat.release()
        homography.release()
        return rectified
    }

    /**
     * Walks all external contours in a binary [mask], keeps blobs whose
     * area falls inside ``[minCm², maxCm²]`` (and, when [minCircularity] is
     * positive, whose circularity reaches it), and converts their centroids
     * into origin-relative centimetres.
     */
    private fun blobsToImpacts(
        mask: Mat,
        pxPerCm: Double,
        originPx: Double,
        minCm2: Double,
        maxCm2: Double,
        minCircularity: Double,
    ): List<Map<String, Any>> {
        val contours = mutableListOf<MatOfPoint>()
        val hierarchy = Mat()
        // RETR_EXTERNAL keeps only outer contours, so a ring-shaped blob counts as one impact.
        Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        hierarchy.release()

        // For example, pxPerCm 10 gives 0.01, so a 250 px contour is 2.5 cm².
        val pxToCm2 = 1.0 / (pxPerCm * pxPerCm)
        val impacts = mutableListOf<Map<String, Any>>()
        for (c in contours) {
            val areaPx = Imgproc.contourArea(c)
            val areaCm2 = areaPx * pxToCm2
            if (areaCm2 < minCm2 || areaCm2 > maxCm2) {
                c.release()
                continue
            }
            if (minCircularity > 0.0) {
                val c2f = MatOfPoint2f(*c.toArray())
                val perim = Imgproc.arcLength(c2f, true)
                c2f.release()
                // Equals 1 for a perfect circle and drops for elongated or ragged blobs. A zero
                // perimeter scores 0, so that blob is rejected whenever a minimum is set.
                val circularity = if (perim > 0) (4 * PI * areaPx) / (perim * perim) else 0.0
                if (circularity < minCircularity) {
                    c.release()
                    continue
                }
            }
            val moments = Imgproc.moments(c)
            // A degenerate contour has zero area moment, and dividing by it would give NaN
            // centroids.
            if (moments.m00 == 0.0) {
                c.release()
                continue
            }
            val cxPx = moments.m10 / moments.m00
            val cyPx = moments.m01 / moments.m00
            // Inverse of the mapping in rectifyToGrid. With originPx 150 and pxPerCm 10, centroid
            // pixel (170, 120) gives (2, 3) cm.
            impacts += mapOf(
                "x" to (cxPx - originPx) / pxPerCm,
                "y" to (originPx - cyPx) / pxPerCm,
            )
            c.release()
        }
        return impacts
    }

    override fun definition() = ModuleDefinition {
        Name("AirsoftAruco")

        AsyncFunction("detect") { base64Image: String, dictionary: String ->
            ensureCv()
            val bytes = android.util.Base64.decode(base64Image, android.util.Base64.DEFAULT)
            val encoded = MatOfByte(*bytes)
            // Decoded straight to grayscale, so the reported width and height are those of the
            // decoded image.
            val mat = Imgcodecs.imdecode(encoded, Imgcodecs.IMREAD_GRAYSCALE)
            encoded.release()
            if (mat.empty()) {
                mat.release()
                throw CodedException("decode_failed")
            }

            val detector = ArucoDetector(dictionaryOf(dictionary))
            val corners = mutableListOf<Mat>()
            val ids = Mat()
            detector.detectMarkers(mat, corners, ids)

            val out = mutableListOf<Map<String, Any>>()
            for (i in corners.indices) {
                val cornerMat = corners[i]
                val pts = mutableListOf<Map<String, Double>>()
                for (c in 0 until 4) {
                    val p = cornerMat.get(0, c)
                    pts += mapOf("x" to p[0], "y" to p[1])
                }
                out += mapOf(
                    "id" to (if (i < ids.rows()) ids.get(i, 0)[0].toInt() else -1),
                    "corners" to pts,
                )
                cornerMat.release()
            }

            val result = mapOf(
                "width" to mat.cols(),
                "height" to mat.rows(),
                "markers" to out,
            )
            mat.release()
            ids.release()
            result
        }

        /**
         * Rectifies the image onto the paper grid using the known markers,
         * then HSV-thresholds it with two ranges (six bounds each in
         * `hsvBounds`) whose union forms the impact mask. `params` holds
         * `minCm2, maxCm2, pxPerCm, halfCm`.
         */
        AsyncFunction("detectImpactsRed") { base64Image: String,
                                            dictionary: String,
                                            markerIds: List<Int>,
                                            markerCornersCm: List<Double>,
                                            hsvBounds: List<Int>,
                                            params: List<Double> ->
            ensureCv()
            // params must hold at least four values, or indexing throws.
            val minCm2 = params[0]
            val maxCm2 = params[1]
            val pxPerCm = params[2]
            val halfCm = params[3]

            val rectified = rectifyToGrid(
                base64Image, dictionary, markerIds, markerCornersCm, pxPerCm, halfCm,
            ) ?: return@AsyncFunction mapOf(
                "rectOk" to false,
                "impacts" to emptyList<Map<String, Any>>(),
            )

            // From here on, px / pxPerCm in `rectified` ↔ cm in the JS grid,
            // and the origin sits at the centre of the (paper-sized) canvas.
            val hsv = Mat()
            Imgproc.cvtColor(rectified, hsv, Imgproc.COLOR_BGR2HSV)
            // Read before the release. The canvas is square, so cols also gives the vertical
            // origin.
            val originPx = rectified.cols() / 2.0
            rectified.release()

            val mask1 = Mat()
            val mask2 = Mat()
            val merged = Mat()
            // Two ranges are ORed so a hue band that crosses OpenCV's 179→0 hue wrap can still be
            // matched. hsvBounds must hold at least 12 values.
            Core.inRange(
                hsv,
                Scalar(hsvBounds[0].toDouble(), hsvBounds[1].toDouble(), hsvBounds[2].toDouble()),
                Scalar(hsvBounds[3].toDouble(), hsvBounds[4].toDouble(), hsvBounds[5].toDouble()),
                mask1,
            )
            Core.inRange(
                hsv,
                Scalar(hsvBounds[6].toDouble(), hsvBounds[7].toDouble(), hsvBounds[8].toDouble()),
                Scalar(hsvBounds[9].toDouble(), hsvBounds[10].toDouble(), hsvBounds[11].toDouble()),
                mask2,
            )
            hsv.release()
            Core.bitwise_or(mask1, mask2, merged)
            mask1.release()
            mask2.release()

            val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(3.0, 3.0))
            // Opening with a 3×3 ellipse removes specks a few pixels wide and keeps larger blobs.
            // It runs in place on merged.
            Imgproc.morphologyEx(merged, merged, Imgproc.MORPH_OPEN, kernel)
            kernel.release()

            val impacts = blobsToImpacts(merged, pxPerCm, originPx, minCm2, maxCm2, 0.0)
            merged.release()

            mapOf("rectOk" to true, "impacts" to impacts)
        }

        /**
         * Colour-agnostic impact detector: rectifies the photo to paper
         * coords, then thresholds the grayscale image with
         * ADAPTIVE_THRESH_MEAN_C. Each pixel is compared against the
         * mean of its surrounding ``block`` neighbours, so anything locally
         * darker than the paper becomes a candidate blob.
         *
         * `params` holds `minCm2, maxCm2, pxPerCm, halfCm` and optionally
         * `block` (default 31), the threshold constant (default 12) and
         * the minimum circularity (default 0.5).
         */
        AsyncFunction("detectImpactsAuto") { base64Image: String,
                                             dictionary: String,
                                             markerIds: List<Int>,
                                             markerCornersCm: List<Double>,
                                             params: List<Double> ->
            ensureCv()
            val minCm2 = params[0]
            val maxCm2 = params[1]
            val pxPerCm = params[2]
            val halfCm = params[3]
            // Block size: must be odd and at least 3.
            val rawBlock = if (params.size > 4) params[4].toInt() else 31
            // adaptiveThreshold needs an odd block larger than 1. For example 30 becomes 31, 0
            // becomes 1 and then 3, and -4 becomes -3 and then 3.
            val oddBlock = if (rawBlock % 2 == 0) rawBlock + 1 else rawBlock
            val block = if (oddBlock < 3) 3 else oddBlock
            // With MEAN_C and BINARY_INV, a pixel is kept only if it is more than this many grey
            // levels below its local mean.
            val thresholdConstant = if (params.size > 5) params[5] else 12.0
            val minCircularity = if (params.size > 6) params[6] else 0.5

            val rectified = rectifyToGrid(
                base64Image, dictionary, markerIds, markerCornersCm, pxPerCm, halfCm,
            ) ?: return@AsyncFunction mapOf(
                "rectOk" to false,
                "impacts" to emptyList<Map<String, Any>>(),
            )

            val grayMat = Mat()
            Imgproc.cvtColor(rectified, grayMat, Imgproc.COLOR_BGR2GRAY)
            val originPx = rectified.cols() / 2.0
            rectified.release()

            val mask = Mat()
            // INVERSE so a pixel that's notably **darker** than its
            // local mean becomes a "KEEP" pixel. Bullet holes on a light
            // paper sheet are exactly this.
            Imgproc.adaptiveThreshold(
                grayMat,
                mask,
                255.0,
                Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY_INV,
                block,
                thresholdConstant,
            )
            grayMat.release()

            // Slight morphological clean-up so paper-fibre noise and tiny
            // speckles disappear before the contour analysis.
            val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(3.0, 3.0))
            Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_OPEN, kernel)
            kernel.release()

            val impacts = blobsToImpacts(mask, pxPerCm, originPx, minCm2, maxCm2, minCircularity)
            mask.release()

            mapOf("rectOk" to true, "impacts" to impacts)
        }

        AsyncFunction("generate") { markerId: Int, sizePx: Int, dictionary: String ->
            ensureCv()
            val mat = Mat()
            // The final argument is the border width, in marker cells.
            Objdetect.generateImageMarker(
                dictionaryOf(dictionary),
                markerId,
                sizePx,
                mat,
                1,
            )
            // The bitmap is sized from the generated Mat so matToBitmap sees matching dimensions.
            val bmp = android.graphics.Bitmap.createBitmap(
                mat.cols(),
                mat.rows(),
                android.graphics.Bitmap.Config.ARGB_8888,
            )
            Utils.matToBitmap(mat, bmp)
            mat.release()

            val baos = java.io.ByteArrayOutputStream()
            // The quality argument does not affect PNG, which is lossless.
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, baos)
            bmp.recycle()
            // NO_WRAP keeps the base64 on one line with no newlines.
            android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP)
        }
    }
}
