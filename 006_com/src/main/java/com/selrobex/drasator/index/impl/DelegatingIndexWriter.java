/*
 * Forwards each IndexWriter call straight to a wrapped writer, so subclasses override only the
 * steps they need to change. The forwarded calls cover the transaction steps begin, prepare,
 * commit and rollback, the add and remove updaters, reads and closing. It builds on Guava's
 * ForwardingObject, whose toString reports the writer returned by delegate.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListenerCollection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.collect.ForwardingObject;

public class DelegatingIndexWriter extends ForwardingObject implements IndexWriter {

	private final IndexWriter mWriter;

	/**
	 * Protected, so instances come only from subclasses or this package. The writer is stored as
	 * given, and every call goes to it.
	 */
	protected DelegatingIndexWriter(final IndexWriter theWriter) {
		mWriter = theWriter;
	}

	@Override
	protected IndexWriter delegate() {
		return mWriter;
	}

	@Override
	public IndexUpdater<Quad> add() {
		return mWriter.add();
	}

	@Override
	public void begin() throws IndexException {
		mWriter.begin();
	}

	@Override
	public void clear() throws IndexException {
		mWriter.clear();
	}

	@Override
	public void commit() throws IndexException {
		mWriter.commit();
	}

	@Override
	public IndexReader getReader() {
		return mWriter.getReader();
	}

	@Override
	public IndexUpdater<Quad> remove() {
		return mWriter.remove();
	}

	@Override
	public void rollback() throws IndexException {
		mWriter.rollback();
	}

	@Override
	public void close() throws IndexException {
		mWriter.close();
	}

	@Override
	public MappingDictionary getMappings() {
		return mWriter.getMappings();
	}

	@Override
	public boolean isOpen() {
		return mWriter.isOpen();
	}

	@Override
	public void prepare() throws IndexException {
		mWriter.prepare();
	}

	@Override
	public IndexListenerCollection<Quad> listeners() {
		return mWriter.listeners();
	}
}
