package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWindow;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * Rewrites the frame of an OVER call in place to suit the dialect, then unparses it.
 */
public class WindowFunctionUnparser {

    private final VegaSqlDialect dialect;

    public WindowFunctionUnparser(VegaSqlDialect dialect) {
        this.dialect = dialect;
    }

    public void unparseOver(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // Operand 1 of OVER is the window; only an inline SqlWindow is accepted.
        SqlNode winOp = call.operand(1);
        if (winOp.getKind() == SqlKind.WINDOW) {
            SqlWindow sqlWindow = (SqlWindow)winOp;
            // A RANGE frame with no ORDER BY that spans the whole partition equals the default
            // frame, so dropping both bounds keeps the result unchanged.
            if (dialect.requiresOrderByForRange() && !sqlWindow.isRows()
                    && sqlWindow.getOrderList().size() == 0
                    && isUnbounded(sqlWindow)) {
                // Use the default window frame size for this DBMS
                sqlWindow.setLowerBound(null);
                sqlWindow.setUpperBound(null);
            } else if (!dialect.supportsRange()
                    && !sqlWindow.isRows()) {
                /*If there is no order clause and the Frame is unbounded, then rows and range are equivalent
                  * if dialect supports range then we should leave it if they asked for it*/
                if (isUnbounded(sqlWindow)) {
                    if (sqlWindow.getOrderList().size() == 0) {
                        // Use the default window frame size for this DBMS
                        sqlWindow.setLowerBound(null);
                        sqlWindow.setUpperBound(null);
                    } else {
                        // With ORDER BY, an unbounded-both frame covers every row whatever the
                        // peers, so ROWS gives the same result as RANGE.
                        sqlWindow.setRows(SqlLiteral.createBoolean(true, SqlParserPos.ZERO));
                    }
                } else if (sqlWindow.getOrderList().size() != 0 &&
                        !dialect.requiresWindowFrameForOrderBy() &&
                        isCurrentRow(sqlWindow)) {
                    /*Only safe if there is an order clause
                      * The default bound is: RANGE BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW*/
                    sqlWindow.setLowerBound(null);
                    sqlWindow.setUpperBound(null);
                }
            }
            call.getOperator().unparse(writer, call, leftPrec, rightPrec);
        } else {
            throw new IllegalArgumentException("Unsupported OVER window node type: " + winOp.getClass().getSimpleName());
        }
    }

    private boolean isUnbounded(SqlWindow sqlWindow) {
        return SqlWindow.isUnboundedPreceding(sqlWindow.getLowerBound()) &&
                SqlWindow.isUnboundedFollowing(sqlWindow.getUpperBound());
    }

    /**
     * True for UNBOUNDED PRECEDING to CURRENT ROW, not for a frame that is just the current row.
     */
    private boolean isCurrentRow(SqlWindow sqlWindow) {
        return SqlWindow.isUnboundedPreceding(sqlWindow.getLowerBound()) &&
                SqlWindow.isCurrentRow(sqlWindow.getUpperBound());
    }
}
