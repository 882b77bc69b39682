/*
 * Adds integrity-constraint validation on top of a wrapped connection. The no-argument-context
 * methods forward to their context-taking overloads with ContextSets.ALL. explain turns each
 * violation binding of the given constraints into a proof tree. Constraint additions and removals
 * are turned into a StatementSource and passed to the subclass hook handleConstraintChange,
 * whether they arrive as Constraint objects or as RDF read through ValidatorIO. Adding or removing
 * needs an open connection, and ValidatorIO needs a format set before stream or file is called.
 */
package com.selrobex.drasator.icv.api;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.iterations.Iteration;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.openrdf.rio.RDFFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractICVConnection extends DelegatingConnection implements ICVConnection {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractICVConnection.class);

	protected AbstractICVConnection(AbstractConnection theConnection) {
		super(theConnection);
	}

	@Override
	public final boolean isValid(Constraint... theConstraints) throws DrasatorException {
		return isValid(ContextSets.ALL, theConstraints);
	}

	@Override
	protected AbstractConnection getConnection() {
		// The cast holds for the connection handed to the constructor, which is typed
		// AbstractConnection.
		return (AbstractConnection) super.getConnection();
	}

	@Override
	public String convertConstraint(Constraint theConstraint) throws DrasatorException {
		return convertConstraint(ContextSets.ALL, theConstraint);
	}

	@Override
	public final Iteration<ConstraintViolation<BindingSet>, DrasatorException> getViolationBindings(Constraint... theConstraints) throws DrasatorException {
		return getViolationBindings(ContextSets.ALL, theConstraints);
	}

	@Override
	public DrasatorExplainer explain(Constraint... theConstraints) throws DrasatorException {
		// The work happens in the overridden proofs method, which receives the constraints given
		// here and the options configured on the explainer.
		return new AbstractDrasatorExplainer<Constraint[]>(theConstraints) {
			@Override
			protected Iterable<Proof> proofs(Constraint[] theConstraints, Options theOptions) throws DrasatorException {
				List<MutableProof> aProofs = Lists.newArrayList();

				int aCountLimit = theOptions.get(DrasatorExplainerOptions.COUNT_LIMIT);
				// Both limits end the whole search. With a count limit of 1, only the first
				// successful proof is kept.
				long aTimeLimit = theOptions.get(DrasatorExplainerOptions.TIME_LIMIT_MS);

				// The watch starts before the violation query runs, so query time counts against
				// the time limit. The limit is checked only before each binding, so one
				// explanation can run past it.
				Stopwatch aWatch = Stopwatch.createStarted();

				Collection<URI> aActiveGraphs = theOptions.get(DrasatorExplainerOptions.ACTIVE_GRAPHS);

				Iteration<ConstraintViolation<BindingSet>, DrasatorException> aViolationIter = getViolationBindings(aActiveGraphs, theConstraints);
				ReasoningConnection aReasoningConn = null;
				try {
					// If the connection cannot be viewed as a ReasoningConnection, the reference
					// stays null and every existing statement is reported as asserted.
					aReasoningConn = as(ReasoningConnection.class);
				} catch (Exception e) {

				}

				try {
					// The label lets either limit leave both loops at once.
					CONSTRAINTS:
					while (aViolationIter.hasNext()) {
						ConstraintViolation<BindingSet> aViolation = aViolationIter.next();

						Constraint aConstraint = aViolation.getConstraint();
						// The constraint's expression is built once per violation group, after
						// syntax-type statements are filtered out, and shared by every proof in
						// that group.
						Expression aExpr = ExpressionFactory.fromStatements(ReasoningUtils.filterSyntaxTypes(ICV.toStatements(aConstraint)));

						Iteration<BindingSet, DrasatorException> aViolations = aViolation.getViolations();

						try {
							while (aViolations.hasNext()) {
								if (aWatch.elapsed(TimeUnit.MILLISECONDS) >= aTimeLimit) {
									LOGGER.debug("Explanation time limit reached: {}", aTimeLimit);
									break CONSTRAINTS;
								}
								BindingSet aBindingSet = aViolations.next();

								try {
									// first holds statements present in the data that take part in
									// the violation; second holds the statements whose absence
									// causes it.
									Pair<Set<Statement>, Set<Statement>> aExplanation = ICV.getExplanation(aConstraint, aBindingSet);

									MutableProof aProof = new MutableProof(aExpr, ProofType.VIOLATED);

									Set<Statement> aExistingInferences = aExplanation.first;

									// no reasoning connection, so all of the valid statements must be asserted
									for (Statement aExistingInference : aExistingInferences) {
										if (aReasoningConn != null) {
											// Each existing statement is explained by the reasoner
											// under the same options, so its limits also bound
											// these nested explanations.
											Iterator<Proof> aInferenceProofs = DrasatorExplainerOptions.configure(aReasoningConn.explain(aExistingInference), theOptions)
												.proofs()
												.iterator();

											// When the reasoner yields no proof, the statement is
											// shown as a bare INFERRED leaf.
											MutableProof aFirstProof = aInferenceProofs.hasNext()
																		? Proofs.mutable(aInferenceProofs.next())
																		: new MutableProof(ExpressionFactory.fromStatements(aExistingInference), ProofType.INFERRED);

											aProof.addChild(aFirstProof);

											// Further proofs are chained as alternates rather than
											// added as siblings. For reasoner proofs A, B and C, A
											// is the child, A's alternate is B and B's alternate
											// is C.
											while (aInferenceProofs.hasNext()) {

												MutableProof aNextProof = Proofs.mutable(aInferenceProofs.next());
												aFirstProof.setAlternate(aNextProof);

												aFirstProof = aNextProof;
											}
										}
										else {
											aProof.addChild(new MutableProof(ExpressionFactory.fromStatements(aExistingInference), ProofType.ASSERTED));
										}
									}

									Set<Statement> aMissingStatements = aExplanation.second;
									if (!aMissingStatements.isEmpty()) {
										// All missing statements are grouped into one NOT_INFERRED
										// child.
										aProof.addChild(new MutableProof(ExpressionFactory.fromStatements(aMissingStatements), ProofType.NOT_INFERRED));
									}

									aProofs.add(aProof);

									if (LOGGER.isDebugEnabled()) {
										LOGGER.debug("Proof {}: {}", aProofs.size(), ProofWriter.toString(aProof));
									}

									// The count is checked after adding, so a limit of N yields
									// exactly N proofs when enough violations exist.
									if (aProofs.size() >= aCountLimit) {
										LOGGER.debug("Explanation count limit reached: {}", aCountLimit);
										break CONSTRAINTS;
									}
								}
								catch (Exception e) {
									// A failing binding is logged and skipped. It adds no proof,
									// and the loop goes on to the next binding.
									LOGGER.warn("Error explaining constraint: " + aConstraint.toString(), e);
								}
							}
						}
						finally {
							// Runs on a labelled break too, so each violation iterator is closed
							// even when a limit stops the search early.
							aViolations.close();
						}
					}

					if (theOptions.is(DrasatorExplainerOptions.MERGE_EXPLANATIONS)) {
						// Merging happens after the limits, so the returned list can be shorter
						// than the count limit.
						aProofs = Proofs.merge(aProofs);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Merged proofs:");
							int i = 0;
							for (Proof aProof : aProofs) {
								LOGGER.debug("Proof {}: {}", ++i, ProofWriter.toString(aProof));
							}
						}
					}

					// Unchecked cast from the list of MutableProof to Iterable of Proof.
					return Iterable.class.cast(aProofs);
				}
				finally {
					// The outer violation iterator is closed on return, on a limit break and on an
					// exception.
					aViolationIter.close();
				}
			}
		};
	}

	/**
	 * Subclass hook that applies constraint statements. changeConstraints and ValidatorIO pass it
	 * only Add or Remove.
	 */
	protected abstract void handleConstraintChange(Change<ConnectionChangeType, StatementSource> theChange) throws DrasatorException;

	private void changeConstraints(Change<ConnectionChangeType, Collection<Constraint>> theConstraints) throws DrasatorException {
		try {
			// Constraints are serialized to RDF statements, so both entry paths reach the hook in
			// the same form.
			StatementSource aSource = ICV.constraintsToSource(theConstraints.getChange());

			// Any change type other than Add is treated as Remove.
			if (theConstraints.getChangeType() == ConnectionChangeType.Add)  {
				handleConstraintChange(Change.of(ConnectionChangeType.Add, aSource));
			}
			else {
				handleConstraintChange(Change.of(ConnectionChangeType.Remove, aSource));
			}
		}
		catch (Exception e) {
			// A DrasatorException is rethrown as is; anything else is wrapped in one.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			// A DrasatorException thrown by the hook passes through unchanged; other exceptions,
			// such as errors from constraint conversion, are wrapped.
			throw new DrasatorException(e);
		}
	}

	protected void assertOpen(String theMsg) throws DrasatorException {
		// Fails with IllegalStateException from Preconditions, not with a DrasatorException.
		Preconditions.checkState(isOpen(), theMsg);
	}

	@Override
	public IO addConstraints() throws DrasatorException {
		assertOpen("Connection must be open to add constraints.");
		// false selects adding in ValidatorIO.
		return new ValidatorIO(false);
	}

	public void addConstraint(Constraint ... theConstraints) throws DrasatorException {
		// A null array is rejected. An empty array returns without effect, but only after the open
		// check.
		Preconditions.checkArgument(theConstraints != null, "Cannot add a null constraint");
		assertOpen("Cannot add a constraint to a closed connection");

		if (theConstraints.length == 0) {
			return;
		}

		changeConstraints(Change.of(ConnectionChangeType.Add, Lists.newArrayList(theConstraints)));
	}

	@Override
	public IO removeConstraints() throws DrasatorException {
		assertOpen("Connection must be open to remove constraints.");
		// true selects removal in ValidatorIO.
		return new ValidatorIO(true);
	}

	public void removeConstraint(Constraint... theConstraints) throws DrasatorException {
		Preconditions.checkArgument(theConstraints != null, "Cannot remove a null constraint");
		// Same open check as assertOpen, written inline.
		Preconditions.checkState(isOpen(), "Cannot remove a constraint to a closed connection");

		if (theConstraints.length == 0) {
			return;
		}

		changeConstraints(Change.of(ConnectionChangeType.Remove, Lists.newArrayList(theConstraints)));
	}

	/**
	 * Builder returned by addConstraints and removeConstraints: call format first, then stream or
	 * file to load constraint RDF in one step.
	 */
	private final class ValidatorIO implements IO {

		/**
		 * Stays null until format is called, and stream and file refuse to run while it is null.
		 */
		private RDFFormat mFormat;

		private final boolean isRemove;

		private ValidatorIO(boolean theRemove) {
			isRemove = theRemove;
		}

		@Override
		public IO format(RDFFormat theFormat) throws DrasatorException {
			Preconditions.checkNotNull(theFormat, "NULL is not a supported RDF format");
			mFormat = theFormat;
			return this;
		}

		@Override
		public IO stream(InputStream theStream) throws DrasatorException {
			assertOpenConnection();
			// Both checks come before reading, so a missing format fails without consuming the
			// stream.
			assertFormat();

			StatementSource aSource = null;

			try {
				aSource = getConnection().statementSourceCreator().create(mFormat, theStream, null);
				if (isRemove) {
					handleConstraintChange(Change.of(ConnectionChangeType.Remove, aSource));
				}
				else {
					handleConstraintChange(Change.of(ConnectionChangeType.Add, aSource));
				}
			}
			catch (IOException e) {
				throw new DrasatorException(e);
			}
			finally {
				// Runs whether handling succeeded or failed, closing both the parsed source and
				// the caller's stream. A failure to close the stream is only logged.
				StatementSources.closeQuietly(aSource);

				try {
					theStream.close();
				} catch (IOException e) {
					LOGGER.warn("There was an error closing the input stream", e);
				}
			}

			return this;
		}

		@Override
		public IO file(File theFile) throws DrasatorException {
			try {
				assertOpenConnection();
				assertFormat();
				// The FileInputStream opened here is closed inside stream.
				return stream(new FileInputStream(theFile));
			}
			catch (FileNotFoundException e) {
				throw new DrasatorException(e);
			}
		}

		@Override
		public IO context(Resource theContext) throws DrasatorException {
			// The context is ignored, and the builder comes back unchanged.
			return this;
		}

		@Override
		public IO serverSide() {
			throw new UnsupportedOperationException();
		}

		private void assertOpenConnection() throws DrasatorException {
			if (!isOpen()) {
				// Throws IllegalStateException even though the method declares DrasatorException.
				throw new IllegalStateException("Cannot complete IO operation, parent connection has been closed");
			}
		}

		private void assertFormat() throws DrasatorException {
			if (mFormat == null) {
				throw new DrasatorException("Cannot complete IO operation, no RDF format for IO has been specified");
			}
		}
	}
}
