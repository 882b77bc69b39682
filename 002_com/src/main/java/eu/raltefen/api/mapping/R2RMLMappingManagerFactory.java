package eu.raltefen.api.mapping;

/**
 * Gives an {@link R2RMLMappingManager} for one RDF library.
 */
public interface R2RMLMappingManagerFactory {

    R2RMLMappingManager getR2RMLMappingManager();
}
