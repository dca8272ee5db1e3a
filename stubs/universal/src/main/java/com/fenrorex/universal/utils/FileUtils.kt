// Stand-in for the host app SDK's file helpers.
package com.fenrorex.universal.utils

import java.io.File

object FileUtils {
    /** The file's bytes, or an empty array when it can't be read. */
    fun fileToBytes(path: String?): ByteArray =
            try {
                File(path ?: "").readBytes()
            } catch (e: Exception) {
                ByteArray(0)
            }

    /** Writes bytes to path, making its folder; false when that fails. */
    fun bytesToFile(path: String, bytes: ByteArray): Boolean =
            try {
                val file = File(path)
                file.parentFile?.mkdirs()
                file.writeBytes(bytes)
                true
            } catch (e: Exception) {
                false
            }
}
