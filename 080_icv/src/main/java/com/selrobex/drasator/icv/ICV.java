package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.query.IteratorAsTupleQueryResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.reasoning.MutableProof;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.ProofWriter;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.ReasonerExplainerOptions;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.SelectQueryResultImpl;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Utilities for working with Integrity Constraint Validation.</p>
 *
 */
public final class ICV {

	/**
	 * Shared by every method of this utility class.
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(ICV.class);

	/**
     * The permission required to perform ICV operations
     */
    public static final String PERMISSION_ICV = "icv-constraints";

	/**
	 * Same string as ICVVocab.NS.
	 */
	public static final IRI ID = Values.iri("tag:drasator:api:icv:");

	/**
	 * Throwing stops instantiation even through reflection.
	 */
	private ICV() {
		throw new AssertionError();
	}

	/**
	 * <p>Take in an iterator of violation bindings and return a tuple query result that
	 * contains the violation solutions.</p>
	 *
	 * @param theViolations an iterator which will be closed when the returned result is closed
	 * @return the violation solutions as a select query result
	 */
	public static SelectQueryResult asTupleQueryResult(final CloseableIterator<BindingSet> theViolations) throws DrasatorException {
		// The first binding is needed to learn the column names, so with no violations there are
		// no names and an empty result is returned.
		if (!theViolations.hasNext()) {
			theViolations.close();
			return SelectQueryResultImpl.empty();
		}
		else {
			// The variable names of the first binding become the column names for every row that
			// follows.
			final BindingSet aFirstBinding = theViolations.next();
			final List<String> aBindingNames = Lists.newArrayList(aFirstBinding.variables());

			// The first binding has already been consumed, so this wrapper replays it before the
			// remaining ones. Its lifetime is tracked by Disposables from creation to close.
			final CloseableIterator<BindingSet> aConcatIterator = (CloseableIterator) Disposables.markCreated(new CloseableIterator.AbstractCloseableIterator<BindingSet>() {
			  
			  private boolean mReturnedFirst = false;
			  
			  @Override
			  protected BindingSet computeNext() {
			    // Ensures the first binding is emitted exactly once, ahead of the rest.
			    if (mReturnedFirst) {
			      return theViolations.hasNext() ?
			        theViolations.next() :
			        endOfData();
			    }
			    else {
			      mReturnedFirst = true;
			      return aFirstBinding;
			    }
			  }

			  @Override
			  public void close() throws RuntimeException {
          // The release is recorded before the source is closed, so it is still recorded if that
          // close throws.
          Disposables.markReleased(this);
          
			    theViolations.close();;
			  }
			});

			return new IteratorAsTupleQueryResult(aConcatIterator, aBindingNames);
		}
	}

	/**
	 * <p>Take in an iterator of violation bindings that are expected to only contain resources and return
	 * an iterator only over each resource, while the instance is specifically the value bound to the variable
	 * {@link #getViolatorBindingName(BindingSet)}.</p>
	 *
	 * @param theViolations an iterator which will be closed when this method returns.
	 * @return an iterator over the violating resources
	 */
	public static Iterator<Resource> asIndividuals(final CloseableIterator<BindingSet> theViolations) throws DrasatorException {
		// A set, so a violator appearing in several bindings is returned once. Order is hash
		// order, not input order.
		final Set<Resource> aInds = Sets.newHashSet();
		// The input is always closed here, even on failure. The returned iterator reads only the
		// collected set.
		try (CloseableIterator<BindingSet> aIter = theViolations){
			while (aIter.hasNext()) {
				aInds.add(BindingSetToResource.apply(aIter.next()));
			}
		}

		return aInds.iterator();
	}

	private static Function<BindingSet,Resource> BindingSetToResource = new Function<BindingSet, Resource>() {
		@Override
		public Resource apply(final BindingSet theBinding) {
			// Yields null when the violator variable is unbound or not a resource, so the set may
			// hold null.
			return theBinding.resource(getViolatorBindingName(theBinding)).orElse(null);
		}
	};

