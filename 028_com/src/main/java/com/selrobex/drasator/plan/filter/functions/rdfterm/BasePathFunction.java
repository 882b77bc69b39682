/*
 * Shared evaluation for the path quantifier functions such as All and Any. evaluate requires
 * exactly two arguments, with the first a variable bound to a PathLiteral. It then passes that
 * path, the unevaluated second expression and the solution's dictionary to the subclass's
 * internalEvaluate.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;

import java.util.Collections;
import java.util.List;

abstract class BasePathFunction extends AbstractExpression implements RDFTermFunction, AllowsUnboundVariables {
	BasePathFunction() {
		super(Collections.emptyList());
	}

	BasePathFunction(BasePathFunction theExpr) {
		super(theExpr);
	}

	/**
	 * The predicate arrives as an expression, not a value, because the subclass must evaluate it
	 * once per edge against a per-edge solution rather than the outer one.
	 */
	abstract ValueOrError internalEvaluate(PathLiteral thePath, Expression thePredicate, MappingDictionary theMappings);

	@Override
	public ValueOrError evaluate(ValueSolution theSolution) {
		List<Expression> args = getArgs();
		if (args.size() != 2) {
			// just a quick check of the argument count
			return ValueOrError.Error;
		}

		Expression aFirst = getFirstArg();
		if ((aFirst instanceof Variable) == false) {
			// first argument must be the variable holding the path
			return ValueOrError.Error;
		}

		Variable aPathVar = (Variable) aFirst;

		ValueOrError aResult = aPathVar.evaluate(theSolution);
		// An evaluation error or any bound value that is not a PathLiteral makes the whole call an
		// error.
		if (aResult.isError() || (aResult.value() instanceof PathLiteral) == false) {
			return ValueOrError.Error;
		}

		PathLiteral thePath = (PathLiteral) aResult.value();

		// The dictionary is passed along so the subclass can bind each edge's solution against it.
		return internalEvaluate(thePath, getSecondArg(), theSolution.getDictionary());
	}
}
