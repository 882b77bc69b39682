/*
 * Tests whether a predicate holds on every edge of a path, returning True unless some edge makes
 * it false. The base class checks the arguments and resolves the path variable. It then calls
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

public final class All extends BasePathFunction {
	public All() {}

	private All(All theExpr) {
		super(theExpr);
	}

	@Override
	public String getName() {
		return "tag:drasator:api:all";
	}

	@Override
	public List<String> getNames() {
		return Collections.singletonList(All.this.getName());
	}

	@Override
	ValueOrError internalEvaluate(PathLiteral thePath, Expression thePredicate, MappingDictionary theMappings) {
		// One solution object is reused for all edges; set rebinds it each pass, so the predicate
		// only ever sees the current edge.
		ValueSolution aEdgeSoln = new ValueSolution();

		for (Solution aEdge : thePath.getEdges()) {
			aEdgeSoln.set(aEdge, theMappings);

			ValueOrError aPredicateResult = thePredicate.evaluate(aEdgeSoln);

			if (aPredicateResult.isError()) {
				// an edge whose predicate evaluates to an error is skipped
				continue;
			}

			if (EvalUtil.ebv(aPredicateResult.value()).isFalse()) {
				return ValueOrError.Boolean.False;
			}
		}

		return ValueOrError.Boolean.True;
	}

	@Override
	public All copy() {
		return new All(All.this);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
