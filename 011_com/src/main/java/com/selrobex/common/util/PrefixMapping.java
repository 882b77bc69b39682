package com.selrobex.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Prefixes for namespaces: turns IRIs into prefixed names ({@code rdf:type}) and back.
 */
public class PrefixMapping {

	/**
	 * A shared mapping with the standard prefixes
	 */
	public static final PrefixMapping GLOBAL = new PrefixMapping();

	private final Map<String, String> mPrefixToNamespace = new ConcurrentHashMap<>();

	/**
	 * A mapping with the standard prefixes (rdf, rdfs, owl, xsd)
	 */
	public PrefixMapping() {
		this(true);
	}

	/**
	 * A mapping with the standard prefixes (rdf, rdfs, owl, xsd) or with none
	 */
	public PrefixMapping(final boolean theStandardPrefixes) {
		if (theStandardPrefixes) {
			setMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
			setMapping("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
			setMapping("owl", "http://www.w3.org/2002/07/owl#");
			setMapping("xsd", "http://www.w3.org/2001/XMLSchema#");
		}
	}

	/**
	 * Map the prefix to the namespace, replacing its mapping if it has one
	 */
	public PrefixMapping setMapping(final String thePrefix, final String theNamespace) {
		mPrefixToNamespace.put(thePrefix, theNamespace);
		return this;
	}

	/**
	 * Map the prefix to the namespace unless the prefix is mapped already
	 *
	 * @return whether the mapping was added
	 */
	public boolean addMapping(final String thePrefix, final String theNamespace) {
		return mPrefixToNamespace.putIfAbsent(thePrefix, theNamespace) == null;
	}

	/**
	 * The namespace of the prefix, or null
	 */
	public String getNamespace(final String thePrefix) {
		return mPrefixToNamespace.get(thePrefix);
	}

	public Set<String> getPrefixes() {
		return Collections.unmodifiableSet(mPrefixToNamespace.keySet());
	}

	/**
	 * The prefixed name of the IRI, or the IRI in angle brackets if no prefix fits
	 */
	public String qname(final String theIRI) {
		final String aQName = qname(theIRI, false);
		return aQName.equals(theIRI) ? "<" + theIRI + ">" : aQName;
	}

	/**
	 * The prefixed name of the IRI (using the longest namespace that the IRI starts with and that
	 * leaves a local name without '/' or '#'); if no prefix fits, the IRI as it is or, if asked to
	 * generate, the name under a new prefix (ns0, ns1, ...) mapped to the IRI's namespace (up to its
	 * last '#', '/' or ':')
	 */
	public String qname(final String theIRI, final boolean theGenerate) {
		String aBestPrefix = null;
		String aBestNamespace = null;
		for (Map.Entry<String, String> aEntry : mPrefixToNamespace.entrySet()) {
			final String aNamespace = aEntry.getValue();
			if (theIRI.startsWith(aNamespace) && (aBestNamespace == null || aNamespace.length() > aBestNamespace.length())) {
				final String aLocal = theIRI.substring(aNamespace.length());
				if (aLocal.indexOf('/') < 0 && aLocal.indexOf('#') < 0) {
					aBestPrefix = aEntry.getKey();
					aBestNamespace = aNamespace;
				}
			}
		}
		if (aBestPrefix != null) {
			return aBestPrefix + ":" + theIRI.substring(aBestNamespace.length());
		}
		final int aSplit = Math.max(theIRI.lastIndexOf('#'), Math.max(theIRI.lastIndexOf('/'), theIRI.lastIndexOf(':'))) + 1;
		if (theGenerate && aSplit > 0 && aSplit < theIRI.length()) {
			int aIndex = 0;
			while (!addMapping("ns" + aIndex, theIRI.substring(0, aSplit))) {
				aIndex++;
			}
			return "ns" + aIndex + ":" + theIRI.substring(aSplit);
		}
		return theIRI;
	}

	/**
	 * The IRI of the prefixed name; a name in angle brackets is returned without them
	 *
	 * @throws IllegalArgumentException if the prefix is not mapped
	 */
	public String uri(final String theQName) {
		if (theQName.startsWith("<") && theQName.endsWith(">")) {
			return theQName.substring(1, theQName.length() - 1);
		}
		final int aColon = theQName.indexOf(':');
		if (aColon < 0) {
			throw new IllegalArgumentException("Not a prefixed name: " + theQName);
		}
		final String aNamespace = mPrefixToNamespace.get(theQName.substring(0, aColon));
		if (aNamespace == null) {
			throw new IllegalArgumentException("Unknown prefix in " + theQName);
		}
		return aNamespace + theQName.substring(aColon + 1);
	}

	@Override
	public String toString() {
		return mPrefixToNamespace.toString();
	}
}