	/**
	 * <p>Convert the {@link Constraint} instance back in to a collection of {@link Statement} instances.</p>
	 *
	 * <p>The returned collection is variant, so changes to it will not result in the constraint being changed.</p>
	 *
	 * @param theConstraint the constraint to be serialized
	 * @return the statements which were generated
	 */
	public static Collection<Statement> toStatements(final Constraint theConstraint) {
		// Only AbstractConstraint subclasses can be serialized; any other Constraint is rejected.
		if (theConstraint instanceof AbstractConstraint) {
			return ((AbstractConstraint) theConstraint).toStatements();
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * <p>Return a pair containing the statements that make up the origins of the constraint violation.  Those statements that
	 * occur earlier in the pair are statements asserted to the system that lead to the violation of the constraint.  Those that occur
	 * later include the statements that are NOT in the system, but need to be to not cause a violation.</p>
	 *
	 * @param theValidator the validator to use for doing the explanation
	 * @param theConstraint the constraint to be explained
	 * @param theBinding the particular violation bindings that are to be explained
	 * @return the pair of existing and missing statements
	 */
	public static Pair<Set<Statement>, Set<Statement>> getExplanation(final ICValidator theValidator, final Constraint theConstraint, final BindingSet theBinding) {
		Set<Statement> aExistingStatements = Sets.newHashSet();
		Set<Statement> aMissingStatements = Sets.newHashSet();

		// Only axiom constraints have a query form. Any other constraint throws
		// IllegalArgumentException, which getProofs logs and skips.
		final SelectQuery aConstraintQuery = toQuery(theValidator, theConstraint);
		final OrtizViolationPatternCollector aCollector = new OrtizViolationPatternCollector();
		// Atoms outside a negation are what exists and causes the violation. Atoms inside one are
		// what is missing.
		aConstraintQuery.getBody().accept(aCollector);

		for (Axiom aAxiom : aCollector.getViolations()) {
			aExistingStatements.add(ExplanationUtil.convertToStatement(aAxiom, theBinding));
		}

		for (Axiom aAxiom : aCollector.getExpected()) {
			aMissingStatements.add(ExplanationUtil.convertToStatement(aAxiom, theBinding));
		}

		return Pair.create(aExistingStatements, aMissingStatements);
	}

	/**
	 * <p>Convert the constraint instance in to a constraint query.</p>
	 *
	 * @param theValidator the validator which could contain the constraint
	 * @param theConstraint the constraint to be converted to a query
	 * @return the constraint query form
	 */
	private static SelectQuery toQuery(final ICValidator theValidator, final Constraint theConstraint) {
		if (theConstraint instanceof AxiomConstraint) {
			return ((AxiomConstraint)theConstraint).getAxiomConstraint()
			                                          .getQuery();
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * <p>Returns the variable name to which binder of the violation of the constraint is bound in the solution.</p>
	 *
	 * @param theBinding the violation solution bindings
	 * @return the variable name bound to the violator
	 */
	static String getViolatorBindingName(final BindingSet theBinding) {
		return getViolatorBindingName(theBinding.variables());
	}

	static String getViolatorBindingName(final Set<String> theBinding) {
		// "x0" is preferred when bound. Otherwise the first variable in set iteration order is
		// used; an empty set throws NoSuchElementException.
		if (theBinding.contains("x0")) {
			return "x0";
		}
        else {
			return theBinding.iterator().next();
		}
	}

	/**
	 * <p>Return the constraints contained within the given statements.</p>
	 *
	 * @param theGraph the graph to parse for constraints
	 * @return the constraints generated from the graph
	 */
	public static Set<Constraint> constraintsFromGraph(final Iterable<Statement> theGraph) throws DrasatorException {
		return ConstraintFactory.constraints(theGraph);
	}

	/**
	 * <p>Convert a list of constraints in to a statement source.</p>
	 *
	 * <p>This is the inverse of {@link #constraintsFromGraph(Iterable)}.</p>
	 *
	 * @param theConstraints a list of constraints
	 * @return a statement source that contains the statements describing the constraints
	 */
	public static StatementSource constraintsToSource(final Iterable<Constraint> theConstraints) {
		// A null context is passed on unchanged to the statement source.
		return constraintsToSource(theConstraints, null);
	}

	/**
	 * <p>Convert a list of constraints in to a statement source.</p>
	 *
	 * <p>This is the inverse of {@link #constraintsFromGraph(Iterable)}.</p>
	 *
	 * @param theConstraints a list of constraints
	 * @return a statement source that contains the statements describing the constraints
	 */
	public static StatementSource constraintsToSource(final Iterable<Constraint> theConstraints, final Resource theContext) {
		final List<Statement> aGraph = Lists.newArrayList();

		// Statements of all constraints go into one flat list. The shown constraints each use a
		// fresh blank node as subject, so they do not merge.
		for (final Constraint aConstraint : theConstraints) {
			for (final Statement aStmt : toStatements(aConstraint)) {
				aGraph.add(aStmt);
			}
		}

		return MemoryStatementSource.of(aGraph, theContext);
	}

	/**
	 * <p>Returns an explanation for the constraint violation.</p>
	 *
	 * @param theConstraints an optional list of constraints
	 * @param theValidator the validator to use for explanation
	 * @param theOptions a set of options to pass on to the validator
	 * @return the proof for the constraint violation
	 */
	public static List<Proof> getProofs(final Constraint[] theConstraints, final ICValidator theValidator,
	                                    final Options theOptions, final Optional<BiFunction<com.drasator.stark.Axiom, Options, Iterable<Proof>>> theInferenceExplainer)
	  throws DrasatorException {
		List<MutableProof> aProofs = Lists.newArrayList();

		// Both limits span all constraints, not each one.
		final int aCountLimit = theOptions.get(ReasonerExplainerOptions.COUNT_LIMIT);
		final long aTimeLimit = theOptions.get(ReasonerExplainerOptions.TIME_LIMIT_MS);
		final Stopwatch aWatch = Stopwatch.createStarted();

    Collection<IRI> aActiveGraphs = theOptions.get(ReasonerExplainerOptions.ACTIVE_GRAPHS);
    // Elapsed time below includes fetching these bindings, because the stopwatch is already
    // running.
    final CloseableIterator<ConstraintViolation<BindingSet>> aViolationIter = theValidator
		  .getViolationBindings(aActiveGraphs, theConstraints);
		try {
			// go over the violated constraints and their violating bindings and do an ortiz explanation
			// to see what statements are responsible.
			// reaching either limit ends the explanation of all remaining constraints
			violationLoop:
			while (aViolationIter.hasNext()) {
				final ConstraintViolation<BindingSet> aViolation = aViolationIter.next();
				final Constraint aConstraint = aViolation.getConstraint();
				// Built once per constraint and shared by every proof of its bindings.
				final com.drasator.stark.Axiom aExpr = Axioms.fromStatements(ReasoningUtils.filterSyntaxTypes(toStatements(aConstraint)));
				final CloseableIterator<BindingSet> aViolations = aViolation.getViolations();
				try {
					while (aViolations.hasNext()) {
						// Checked before each binding, so a single explanation already under way
						// can run past the limit.
						if (aWatch.elapsed(TimeUnit.MILLISECONDS) >= aTimeLimit) {
							LOGGER.debug("Explanation time limit reached: {}", aTimeLimit);

							break violationLoop;
						}

						final BindingSet aBindingSet = aViolations.next();

						try {
							final Pair<Set<Statement>, Set<Statement>> aExplanation = getExplanation(theValidator, aConstraint, aBindingSet);

							final MutableProof aProof = new MutableProof(aExpr, ProofType.VIOLATED);

							Set<Statement> aExistingInferences = aExplanation.first;

							Iterator<Proof> aInferenceProofs;
							MutableProof aFirstProof;
							MutableProof aNextProof;

							// Each existing statement becomes one child. With an explainer, its
							// first proof is the child and later proofs hang off it as a chain of
							// alternates.
							for (Statement aExistingInference : aExistingInferences) {
								if (theInferenceExplainer.isPresent()) {
									aInferenceProofs = theInferenceExplainer.get()
									  .apply(Axioms.fromStatements(java.util.Collections.singleton(aExistingInference)), theOptions)
									  .iterator();

									// An explainer returning nothing still yields a child, as a
									// bare INFERRED node.
									aFirstProof = aInferenceProofs.hasNext() ? Proofs.mutable(aInferenceProofs.next()) : new MutableProof(Axioms.fromStatements(java.util.Collections.singleton(aExistingInference)), ProofType.INFERRED);

									aProof.addChild(aFirstProof);

									while (aInferenceProofs.hasNext()) {
										aNextProof = Proofs.mutable(aInferenceProofs.next());

										aFirstProof.setAlternate(aNextProof);

										aFirstProof = aNextProof;
									}
								}
								else {
									// Without an explainer every existing statement is reported as
									// asserted.
									aProof.addChild(new MutableProof(Axioms.fromStatements(java.util.Collections.singleton(aExistingInference)), ProofType.ASSERTED));
								}

							}

							Set<Statement> aMissingStatements = aExplanation.second;

							// All missing statements form a single NOT_INFERRED child, and only
							// when there is at least one.
							if (!aMissingStatements.isEmpty()) {
								aProof.addChild(new MutableProof(Axioms.fromStatements(aMissingStatements), ProofType.NOT_INFERRED));
							}

							aProofs.add(aProof);

							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Proof {}: {}", aProofs.size(), ProofWriter.toString(aProof));
							}

							// Checked after adding, so at most aCountLimit proofs are kept. With a
							// limit of 3, the loop stops right after the third. A limit of 0 or
							// less still keeps one.
							if (aProofs.size() >= aCountLimit) {
								LOGGER.debug("Explanation count limit reached: {}", aCountLimit);

								break violationLoop;
							}
						} catch (Exception ex) {
							LOGGER.warn("Error explaining constraint: " + aConstraint.toString(), ex);
						}
					}
				} finally {
					// Closes each constraint's bindings, including on a limit break.
					aViolations.close();
				}
			}
		} finally {
			aViolationIter.close();
		}

		// Merging runs after the limits, so the merged list can be shorter than aCountLimit.
		if (theOptions.is(ReasonerExplainerOptions.MERGE_EXPLANATIONS)) {
			aProofs = Proofs.merge(aProofs);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Merged proofs:");

				int i = 0;

				for (Proof aProof : aProofs) {
					LOGGER.debug("Proof {}: {}", ++i, ProofWriter.toString(aProof));
				}
			}
		}

		// A List<MutableProof> is not a List<Proof>, so this goes through a wildcard cast. It
		// holds because every MutableProof is a Proof.
		return (List<Proof>) (List<?>) aProofs;
	}
}
