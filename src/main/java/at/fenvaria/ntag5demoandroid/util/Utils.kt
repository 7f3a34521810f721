package at.fenvaria.ntag5demoandroid.util

import android.graphics.Bitmap
import com.nxp.nfclib.utils.Utilities
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.sqrt

object Utils {
    /** The tag's logo space, as MainActivity's MAX_LOGO_BYTES. */
    private const val MAX_LOGO_BYTES = 0x10000 - 5

    /** Scales the picture down, keeping its aspect, until its JPEG at quality 75 fits the logo space. */
    fun resize(bitmap: Bitmap): Bitmap? {
        var scaled = bitmap
        while (true) {
            val jpeg = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 75, jpeg)
            if (jpeg.size() <= MAX_LOGO_BYTES || scaled.width <= 1 || scaled.height <= 1) return scaled
            val factor = sqrt(MAX_LOGO_BYTES.toDouble() / jpeg.size()) * 0.9
            scaled = Bitmap.createScaledBitmap(scaled, (scaled.width * factor).toInt().coerceAtLeast(1),
                (scaled.height * factor).toInt().coerceAtLeast(1), true)
        }
    }

    fun convertStreamToByteArray(stream: InputStream): ByteArray = stream.use { it.readBytes() }

    fun byteArrayToHex(bytes: ByteArray): String = Utilities.dumpBytes(bytes)
}
