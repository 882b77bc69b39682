/*
 * Forwards every IndexWriter call unchanged to a wrapped writer, built on Guava's ForwardingObject
 * so toString also reports the delegate. The constructor is protected, so only subclasses and code
 * in this package create instances.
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

public class DelegatingIndexWriter extends ForwardingObject implements IndexWriter {

    private final IndexWriter mWriter;

    protected DelegatingIndexWriter(final IndexWriter theWriter) {
        mWriter = theWriter;
    }

    /**
     * Required by ForwardingObject, whose toString forwards to the object returned here.
     */
    @Override
    protected IndexWriter delegate() {
        return mWriter;
    }

    @Override
    public IndexUpdater<Quad> add() {
        // Returns the delegate's updater itself, so elements added through it go straight to the
        // wrapped writer without passing through this class; remove behaves the same way.
        return mWriter.add();
    }

    @Override
    public void add(final StatementSource theSource) throws IndexException {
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
    public IndexListenerCollection<Quad> listeners() {
        return mWriter.listeners();
    }

    @Override
    public IndexUpdater<Quad> remove() {
        return mWriter.remove();
    }

    @Override
    public void remove(final StatementSource theSource) throws IndexException {
        mWriter.remove(theSource);
    }

    /**
     * Metadata properties are set on the delegate, so the value is visible to anything else that
     * shares that writer.
     */
    @Override
    public <T> void set(final MetaProperty<T> theProperty, final T theValue) {
        mWriter.set(theProperty, theValue);
    }

    /**
     * Closes the underlying writer; subclasses that must keep the writer open override this.
     */
    @Override
    public void close() throws IndexException {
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
    public boolean isInTransaction() {
        return mWriter.isInTransaction();
    }
}
