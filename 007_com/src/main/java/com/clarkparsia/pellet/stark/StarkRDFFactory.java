/*
 * Implements the same RDF factory over plain Stark types: Statement triples, Value objects,
 * Resource subjects and IRI predicates. Most methods pass straight through to Values or to the
 * Statement accessors, and the type tests are plain instanceof checks. The model cannot hold query
 * variables, so createVariable throws and isVariable always answers false. The private constructor
 * makes INSTANCE the only instance.
 */
package com.clarkparsia.pellet.stark;

import com.clarkparsia.pellet.rdf.AbstractRDFFactory;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public class StarkRDFFactory extends AbstractRDFFactory<Statement, Value, Resource, IRI> {
	public static final StarkRDFFactory INSTANCE = new StarkRDFFactory();

	/**
	 * Private so that callers share INSTANCE and keep no state of their own.
	 */
	private StarkRDFFactory() {

	}

	@Override
	public Value createPlainLiteral(final String lexicalValue, final String language) {
		return Values.literal(lexicalValue, language);
	}

	@Override
	public Value createPlainLiteral(final String lexicalValue) {
		return Values.literal(lexicalValue);
	}

	@Override
	public Value createTypedLiteral(final String lexicalValue, final String datatypeURI) {
		return Values.literal(lexicalValue, Values.iri(datatypeURI));
	}

	@Override
	public Resource createResource() {
		return Values.bnode();
	}

	@Override
	public Resource createVariable(String uri) {
		// Plain Stark values have no variable form; StarkBGPFactory is the factory that supports
		// variables.
		throw new UnsupportedOperationException();
	}

	@Override
	public IRI createPredicate(final String uri) {
		return Values.iri(uri);
	}

	@Override
	public Resource createResource(final String uri) {
		return Values.iri(uri);
	}

	@Override
	public Statement createTriple(final Resource s, final IRI p, final Value o) {
		// The type parameters require the subject to be a Resource and the predicate an IRI, so
		// literal subjects are rejected at compile time.
		return Values.statement(s, p, o);
	}

	@Override
	public Value getTripleObject(final Statement triple) {
		return triple.object();
	}

	@Override
	public IRI getTriplePredicate(final Statement triple) {
		return triple.predicate();
	}

	@Override
	public Resource getTripleSubject(final Statement triple) {
		return triple.subject();
	}

	@Override
	public String getLabel(Value node) {
		// The same lexical rendering is used for IRIs, blank nodes and literals alike.
		return Value.lex(node);
	}

	@Override
	public String getLiteralDatatype(final Value node) {
		// Precondition: the node must be a Literal, otherwise the cast throws ClassCastException.
		return ((Literal) node).datatypeIRI().toString();
	}

	@Override
	public String getLiteralLanguage(final Value node) {
		// Gives null when the literal carries no language tag.
		return ((Literal) node).lang().orElse(null);
	}

	@Override
	public boolean isBlank(Value node) {
		return node instanceof BNode;
	}

	@Override
	public boolean isLiteral(Value node) {
		return node instanceof Literal;
	}

	@Override
	public boolean isURI(Value node) {
		return node instanceof IRI;
	}

	@Override
	public boolean isVariable(Value node) {
		return false;
	}
}
