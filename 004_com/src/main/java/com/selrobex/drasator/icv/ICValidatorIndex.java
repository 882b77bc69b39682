/*
 * Checks data against constraints held in a ConstraintDb and runs the checks over a
 * ConnectableConnection. Callers can supply constraints, but only if the ConstraintDb's ICVLimit
 * allows external constraints. Otherwise the stored constraints are used, together with SHACL
 * shapes read from every graph through SHACL_QUERY. In both cases the total is checked against the
 * limit's size cap. SHACL shapes are checked by ShaclValidator, while axiom, SPARQL and rule
 * constraints are each turned into one SPARQL select by toQuery. ViolationIterator walks the
 * chosen constraints lazily and yields one violation per constraint that has results. The reporter
 * path checks SHACL constraints only, optionally narrowed to the shape IRIs in the options.
 */
package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.query.Query;
import com.clarkparsia.pellet.api.query.SPARQLSerializer;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.icv.shacl.SHACL;
import com.selrobex.drasator.icv.shacl.SHACLConstraintViolation;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ShaclReader;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.ValidationReport;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.icv.shacl.ValidationResultWriter;
import com.selrobex.drasator.icv.shacl.validator.ShaclValidator;
import com.selrobex.drasator.icv.shacl.validator.ViolationsCollector;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.reasoning.rule.SPARQLRuleSyntaxParser;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryResults;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An implementation of an {@link ICValidator} which stores the constraints in the given index.</p>
 *
 *
 */
