/*
 * Adds integrity-constraint handling and validation to a wrapped AbstractConnection. Constraints
 * can be given as Constraint objects or read as RDF through the inner IO builder. Both paths end
 * in one abstract hook, handleConstraintChange, which receives an Add or Remove change over a
 * StatementSource, and subclasses decide how to apply it. Every entry point that changes
 * constraints first checks that the connection is open. For explanations, explain captures this
 * validator and an optional reasoner-backed explainer, and ICV.getProofs builds proofs from both.
 */
package com.selrobex.drasator.icv.api;

import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.IO;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.icv.ICValidator;
import com.selrobex.drasator.reasoning.AbstractDrasatorExplainer;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.DrasatorExplainerOptions;
import com.selrobex.drasator.reasoning.Proof;
import com.drasator.stark.Axiom;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractICVConnection extends DelegatingConnection implements ICVConnection {
    /**
     * Logger
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractICVConnection.class);

    /**
     * Taking an AbstractConnection here is what makes the downcast in getConnection hold.
     */
    protected AbstractICVConnection(final AbstractConnection theConnection) {
        super(theConnection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isValid(final Constraint... theConstraints) throws DrasatorException {
        // Validation defaults to the LOCAL context set; the method is final, so subclasses change
        // behaviour through the two-argument form it calls.
        return isValid(ContextSets.LOCAL, theConstraints);
    }   

    /**
     * Explains the violations of the constraints from their violation bindings; the statements a violation rests
     * on are explained by the reasoner when this connection can be viewed as a reasoning connection.
     */
    @Override
    public DrasatorExplainer explain(final Constraint... theConstraints) throws DrasatorException {
        // The validator is held in a local because inside the anonymous explainer below, this
        // would refer to the explainer, not to this connection.
        final ICValidator aValidator = this;
        // The reasoning view is looked up once, when explain is called, not each time proofs are
        // requested.
        final Optional<BiFunction<Axiom, Options, Iterable<Proof>>> aInferenceExplainer = getInferenceExplainer();
        return new AbstractDrasatorExplainer<Constraint[]>(theConstraints) {
            @Override
            protected Iterable<Proof> proofs(final Constraint[] theExpression, final Options theOptions) throws DrasatorException {
                return ICV.getProofs(theExpression, aValidator, theOptions, aInferenceExplainer);
            }
        };
    }

    private Optional<BiFunction<Axiom, Options, Iterable<Proof>>> getInferenceExplainer() {
        // Without a reasoning view the proofs hold the violating statements only.
        try {
            // Any exception from as, checked or unchecked, is taken to mean that no reasoning view
            // exists.
            final ReasoningConnection aReasoningConn = as(ReasoningConnection.class);
            // Each call asks the reasoner to explain one axiom, applies the caller's options to
            // that explanation and returns its proofs.
            return Optional.of((theExpr, theOptions) -> DrasatorExplainerOptions.configure(aReasoningConn.explain(theExpr), theOptions).proofs());
        }
        catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    protected AbstractConnection getConnection() {
        // The cast relies on the constructor having been given an AbstractConnection.
        return (AbstractConnection) super.getConnection();
    }

    protected void assertOpen(final String theMessage) throws DrasatorException {
        // A closed connection raises Guava's IllegalStateException with this message, not a
        // DrasatorException.
        Preconditions.checkState(isOpen(), theMessage);
    }

    /**
     * Handle a change to the current set of constraints: the statements of the source are added or removed.
     */
    protected abstract void handleConstraintChange(Change<ConnectionChangeType, StatementSource> theChange) throws DrasatorException;

    private void changeConstraints(final ConnectionChangeType theType, final Collection<Constraint> theConstraints) throws DrasatorException {
        try {
            // The constraint collection becomes a single statement source, so object-based changes
            // reach the same hook as RDF read through ValidatorIO.
            handleConstraintChange(Change.of(theType, ICV.constraintsToSource(theConstraints)));
        }
        catch (Exception e) {
            // A DrasatorException is rethrown unchanged, and any other exception, runtime ones
            // included, is wrapped, so callers only ever see DrasatorException.
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public IO addConstraints() throws DrasatorException {
        assertOpen("Connection must be open to add constraints.");
        // Each call returns a fresh builder; no constraint changes until stream or file is called
        // on it.
        return new ValidatorIO(ConnectionChangeType.Add);
    }

    @Override
    public void addConstraint(final Constraint... theConstraints) throws DrasatorException {
        // A null array fails with IllegalArgumentException, while an empty array passes and is
        // then a no-op, so the hook is never called with nothing to add.
        Preconditions.checkArgument(theConstraints != null, "Cannot add a null constraint");
        assertOpen("Cannot add a constraint to a closed connection");
        if (theConstraints.length > 0) {
            changeConstraints(ConnectionChangeType.Add, Lists.newArrayList(theConstraints));
        }
    }

    @Override
    public IO removeConstraints() throws DrasatorException {
        assertOpen("Connection must be open to remove constraints.");
        return new ValidatorIO(ConnectionChangeType.Remove);
    }

    @Override
    public void removeConstraint(final Constraint... theConstraints) throws DrasatorException {
        Preconditions.checkArgument(theConstraints != null, "Cannot remove a null constraint");
        assertOpen("Cannot remove a constraint from a closed connection");
        // As with adding, an empty array leaves the constraints untouched.
        if (theConstraints.length > 0) {
            changeConstraints(ConnectionChangeType.Remove, Lists.newArrayList(theConstraints));
        }
    }

    /**
     * Reads constraints from RDF on the client side; the format must be set before stream or file.
     */
    private final class ValidatorIO implements IO {

        private final ConnectionChangeType mType;

        /**
         * Stays null until format is called, and stream refuses to run without it.
         */
        private RDFFormat mFormat;

        private ValidatorIO(final ConnectionChangeType theType) {
            mType = theType;
        }

        @Override
        public IO format(final RDFFormat theFormat) throws DrasatorException {
            // A null format throws NullPointerException and leaves any format set earlier in
            // place.
            mFormat = Preconditions.checkNotNull(theFormat, "NULL is not a supported RDF format");
            return this;
        }

        @Override
        public IO stream(final InputStream theStream) throws DrasatorException {
            // Openness is checked again because the builder can outlive the connection that
            // created it.
            assertOpen("Cannot complete IO operation, parent connection has been closed");
            if (mFormat == null) {
                throw new DrasatorException("Cannot complete IO operation, no RDF format for IO has been specified");
            }

            StatementSource aSource = null;
            try {
                aSource = getConnection().statementSourceCreator().create(mFormat, theStream, null);
                handleConstraintChange(Change.of(mType, aSource));
            }
            catch (IOException e) {
                throw new DrasatorException(e);
            }
            finally {
                // Both the source and the caller's stream are closed even when parsing or the hook
                // fails, so a stream passed in cannot be reused afterwards.
                StatementSources.closeQuietly(aSource);
                try {
                    theStream.close();
                }
                catch (IOException e) {
                    // A failure to close is only logged, so it never hides the result or the
                    // original exception.
                    LOGGER.warn("There was an error closing the input stream", e);
                }
            }
            return this;
        }

        @Override
        public IO file(final Path theFile) throws DrasatorException {
            // A file that cannot be opened surfaces as DrasatorException; stream closes the stream
            // itself, and try-with-resources closes it once more on exit.
            try (InputStream aStream = Files.newInputStream(theFile)) {
                return stream(aStream);
            }
            catch (IOException e) {
                throw new DrasatorException(e);
            }
        }

        /**
         * Constraints are not kept in a named graph: the context is ignored.
         */
        @Override
        public IO context(final Resource theContext) throws DrasatorException {
            return this;
        }

        @Override
        public IO serverSide() {
            // This is an unchecked exception, unlike the DrasatorException thrown by the other
            // builder methods.
            throw new UnsupportedOperationException("Constraints are read on the client side");
        }
    }
}
