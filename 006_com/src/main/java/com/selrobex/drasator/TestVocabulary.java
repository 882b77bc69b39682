/*
 * Shared fixtures for tests: a SPARQL prefix block and short URIs and literals. Every URI lives in
 * the urn: namespace, which the prefix block binds to the empty prefix, so a query written with
 * QUERY_PREFIX can say :A and mean the constant A (urn:A). All values are built once when the
 * class loads.
 */
package com.selrobex.drasator;

import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.model.Values;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.URI;

public class TestVocabulary {
	
	/**
	 * Private constructor, since the class only holds constants.
	 */
	private TestVocabulary() {};
	
	/**
	 * The empty prefix line comes first, followed by one PREFIX line for each namespace in
	 * Namespaces.DEFAULT, joined with newlines. The last line has no trailing newline.
	 */
	public static final String QUERY_PREFIX =
		"PREFIX : <urn:>\n" +
			Joiner.on('\n').join(Iterables.transform(Namespaces.DEFAULT, new Function<Namespace, String>() {
				@Override
				public String apply(Namespace ns) {
					return "PREFIX " + ns.getPrefix() + ": <" + ns.getName() + ">";
				}
			}));
	
	public static final URI A = Values.uri("urn:A");
	public static final URI B = Values.uri("urn:B");
	public static final URI C = Values.uri("urn:C");
	public static final URI D = Values.uri("urn:D");
	public static final URI a = Values.uri("urn:a");
	public static final URI b = Values.uri("urn:b");
	public static final URI c = Values.uri("urn:c");
	public static final URI d = Values.uri("urn:d");
	public static final URI e = Values.uri("urn:e");
	public static final URI f = Values.uri("urn:f");	
	public static final URI p = Values.uri("urn:p");
	public static final URI q = Values.uri("urn:q");
	public static final URI r = Values.uri("urn:r");
	public static final URI s = Values.uri("urn:s");
	public static final URI g1 = Values.uri("urn:g1");
	public static final URI g2 = Values.uri("urn:g2");
	public static final Literal lit1 = Values.literal("lit1");
	public static final Literal lit2 = Values.literal("lit2");
	
}
