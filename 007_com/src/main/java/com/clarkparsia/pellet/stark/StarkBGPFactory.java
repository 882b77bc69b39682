/*
 * Adapts the generic RDF factory to StarkBGPNode, where one node type stands for subjects,
 * predicates and objects, so basic graph patterns can mix variables with concrete RDF values. Each
 * create method builds a Stark value through Values and wraps it with StarkBGPNode.createValue,
 * except createVariable, which wraps only a name. The inspection methods first check hasValue, so
 * a variable node is never reported as blank, literal or URI, and then test the type of the
 * wrapped value.
 */
package com.clarkparsia.pellet.stark;

import com.clarkparsia.pellet.rdf.AbstractRDFFactory;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public class StarkBGPFactory extends AbstractRDFFactory<StarkBGPStatement, StarkBGPNode, StarkBGPNode, StarkBGPNode> {
	public static final StarkBGPFactory INSTANCE = new StarkBGPFactory();

	@Override
	public StarkBGPNode createPlainLiteral(String lexicalValue) {
		return StarkBGPNode.createValue(Values.literal(lexicalValue));
	}

	@Override
	public StarkBGPNode createPlainLiteral(String lexicalValue, String language) {
		return StarkBGPNode.createValue(Values.literal(lexicalValue, language));
	}

	@Override
	public StarkBGPNode createTypedLiteral(String lexicalValue,
			String datatypeURI) {
		return StarkBGPNode.createValue(Values.literal(lexicalValue, Values.iri(datatypeURI)));
	}

	@Override
	public StarkBGPNode createPredicate(String uri) {
		// Predicates are built as ordinary IRI resources, because every triple position shares the
		// StarkBGPNode type here.
		return createResource(uri);
	}

	@Override
	public StarkBGPNode createResource() {
		return StarkBGPNode.createValue(Values.bnode());
	}

	@Override
	public StarkBGPNode createResource(String uri) {
		return StarkBGPNode.createValue(Values.iri(uri));
	}

	@Override
	public StarkBGPStatement createTriple(final StarkBGPNode s,
			final StarkBGPNode p, final StarkBGPNode o) {
		return new StarkBGPStatement(s, p, o);
	}

	@Override
	public StarkBGPNode createVariable(String name) {
		return StarkBGPNode.createVar(name);
	}

	@Override
	public String getLabel(StarkBGPNode node) {
		// A variable node yields its bare name, without a "?" prefix; a value node yields the
		// lexical form from Value.lex.
		return !node.hasValue() ? node.getVarName() : Value.lex(node.getValue());
	}

	@Override
	public String getLiteralDatatype(final StarkBGPNode node) {
		// Precondition: the node must wrap a Literal, that is, isLiteral is true; any other
		// wrapped value fails the cast.
		return ((Literal) node.getValue()).datatypeIRI().toString();
	}

	@Override
	public String getLiteralLanguage(final StarkBGPNode node) {
		// Returns null, not an empty string, when the literal has no language tag.
		return ((Literal) node.getValue()).lang().orElse(null);
	}

	@Override
	public StarkBGPNode getTripleObject(final StarkBGPStatement triple) {
		return triple.getObject();
	}

	@Override
	public StarkBGPNode getTriplePredicate(final StarkBGPStatement triple) {
		return triple.getPredicate();
	}

	@Override
	public StarkBGPNode getTripleSubject(final StarkBGPStatement triple) {
		return triple.getSubject();
	}

	@Override
	public boolean isBlank(StarkBGPNode node) {
		// The hasValue guard keeps variable nodes, whose value is null, out of every value-type
		// test.
		return node.hasValue() && node.getValue() instanceof BNode;
	}

	@Override
	public boolean isLiteral(StarkBGPNode node) {
		return node.hasValue() && node.getValue() instanceof Literal;
	}

	@Override
	public boolean isURI(StarkBGPNode node) {
		return node.hasValue() && node.getValue() instanceof IRI;
	}

	@Override
	public boolean isVariable(StarkBGPNode node) {
		return !node.hasValue();
	}

}
