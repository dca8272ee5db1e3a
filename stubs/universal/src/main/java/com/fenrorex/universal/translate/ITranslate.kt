// Stand-in for the host app SDK's translation contract.
package com.fenrorex.universal.translate

import com.fenrorex.universal.entity.translate.TransResult

interface ITranslate {
    fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult
}
