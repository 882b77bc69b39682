package com.selrobex.drasator.virtual.vega.dialect;

import org.apache.calcite.util.NlsString;

/**
 * {@link NlsString} with the "N" prefix when unparsed to SQL
 *
 * Used by dialects whose drivers require that unicode strings use the N prefix.
 */
class NPrefixNlsString extends NlsString {

    NPrefixNlsString(NlsString theNlsString) {
        // Only the text is kept; charset and collation are passed as null.
        super(theNlsString.getValue(), null, null);
    }

    @Override
    public String asSql(final boolean printPrefix, final boolean printSuffix) {
        // The charset prefix is never printed; "N" is used instead when a prefix is asked for,
        // e.g. N'abc'.
        final String sql = super.asSql(false, printSuffix);
        return printPrefix ? "N" + sql : sql;
    }
}
