package eu.raltefen.api.mapping;

import java.util.Collection;

import eu.raltefen.api.mapping.impl.InvalidR2RMLMappingException;

/**
 * Reads R2RML mappings from a graph of the RDF library it is configured for, and writes them back.
 */
public interface R2RMLMappingManager {

    MappingFactory getMappingFactory();

    /**
     * The triples maps that the given graph describes.
     */
    Collection<TriplesMap> importMappings(Object graph) throws InvalidR2RMLMappingException;

    /**
     * The R2RML graph of the given triples maps, as an instance of the given graph class.
     */
    <G> G exportMappings(Collection<TriplesMap> maps, Class<G> graphType);
}
