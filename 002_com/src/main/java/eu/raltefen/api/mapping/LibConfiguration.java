package eu.raltefen.api.mapping;

import java.util.Collection;

/**
 * Class that implements this interface instructs the mapping generation
 * framework how to create and read the terms, triples and graphs of a
 * specific RDF library.
 */
public interface LibConfiguration {

    /**
     * Create a resource/term of the desired RDF lib
     * @param uri the URI of the resource
     */
    Object createResource(String uri);

    /**
     * Create a blank node (or any other non-URI resource/term) of the desired RDF lib
     */
    Object createBNode();

    /**
     * Create an RDF triple in the desired RDF framework
     */
    Object createTriple(Object subject, Object predicate, Object object);

    /**
     * Create an RDF triple in the desired RDF framework
     * @param object lexForm will be converted to a literal.
     */
    Object createLiteralTriple(Object subject, Object predicate, String object);

    /**
     * Create an RDF graph in the desired RDF framework
     * @param maps the triples maps to put into the graph
     */
    Object createGraph(Collection<TriplesMap> maps);

    /**
     * Create the RDF type
     */
    Object getRDFType();

    /**
     * Get subjects that match the given pattern
     * @param graph the graph to search
     * @param predicate the predicate or null for any predicate
     * @param object the object or null for any object
     * @return set of subjects
     */
    Collection<Object> getSubjects(Object graph, Object predicate, Object object);

    /**
     * Get objects that match the given pattern
     * @param graph the graph to search
     * @param subject the subject or null for any subject
     * @param predicate the predicate or null for any predicate
     * @return set of objects
     */
    Collection<Object> getObjects(Object graph, Object subject, Object predicate);

    /**
     * Get objects that match the given pattern, return the values instead of the Resources if possible
     * @param graph the graph to search
     * @param subject the subject or null for any subject
     * @param predicate the predicate or null for any predicate
     * @return set of objects
     */
    Collection<Object> getObjectsAsValues(Object graph, Object subject, Object predicate);

    /**
     * Return the concrete Resource class of the RDF lib
     */
    Class<?> getResourceClass();

    /**
     * Return the concrete Triple class of the RDF lib
     */
    Class<?> getTripleClass();

    /**
     * Return the concrete Graph class of the RDF lib
     */
    Class<?> getGraphClass();

    /**
     * Get the lexical form of the literal
     */
    String getLexicalForm(Object value);

}
