/*
 * Manages integrity constraints on a delegating connection. Constraints arrive as Constraint
 * objects through addConstraint and removeConstraint, or as RDF through the IO builder that
 * addConstraints and removeConstraints return. Both routes turn them into a StatementSource and
 * pass it to the subclass's handleConstraintChange as an Add or Remove change. explain builds a
 * lazy explainer that hands this validator to ICV.getProofs, plus an inference-explaining function
 * when the connection can be viewed as a ReasoningConnection. Changes need an open connection.
 */
package com.selrobex.drasator.icv.api;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.util.Expression;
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
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.icv.ICValidator;
import com.selrobex.drasator.reasoning.AbstractDrasatorExplainer;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.DrasatorExplainerOptions;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.function.BiFunction;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractICVConnection extends DelegatingConnection implements ICVConnection {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractICVConnection.class);

	protected AbstractICVConnection(AbstractConnection theConnection) {
		super(theConnection);
	}

	/**
	 * Delegates to the context-taking overload with ContextSets.ALL as the contexts.
	 */
	public final boolean isValid(Constraint... theConstraints) throws DrasatorException {
		return isValid(ContextSets.ALL, theConstraints);
	}

	@Override
	protected AbstractConnection getConnection() {
		// The constructor only accepts an AbstractConnection, which is what this cast relies on.
		return (AbstractConnection) super.getConnection();
	}

	public String convertConstraint(Constraint theConstraint) throws DrasatorException {
		return convertConstraint(ContextSets.ALL, theConstraint);
	}

	@Override
	public DrasatorExplainer explain(final Constraint... theConstraints) throws DrasatorException {
		// Captured because inside the anonymous class below, this would refer to the explainer,
		// not the validator.
		final ICValidator aValidator = this;

		// The reasoning lookup runs once per explain call, so every proofs request from the
		// returned explainer shares its result.
		final Optional<BiFunction<Expression, Options, Iterable<Proof>>> aInferenceExplainer = getExplainer();
		// Proofs are computed only when the explainer asks for them, using the options supplied at
		// that time.
		return new AbstractDrasatorExplainer<Constraint[]>(theConstraints) {
			@Override
			protected Iterable<Proof> proofs(Constraint[] theConstraints, Options theOptions) throws DrasatorException {
				return ICV.getProofs(theConstraints, aValidator, theOptions, aInferenceExplainer);
			}
		};
	}

	private Optional<BiFunction<Expression, Options, Iterable<Proof>>> getExplainer() {
		try {
			// If the connection cannot be viewed as a ReasoningConnection, the exception is caught
			// and explanation proceeds without inference proofs.
			final ReasoningConnection aReasoningConn = (ReasoningConnection) as(ReasoningConnection.class);
			// Each call asks the reasoning connection to explain the expression, applies the
			// caller's options, then returns the resulting proofs.
			return Optional.<BiFunction<Expression, Options, Iterable<Proof>>>of((expr, options) -> DrasatorExplainerOptions.configure(aReasoningConn.explain(expr), options).proofs());
		}
		catch (Exception e) {
			return Optional.empty();
		}
	}

	/**
	 * Handle a change to the current set of constraints. 
	 * 
	 * @param theChange  The change 
	 * @throws DrasatorException
	 */
	protected abstract void handleConstraintChange(Change<ConnectionChangeType, StatementSource> theChange) throws DrasatorException;

	private void changeConstraints(final Change<ConnectionChangeType, Collection<Constraint>> theConstraints) throws DrasatorException {		
		try {
			// The constraints are converted to statements once, and the same source is used for
			// either change type.
			final StatementSource aSource = ICV.constraintsToSource(theConstraints.getChange());
			// Any change type other than Add is treated as a removal.
			if (theConstraints.getChangeType() == ConnectionChangeType.Add) {
				handleConstraintChange(Change.of(ConnectionChangeType.Add, aSource));			
			}
			else {
				handleConstraintChange(Change.of(ConnectionChangeType.Remove, aSource));
			}
		}
		catch (Exception e) {
			// DrasatorExceptions pass through unchanged; any other exception is wrapped once, so
			// callers only see DrasatorException.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/*
	 * Checks that the connection is open, failing with the given message otherwise.
	 * Note that removeConstraint uses isOpen() directly rather than this method.
	 */
	protected void assertOpen(String theMessage) throws DrasatorException {
		// Throws IllegalStateException, not DrasatorException, when closed.
		Preconditions.checkState(isOpen(), theMessage);
	}

	@Override
	public IO addConstraints() throws DrasatorException {
		assertOpen("Connection must be open to add constraints.");
		// false marks this IO as adding constraints.
		return new ValidatorIO(false);
	}

	public void addConstraint(Constraint... theConstraints) throws DrasatorException {
		Preconditions.checkArgument(theConstraints != null, "Cannot add a null constraint");
		assertOpen("Cannot add a constraint to a closed connection");
		// An empty array does nothing, but only after the null and open checks, so a closed
		// connection still fails.
		if (theConstraints.length == 0) {
			return;
		}

		changeConstraints(Change.of(ConnectionChangeType.Add, Lists.newArrayList(theConstraints)));
	}

	@Override
	public IO removeConstraints() throws DrasatorException {
		assertOpen("Connection must be open to remove constraints.");
		return new ValidatorIO(true);
	}

	public void removeConstraint(Constraint... theConstraints) throws DrasatorException {
		Preconditions.checkArgument(theConstraints != null, "Cannot remove a null constraint");
		// Performs the same check as assertOpen, written inline.
		Preconditions.checkState(isOpen(), "Cannot remove a constraint to a closed connection");
		if (theConstraints.length == 0) {
			return;
		}

		changeConstraints(Change.of(ConnectionChangeType.Remove, Lists.newArrayList(theConstraints)));
	}

	/**
	 * Holds the format across calls, so format must be set before stream or file. Otherwise those
	 * calls throw DrasatorException once the open check has passed.
	 */
	private final class ValidatorIO implements IO {

		/**
		 * Stays null until format is called, and is kept across calls, so one IO can load several
		 * streams in the same format.
		 */
		private RDFFormat mFormat;

		/**
		 * Fixed at creation: true sends every loaded source as a Remove change, false as an Add.
		 */
		private final boolean isRemove;

		private ValidatorIO(boolean theRemove) {
			isRemove = theRemove;
		}

		public IO format(RDFFormat theFormat) throws DrasatorException {
			Preconditions.checkNotNull(theFormat, "NULL is not a supported RDF format");
			mFormat = theFormat;
			return this;
		}

		public IO stream(InputStream theStream) throws DrasatorException {
			assertOpenConnection();
			assertFormat();

			StatementSource aSource = null;
			try {
				// An IOException from building the source is wrapped in DrasatorException, while
				// DrasatorException from handleConstraintChange passes through unchanged.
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
				// Runs on success and failure alike. A failure closing the stream is only logged,
				// so it cannot replace the method's own result or exception.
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

		public IO file(Path theFile) throws DrasatorException {
			try {
				// An error opening the file is wrapped in DrasatorException; once opened, the
				// stream is closed by stream.
				assertOpenConnection();
				assertFormat();
				// The opened stream is closed by stream, even when stream fails.
				return stream(Files.newInputStream(theFile));
			}
			catch (IOException e) {
				throw new DrasatorException(e);
			}
		}

		// context ignored at present for ICV constraints
		public IO context(Resource theContext) throws DrasatorException {
			// Returns this so chained calls keep working.
			return this;
		}

		public IO serverSide() {
			// Loading on the server side is not supported for constraints.
			throw new UnsupportedOperationException();
		}

		private void assertOpenConnection() throws DrasatorException {
			if (!isOpen()) {
				// Thrown as IllegalStateException, even though the method declares
				// DrasatorException.
				throw new IllegalStateException("Cannot complete IO operation, parent connection has been closed");
			}
		}

		private void assertFormat() throws DrasatorException {
			if (mFormat == null) {
				// Thrown as a DrasatorException, unlike the closed-connection check above.
				throw new DrasatorException("Cannot complete IO operation, no RDF format for IO has been specified");
			}
		}
	}
}
