// Stand-in for the host app SDK's exception reporting: the report is logged.
package com.fenrorex.universal.logger

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.logger.ExceptionBody

object ExceptionManage {
    fun putException(body: ExceptionBody) {
        Logger.e("exception report, module ${body.modules} : ${body.detail}")
    }
}
