// Stand-in for the host app SDK's exception report.
package com.fenrorex.universal.entity.logger

class ExceptionBody {
    /** 1 recognition, 2 synthesis, 3 translation. */
    var modules = 0
    var detail: String? = null
}
