/*
 * Turns a single statement argument into an ArrayLiteral of four long IDs, in the order subject,
 * predicate, object, graph. evaluate first checks that there is exactly one argument and that it
 * evaluates to a Statement. It then takes the MappingDictionary from the ValueSolution and gets
 * one ID per part from dictionary.add. A statement in the default graph gets -1 in the graph slot
 * instead of a dictionary ID, so the array always has four entries.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.common.collect.Lists;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.List;

/**
 * Returns an ArrayLiteral containing the mapped IDs of the subject, predicate, object and graph of a Statement.
 */
public final class SplitStatement extends AbstractExpression implements RDFTermFunction {

	/**
	 * Leaves the arguments as the superclass sets them; evaluate returns Error unless exactly one
	 * argument is present by the time it runs.
	 */
	public SplitStatement() {
	}

	public SplitStatement(final Expression theArg) {
		// Sets the argument list directly to a one-element list holding theArg.
		mArgs = Lists.newArrayList(theArg);
	}

	private SplitStatement(final SplitStatement rhs) {
		super(rhs);

	}

	@Override
	public String getName() {
		return "tag:drasator:api:functions:SplitStatement";
	}

	@Override
	public List<String> getNames() {
		// Both names are returned, with getName() first, so the function can be found under either
		// of them.
		return Arrays.asList(getName(), "tag:drasator:api:SplitStatement");
	}

	@Override
	public ValueOrError evaluate(final ValueSolution theValueSolution) {
		final List<Expression> args = getArgs();
		// Zero arguments and two or more arguments are both rejected here, before any argument is
		// evaluated.
		if (args.size() != 1) {
			return ValueOrError.Error;
		}
		final ValueOrError arg0 = args.get(0).evaluate(theValueSolution);
		// An error in the argument and a non-statement value (an IRI or a literal, say) both give
		// Error.
		if (arg0.isError() || !(arg0.value() instanceof Statement)) {
			return ValueOrError.Error;
		}
		final MappingDictionary dictionary = theValueSolution.getDictionary();
		final Statement statement = (Statement) arg0.value();
		final long subject = dictionary.add(statement.subject());
		final long predicate = dictionary.add(statement.predicate());
		final long object = dictionary.add(statement.object());
		// For example, if the dictionary maps the subject to 5, the predicate to 7 and the object
		// to 9, and the context is the default graph, the result below is {5, 7, 9, -1}.
		final long graph = Values.isDefaultGraph(statement.context()) ? -1 : dictionary.add(statement.context());
		return ValueOrError.General.of(new ArrayLiteral(new long[]{subject, predicate, object, graph}));
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Function copy() {
		return new SplitStatement(this);
	}
}
