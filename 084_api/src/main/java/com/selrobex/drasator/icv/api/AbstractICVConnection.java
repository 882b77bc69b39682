/*
 * Adds integrity-constraint checks on top of a delegated connection. Validation and constraint
 * conversion default to all contexts. Explanation turns the bindings of each violation into proof
 * trees, within count and time limits. Constraint additions and removals, whether given as
 * Constraint objects or parsed from an RDF stream, are handed to the subclass hook
 * handleConstraintChange as a StatementSource. The connection must be open for these operations,
 * and the IO path needs a format set before stream or file is called.
 */
package com.selrobex.drasator.icv.api;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.IO;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.reasoning.AbstractDrasatorExplainer;
import com.selrobex.drasator.reasoning.MutableProof;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.ProofWriter;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.DrasatorExplainerOptions;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.query.BindingSet;
import org.openrdf.rio.RDFFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An abstract implementation of the {@link ICVConnection}.</p>
 *
 */
public abstract class AbstractICVConnection extends DelegatingConnection implements ICVConnection {

	/**
	 * Logger
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractICVConnection.class);

	/**
	 * Constructor
	 *
	 * @param theConnection the underlying connection
	 */
	protected AbstractICVConnection(final AbstractConnection theConnection) {
		// The delegate is typed as an AbstractConnection so that getConnection can narrow it back
		// and reach statementSourceCreator for constraint IO.
		super(theConnection);
	}

	/**
	 * Returns true if the database contains no constraint violations
	 * @return true iff the db is valid
	 */
	@Override
	public final boolean isValid(Constraint... theConstraints) throws DrasatorException {
		// Validates against every context by passing ContextSets.ALL to the context-aware
		// overload.
		return isValid(ContextSets.ALL, theConstraints);
	}

	@Override
	protected AbstractConnection getConnection() {
		// Narrowing cast; ValidatorIO.stream depends on it to create statement sources from parsed
		// input.
		return (AbstractConnection) super.getConnection();
	}

	/**
	 * Convert the specified constraint into a SPARQL query over all contexts.
	 *
	 * @param theConstraint the constraint.
	 * @return the SPARQL query.
	 */
	@Override
	public String convertConstraint(Constraint theConstraint) throws DrasatorException {
		// Converts over every context by passing ContextSets.ALL to the context-aware overload.
		return convertConstraint(ContextSets.ALL, theConstraint);
	}

