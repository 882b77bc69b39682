/*
 * Wraps an existing index writer and forwards every write, read and lifecycle call to it.
 * Extending Guava's ForwardingObject makes toString report the wrapped writer. The constructor is
 * protected, so the class is meant to be subclassed, and a subclass overrides only the methods
 * whose behaviour should change.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListenerCollection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.MetaProperty;
import com.google.common.collect.ForwardingObject;

/**
 * <p>An {@link IndexWriter} which delegates to an existing {@link IndexWriter}.</p>
 *
 */
public class DelegatingIndexWriter extends ForwardingObject implements IndexWriter {

    /**
     * The wrapped writer. Every method below forwards to it, and delegate() returns it.
     */
    private final IndexWriter mWriter;

    protected DelegatingIndexWriter(IndexWriter theWriter) {
        mWriter = theWriter;
    }

    @Override
    protected IndexWriter delegate() {
        // Supplies the target that ForwardingObject uses for toString.
        return mWriter;
    }

    @Override
    public IndexUpdater<Quad> add() {
        // Returns the underlying writer's updater directly, so values added through it do not pass
        // through this wrapper.
        return mWriter.add();
    }

    @Override
    public void add(StatementSource theSource) throws IndexException {
        mWriter.add(theSource);
    }

    @Override
    public void clear() throws IndexException {
        mWriter.clear();
    }

    @Override
    public IndexReader getReader() {
        return mWriter.getReader();
    }

    @Override
    public IndexUpdater<Quad> remove() {
        // Like add(), this hands back the delegate's updater, so overrides here do not affect
        // removals made through it.
        return mWriter.remove();
    }

    @Override
    public void remove(StatementSource theSource) throws IndexException {
        mWriter.remove(theSource);
    }

    @Override
    public <T> void set(MetaProperty<T> theProperty, T theValue) {
        mWriter.set(theProperty, theValue);
    }

    @Override
    public void close() throws IndexException {
        // Closes the wrapped writer. Subclasses can override this to keep the writer open.
        mWriter.close();
    }

    @Override
    public MappingDictionary getMappings() {
        return mWriter.getMappings();
    }

    @Override
    public void sync() throws IndexException {
        mWriter.sync();
    }

    @Override
    public boolean isOpen() {
        return mWriter.isOpen();
    }

    @Override
    public IndexListenerCollection<Quad> listeners() {
        return mWriter.listeners();
    }

    @Override
    public boolean isInTransaction() {
        return mWriter.isInTransaction();
    }
}
