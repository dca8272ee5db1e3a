// Stand-in for the host app SDK's speech text helpers.
package com.fenrorex.universal.utils

object SpeechUtils {
    private const val SENTENCE = ".!?。！？"
    private const val CLAUSE = ",;:，；：、"

    /**
     * Pieces of at most maxLength characters, each as long as it can be: cut after the last
     * sentence punctuation, else after the last clause punctuation, else hard at maxLength.
     */
    fun splitSpeakText(text: String, maxLength: Int): List<String> {
        val pieces = ArrayList<String>()
        var rest = text.trim()
        while (rest.length > maxLength) {
            val window = rest.substring(0, maxLength)
            var cut = window.indexOfLast { it in SENTENCE }
            if (cut < 0) cut = window.indexOfLast { it in CLAUSE }
            val end = if (cut < 0) maxLength else cut + 1
            val piece = rest.substring(0, end).trim()
            if (piece.isNotEmpty()) pieces.add(piece)
            rest = rest.substring(end).trim()
        }
        if (rest.isNotEmpty()) pieces.add(rest)
        return pieces
    }
}
