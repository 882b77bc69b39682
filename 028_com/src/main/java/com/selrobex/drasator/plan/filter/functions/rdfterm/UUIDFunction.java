/*
 * UUID: takes no arguments and yields a new IRI made of the "urn:uuid:" prefix followed by a
 * random UUID string. Every evaluation calls UUID.randomUUID again, so the same expression yields
 * a different IRI each time it runs.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.UUID;

/**
 * http://www.w3.org/TR/sparql11-query/#func-uuid
 * <p/>
 * Return a fresh IRI from the urn:uuid URI scheme. Each call of UUID() returns a
 * different UUID.
 */
public final class UUIDFunction extends AbstractFunction implements RDFTermFunction {

	public UUIDFunction() {
		super(0, "UUID");
	}

	private UUIDFunction(final UUIDFunction theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// The arguments are never read. UUID.randomUUID gives a random (version 4) UUID, so the
		// result looks like urn:uuid: followed by 36 hex digits and hyphens.
		return ValueOrError.General.of(Values.iri("urn:uuid:" + UUID.randomUUID().toString()));
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public UUIDFunction copy() {
		return new UUIDFunction(this);
	}
}
