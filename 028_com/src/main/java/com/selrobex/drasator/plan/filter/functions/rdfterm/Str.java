/*
 * Gives the lexical form of its first argument as a plain literal. When that value is an
 * ArrayLiteral, each long element is looked up in the ValueSolution's MappingDictionary and the
 * lexical forms are joined with a separator. The separator comes from the second argument when
 * there is one and it evaluates without error, and is "," otherwise. replaceArg rebuilds the
 * argument list so that a new child can stand in for an old one.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * http://www.w3.org/TR/sparql11-query/#func-str
 * <p/>
 * Returns the lexical form of a literal. In the case of an ArrayLiteral, the
 * items are all -stringified-, and joined with the second argument, or a comma.
 * <p/>
 * For example:
 * <p/>
 * STR(["http://example.com/1"^^xsd:anyURI, "http://example.com/2"^^xsd:anyURI])
 */
public final class Str extends AbstractExpression implements RDFTermFunction {

	public Str() {
	}

	public Str(final List<Expression> theArgs) {
		super(theArgs);
	}

	public Str(final Expression theArg) {
		this();
		this.setArgs(Collections.singletonList(theArg));
	}

	private Str(final Str theFunction) {
		super(theFunction);
	}

	@Override
	public String getName() {
		return "Str";
	}

	@Override
	public List<String> getNames() {
		return Collections.singletonList("Str");
	}

	@Override
	public ValueOrError evaluate(final ValueSolution theValueSolution) {
		final List<Expression> args = getArgs();
		// Only an empty argument list is rejected; arguments past the second are never evaluated.
		if (args.size() < 1) {
			return ValueOrError.Error;
		}

		final ValueOrError arg0 = args.get(0).evaluate(theValueSolution);

		if (arg0.isError()) {
			return ValueOrError.Error;
		}

		final Value value = arg0.value();

		String separator = ",";
		// An error in the second argument does not fail the call; the default "," is kept.
		if (args.size() > 1) {
			final ValueOrError arg1 = args.get(1).evaluate(theValueSolution);
			if (!arg1.isError()) {
				separator = Value.lex(arg1.value());
			}
		}

		if (value instanceof ArrayLiteral) {
			final MappingDictionary mappings = theValueSolution.getDictionary();
			final StringBuilder builder = new StringBuilder();
			// The elements are dictionary IDs rather than values, which is why each one goes
			// through mappings.getValue below.
			final long[] elements = ((ArrayLiteral) value).getValues();

			// The loop stops one element early so that the separator goes only between items; the
			// last element is added after the loop without one. Example: IDs {3, 4} that map to
			// "a" and "b", with separator "-", give "a-b".
			for (int i = 0; i < elements.length - 1; ++i) {
				final Value elemVal = mappings.getValue(elements[i]);
				// An ID with no value in the dictionary is skipped, and so is the separator that
				// would have followed it.
				if (elemVal != null) {
					builder.append(Value.lex(elemVal)).append(separator);
				}
			}

			// This guard keeps an empty array from indexing position -1; an empty array yields the
			// empty literal.
			if (elements.length > 0) {
				final Value elemVal = mappings.getValue(elements[elements.length - 1]);
				if (elemVal != null) {
					builder.append(Value.lex(elemVal));
				}
			}

			return ValueOrError.General.of(Values.literal(builder.toString()));
		}
		else {
			// Any value that is not an ArrayLiteral, an IRI for example, is turned into a literal
			// of its lexical form, and the separator is ignored.
			return ValueOrError.General.of(Values.literal(Value.lex(arg0.value())));
		}

	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public void replaceArg(final Expression theOldChild, final Expression theNewChild) {
		// Replaces only the argument that is theOldChild, keeping any other argument in place.
		final List<Expression> args = new ArrayList<>(getArgs());
		for (int i = 0; i < args.size(); ++i) {
			// Children are matched by identity (==), not equals, and the break means only the
			// first matching position is replaced. If nothing matches, the same arguments are set
			// again unchanged.
			if (args.get(i) == theOldChild) {
				args.set(i, theNewChild);
				break;
			}
		}
		// The edits go to a new ArrayList, so the list returned by getArgs is not changed in
		// place.
		this.setArgs(args);
	}

	@Override
	public Str copy() {
		return new Str(this);
	}
}
