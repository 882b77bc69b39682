/*
 * Char string literal built only from an NPrefixNlsString, whose SQL text gets the N prefix.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.parser.SqlParserPos;

class NPrefixCharStringLiteral extends SqlCharStringLiteral {

    NPrefixCharStringLiteral(NPrefixNlsString theNlsString, SqlParserPos thePos) {
        super(theNlsString, thePos);
    }
}
