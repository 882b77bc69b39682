/*
 * Stands in for Jena's dataset prefix storage while keeping no prefixes at all. Every read reports
 * nothing, returning null or a new empty set, map or prefix mapping. Insert and remove calls throw
 * UnsupportedOperationException, loadPrefixMapping throws ARQNotImplemented, and close and sync do
 * nothing. Instances hold no state, so any one behaves like any other.
 */
package com.selrobex.drasator.jena;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.shared.impl.PrefixMappingImpl;
import com.hp.hpl.jena.sparql.ARQNotImplemented;
import com.hp.hpl.jena.sparql.core.DatasetPrefixStorage;

import java.util.Map;
import java.util.Set;

class NoOpDataPrefixStorage implements DatasetPrefixStorage {

	/**
	 * {@inheritDoc}
	 * @see com.hp.hpl.jena.sparql.core.DatasetPrefixStorage#graphNames()
	 */
	@Override
	public Set<String> graphNames() {
		// A new set is built on each call, so anything a caller adds to it is not seen later.
		return Sets.newHashSet();
	}

	/**
	 * {@inheritDoc}
	 * @see DatasetPrefixStorage#readPrefix(String, String)
	 */
	@Override
	public String readPrefix(String theGraph, String thePrefix) {
		// Null here means the prefix is not known in any graph.
		return null;
	}

	/**
	 * {@inheritDoc}
	 * @see DatasetPrefixStorage#readByURI(String, String)
	 */
	@Override
	public String readByURI(String theGraph, String theURI) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * @see DatasetPrefixStorage#readPrefixMap(String)
	 */
	@Override
	public Map<String, String> readPrefixMap(String thePrefix) {
		return Maps.newHashMap();
	}

	/**
	 * {@inheritDoc}
	 * @see DatasetPrefixStorage#insertPrefix(String, String, String)
	 */
	@Override
	public void insertPrefix(String theGraph, String thePrefix, String theURI) {
		throw new UnsupportedOperationException("Not modifiable");
	}

	/**
	 * {@inheritDoc}
	 * @see DatasetPrefixStorage#loadPrefixMapping(String, PrefixMapping)
	 */
	@Override
	public void loadPrefixMapping(String theGraph, PrefixMapping theMapping) {
		// Loading fails with ARQNotImplemented, a different exception type from the
		// UnsupportedOperationException the mutators throw.
		throw new ARQNotImplemented("loadPrefixMapping");
	}

	/**
	 * {@inheritDoc}
	 * @see DatasetPrefixStorage#removeFromPrefixMap(String, String, String)
	 */
	@Override
	public void removeFromPrefixMap(String theGraph, String thePrefix, String theURI) {
		throw new UnsupportedOperationException("Not modifiable");
	}

	/**
	 * {@inheritDoc}
	 * @see DatasetPrefixStorage#removeFromPrefixMap(String, String)
	 */
	public void removeFromPrefixMap(String theGraph, String thePrefix) {
		throw new UnsupportedOperationException("Not modifiable");
	}

	/**
	 * {@inheritDoc}
	 * @see DatasetPrefixStorage#getPrefixMapping()
	 */
	@Override
	public PrefixMapping getPrefixMapping() {
		// A new mapping is built on each call; prefixes a caller sets on it stay with that object
		// and never reach this storage.
		return new PrefixMappingImpl();
	}

	/**
	 * {@inheritDoc}
	 * @see DatasetPrefixStorage#getPrefixMapping(String)
	 */
	@Override
	public PrefixMapping getPrefixMapping(String graph) {
		return new PrefixMappingImpl();
	}

	/**
	 * {@inheritDoc}
	 * @see DatasetPrefixStorage#close()
	 */
	@Override
	public void close() {

	}

	/**
	 * {@inheritDoc}
	 * @see DatasetPrefixStorage#sync()
	 */
	@Override
	public void sync() {

	}

	/**
	 * {@inheritDoc}
	 * @see DatasetPrefixStorage#sync(boolean)
	 */
	public void sync(boolean theFlag) {

	}
}
