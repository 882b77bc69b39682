/*
 * Converts between the plan's terms and Pellet's. It runs a select query on a knowledge base and
 * turns each Pellet binding into dictionary IDs held in a Solution. It also turns Pellet terms
 * into RDF values, and plan query terms and scans into Pellet entities and query atoms. Variables
 * go in named by the decimal form of their numeric ID, and mapResults and mapToVariable parse
 * those names back to integers on the way out. 0L is returned whenever a term has no value.
 */
package com.selrobex.drasator.reasoning.pellet;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.Binding;
import com.clarkparsia.pellet.api.query.QueryEngine;
import com.clarkparsia.pellet.api.query.QueryEngineFactory;
import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.collect.Maps;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.google.common.collect.Lists;

import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class PelletUtils {

	/**
	 * Execute the query against {@code theKB}, using the mappings of {@code theContext} to translate values, and return the results for the query.
	 */
	public static Iterator<Solution> executeQuery(SelectQuery theQuery, final KnowledgeBase theKB, final ExecutionContext theContext) {
		// A new query engine is created on each call; this overload uses the context's own
		// mappings as the dictionary.
		QueryEngine aQueryEngine = QueryEngineFactory.createQueryEngine(theKB);

		return mapResults(aQueryEngine.execute(theQuery), theContext.getMappings(), theContext);
	}

	/**
	 * Execute the query against {@code theKB}, using {@code theDict} to translate values, and return the results for the query.
	 */
	public static Iterator<Solution> executeQuery(final SelectQuery theQuery, final KnowledgeBase theKB, final MappingDictionary theDict, final ExecutionContext theContext) {
		QueryEngine aQueryEngine = QueryEngineFactory.createQueryEngine(theKB);

		return mapResults(aQueryEngine.execute(theQuery), theDict, theContext);
	}

	/**
	 * Return an iterator of {@link Solution} instances from the {@link com.clarkparsia.pellet.api.query.ResultSet} of the Pellet query {@code theResults}.  The returned
	 * {@link Solution} instances will use {@code theDict} to generate IDs in the final solution set.  The same solution instance is reused for every result.
	 */
	public static Iterator<Solution> mapResults(ResultSet theResults, final MappingDictionary theDict, final ExecutionContext theContext) {
		Iterator<Binding> aBindings = theResults.iterator();
		Map<Integer, Variable> aSelectVariables = Maps.newHashMapWithExpectedSize(theResults.getVariables().size());

		// Result variables are keyed by their name parsed as an integer, so variable "7" fills
		// slot 7 of the solution, and a name that is not a decimal number fails here with
		// NumberFormatException.
		theResults.getVariables().forEach(theVar -> aSelectVariables.put(Integer.parseInt(theVar.getName()), theVar));

		// The solution is created once with exactly the selected slots, and next overwrites every
		// slot on each call, so a consumer must read or copy a solution before it advances the
		// iterator.
		final Solution aSolution = theContext.getSolutionFactory().variables(aSelectVariables.keySet()).newSolution();

		return new UnmodifiableIterator<Solution>() {
			@Override
			public boolean hasNext() {
				return aBindings.hasNext();
			}

			@Override
			public Solution next() {
				Binding aBinding = aBindings.next();

				aSelectVariables.forEach((theName, theVar) -> {
					// apply yields a Term for the variable; mapToID gives 0 for a Variable or for
					// a term with no RDF value, and a dictionary ID otherwise.
					Term aValue = aBinding.apply(theVar);

					// Every bound value passes through theDict.add, which supplies its ID.
					long aID = mapToID(aValue, theDict);

					aSolution.set(theName, aID);
				});

				return aSolution;
			}
		};
	}

	public static long mapToID(Term theTerm, MappingDictionary theDict) {
		// a variable in the result is left unbound
		if (theTerm instanceof Variable) {
			return 0L;
		}

		Value aValue = mapToValue(theTerm);

		return mapToID(aValue, theDict);
	}

	public static QueryTerm mapToVariable(Term theTerm, MappingDictionary theDict) {
		if (theTerm instanceof Variable) {
			// A variable goes back to a plan variable by parsing its name as the numeric ID. A
			// constant carries both its value and that value's dictionary ID, and a term with no
			// RDF form yields null.
			return Expressions.variable(Integer.parseInt(((Variable) theTerm).getName()));
		}

		Value aValue = mapToValue(theTerm);

		return aValue == null ? null : Expressions.constant(aValue, mapToID(aValue, theDict));
	}

	private static long mapToID(final Value theValue, final MappingDictionary theDict) {
		// A null value maps to 0 without touching the dictionary.
		return theValue == null ? 0L : theDict.add(theValue);
	}
	public static Value mapToValue(Term theTerm) {
		if (theTerm == null) {
			return null;
		}
		return theTerm.accept(new BaseTermVisitor<Value>() {
			@Override
			protected Value defaultVisit(final Term theTerm) {
				// Any named term not handled by the overrides below becomes an IRI built from its
				// name; other unnamed terms have no value and give null.
				return theTerm.isNamed() ? Values.iri(((NamedTerm) theTerm).getName()) : null;
			}

			@Override
			public Value visit(final AnonIndividual theTerm) {
				return Values.bnode(theTerm.getName());
			}

			@Override
			public Value visit(final Literal theTerm) {
				String aLabel = theTerm.getLexicalValue();

				// Language-tagged literals keep their tag and drop the datatype; all others are
				// typed by their datatype's name as an IRI.
				return theTerm.hasLanguage() ? Values.literal(aLabel, theTerm.getLanguage()) : Values.literal(theTerm.getLexicalValue(), Values.iri(theTerm.getDatatype().getName()));
			}
		});
	}

	public static <T extends Entity> T mapToEntity(QueryTerm theVar, Class<T> theTargetType) {
		return mapToEntity(theVar, null, null, theTargetType);
	}

	public static <T extends Entity> T mapToEntity(final QueryTerm theVar, final Solution theSoln, final MappingDictionary theDict, Class<T> theTargetType) {
		// Constant terms use their own value. A variable is resolved through the solution's ID and
		// the dictionary only when a solution is given, so the two-argument overload always treats
		// variables as unbound.
		Value aValue = theVar.isConstant() ? theVar.getValue().value() : theSoln == null ? null : theDict.getValue(theSoln.get(theVar.getName()));

		// A known value gives a named entity whose IRI is the value's lexical form; no value gives
		// a variable of the requested kind named by the decimal variable ID. Individual is tested
		// first, so a target type that matches several checks takes the earliest branch.
		if (Individual.class.isAssignableFrom(theTargetType)) {
			if (aValue != null) {
				return (T) TermFactory.namedIndividual(Value.lex(aValue));
			}
			else {
				return (T) TermFactory.individualVariable(String.valueOf(theVar.getName()));
			}
		}
		else if (LiteralValue.class.isAssignableFrom(theTargetType)) {
			// The value is cast to a literal before the null check; a null value casts without
			// error and yields a literal variable, while a non-null value must be a literal.
			com.drasator.stark.Literal aLiteral = (com.drasator.stark.Literal) aValue;

			if (aValue == null) {
				return (T) TermFactory.literalVariable(String.valueOf(theVar.getName()));
			}
			else if (com.drasator.stark.Literal.isLanguageLiteral(aLiteral)) {
				// The language tag wins over the datatype; a literal with neither becomes a plain
				// literal.
				return (T) TermFactory.literal(aLiteral.label(), aLiteral.lang().get());
			}
			else if (aLiteral.datatypeIRI() != null){
				return (T) TermFactory.literal(aLiteral.label(), TermFactory.namedDatatype(aLiteral.datatypeIRI().toString()));
			}
			else {
				return (T) TermFactory.literal(aLiteral.label());
			}
		}
		else if (ClassExpression.class.isAssignableFrom(theTargetType)) {
			if (aValue != null) {
				return (T) TermFactory.namedClass(Value.lex(aValue));
			}
			else {
				return (T) TermFactory.classVariable(String.valueOf(theVar.getName()));
			}
		}
		else if (ObjectProperty.class.isAssignableFrom(theTargetType)) {
			if (aValue != null) {
				return (T) TermFactory.namedObjectProperty(Value.lex(aValue));
			}
			else {
				return (T) TermFactory.objectPropertyVariable(String.valueOf(theVar.getName()));
			}
		}
		else if (DataProperty.class.isAssignableFrom(theTargetType)) {
			if (aValue != null) {
				return (T) TermFactory.namedDataProperty(Value.lex(aValue));
			}
			else {
				return (T) TermFactory.dataPropertyVariable(String.valueOf(theVar.getName()));
			}
		}
		else if (AnnotationProperty.class.isAssignableFrom(theTargetType)) {
			if (aValue != null) {
				return (T) TermFactory.namedAnnotationProperty(Value.lex(aValue));
			}
			else {
				return (T) TermFactory.annotationPropertyVariable(String.valueOf(theVar.getName()));
			}
		}
		else if (Datatype.class.isAssignableFrom(theTargetType)) {
			if (aValue != null) {
				return (T) TermFactory.namedDatatype(Value.lex(aValue));
			}
			else {
				return (T) TermFactory.datatypeVariable(String.valueOf(theVar.getName()));
			}
		}

		// Reached only for target types outside the seven kinds checked above.
		throw new UnsupportedOperationException();
	}

	/**
	 * The query atoms of the given scans: a type atom for {@code rdf:type}, a subclass atom for {@code rdfs:subClassOf}, a
	 * data or object property assertion for the other predicates (data if the knowledge base declares the property a data
	 * property). Variables are named by {@code theVarNames}; the predicates must be constants.
	 */
	public static List<QueryAtom> parseScans(final Collection<ScanNode> theScans, final IntFunction<String> theVarNames, final KnowledgeBase theKB) {
		final List<QueryAtom> aAtoms = Lists.newArrayList();
		for (ScanNode aScan : theScans) {
			if (!aScan.getPredicate().isConstant()) {
				throw new IllegalArgumentException("A scan with a variable predicate has no query atom: " + aScan);
			}
			final Value aPredicate = aScan.getPredicate().getValue().value();
			// rdf:type and rdfs:subClassOf are tested before the knowledge base lookup, so they
			// never become property assertions. Any other predicate is checked against the
			// knowledge base's data properties, and a predicate that is not one becomes an object
			// property assertion with an individual object.
			if (aPredicate.equals(RDF.TYPE)) {
				aAtoms.add(TermFactory.type(entity(aScan.getSubject(), theVarNames, Individual.class),
				                            entity(aScan.getObject(), theVarNames, ClassExpression.class)));
			}
			else if (aPredicate.equals(RDFS.SUBCLASSOF)) {
				aAtoms.add(TermFactory.subClassOf(entity(aScan.getSubject(), theVarNames, ClassExpression.class),
				                                  entity(aScan.getObject(), theVarNames, ClassExpression.class)));
			}
			else if (theKB.getDataProperties().contains(TermFactory.namedDataProperty(Value.lex(aPredicate)))) {
				aAtoms.add(TermFactory.assertion(entity(aScan.getSubject(), theVarNames, Individual.class),
				                                 TermFactory.namedDataProperty(Value.lex(aPredicate)),
				                                 entity(aScan.getObject(), theVarNames, LiteralValue.class)));
			}
			else {
				aAtoms.add(TermFactory.assertion(entity(aScan.getSubject(), theVarNames, Individual.class),
				                                 TermFactory.namedObjectProperty(Value.lex(aPredicate)),
				                                 entity(aScan.getObject(), theVarNames, Individual.class)));
			}
		}
		return aAtoms;
	}

	/**
	 * The entity of a constant term, or a variable of the target kind named by {@code theVarNames}.
	 */
	private static <T extends Entity> T entity(final QueryTerm theTerm, final IntFunction<String> theVarNames, final Class<T> theTargetType) {
		// Constants go through mapToEntity without a solution, so they always become named
		// entities.
		if (theTerm.isConstant()) {
			return mapToEntity(theTerm, theTargetType);
		}
		// Unlike mapToEntity, variable names here come from theVarNames, so the caller controls
		// naming. parseScans asks only for individuals, class expressions and literals, and any
		// kind other than individual or literal gets a class variable.
		final String aName = theVarNames.apply(theTerm.getName());
		if (Individual.class.isAssignableFrom(theTargetType)) {
			return theTargetType.cast(TermFactory.individualVariable(aName));
		}
		else if (LiteralValue.class.isAssignableFrom(theTargetType)) {
			return theTargetType.cast(TermFactory.literalVariable(aName));
		}
		return theTargetType.cast(TermFactory.classVariable(aName));
	}
}
