package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.Value;
import com.clarkparsia.pellet.rdf.RDFAxiomReaders;
import com.clarkparsia.pellet.rdf.RDFAxiomWriter;
import com.clarkparsia.pellet.rdf.RDFAxiomWriters;
import com.clarkparsia.pellet.stark.StarkGraphInput;
import com.clarkparsia.pellet.stark.StarkRDFFactory;
import com.clarkparsia.pellet.stark.StarkRDFOutputs;
import com.clarkparsia.pellet.util.progress.SilentProgressMonitor;
import com.selrobex.common.base.Options;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.drasator.stark.Axioms;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.OWL;
import com.drasator.stark.Statement;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * Methods to convert back and forth between the Drasator APIs and the Pellet APIs.
 * </p>
 *
 *
 */
public final class ReasoningUtils {
	private static final StarkRDFFactory FACTORY = StarkRDFFactory.INSTANCE;

	/**
	 * These are rdf:type objects that only declare what kind of term a subject is.
	 * filterSyntaxTypes drops type statements that point at them.
	 */
	private static final Set<IRI> SYNTAX_TYPES = Sets.newHashSet(OWL.CLASS,
	                                                             OWL.OBJECTPROPERTY,
	                                                             OWL.DATATYPEPROPERTY,
	                                                             OWL.THING,
	                                                             OWL.NAMED_INDIVIDUAL,
	                                                             RDFS.DATATYPE);

	/**
	 * Do not create.
	 */
	private ReasoningUtils() {
		throw new AssertionError();
	}

	/**
	 * Converts a Drasator value into a Pellet value.
	 *
	 * @param theValue the value to convert
	 * @return the converted value
	 */
	public static Value convertToValue(final com.drasator.stark.Value theValue) {

		// An IRI always becomes a named individual here, never a class or property.
		if (theValue instanceof IRI) {
			return TermFactory.namedIndividual(theValue.toString());
		}
		else if (theValue instanceof BNode) {
			return TermFactory.anonymousIndividual(theValue.toString());
		}
		else {
			// Any value that is neither an IRI nor a blank node is assumed to be a literal.
			// Another Value type fails this cast, and a null value passes the cast and then fails
			// at label() with a NullPointerException.
			final Literal aLiteral = (Literal) theValue;

			final String aLabel = aLiteral.label();

			if (Literal.isLanguageLiteral(aLiteral)) {

				// isLanguageLiteral has just been checked, so the language Optional is present.
				return TermFactory.literal(aLabel, aLiteral.lang().get());
			}
			else {
				final IRI aDatatype = aLiteral.datatypeIRI();

				// An xsd:string literal becomes a plain literal without a datatype. Every other
				// datatype is carried across by its IRI.
				if (aLiteral.datatype() != Datatype.STRING) {
					return TermFactory.literal(aLabel,
					                           TermFactory.namedDatatype(aDatatype.toString()));
				}
				else {
					return TermFactory.literal(aLabel);
				}
			}
		}
	}

	/**
	 * Convenience method to convert a set of statements into Pellet Axioms.
	 * 
	 * @param theStmts the Statements to convert
	 * @return the converted axioms
	 */
	public static Set<Axiom> convertToAxioms(final Statement... theStmts) {
		// Varargs go through an iterator into a hash set, so duplicate statements merge before
		// reading.
		return convertToAxioms(Iterators.forArray(theStmts));
	}

	/**
	 * Convenience method to convert a set of statements into Pellet Axioms.
	 *
	 * @param theStmts the Statements to convert
	 * @return the converted axioms
	 */
	public static Set<Axiom> convertToAxioms(final Iterable<Statement> theStmts) {
		// With no scope given, everything is read (Scope.ALL).
		return convertToAxioms(theStmts, OntologyReaderOptions.Scope.ALL);
	}

	/**
	 * Convenience method to convert a set of statements into Pellet Axioms.
	 *
	 * @param theStmts the Statements to convert
	 * @return the converted axioms
	 */
	public static Set<Axiom> convertToAxioms(final Iterable<Statement> theStmts, final OntologyReaderOptions.Scope theScope) {
		final Options options = Options.of(OntologyReaderOptions.SCOPE, theScope,
		                                   PelletReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor());

		// A Set is passed through as is, without copying. Any other Iterable is copied into a hash
		// set, which merges duplicates.
		Set<Statement> aGraph = theStmts instanceof Set ? (Set<Statement>) theStmts : Sets.newHashSet(theStmts);

		// The silent progress monitor keeps the reader from reporting progress.
		return RDFAxiomReaders.read(new StarkGraphInput(FACTORY, aGraph), options);
	}

	/**
	 * Convenience method to convert a set of statements into Pellet Axioms.
	 *
	 * @param theStmts the Statements to convert
	 * @return the converted axioms
	 */
	public static Set<Axiom> convertToAxioms(final Iterator<Statement> theStmts) {
		return convertToAxioms(Sets.newHashSet(theStmts));
	}

