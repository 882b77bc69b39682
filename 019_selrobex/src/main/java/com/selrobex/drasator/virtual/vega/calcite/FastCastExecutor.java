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
 * A {@link RexExecutorImpl} built on an empty data context created by {@link Schemas}. Reduces casts of
 * string and boolean literals to integers directly.
 */
public class FastCastExecutor
		extends RexExecutorImpl {
	public FastCastExecutor() {
		super(Schemas.createDataContext(null, null));
	}

	@Override
	public void reduce(RexBuilder rexBuilder, List<RexNode> constExps, List<RexNode> reducedValues) {
		// Only a one-expression batch holding a CAST to INTEGER of a single literal is reduced
		// here; everything else, including larger batches, uses the regular reduction. Each branch
		// adds exactly one entry to reducedValues, matching the one input expression.
		if (constExps.size() == 1) {
			RexNode expr = constExps.get(0);
			if (expr.getKind() == SqlKind.CAST && expr.getType().getFamily() == SqlTypeFamily.NUMERIC) {
				RexCall cast = (RexCall) expr;
				if (cast.getType().getSqlTypeName() == SqlTypeName.INTEGER && cast.getOperands().size() == 1) {
					RexNode op = cast.getOperands().get(0);
					if (op.getKind() == SqlKind.LITERAL && !((RexLiteral) op).isNull()) {
						if (op.getType().getFamily() == SqlTypeFamily.CHARACTER) {
							String stringVal = ((NlsString) ((RexLiteral) op).getValue()).getValue();
							try {
								// For example, '42' becomes the exact literal 42 with the cast's
								// type. Text that Integer.parseInt rejects, such as '4.5', ' 7' or
								// a value beyond int range, keeps the cast unreduced.
								reducedValues.add(rexBuilder.makeExactLiteral(BigDecimal.valueOf(Integer.parseInt(stringVal)), expr.getType()));
							}
							catch (NumberFormatException e) {
								reducedValues.add(cast);
							}
							return;
						}
						else if (op.getType().getFamily() == SqlTypeFamily.BOOLEAN) {
							Boolean booleanVal = (Boolean) ((RexLiteral) op).getValue();
							// true becomes 1 and false becomes 0.
							reducedValues.add(rexBuilder.makeExactLiteral(booleanVal ? BigDecimal.ONE : BigDecimal.ZERO));
							return;
						}
					}
				}
			}
		}
		// If we didn't hit either of the above special cases, just fall back to the normal reduction
		super.reduce(rexBuilder, constExps, reducedValues);
	}
}
