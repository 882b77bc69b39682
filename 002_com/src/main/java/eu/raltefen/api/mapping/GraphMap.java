package eu.raltefen.api.mapping;

/**
 * A graph map; its terms are always IRIs.
 */
public interface GraphMap extends TermMap {
}
