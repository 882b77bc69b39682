package com.selrobex.drasator.index.statistics;

/**
 * <p>A characteristic set is the a group of predicates, some of which may apply to a single resource. For example,
 * http://person1 -> foaf:Person/rdfs:label/foaf:name and http://person2 -> foaf:Person could both contribute to a characteristic set
 * containing foaf:Person and rdfs:label.</p>
 *
 */
public interface CharacteristicSet {

    Signature signature();

    long distinctSubjects();

    /**
     * <p>The number of triples involving this set. Triples = all.</p>
     */
    long statements();

    /**
     * Triples in this set with the given property. The cardinality estimates divide by this value
     * for per-subject and object ratios.
     */
    long propertyCount(long theProperty);

    /**
     * <p>The number of occurrences of the given object in this set.</p>
     */
    long objectCount(long theObject);
}
