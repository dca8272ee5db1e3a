// Stand-in for the host app SDK's constants.
package com.fenrorex.universal.common

import java.io.File

object Constant {
    /** Where a provider writes the last synthesized audio: a file this machine can write. */
    @JvmField
    val PATH_SYNTHESIS_AUDIO: String = File(System.getProperty("java.io.tmpdir"), "fenrorex/synthesis_audio.mp3").path
}
