package eu.raltefen.api.mapping;

/**
 * The object map of a predicate-object map.
 */
public interface ObjectMap extends TermMap {

    void setTermType(Object typeURI);

    void setLanguageTag(String lang);

    void setDatatype(Object datatypeURI);

    String getLanguageTag();

    <R> R getDatatype(Class<R> resourceClass);

    void removeDatatype();
}