	/**
	 * Converts a Drasator axiom into a Pellet Axiom.
	 *
	 * @param theExpression the expression to convert
	 * @return the converted axiom
	 */
	public static Axiom convertToAxiom(final com.drasator.stark.Axiom theExpression) {
		// Guava's getOnlyElement throws NoSuchElementException if the statements yield no axiom.
		// It throws IllegalArgumentException if they yield more than one.
		return Iterables.getOnlyElement(convertToAxioms(theExpression.iterator()));
	}

	/**
	 * Converts a set of Pellet Axioms into a set of Statements.
	 * 
	 * @param theAxioms the Axioms to convert
	 * @return the converted statements
	 */
	public static Set<Statement> convertToStatements(final Axiom... theAxioms) {
		return convertToStatements(Arrays.asList(theAxioms));
	}

	/**
	 * Convenience method that converts a set of Pellet Axioms into a set of Statements.
	 *
	 * @param theAxioms the Axioms to convert
	 * @return the converted statements
	 */
	public static Set<Statement> convertToStatements(final Iterator<Axiom> theAxioms) {
		// The lambda hands back the same iterator every time, so the resulting Iterable can be
		// traversed only once.
		return convertToStatements(() -> theAxioms);
	}

	/**
	 * Convenience method that converts a set of Pellet Axioms into a set of Statements.
	 *
	 * @param theAxioms the Axioms to convert
	 * @return the converted statements
	 */
	public static Set<Statement> convertToStatements(final Iterable<Axiom> theAxioms) {

		RDFAxiomWriter writer = createStmtWriter();

		return convertToStatements(writer, theAxioms);
	}

	/**
	 * @param theWriter the writer to use
	 * @param theAxioms the axioms to serialize
	 * @return the converted statements
	 */
	private static Set<Statement> convertToStatements(final RDFAxiomWriter theWriter,
	                                                  final Iterable<Axiom> theAxioms) {
		final Set<Statement> aStmts = Sets.newHashSet();
		// Output lands in a hash set, so statement order is lost and duplicates merge.
		theWriter.write(theAxioms, StarkRDFOutputs.forCollection(aStmts, FACTORY));
		return aStmts;
	}

	/**
	 * @return the pellet RDF axiom writer
	 */
	private static RDFAxiomWriter createStmtWriter() {
		// Declarations are written only where they are asserted in the axioms. Progress reporting
		// is silenced.
		final Options options = Options.of(OntologyWriterOptions.DECLARATION_HANDLING, OntologyWriterOptions.DeclarationHandling.WRITE_ASSERTED,
		                                   PelletReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor());

        return RDFAxiomWriters.create(options);
	}

	/**
	 * Converts a Pellet Axiom into a Drasator Axiom.
	 * 
	 * @param theAxiom the Axiom
	 * @return the converted expression
	 */
	public static com.drasator.stark.Axiom convertToExpression(final Axiom theAxiom) {
		final Set<Statement> aGraph = convertToStatements(theAxiom);
		return Axioms.fromStatements(aGraph);
	}

	/**
	 * Converts the set of Pellet Axioms into a set of Drasator Axioms.
	 *
	 * @param theAxioms the Axioms to convert
	 * @return the set of converted expressions
	 */
	public static Set<com.drasator.stark.Axiom> convertToExpressions(final Iterable<Axiom> theAxioms) {

		// One writer is reused for every axiom in the loop.
		final RDFAxiomWriter aWriter = createStmtWriter();

		final Set<com.drasator.stark.Axiom> aExpr = Sets.newHashSet();
		for (Axiom aAxiom : theAxioms) {
			// Each axiom is written on its own, so each Drasator axiom gets only its own
			// statements. Writing them all at once would pool the statements into one graph.
			final Set<Statement> aGraph = convertToStatements(aWriter, Collections.singleton(aAxiom));
			aExpr.add(Axioms.fromStatements(aGraph));
		}
		return aExpr;
	}

	/**
	 * Converts the set of statements into a set of Drasator API expressions.
	 * 
	 * @param theStatements the statements
	 * @return the set of converted expressions
	 */
	public static Set<com.drasator.stark.Axiom> convertToExpressions(final Set<Statement> theStatements) {
		return convertToExpressions(convertToAxioms(theStatements));
	}

	public static Iterable<Statement> filterSyntaxTypes(Iterable<Statement> stmts) {
		// A statement is kept unless it is rdf:type with an object in SYNTAX_TYPES. For example,
		// "x rdf:type owl:Class" is dropped, while "x rdf:type ex:Person" is kept. The result is a
		// lazy view over the input.
		return Iterables.filter(stmts, stmt -> !stmt.predicate().equals(RDF.TYPE) || !SYNTAX_TYPES.contains(stmt.object()));
	}
}