	/**
	 * @see ICVConnection#explain(Constraint...)
	 */
	@Override
	public DrasatorExplainer explain(Constraint... theConstraints) throws DrasatorException {
		// The anonymous explainer keeps the constraints as its input, and its proofs method
		// receives them back together with the explainer's options.
		return new AbstractDrasatorExplainer<Constraint[]>(theConstraints) {
			@Override
			protected Iterable<Proof> proofs(final Constraint[] theInput, final Options theOptions) throws DrasatorException {
				List<MutableProof> aProofs = Lists.newArrayList();

				// Both limits cover the whole explanation: they stop processing of every remaining
				// violation, not just the current one.
				int aCountLimit = theOptions.get(DrasatorExplainerOptions.COUNT_LIMIT);
				long aTimeLimit = theOptions.get(DrasatorExplainerOptions.TIME_LIMIT_MS);

				// The watch starts before the violations are queried, so time spent fetching them
				// also counts toward the time limit.
				Stopwatch aWatch = Stopwatch.createStarted();

				Collection<IRI> aActiveGraphs = theOptions.get(DrasatorExplainerOptions.ACTIVE_GRAPHS);

				// A null reasoning connection means each existing statement below becomes an
				// ASSERTED leaf instead of being explained further.
				ReasoningConnection aReasoningConn = null;
				try {
					aReasoningConn = as(ReasoningConnection.class);
				}
				catch (Exception e) {
					// ignore, its ok, just means its not a reasoning connection
				}
				// Try-with-resources closes the violation iterator even when a limit breaks out of
				// the labelled loop.
				try (CloseableIterator<ConstraintViolation<BindingSet>> aViolationIter = getViolationBindings(aActiveGraphs, theInput)) {
					// the time and count limits end the explanation of all remaining violations
					aViolationLoop:
					while (aViolationIter.hasNext()) {
						ConstraintViolation<BindingSet> aViolation = aViolationIter.next();

						Constraint aConstraint = aViolation.getConstraint();
						// The constraint's expression is built once per violation and becomes the
						// root of every proof made from that violation's binding sets.
						Expression aExpr = ExpressionFactory.fromStatements(ReasoningUtils.filterSyntaxTypes(ICV.toStatements(aConstraint)));

						try (CloseableIterator<BindingSet> aViolations = aViolation.getViolations()) {
							while (aViolations.hasNext()) {
								// The time is checked before each binding set is read; with a
								// limit of 1000 ms and 1000 ms already elapsed, no further binding
								// set is taken.
								if (aWatch.elapsed(TimeUnit.MILLISECONDS) >= aTimeLimit) {
									LOGGER.debug("Explanation time limit reached: {}", aTimeLimit);
									break aViolationLoop;
								}

								BindingSet aBindingSet = aViolations.next();

								try {
									// The first set of the pair holds existing statements that
									// take part in the violation, and the second holds statements
									// whose absence causes it.
									Pair<Set<Statement>, Set<Statement>> aExplanation = ICV.getExplanation(aConstraint, aBindingSet);
									MutableProof aProof = new MutableProof(aExpr, ProofType.VIOLATED);

									// Set of existing statements which are not explicitly asserted and
									// as such must be caused by a proof which we create here.
									Set<Statement> aExistingInferences = aExplanation.first;

									for (Statement aExistingInference : aExistingInferences) {
										if (aReasoningConn != null) {
											// Each existing statement is explained by the
											// reasoning connection with the same options, so those
											// limits also apply to each nested explanation.
											Iterator<Proof> aInferenceProofs = DrasatorExplainerOptions.configure(aReasoningConn.explain(aExistingInference), theOptions).proofs().iterator();

											MutableProof aFirstProof;
											if (aInferenceProofs.hasNext()) {
												aFirstProof = Proofs.mutable(aInferenceProofs.next());
											}
											else {
												// no proof attained as a result of explaining a statement responsible. not sure how this could happen
												// but just fabricate one as a last option.
												aFirstProof = new MutableProof(ExpressionFactory.fromStatements(aExistingInference), ProofType.INFERRED);
											}

											// Only the first proof is added as a child; each later
											// proof is chained as the alternate of the one before
											// it, giving A, then B, then C.
											aProof.addChild(aFirstProof);
											while (aInferenceProofs.hasNext()) {
												MutableProof aNextProof = Proofs.mutable(aInferenceProofs.next());
												aFirstProof.setAlternate(aNextProof);
												aFirstProof = aNextProof;
											}
										}
										else {
											// reasoning is disabled so its just asserted
											aProof.addChild(new MutableProof(ExpressionFactory.fromStatements(aExistingInference), ProofType.ASSERTED));
										}
									}

									// All missing statements are grouped into a single
									// NOT_INFERRED child rather than one child per statement.
									Set<Statement> aMissingStatements = aExplanation.second;
									if (!aMissingStatements.isEmpty()) {
										aProof.addChild(new MutableProof(ExpressionFactory.fromStatements(aMissingStatements), ProofType.NOT_INFERRED));
									}

									aProofs.add(aProof);

									if (LOGGER.isDebugEnabled()) {
										LOGGER.debug("Proof {}: {}", aProofs.size(), ProofWriter.toString(aProof));
									}

									// The count is checked after the proof is added: with a limit
									// of 3 the third proof ends the search, and a limit of 0 still
									// yields one proof.
									if (aProofs.size() >= aCountLimit) {
										LOGGER.debug("Explanation count limit reached: {}", aCountLimit);
										break aViolationLoop;
									}
								}
								catch (Exception e) {
									// A failure on one binding set is logged and skipped, and the
									// loop continues with the next binding set.
									LOGGER.warn("Error explaining constraint: " + aConstraint.toString(), e);
								}
							}
						}
					}
				}

				if (theOptions.is(DrasatorExplainerOptions.MERGE_EXPLANATIONS)) {
					// Merging happens after collection, so the count limit was applied to the
					// unmerged proofs.
					aProofs = Proofs.merge(aProofs);

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Merged proofs:");

						int i = 0;
						for (Proof aProof : aProofs) {
							LOGGER.debug("Proof {}: {}", ++i, ProofWriter.toString(aProof));
						}
					}
				}

				// The cast through raw Iterable is needed because a List<MutableProof> is not an
				// Iterable<Proof> under Java generics.
				return (Iterable<Proof>) (Iterable) aProofs;
			}
		};
	}

	/**
	 * Subclass hook that receives every constraint addition or removal as statements, from both
	 * the Constraint-object path and the RDF IO path.
	 */
	protected abstract void handleConstraintChange(Change<ConnectionChangeType, StatementSource> theChange) throws DrasatorException;

	/**
	 * Converts constraints to statements with ICV.constraintsToSource; any change type other than
	 * Add is treated as Remove.
	 */
	private void changeConstraints(Change<ConnectionChangeType, Collection<Constraint>> theConstraints) throws DrasatorException {
		try {
			StatementSource aSource = ICV.constraintsToSource(theConstraints.getChange());

			if (theConstraints.getChangeType() == ConnectionChangeType.Add) {
				handleConstraintChange(Change.of(ConnectionChangeType.Add, aSource));
			}
			else {
				handleConstraintChange(Change.of(ConnectionChangeType.Remove, aSource));
			}
		}
		catch (Exception e) {
			// A DrasatorException is rethrown unchanged; any other exception is wrapped in one.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
	}

	protected void assertOpen(String theMessage) throws DrasatorException {
		// Guava checkState throws an unchecked IllegalStateException, not a DrasatorException.
		Preconditions.checkState(isOpen(), theMessage);
	}

	/**
	 * @see ICVConnection#addConstraints()
	 */
	@Override
	public IO addConstraints() throws DrasatorException {
		assertOpen("Connection must be open to add constraints.");

		// false puts the IO in add mode.
		return new ValidatorIO(false);
	}

	/**
	 * @see ICVConnection#addConstraint(Constraint...)
	 */
	@Override
	public void addConstraint(Constraint... theConstraints) throws DrasatorException {

		// A null array is rejected, while an empty array returns before any conversion or hook
		// call.
		Preconditions.checkArgument(theConstraints != null, "Cannot add a null constraint");
		assertOpen("Cannot add a constraint to a closed connection");

		if (theConstraints.length == 0) {
			return;
		}

		// The varargs array is copied into a list to form the change's collection.
		changeConstraints(Change.<ConnectionChangeType, Collection<Constraint>>of(ConnectionChangeType.Add, Lists.newArrayList(theConstraints)));
	}

	@Override
	public IO removeConstraints() throws DrasatorException {
		assertOpen("Connection must be open to remove constraints.");

		// true puts the IO in remove mode.
		return new ValidatorIO(true);
	}

	/*
	 * @see ICVConnection#removeConstraint(Constraint...)
	 */
	@Override
	public void removeConstraint(Constraint... theConstraints) throws DrasatorException {
		Preconditions.checkArgument(theConstraints != null, "Cannot remove a null constraint");
		// Same checks as addConstraint, with the open check done inline.
		Preconditions.checkState(isOpen(), "Cannot remove a constraint to a closed connection");

		if (theConstraints.length == 0) {
			return;
		}

		changeConstraints(Change.<ConnectionChangeType, Collection<Constraint>>of(ConnectionChangeType.Remove, Lists.newArrayList(theConstraints)));
	}

	/**
	 * Builder-style IO for constraints; the format must be set before stream or file, context is
	 * ignored, and serverSide is unsupported.
	 */
	private final class ValidatorIO implements IO {
		private RDFFormat mFormat;
		private final boolean isRemove;

		private ValidatorIO(boolean theRemove) {
			isRemove = theRemove;
		}

		@Override
		public IO format(final RDFFormat theFormat) throws DrasatorException {
			Preconditions.checkNotNull(theFormat, "NULL is not a supported RDF format");

			// The stored format is used by every later stream or file call, and returning this
			// allows chaining.
			mFormat = theFormat;
			return this;
		}

		@Override
		public IO stream(final InputStream theStream) throws DrasatorException {
			assertOpenConnection();
			assertFormat();

			StatementSource aSource = null;

			try {
				// The stream is parsed with the stored format and passed to the hook as an add or
				// a remove, depending on the mode fixed at construction.
				aSource = getConnection().statementSourceCreator().create(mFormat, theStream, null);
				if (isRemove) {
					handleConstraintChange(Change.<ConnectionChangeType, StatementSource>of(ConnectionChangeType.Remove, aSource));
				}
				else {
					handleConstraintChange(Change.<ConnectionChangeType, StatementSource>of(ConnectionChangeType.Add, aSource));
				}
			}
			catch (IOException e) {
				throw new DrasatorException(e);
			}
			finally {
				// Closes both the source and the caller's stream whether parsing and the hook
				// succeed or fail; an error closing the stream is only logged.
				StatementSources.closeQuietly(aSource);
				try {
					theStream.close();
				}
				catch (IOException e) {
					LOGGER.warn("There was an error closing the input stream", e);
				}
			}
			return this;
		}

		@Override
		public IO file(final Path theFile)
				throws DrasatorException {
			assertOpenConnection();
			assertFormat();
			try {
				// The checks run before the file is opened, so a missing format fails without
				// opening it; stream then closes the file's stream.
				return this.stream(Files.newInputStream(theFile));
			}
			catch (final IOException e) {
				throw new DrasatorException(e);
			}
		}

		@Override
		public IO context(Resource theContext) throws DrasatorException {
			// Returns this unchanged, so a given context has no effect on constraint IO.
			return this;
		}

		@Override
		public IO serverSide() {
			// Server-side loading is not offered for constraints.
			throw new UnsupportedOperationException();
		}

		private void assertOpenConnection() throws DrasatorException {
			if (!isOpen()) {
				// Throws an unchecked IllegalStateException rather than a DrasatorException.
				throw new IllegalStateException("Cannot complete IO operation, parent connection has been closed");
			}
		}

		private void assertFormat() throws DrasatorException {
			if (mFormat == null) {
				// Thrown when format was never called on this IO before stream or file.
				throw new DrasatorException("Cannot complete IO operation, no RDF format for IO has been specified");
			}
		}
	}
}