public final class ICValidatorIndex implements ICValidator {

	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ICValidatorIndex.class);

	private static final String SHACL_QUERY = Stream.concat(Stream.of(predicateObject(RDF.TYPE, RDFS.CLASS),
																	  predicateObject(RDF.TYPE, OWL.CLASS)),
															Stream.<IRI>of(SHACL.deactivated,
																	  SHACL.targetClass,
																	  SHACL.targetNode,
																	  SHACL.targetObjectsOf,
																	  SHACL.targetSubjectsOf,
																	  SHACL.message,
																	  SHACL.severity,
																	  SHACL.conforms,
																	  SHACL.result,
																	  SHACL.shapesGraphWellFormed,
																	  SHACL.detail,
																	  SHACL.focusNode,
																	  SHACL.resultMessage,
																	  SHACL.resultPath,
																	  SHACL.resultSeverity,
																	  SHACL.sourceConstraint,
																	  SHACL.sourceShape,
																	  SHACL.sourceConstraintComponent,
																	  SHACL.value,
																	  SHACL.shapesGraph,
																	  SHACL.suggestedShapesGraph,
																	  SHACL.entailment,
																	  SHACL.path,
																	  SHACL.inversePath,
																	  SHACL.alternativePath,
																	  SHACL.zeroOrMorePath,
																	  SHACL.oneOrMorePath,
																	  SHACL.zeroOrOnePath,
																	  SHACL.parameter,
																	  SHACL.labelTemplate,
																	  SHACL.optional,
																	  SHACL.validator,
																	  SHACL.nodeValidator,
																	  SHACL.propertyValidator,
																	  SHACL.and,
																	  SHACL.closed,
																	  SHACL.ignoredProperties,
																	  SHACL.datatype,
																	  SHACL.disjoint,
																	  SHACL.equals,
																	  SHACL.hasValue,
																	  SHACL.in,
																	  SHACL.languageIn,
																	  SHACL.lessThan,
																	  SHACL.lessThanOrEquals,
																	  SHACL.maxCount,
																	  SHACL.maxExclusive,
																	  SHACL.maxInclusive,
																	  SHACL.maxLength,
																	  SHACL.minCount,
																	  SHACL.minExclusive,
																	  SHACL.minInclusive,
																	  SHACL.minLength,
																	  SHACL.node,
																	  SHACL.nodeKind,
																	  SHACL.not,
																	  SHACL.or,
																	  SHACL.flags,
																	  SHACL.pattern,
																	  SHACL.property,
																	  SHACL.qualifiedMaxCount,
																	  SHACL.qualifiedMinCount,
																	  SHACL.qualifiedValueShape,
																	  SHACL.qualifiedValueShapesDisjoint,
																	  SHACL.uniqueLang,
																	  SHACL.xone,
																	  SHACL.ask,
																	  SHACL.construct,
																	  SHACL.select,
																	  SHACL.update,
																	  SHACL.prefixes,
																	  SHACL.declare,
																	  SHACL.prefix,
																	  SHACL.namespace,
																	  SHACL.sparql,
																	  SHACL.defaultValue,
																	  SHACL.description,
																	  SHACL.group,
																	  SHACL.name,
																	  SHACL.order,
																	  SHACL.target,
																	  SHACL.returnType,
																	  SHACL.resultAnnotation,
																	  SHACL.annotationProperty,
																	  SHACL.annotationValue,
																	  SHACL.annotationVarName,
																	  SHACL.filterShape,
																	  SHACL.nodes,
																	  SHACL.intersection,
																	  SHACL.union,
																	  SHACL.expression,
																	  SHACL.rule,
																	  SHACL.condition,
																	  SHACL.subject,
																	  SHACL.predicate,
																	  SHACL.object,
																	  SHACL.js,
																	  SHACL.jsFunctionName,
																	  SHACL.jsLibrary,
																	  SHACL.jsLibraryURL,
																	  SHACL._class,
																	  SHACL._this,
																	  RDF.FIRST,
																	  RDF.REST,
																	  OWL.IMPORTS).map(ICValidatorIndex::predicate))
															.collect(Collectors.joining("} UNION {",
																						"CONSTRUCT { ?s ?p ?o } WHERE { #pragma reasoning off \n{",
																						"}}"));

	/**
	 * Pattern that filters on the predicate alone; every SHACL term in SHACL_QUERY goes through
	 * here.
	 */
	private static String predicate(final IRI thePredicate) {
		return predicateObject(thePredicate, null);
	}

	/**
	 * With an object, both positions are filtered: predicateObject(RDF.TYPE, OWL.CLASS) gives "?s
	 * ?p ?o FILTER(?p = <rdf:type IRI>) FILTER(?o = <owl:Class IRI>)".
	 */
	private static String predicateObject(final IRI thePredicate, final IRI theObject) {
		String pattern = "?s ?p ?o FILTER(?p = <" + thePredicate + ">)";
		if (theObject != null) {
			pattern += " FILTER(?o = <" + theObject + ">)";
		}
		return pattern;
	}

	/**
	 * Used for two purposes: it backs the query factory and it is handed to every ShaclValidator
	 * this class creates.
	 */
	private final ConnectableConnection mConnection;

	/**
	 * The query factory
	 */
	private final QueryFactory mQueryFactory;

	private final ConstraintDb mConstraintDb;

	public ICValidatorIndex(final ConstraintDb theConstraintDb, ConnectableConnection theConnection) {
		mConnection = theConnection;
		// A connection that already implements QueryFactory is used as is; otherwise it is wrapped
		// in a DefaultQueryFactory.
		mQueryFactory = mConnection instanceof QueryFactory ?
				        (QueryFactory) mConnection :
				        new DefaultQueryFactory(mConnection);
		mConstraintDb = theConstraintDb;
	}

	/**
	 * {@inheritDoc}
	 */
    public String convertConstraint(Collection<IRI> theActiveGraphs, Constraint theConstraint) throws DrasatorLicenseException {
		// The license check comes first. toQuery returns exactly one query or throws, so SHACL or
		// unknown constraint kinds surface as IllegalArgumentException rather than as the null
		// default.
		ICVLimit aLimit = mConstraintDb.getLimit();
		if (!aLimit.getAllowExternalConstraints()) {
			throw new DrasatorLicenseException("Converting constraints to query not allowed by license.");
		}
	    return Iterables.getOnlyElement(toQuery(theConstraint, theActiveGraphs), null);
    }

	/**
	 * Releases nothing: the constraint database and the connection belong to the caller, and each
	 * violation iterator closes the query results it handed out.
	 */
	@Override
	public void close() {
	}

	/**
	 * Throw an exception if the current database isn't in a valid state
	 *
	 * @param theMessage
	 */
    private void assertOpen(String theMessage) {

		// Throws IllegalStateException with the given message when the constraint database is
		// closed.
		Preconditions.checkState(mConstraintDb.isOpen(), theMessage);
    }

    /**
     * {@inheritDoc}
     */
	public void addConstraint(final Constraint... theConstraints) throws DrasatorException {
		// An empty varargs call is a no-op and never reaches the constraint database.
		Preconditions.checkNotNull(theConstraints, "Cannot add a null constraint");
		if (theConstraints.length == 0) {
			return;
		}
		mConstraintDb.addConstraints(Arrays.asList(theConstraints));
	}

	/**
	 * {@inheritDoc}
	 */
	public void clearConstraints() throws DrasatorException {
		mConstraintDb.clearConstraints();
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeConstraint(Constraint... theConstraints) throws DrasatorException {
		// As in addConstraint, a null array is rejected and an empty one does nothing.
		Preconditions.checkNotNull(theConstraints, "Cannot remove a null constraint");
		if (theConstraints.length == 0) {
			return;
		}
		mConstraintDb.removeConstraints(Arrays.asList(theConstraints));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Constraint> getConstraints() throws DrasatorException {
		// Copied into a new set so that SHACL shapes can be added without altering what the
		// ConstraintDb returned.
		Set<Constraint> constraints = Sets.newHashSet(mConstraintDb.getConstraints());
		// Reads shape triples from all graphs (Contexts.ALL), whatever graphs a later validation
		// targets, with the SHACL namespace as base IRI.
		GraphQueryResult gqr = mQueryFactory.graph(SHACL_QUERY, "http://www.w3.org/ns/shacl#")
											.dataset(Datasets.of(Contexts.ALL))
											.execute();
		try {
			final List<Statement> stmts = QueryResults.toList(gqr);
			Collection<Shape> shapes = new ShaclReader().readShapes(stmts).values();
			for (Shape shape : shapes) {
				// Only shapes with at least one target become constraints.
				if (!shape.getTargets().isEmpty()) {
					constraints.add(new ShaclConstraint(shape));
				}
			}
		}
		finally {
			if (gqr != null) {
				gqr.close();
			}
		}
		return constraints;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isValid(final Collection<IRI> theContexts, final Constraint... theConstraints) throws DrasatorException {
		// COUNT_LIMIT 1 is passed with the options. Validity is decided by whether the first
		// violation exists, and try-with-resources closes the iterator, which releases any query
		// results it kept open.
		final Options aOptions = Options.create().
														set(ValidationOptions.CONSTRAINTS, Arrays.asList(theConstraints)).
														set(ValidationOptions.GRAPHS, theContexts).
														set(ValidationOptions.COUNT_LIMIT, 1);
		try (final CloseableIterator<ConstraintViolation<BindingSet>> aResult = getOneTimeViolationBindings(aOptions, Predicates.alwaysTrue())) {
			return !aResult.hasNext();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StatementIterator getValidationReport(final Collection<IRI> theActiveGraphs, final Options theOptions, final Constraint... theConstraints) throws DrasatorException {
		return reporter().options(theOptions)
		                 .graphs(theActiveGraphs)
						 .constraints(Arrays.asList(theConstraints))
						 .report();
	}

	@Override
    public ValidationReporter reporter() {
	    // Each call returns a fresh reporter whose report methods read the constraints and
	    // connection of this validator.
	    return new AbstractValidationReporter() {

            // Collects every result into a list before returning, so the whole validation runs
            // eagerly and the returned iterator only walks memory.
            public CloseableIterator<ValidationResult> results(final Options options) {
				List<ValidationResult> aResults = Lists.newArrayList();
				ViolationsCollector aCollector = ViolationsCollector.toCollection(aResults);
				report(options, aCollector);
				return CloseableIterator.toCloseable(aResults.iterator());
			}

            public StatementIterator report(final Options options) {
				return new ValidationResultWriter(results(options));
			}

            // Streaming variant: results go straight to the RDFHandler instead of being buffered.
            protected void report(final Options options, final RDFHandler handler) throws DrasatorException {
				report(options, ViolationsCollector.handler(handler));
			}

            private void report(final Options options, final ViolationsCollector collector) throws DrasatorException {
                //only take SHACL constraints in account
                final Collection<IRI> shapeIRIs = options.get(ValidationOptions.SHAPES);
                // Keeps ShaclConstraint instances only; an empty SHAPES option keeps all of them.
                // With SHAPES {ex:A}, only the shape whose resource is ex:A is checked, and
                // non-SHACL constraints never appear in reports.
                final Predicate<Constraint> filter = c -> c instanceof ShaclConstraint &&
                		(shapeIRIs.isEmpty() ||
                		 shapeIRIs.contains(((ShaclConstraint) c).getShape().getResource()));
                // The license and size checks in getConstraints run on the unfiltered set, so
                // non-SHACL constraints still count toward the cap.
                Iterable<Constraint> constraints = getConstraints(options, filter);
                // A new validator is built for each report, carrying that call's options.
                final ShaclValidator validator = new ShaclValidator(mQueryFactory, mConnection, options);
                Iterable<Shape> shapes = FluentIterable.from(constraints)
                		.filter(ShaclConstraint.class)
                		.transform(constraint -> constraint.getShape());
                validator.validate(shapes, collector);
            }
        };
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final CloseableIterator<ConstraintViolation<BindingSet>> getViolationBindings(final Collection<IRI> theContexts, final Constraint... theConstraints) throws DrasatorException {
		// Unlike isValid, no COUNT_LIMIT is set.
		final Options aOptions = Options.create().
														set(ValidationOptions.CONSTRAINTS, Arrays.asList(theConstraints)).
														set(ValidationOptions.GRAPHS, theContexts);
		return getOneTimeViolationBindings(aOptions, Predicates.alwaysTrue());
	}

    /**
     * External constraints replace the stored ones entirely, and only when the license allows
     * them. Duplicates are collapsed by the hash set before the size cap is applied, and the cap
     * is checked before filtering: with a cap of 10 and 11 constraints, a DrasatorLicenseException
     * is thrown even if the filter would keep 3. The returned view is filtered lazily.
     */
    private Iterable<Constraint> getConstraints(Options theOptions, Predicate<Constraint> theFilter) {
		ICVLimit aLimit = mConstraintDb.getLimit();

		Collection<Constraint> aExternalContraints = theOptions.get(ValidationOptions.CONSTRAINTS);

		if( !aExternalContraints.isEmpty() && !aLimit.getAllowExternalConstraints()) {
			throw new DrasatorLicenseException("Validating external constraints not allowed by license. " +
											  "Only constraints added to the database can be used for validation.");
		}

		Set<Constraint> aConstraints = aExternalContraints.isEmpty() ? getConstraints() : Sets.newHashSet(aExternalContraints);

		int aConstraintSizeLimit = aLimit.getConstraintSizeLimit();
		if (aConstraints.size() > aConstraintSizeLimit) {
			throw new DrasatorLicenseException("Number of constraints exceed the limit allowed by license: " + aConstraintSizeLimit);
		}

		return Iterables.filter(aConstraints, theFilter);
	}

	public final CloseableIterator<ConstraintViolation<BindingSet>> getOneTimeViolationBindings(final Options theOptions, final Predicate<Constraint> theFilter) throws DrasatorException {
		// Throws IllegalStateException when the constraint database is closed, before constraints
		// are gathered or any query runs.
		assertOpen("Cannot check the validity of a closed connection");

        final Iterable<Constraint> aConstraints = getConstraints(theOptions, theFilter);

		// Nothing is validated or queried here; work starts on the first hasNext.
		return new ViolationIterator(aConstraints, theOptions);
	}

	/**
	 * Iterator over sets of constraint violations
	 *
	 *
	 */
	private class ViolationIterator extends CloseableIterator.AbstractCloseableIterator<ConstraintViolation<BindingSet>> {

		/**
		 * The graphs to consider when generating the violations
		 */
		private final Collection<IRI> mContexts;
		/**
		 * The constraints over which to iterate to find violations
		 */
		private final Iterator<Constraint> mConstraints;
		/**
		 * The constraint currently being processed
		 */
		private Constraint mConstraint;
		/**
		 * Iterator over the queries for the current constraint
		 */
		private Iterator<String> mQueries;

		/**
		 * List of the SelectQueryResults which may contain violations
		 */
		private final List<SelectQueryResult> mResults = Lists.newArrayList();

        private final ShaclValidator mValidator;

		/**
		 * mQueries starts empty, so the first computeNext pulls the first constraint.
		 */
		private ViolationIterator(final Iterable<Constraint> theConstraints, final Options theOptions) {
			mConstraints = theConstraints.iterator();
			mContexts = theOptions.get(ValidationOptions.GRAPHS);
			mQueries = Collections.emptyIterator();
			mValidator = new ShaclValidator(mQueryFactory, mConnection, theOptions);
		}

		@Override
		protected ConstraintViolation<BindingSet> computeNext() {
			ConstraintViolation<BindingSet> aViolation = null;

			while(aViolation == null) {
				while (!mQueries.hasNext()) {
					if(!mConstraints.hasNext()) {
						return endOfData();
					}
					mConstraint = mConstraints.next();
					// mQueries is not reset on this branch; it is still the previous, exhausted
					// iterator, which keeps the inner loop advancing.
					if (mConstraint instanceof ShaclConstraint) {
						final Shape aShape = ((ShaclConstraint) mConstraint).getShape();
						final ValidationReport aReport = mValidator.validate(Collections.singleton(aShape));
						if (!aReport.getResults().isEmpty()) {
							return new SHACLConstraintViolation(mContexts, mConstraint, aReport.getResults());
						}
					}
					else {
						mQueries = toQuery(mConstraint, mContexts).iterator();
					}
				}
				final String aQueryStr = mQueries.next();

				LOGGER.debug("ICV query: {}", aQueryStr);

				// Only SPARQL constraints get the contexts as their dataset here. Axiom queries
				// already carry the graphs, added in toQuery, and rule queries get no dataset.
				final com.selrobex.drasator.query.Query<SelectQueryResult> aQuery = mQueryFactory.select(aQueryStr, "tag:drasator:api:");
				if (mConstraint instanceof SPARQLConstraint) {
					aQuery.dataset(Datasets.of(mContexts));

				}
				final SelectQueryResult aResult = aQuery.execute();
				// A result with rows stays open because the violation reads from it, and it is
				// recorded so that close can release it; an empty result is closed at once.
				if (aResult.hasNext()) {
					aViolation = new SelectQueryResultConstraintViolation(mContexts, mConstraint, aResult);
					mResults.add(aResult);
				}
				else {
					aResult.close();
				}
			}
			return aViolation;
		}

		@Override
		public void close() throws RuntimeException {
			// Closes every kept result, whether or not the caller consumed its violation.
			AutoCloser.close(mResults);
		}
	}

	/**
	 * Converts the given constraint to the SPARQL query equivalent to the constraint
	 *
	 * @param theConstraint the constraint for which the SPARQL query should be generated
	 * @param theContexts the graphs against which the query will be run
	 * @return the SPARQL query for the given constraint
	 */
	private Set<String> toQuery(final Constraint theConstraint, final Collection<IRI> theContexts) {
		// Each accepted kind yields exactly one query string. SHACL constraints and any other kind
		// not handled below throw IllegalArgumentException.
		if (theConstraint instanceof ShaclConstraint) {
			throw new IllegalArgumentException("SHALC osntraints cannot be converted to SPARQL");
		}
		final String aQueryStr;
		if (theConstraint instanceof AxiomConstraint) {
			final SelectQuery aQuery = ((AxiomConstraint) theConstraint).getAxiomConstraint().getQuery();
			// Each context is added as a graph URI to the query taken from the axiom constraint
			// before it is serialized through the shared serializer.
			theContexts.forEach(aGraph -> aQuery.addGraphURI(aGraph.toString()));
			aQueryStr = toSPARQL(aQuery);
		}
		else if (theConstraint instanceof SPARQLConstraint) {
			aQueryStr = ((SPARQLConstraint)theConstraint).getQuery();
		}
		else if (theConstraint instanceof RuleConstraint) {
			final Rule aRule = getRule((RuleConstraint) theConstraint);

			// Selects bindings where the rule body holds but its head does not, so each row is a
			// violation: for body A(?x) and head B(?x), it returns each ?x with A(?x) but not
			// B(?x).
			final SelectQuery aQuery = com.clarkparsia.pellet.api.query.QueryFactory.selectAll().where(queryAnd(aRule.getBody()),
                                                                                                       TermFactory.queryNot(queryAnd(aRule.getHead()))).build();

			// Serialized with the query's own toString, not through toSPARQL.
			aQueryStr = aQuery.toString();
		}
		else {
			throw new IllegalArgumentException();
		}

		return Collections.singleton(aQueryStr);
	}

	private static QueryAtom queryAnd(final TermCollection theAtoms) {
		// A single atom is used directly; two or more are wrapped in one conjunction.
		return (QueryAtom) (theAtoms.size() == 1 ? theAtoms.iterator().next()
				                    : TermFactory.queryAnd(theAtoms));
	}

	private Rule getRule(final RuleConstraint theRuleConstraint) {
		// The rule text is parsed afresh on every conversion.
		return new SPARQLRuleSyntaxParser().parseRule(theRuleConstraint.getRule());
	}

	/**
	 * One serializer is shared by all instances, configured with the SPARQL11 option set to true.
	 */
	private static final SPARQLSerializer SERIALIZER = new SPARQLSerializer(Options.of(SPARQLSerializer.SPARQL11, Boolean.TRUE));

	/**
	 * Static synchronized, so calls take the class lock and the shared serializer is never used by
	 * two threads at once.
	 */
	static synchronized String toSPARQL(final Query theQuery) {
		return SERIALIZER.serialize(theQuery);
	}
}
