// Stand-in for the host app SDK's translation results.
package com.fenrorex.universal.entity.translate

data class Result(val query: String, val text: String)

/** originText and translateText carry the source and target language codes. */
class TransResult(
        var session: Int = 0,
        val originText: String = "",
        val translateText: String = "",
        val code: Int = 0,
        val translateResults: Array<Result>? = null)
