package com.selrobex.common.rdf.model;

import java.util.Map;
import java.util.Optional;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.openrdf.model.Namespace;

/**
 * A set of namespace bindings, each a prefix and the namespace IRI it stands for. A prefix is bound
 * to at most one namespace.
 */
public interface Namespaces extends Iterable<Namespace> {

	/**
	 * The bindings every database starts with: the empty prefix for http://api.drasator.com/, rdf,
	 * rdfs, xsd, owl and drasator (tag:drasator:api:); the same as com.drasator.stark.Namespaces.DEFAULT.
	 */
	Namespaces DEFAULT = new ImmutableNamespaces(new DrasatorNamespace("", "http://api.drasator.com/"),
	                                             new DrasatorNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"),
	                                             new DrasatorNamespace("rdfs", "http://www.w3.org/2000/01/rdf-schema#"),
	                                             new DrasatorNamespace("xsd", "http://www.w3.org/2001/XMLSchema#"),
	                                             new DrasatorNamespace("owl", "http://www.w3.org/2002/07/owl#"),
	                                             new DrasatorNamespace("drasator", "tag:drasator:api:"));

	/**
	 * {@link #DEFAULT} plus common vocabularies: dc, dcterms, foaf, skos, prov, sh and geo.
	 */
	Namespaces EXTENDED = new ImmutableNamespaces(Iterables.concat(DEFAULT,
	                                                               ImmutableList.of(new DrasatorNamespace("dc", "http://purl.org/dc/elements/1.1/"),
	                                                                                new DrasatorNamespace("dcterms", "http://purl.org/dc/terms/"),
	                                                                                new DrasatorNamespace("foaf", "http://xmlns.com/foaf/0.1/"),
	                                                                                new DrasatorNamespace("skos", "http://www.w3.org/2004/02/skos/core#"),
	                                                                                new DrasatorNamespace("prov", "http://www.w3.org/ns/prov#"),
	                                                                                new DrasatorNamespace("sh", "http://www.w3.org/ns/shacl#"),
	                                                                                new DrasatorNamespace("geo", "http://www.opengis.net/ont/geosparql#"))));

	/**
	 * Turns a map entry of prefix to namespace IRI into a {@link Namespace}.
	 */
	Function<Map.Entry<String, String>, Namespace> TO_NAMESPACE = theEntry -> new DrasatorNamespace(theEntry.getKey(), theEntry.getValue());

	/**
	 * Bind the prefix to the namespace, replacing an earlier binding of the prefix.
	 *
	 * @return whether the bindings changed
	 */
	boolean add(String thePrefix, String theNamespace) throws NamespacesException;

	/**
	 * Remove the binding of the prefix.
	 *
	 * @return whether the prefix was bound
	 */
	boolean remove(String thePrefix) throws NamespacesException;

	/**
	 * The namespace IRI bound to the prefix, if any.
	 */
	default Optional<String> getNamespace(final String thePrefix) {
		for (Namespace aNamespace : this) {
			if (aNamespace.getPrefix().equals(thePrefix)) {
				return Optional.of(aNamespace.getName());
			}
		}
		return Optional.empty();
	}

	/**
	 * The prefix bound to the namespace IRI, if any.
	 */
	default Optional<String> getPrefix(final String theNamespace) {
		for (Namespace aNamespace : this) {
			if (aNamespace.getName().equals(theNamespace)) {
				return Optional.of(aNamespace.getPrefix());
			}
		}
		return Optional.empty();
	}

	default boolean isEmpty() {
		return !iterator().hasNext();
	}
}
