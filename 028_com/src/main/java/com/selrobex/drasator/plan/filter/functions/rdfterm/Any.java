/*
 * Tests whether a predicate holds on at least one edge of a path, returning False unless some edge
 * makes it true. The base class checks the arguments and resolves the path variable. It then calls
 * internalEvaluate here with the path, the predicate expression and the dictionary.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.util.Collections;
import java.util.List;

public final class Any extends BasePathFunction {
	public Any() {}

	private Any(Any theExpr) {
		super(theExpr);
	}

	@Override
	public String getName() {
		return "tag:drasator:api:any";
	}

	@Override
	public List<String> getNames() {
		return Collections.singletonList(Any.this.getName());
	}

	@Override
	ValueOrError internalEvaluate(PathLiteral thePath, Expression thePredicate, MappingDictionary theMappings) {
		// A single solution object is rebound to each edge in turn rather than built per edge.
		ValueSolution aEdgeSoln = new ValueSolution();

		for (Solution aEdge : thePath.getEdges()) {
			aEdgeSoln.set(aEdge, theMappings);

			ValueOrError aPredicateResult = thePredicate.evaluate(aEdgeSoln);

			if (aPredicateResult.isError()) {
				// an error evaluating the predicate counts as false
				continue;
			}

			if (EvalUtil.ebv(aPredicateResult.value()).isTrue()) {
				return ValueOrError.Boolean.True;
			}
		}

		return ValueOrError.Boolean.False;
	}

	@Override
	public Any copy() {
		return new Any(Any.this);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
