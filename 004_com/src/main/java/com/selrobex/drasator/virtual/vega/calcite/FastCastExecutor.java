/*
 * Constant-expression executor that folds a lone CAST of a non-null character literal to INTEGER
 * straight into an exact numeric literal, without going through Calcite's code-generating reducer.
 * A literal that does not parse as an int leaves the cast unchanged. Any other input, including
 * batches of more than one expression, goes to the parent implementation. The data context has no
 * schema or connection.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.math.BigDecimal;
import java.util.List;

import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexExecutorImpl;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.schema.Schemas;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.NlsString;

/**
 * Reduces integer casts of string literals directly, delegating other expressions to Calcite's implementation
 */
public class FastCastExecutor extends RexExecutorImpl {
    public FastCastExecutor() {
        super(Schemas.createDataContext(null, null));
    }

    @Override
    public void reduce(RexBuilder rexBuilder, List<RexNode> constExps, List<RexNode> reducedValues) {
        // The shortcut only handles single-expression requests; larger batches go entirely to the
        // parent.
        if (constExps.size() == 1) {
            RexNode expr = constExps.get(0);

            if (expr.getKind() == SqlKind.CAST && expr.getType().getFamily() == SqlTypeFamily.NUMERIC) {
                RexCall cast = (RexCall) expr;
                if (cast.getType().getSqlTypeName() == SqlTypeName.INTEGER && cast.getOperands().size() == 1) {
                    RexNode op = cast.getOperands().get(0);

                    // Null literals are excluded because their value cannot be read as a string.
                    if (op.getKind() == SqlKind.LITERAL && op.getType().getFamily() == SqlTypeFamily.CHARACTER && !((RexLiteral) op).isNull()) {
                        String stringVal = ((NlsString) ((RexLiteral) op).getValue()).getValue();

                        try {
                            // For CAST('42' AS INTEGER) this adds the exact literal 42 with the
                            // cast's type. Integer.parseInt rejects "4.2", " 42" and values beyond
                            // int range.
                            reducedValues.add(rexBuilder.makeExactLiteral(BigDecimal.valueOf(Integer.parseInt(stringVal)),
                                    expr.getType()));
                            return;
                        } catch (NumberFormatException e) {
                            // not an integer literal, so leave the cast unreduced
                            reducedValues.add(cast);
                            return;
                        }
                    }
                }
            }
        }

        // Any case the shortcut did not match is reduced by Calcite's own executor.
        super.reduce(rexBuilder, constExps, reducedValues);
    }
}
