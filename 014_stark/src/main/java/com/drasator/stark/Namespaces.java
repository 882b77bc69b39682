package com.drasator.stark;

import com.drasator.stark.impl.ImmutableNamespaces;

import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

/**
 * A set of namespaces, at most one per prefix.
 */
public interface Namespaces extends Iterable<Namespace> {

    /**
     * The namespaces every database starts with: the empty prefix, rdf, rdfs, xsd, owl and drasator.
     */
    Namespaces DEFAULT = ImmutableNamespaces.of(Values.namespace("", "http://api.drasator.com/"),
                                                Values.namespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"),
                                                Values.namespace("rdfs", "http://www.w3.org/2000/01/rdf-schema#"),
                                                Values.namespace("xsd", "http://www.w3.org/2001/XMLSchema#"),
                                                Values.namespace("owl", "http://www.w3.org/2002/07/owl#"),
                                                Values.namespace("drasator", "tag:drasator:api:"));

    /**
     * {@link #DEFAULT} and further common vocabularies: dc, dcterms, foaf, skos, prov, sh, geo.
     */
    Namespaces EXTENDED = ImmutableNamespaces.of(DEFAULT,
                                                 ImmutableNamespaces.of(Values.namespace("dc", "http://purl.org/dc/elements/1.1/"),
                                                                        Values.namespace("dcterms", "http://purl.org/dc/terms/"),
                                                                        Values.namespace("foaf", "http://xmlns.com/foaf/0.1/"),
                                                                        Values.namespace("skos", "http://www.w3.org/2004/02/skos/core#"),
                                                                        Values.namespace("prov", "http://www.w3.org/ns/prov#"),
                                                                        Values.namespace("sh", "http://www.w3.org/ns/shacl#"),
                                                                        Values.namespace("geo", "http://www.opengis.net/ont/geosparql#")));

    /**
     * The IRI of the prefix, if it is defined.
     */
    @Nonnull
    Optional<String> iri(@Nonnull String thePrefix);

    /**
     * A prefix of the namespace IRI, if one is defined.
     */
    @Nonnull
    Optional<String> prefix(@Nonnull String theIRI);

    /**
     * Whether the prefix is defined.
     */
    default boolean contains(@Nonnull final String thePrefix) {
        return iri(thePrefix).isPresent();
    }

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    @Nonnull
    default Stream<Namespace> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    /**
     * Expand a prefixed name ("rdfs:label") to its full IRI string, if its prefix is defined.
     */
    @Nonnull
    default Optional<String> map(@Nonnull final String thePrefixedName) {
        final int aIdx = thePrefixedName.indexOf(':');
        if (aIdx < 0) {
            return Optional.empty();
        }
        return iri(thePrefixedName.substring(0, aIdx)).map(aNS -> aNS + thePrefixedName.substring(aIdx + 1));
    }

    /**
     * Abbreviate an IRI as a prefixed name ("rdfs:label") if a namespace of this set is a prefix of it (the longest
     * one is used).
     */
    @Nonnull
    default Optional<String> compact(@Nonnull final String theIRI) {
        Namespace aBest = null;
        for (Namespace aNamespace : this) {
            if (theIRI.startsWith(aNamespace.iri()) && (aBest == null || aNamespace.iri().length() > aBest.iri().length())) {
                aBest = aNamespace;
            }
        }
        return aBest == null ? Optional.empty() : Optional.of(aBest.prefix() + ":" + theIRI.substring(aBest.iri().length()));
    }
}
