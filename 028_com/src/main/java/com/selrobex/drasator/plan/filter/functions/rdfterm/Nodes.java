/*
 * Turns a path literal into an ArrayLiteral of its node ids in path order. Each edge of the path
 * is a Solution, and the literal names which of its variables hold an edge's start and end. Node i
 * is therefore edge i's start, and the final node is the last edge's end.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;

/**
 * <p>Implementation of the SPARQL function:</p>
 * <p><code>nodes(path)</code>: returns the nodes located in the path (with direction), from the start node to the end node. Otherwise, returns an error</p>
 */
public final class Nodes extends AbstractFunction implements StringFunction {

	Nodes() {
		super(1, "nodes", "tag:drasator:api:nodes");
	}
	
	public Nodes(final Expression theArg) {
		this();
		
		setArgs(Lists.newArrayList(theArg));
	}
	
	private Nodes(Nodes theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theValues) {
		Value aArg = theValues[0];
		if (!assertPathLiteral(aArg)) {
			return ValueOrError.Error;
		}

		PathLiteral aLit = (PathLiteral) aArg;

		// There is one more slot than there are edges: a path of 2 edges, e0 from a to b and e1
		// from b to c, yields [a, b, c].
		long[] nodes = new long[aLit.length() + 1];
		
		int startVar = aLit.getStart();
		int endVar = aLit.getEnd();
		for(int i=0; i<aLit.length(); i++){
			Solution edge = aLit.getEdges()[i];
			nodes[i] = edge.get(startVar);
		}
		// Only the last edge's end is read; the end of each earlier edge is not stored.
		nodes[nodes.length-1] = aLit.getEdges()[aLit.getEdges().length-1].get(endVar);
		
		return ValueOrError.General.of(new ArrayLiteral(nodes));
	}
	
	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Nodes copy() {
		return new Nodes(this);
	}
}
