package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public abstract class AbstractDataSource implements DataSource {

    protected final String mName;
    private final Properties mOptions;
    /**
     * Volatile so that a change made by close or setSharable is seen by other threads that read
     * the flags without a lock.
     */
    protected volatile boolean mAvailable, mSharable;

    protected AbstractDataSource(String name, Properties options, boolean sharable, boolean available) {
        mName = name;
        mOptions = options;
        // The options can veto availability: with available true but force-unavailable set in the
        // options, mAvailable starts false.
        mAvailable = available && !VirtualGraphOptions.isForceUnavailable(options);
        mSharable = sharable;
    }

    @Override
    public IRI getEntityName() {
        // TODO, include encoded options or some other ID.
        return Values.iri("data-source://", mName);
    }

    @Override
    public Set<Statement> toRdf() {
        // Builds a new set on each call; subclasses add their own statements by extending addRdf.
        Set<Statement> statements = new HashSet<>();
        addRdf(statements);
        return statements;
    }

    protected void addRdf(Set<Statement> statements) {
        final IRI subject = getEntityName();

        StringWriter propsString = new StringWriter();
        try {
            // The options are written in the standard properties text format and stored as one
            // literal; an IOException from the in-memory writer is rethrown unchecked.
            getOptions().store(propsString, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ToRdf.add(statements, subject, DataSource.Vocab.PROPERTIES, propsString.toString());

        ToRdf.add(statements, subject, DataSource.Vocab.SHARABLE, Values.literal(isSharable()));

        ToRdf.add(statements, subject, DataSource.Vocab.AVAILABLE, Values.literal(isAvailable()));
    }

    @Override
    public Properties getOptions() {
        return mOptions;
    }

    @Override
    public boolean isAvailable() {
        return mAvailable;
    }

    @Override
    public boolean isSharable() {
        return mSharable;
    }

    @Override
    public void setSharable(boolean sharable) {
        mSharable = sharable;
    }

    @Override
    public Set<Statement> getMetadata() {
        return Collections.emptySet();
    }

    @Override
    public void replaceMetadata(Collection<Statement> statements) {
        // NOP by default
    }

    @Override
    public void close() throws Exception {
        // Only clears the flag, so a closed source reports itself unavailable.
        mAvailable = false;
    }

    @Override
    public String toString() {
        // For example, an unavailable source named s whose class is X prints as "Unavailable X:
        // 's'".
        return (mAvailable ? "" : "Unavailable ") + getClass().getSimpleName() + ": '" + mName + "'";
    }
}
