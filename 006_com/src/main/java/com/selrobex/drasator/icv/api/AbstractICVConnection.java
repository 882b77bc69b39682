/*
 * Adds integrity-constraint handling to a connection that delegates to a parent
 * AbstractConnection, leaving subclasses to apply constraint changes through
 * handleConstraintChange. Constraints added or removed as objects are turned into one statement
 * source. Constraints read from RDF by ValidatorIO are parsed from the stream into a statement
 * source. Both paths reach that same hook as an Add or Remove change. The no-context overloads
 * forward with ContextSets.ALL. explain walks the violation bindings, turning each into a VIOLATED
 * proof of present and missing statements under count and time limits, with optional merging.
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

/**
 * <p>
 * Base class for implementations that want to provide their own "normal" connections and
 * "reasoning" connections.  Implementations must override the methods to convert the constraints
 * to whatever representation they use
 * </p>
 */
public abstract class AbstractICVConnection extends DelegatingConnection implements ICVConnection {

	/**
	 * Shared by the anonymous explainer and by ValidatorIO for debug traces and warnings about
	 * errors that are swallowed.
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractICVConnection.class);

	/**
	 * Create a new {@link AbstractICVConnection}
	 *
	 * @param theConnection   the parent connection
	 */
	protected AbstractICVConnection(final AbstractConnection theConnection) {
		super(theConnection);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isValid(final Constraint... theConstraints) throws DrasatorException {
		// Forwards to the context-aware overload with ContextSets.ALL, so every context is
		// checked.
		return isValid(ContextSets.ALL, theConstraints);
	}

	@Override
	protected AbstractConnection getConnection() {
		// The constructor only accepts an AbstractConnection, which is why this narrowing cast is
		// expected to hold; ValidatorIO needs it for statementSourceCreator.
		return (AbstractConnection) super.getConnection();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String convertConstraint(final Constraint theConstraint) throws DrasatorException {
		// Forwards to the context-aware overload with ContextSets.ALL.
		return convertConstraint(ContextSets.ALL, theConstraint);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Iteration<ConstraintViolation<BindingSet>, DrasatorException> getViolationBindings(final Constraint... theConstraints) throws DrasatorException {
		// Same ContextSets.ALL forwarding; the returned iteration must be closed by the caller.
		return getViolationBindings(ContextSets.ALL, theConstraints);
	}


	/*
	 * Explanations
	 */


	@Override
	public DrasatorExplainer explain(Constraint... theConstraints) throws DrasatorException {
        // No work happens here; violations are fetched and proofs built only when the explainer
        // asks for proofs with its options.
        return new AbstractDrasatorExplainer<Constraint[]>(theConstraints) {

            @Override
            protected Iterable<Proof> proofs(Constraint[] theConstraints,
                                             Options theOptions) throws DrasatorException {

                List<MutableProof> aProofs = Lists.newArrayList();

                int aCountLimit = theOptions.get(DrasatorExplainerOptions.COUNT_LIMIT);
                long aTimeLimit = theOptions.get(DrasatorExplainerOptions.TIME_LIMIT_MS);
                // The stopwatch starts before the violation query is run, so query time counts
                // against the time limit too.
                Stopwatch aWatch = Stopwatch.createStarted();

                Collection<URI> aActiveGraphs = theOptions.get(DrasatorExplainerOptions.ACTIVE_GRAPHS);
                // Only the graphs listed in ACTIVE_GRAPHS are checked, not ContextSets.ALL as in
                // the public overloads.
                Iteration<ConstraintViolation<BindingSet>, DrasatorException> aViolationIter =
                        getViolationBindings(aActiveGraphs, theConstraints);

                ReasoningConnection aReasoningConn = null;

                try {
                    // A reasoning view is optional; if it cannot be obtained, aReasoningConn stays
                    // null and every present statement becomes a plain ASSERTED leaf below.
                    aReasoningConn = as(ReasoningConnection.class);
                }
                catch(Exception e) {
                    // ignore
                }

                try {
                    // The label lets either limit check leave both loops at once; the finally
                    // blocks still close both iterations.
                    loop:
                    while (aViolationIter.hasNext()) {
                        ConstraintViolation<BindingSet> aViolation = aViolationIter.next();
                        final Constraint aConstraint = aViolation.getConstraint();
                        // Built once per violated constraint and reused as the root expression of
                        // every proof for that constraint's bindings.
                        final Expression aExpr = ExpressionFactory.fromStatements(ReasoningUtils.filterSyntaxTypes(ICV.toStatements(aConstraint)));

                        Iteration<BindingSet,DrasatorException> aViolations = aViolation.getViolations();

                        try {
                            while(aViolations.hasNext()) {
                                // The time is checked only before each binding, so one slow
                                // explanation can overrun it; with a limit of 1000 ms and 999 ms
                                // elapsed, one more binding is still explained in full.
                                if (aWatch.elapsed(TimeUnit.MILLISECONDS) >= aTimeLimit) {
                                    LOGGER.debug("Explanation time limit reached: {}", aTimeLimit);
                                    break loop;
                                }

                                BindingSet aBindingSet = aViolations.next();

                                try {
                                    // first holds the statements found in the data, second those
                                    // whose absence causes the violation.
                                    Pair<Set<Statement>, Set<Statement>> aExplanation = ICV.getExplanation(aConstraint, aBindingSet);
                                    MutableProof aProof = new MutableProof(aExpr, ProofType.VIOLATED);

                                    // add the explanations for the statements we have
                                    Set<Statement> aExistingInferences = aExplanation.first;

                                    for (Statement aExistingInference : aExistingInferences) {
                                        if (aReasoningConn != null) {
                                            // The nested explanation receives the same options, so
                                            // its own count and graph settings follow the
                                            // caller's.
                                            Iterator<Proof> aInferenceProofs = DrasatorExplainerOptions.configure(aReasoningConn.explain(aExistingInference), theOptions).proofs().iterator();
                                            // If the reasoner returns no proof, an INFERRED leaf
                                            // for the bare statement stands in so the child is
                                            // never missing.
                                            MutableProof aFirstProof = aInferenceProofs.hasNext() ? Proofs.mutable(aInferenceProofs.next()) : new MutableProof(ExpressionFactory.fromStatements(aExistingInference), ProofType.INFERRED);
                                            aProof.addChild(aFirstProof);
                                            // Further proofs are chained as alternates rather than
                                            // added as children: for proofs P1, P2, P3, P1 is the
                                            // child, P2 is P1's alternate and P3 is P2's
                                            // alternate.
                                            while (aInferenceProofs.hasNext()) {
                                                MutableProof aNextProof = Proofs.mutable(aInferenceProofs.next());
                                                aFirstProof.setAlternate(aNextProof);
                                                aFirstProof = aNextProof;
                                            }
                                        }
                                        else {
                                            // Without reasoning there is no way to tell inferred
                                            // from stated facts, so each present statement is
                                            // labelled ASSERTED.
                                            aProof.addChild(new MutableProof(ExpressionFactory.fromStatements(aExistingInference), ProofType.ASSERTED));
                                        }
                                    }

                                    // now any that are missing
                                    Set<Statement> aMissingStatements = aExplanation.second;
                                    if (!aMissingStatements.isEmpty()) {
                                        // All missing statements are grouped into one NOT_INFERRED
                                        // child; nothing is added when the set is empty.
                                        aProof.addChild(new MutableProof(ExpressionFactory.fromStatements(aMissingStatements), ProofType.NOT_INFERRED));
                                    }

                                    aProofs.add(aProof);
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("Proof {}: {}", aProofs.size(), ProofWriter.toString(aProof));
                                    }

                                    // Checked after adding, so a limit of N yields at most N
                                    // proofs, and a limit of 0 still yields one proof when a
                                    // violation exists.
                                    if(aProofs.size() >= aCountLimit) {
                                        LOGGER.debug("Explanation count limit reached: {}", aCountLimit);
                                        break loop;
                                    }
                                }
                                catch (Exception e) {
                                    // A failure for one binding is logged and that binding is
                                    // skipped; the remaining bindings and constraints are still
                                    // explained.
                                    LOGGER.warn("Error explaining constraint: " + aConstraint.toString(), e);
                                }
                            }
                        }
                        finally {
                            // Closes this constraint's bindings even when a limit breaks out of
                            // the outer loop.
                            aViolations.close();
                        }
                    }

                    if (theOptions.is(DrasatorExplainerOptions.MERGE_EXPLANATIONS)) {
                        // Merging runs after collection, so the count limit applies to unmerged
                        // proofs and the merged list may be shorter.
                        aProofs = Proofs.merge(aProofs);

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Merged proofs:");
                            int aIndex = 0;
                            for (Proof aProof : aProofs) {
                                LOGGER.debug("Proof {}: {}", ++aIndex, ProofWriter.toString(aProof));
                            }
                        }
                    }

                    // Goes through the raw type because a List of MutableProof is not an Iterable
                    // of Proof under Java generics, though each element is a Proof.
                    return (Iterable<Proof>) (Iterable) aProofs;
                }
                finally {
                    // The outer violation iteration is closed on every path, including returns
                    // after a limit and thrown exceptions.
                    aViolationIter.close();
                }
            }
        };
    }

	/**
	 * Actually handle the add/remove of any constraints
	 *
	 * @param theChange the constraints to add or remove, as a statement source
	 * @throws DrasatorException if the change could not be applied
	 */
	protected abstract void handleConstraintChange(final Change<ConnectionChangeType, StatementSource> theChange) throws DrasatorException;


	/**
	 * Actually handle the add/remove of any constraints
	 *
	 * @param theConstraints the constraints to add or remove
	 * @throws DrasatorException if the change could not be applied
	 */
	private void changeConstraints(final Change<ConnectionChangeType, Collection<Constraint>> theConstraints) throws DrasatorException {
		try {
			StatementSource aSource = ICV.constraintsToSource(theConstraints.getChange());
			// Any change type other than Add is sent on as Remove.
			if (theConstraints.getChangeType() == ConnectionChangeType.Add) {
				handleConstraintChange(Change.of(ConnectionChangeType.Add, aSource));
			}
			else {
				handleConstraintChange(Change.of(ConnectionChangeType.Remove, aSource));
			}
		}
		catch (Exception e) {
			// DrasatorExceptions pass through unchanged. Any other exception is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			// Any exception that is not a DrasatorException, including unchecked ones from
			// conversion or the hook, is wrapped so callers see one checked type.
			throw new DrasatorException(e);
		}
	}

	protected void assertOpen(final String theMessage) throws DrasatorException {
		// Preconditions.checkState throws an unchecked IllegalStateException, not the
		// DrasatorException the signature declares.
		Preconditions.checkState(isOpen(), theMessage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IO addConstraints() throws DrasatorException {
		assertOpen("Connection must be open to add constraints.");
		// false selects adding; the returned IO needs format() before stream() or file().
		return new ValidatorIO(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addConstraint(final Constraint... theConstraints) throws DrasatorException {
		// A null array fails with IllegalArgumentException before the open check runs.
		Preconditions.checkArgument(theConstraints != null, "Cannot add a null constraint");
		assertOpen("Cannot add a constraint to a closed connection");

		// The open check comes first, so even an empty call on a closed connection fails; an empty
		// array never reaches handleConstraintChange.
		if (theConstraints.length == 0) {
			return;
		}

		changeConstraints(Change.of(ConnectionChangeType.Add, Lists.newArrayList(theConstraints)));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IO removeConstraints() throws DrasatorException {
		assertOpen("Connection must be open to remove constraints.");
		return new ValidatorIO(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeConstraint(final Constraint... theConstraints) throws DrasatorException {
		Preconditions.checkArgument(theConstraints != null, "Cannot remove a null constraint");
		// The same check as assertOpen, done inline with its own message.
		Preconditions.checkState(isOpen(), "Cannot remove a constraint to a closed connection");

		if (theConstraints.length == 0) {
			return;
		}

		changeConstraints(Change.of(ConnectionChangeType.Remove, Lists.newArrayList(theConstraints)));
	}

	/**
	 * The IO implementation for removing or adding constraints
	 */
	private final class ValidatorIO implements IO {
		/**
		 * Null until format() is called; stream() and file() fail with a DrasatorException while
		 * it is unset.
		 */
		private RDFFormat mFormat;
		/**
		 * Fixed at creation: true sends parsed sources as Remove changes, false as Add.
		 */
		private final boolean isRemove;

		private ValidatorIO(final boolean theRemove) {
			isRemove = theRemove;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IO format(final RDFFormat theFormat) throws DrasatorException {
			Preconditions.checkNotNull(theFormat, "NULL is not a supported RDF format");
			mFormat = theFormat;
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IO stream(final InputStream theStream) throws DrasatorException {
			// Both checks run before parsing, so nothing is read from the stream when they fail,
			// though the stream is then also left open.
			assertOpenConnection();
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
				// Only IOException is wrapped here; a DrasatorException from the hook propagates
				// unchanged.
				throw new DrasatorException(e);
			}
			finally {
				// The source and the caller's stream are closed whether handling succeeds or
				// fails; an error closing the stream is logged, not thrown.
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

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IO file(final File theFile) throws DrasatorException {
			try {
				assertOpenConnection();
				assertFormat();
				// The checks are repeated before opening the file so no file handle is created
				// when they fail; stream() closes the FileInputStream.
				return stream(new FileInputStream(theFile));
			}
			catch (FileNotFoundException e) {
				// A missing or unreadable file surfaces as a DrasatorException.
				throw new DrasatorException(e);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IO context(final Resource theContext) throws DrasatorException {
			// No-op
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IO serverSide() {
			// Constraint loading always happens on this side; asking for server-side IO always
			// fails.
			throw new UnsupportedOperationException();
		}

		private void assertOpenConnection() throws DrasatorException {
			if (!isOpen()) {
				// Thrown as an unchecked IllegalStateException, not as a DrasatorException.
				throw new IllegalStateException("Cannot complete IO operation, parent connection has been closed");
			}
		}

		private void assertFormat() throws DrasatorException {
			// Guards against stream() being called before format(); without it the source creator
			// would receive a null format.
			if (mFormat == null) {
				throw new DrasatorException("Cannot complete IO operation, no RDF format for IO has been specified");
			}
		}
	}
}
