package com.selrobex.drasator.virtual.vega.calcite;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlTrimFunction;

/**
 * Writes the standard <code>TRIM(BOTH|LEADING|TRAILING chars FROM value)</code> in the function form of databases
 * that have no standard TRIM: <code>TRIM(value[, chars])</code>, <code>LTRIM(value[, chars])</code>,
 * <code>RTRIM(value[, chars])</code>.
 */
public class TrimUnparser {

    private final boolean mCharsArgument;

    private final boolean mOmitSpace;

    /**
     * @param theCharsArgument whether the functions take the characters to trim as second argument; when they don't,
     *                         only spaces can be trimmed in the function form and other characters are written in the
     *                         standard form
     * @param theOmitSpace     whether the second argument is left out when only spaces are trimmed
     */
    public TrimUnparser(boolean theCharsArgument, boolean theOmitSpace) {
        mCharsArgument = theCharsArgument;
        mOmitSpace = theOmitSpace;
    }

    public void unparseTrim(SqlWriter theWriter, SqlCall theCall, int theLeftPrec, int theRightPrec) {
        final SqlTrimFunction.Flag aFlag = ((SqlLiteral) theCall.operand(0)).getValueAs(SqlTrimFunction.Flag.class);
        final SqlNode aChars = theCall.operand(1);
        final SqlNode aValue = theCall.operand(2);
        final boolean isSpace = aChars instanceof SqlCharStringLiteral
                                && " ".equals(((SqlCharStringLiteral) aChars).getNlsString().getValue());

        if (!isSpace && !mCharsArgument) {
            theCall.getOperator().unparse(theWriter, theCall, theLeftPrec, theRightPrec);
            return;
        }

        final String aFunction;
        switch (aFlag) {
            case LEADING:
                aFunction = "LTRIM";
                break;
            case TRAILING:
                aFunction = "RTRIM";
                break;
            default:
                aFunction = "TRIM";
        }
        final SqlWriter.Frame aFrame = theWriter.startFunCall(aFunction);
        aValue.unparse(theWriter, theLeftPrec, theRightPrec);
        if (!(isSpace && mOmitSpace)) {
            theWriter.sep(",", true);
            aChars.unparse(theWriter, theLeftPrec, theRightPrec);
        }
        theWriter.endFunCall(aFrame);
    }
}
