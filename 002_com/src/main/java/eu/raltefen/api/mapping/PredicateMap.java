package eu.raltefen.api.mapping;

/**
 * The predicate map of a predicate-object map; its terms are always IRIs.
 */
public interface PredicateMap extends TermMap {
}
