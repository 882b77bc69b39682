/*
 * Implements a dataset prefix storage that holds no prefixes: reads return null or a fresh empty
 * set, map or prefix mapping, writes throw, and close and sync do nothing.
 */
package com.selrobex.drasator.jena;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.apache.jena.shared.PrefixMapping;
import org.apache.jena.shared.impl.PrefixMappingImpl;
import org.apache.jena.sparql.ARQNotImplemented;
import org.apache.jena.sparql.core.DatasetPrefixStorage;

/**
 * A prefix storage which stores nothing and cannot be modified
 */
@Deprecated
final class NoOpDataPrefixStorage implements DatasetPrefixStorage {
	/**
	 * A new empty set on each call, so a caller that changes it affects no later call.
	 */
	@Override
	public Set<String> graphNames() {
		return Sets.newHashSet();
	}

	@Override
	public String readPrefix(String theGraph, String thePrefix) {
		return null;
	}

	@Override
	public String readByURI(String theGraph, String theURI) {
		return null;
	}

	@Override
	public Map<String, String> readPrefixMap(String theGraphName) {
		return Maps.newHashMap();
	}

	@Override
	public void insertPrefix(String theGraphName, String thePrefix, String theURI) {
		throw new UnsupportedOperationException("Not modifiable");
	}

	/**
	 * Throws ARQNotImplemented rather than the UnsupportedOperationException of the other writes,
	 * so a caller catching only the latter misses this.
	 */
	@Override
	public void loadPrefixMapping(String theGraphName, PrefixMapping thePrefixMapping) {
		throw new ARQNotImplemented("loadPrefixMapping");
	}

	@Override
	public void removeFromPrefixMap(String theGraphName, String thePrefix) {
		throw new UnsupportedOperationException("Not modifiable");
	}

	/**
	 * Each call yields a new empty mapping; prefixes set on it are not kept here.
	 */
	@Override
	public PrefixMapping getPrefixMapping() {
		return new PrefixMappingImpl();
	}

	@Override
	public PrefixMapping getPrefixMapping(String theGraphName) {
		return new PrefixMappingImpl();
	}

	/**
	 * Nothing is held, so there is nothing to release or flush.
	 */
	@Override
	public void close() {

	}

	@Override
	public void sync() {

	}
}
