package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.impl.LDObjectBuilder;
import com.selrobex.jsonld.types.JsonIRI;

import java.util.Map;
import java.util.Set;

/**
 * A DB has a Connection and its associated properties
 */
public interface DB {

    /**
     * The derived values are DEFAULT_NAMESPACE = "tag:drasator:collections:ns:" and GRAPH_NAMESPACE
     * = "tag:drasator:collections:graph:".
     */
    String COLLECTIONS_NAMESPACE = "tag:drasator:collections:";
    String DEFAULT_NAMESPACE = COLLECTIONS_NAMESPACE +"ns:";
    String GRAPH_NAMESPACE = COLLECTIONS_NAMESPACE + "graph:";
    String COLLECTIONS_PREFIX = "col";

    /**
     * This value spells the collections prefix out literally, so changing COLLECTIONS_NAMESPACE
     * does not move it.
     */
    String META_GRAPH = "tag:drasator:collections:metadata";
    /**
     * The property IRIs are derived from the namespace, e.g. M_HAS_GRAPH_PROP =
     * "tag:drasator:collections:hasGraph" and COLLECTION_TYPE =
     * "tag:drasator:collections:Collection".
     */
    String M_HAS_GRAPH_PROP = COLLECTIONS_NAMESPACE + "hasGraph";
    String BELONGS_TO_PROP = COLLECTIONS_NAMESPACE + "belongsTo";
    String HAS_ID = COLLECTIONS_NAMESPACE + "hasId";
    String COLLECTION_TYPE = COLLECTIONS_NAMESPACE + "Collection";

    /* Collection actions */

    /**
     * Get names of all collections in this DB
     *
     * @return a {@link java.util.Set} of collection names
     */
    Set<String> getCollectionNames() throws CollectionsException;

    /**
     * Get a collection without giving a name
     *
     * @return a {@link DBCollection}
     */
    DBCollection getCollection() throws CollectionsException;

    /**
     * Get a collection by name
     *
     * @param theName the name of the collection
     *
     * @return a {@code Collection}
     */
    DBCollection getCollection(String theName) throws CollectionsException;

    /**
     * Get a collection by IRI
     *
     * @param theIri a {@link JsonIRI}
     *
     * @return a {@code Collection}
     */
    DBCollection getCollection(JsonIRI theIri);

    /**
     * Get a collection by a graph URI
     *
     * @param theIri a {@link JsonIRI}
     *
     * @return a {@code Collection}
     */
    DBCollection getGraphCollection(JsonIRI theIri) throws CollectionsException;

    /**
     * Get a collection by filter. Filters are expressed as an {@link LDObject}. A DynamicCollection
     * is a collection which is queried each time it is referenced, which means
     * as documents on the underlying database change, they will automatically
     * be reflected in the {@link DynamicCollection}.
     *
     * @param theFilter an {@link LDObject} which filters the records of the {@link DynamicCollection}
     *
     * @return a {@link DynamicCollection} which can be queried like a normal {@link DBCollection}
     */
    public DynamicCollection getDynamicCollection(LDObject theFilter);

    /**
     * Create a collection by name
     *
     * @param theName the name of the new collection
     *
     * @return the newly created {@link DBCollection}
     */
    DBCollection createCollection(String theName) throws CollectionsException;

    /**
     * Create a graph collection by graph URI
     *
     * @param theIri a {@link JsonIRI}
     *
     * @return a {@link DBCollection}
     */

    public DBCollection createGraphCollection(JsonIRI theIri) throws CollectionsException;

    /**
     * Does this collection exist?
     *
     * @param theName the name of the collection
     *
     * @return true if it exists; fals if not
     */
    boolean collectionExists(String theName) throws CollectionsException;

    /* Connection actions */

    /**
     * Set the collection context. The namespaces are used to name the graphs for each document
     * entry used in a different collection context.
     *
     * @param theContext a {@link Map} of prefixes to namespaces
     */
    void setContext(Map<String, String> theContext);

    /**
     * The namespace mappings of this {@link DB}
     *
     * @return a {@link Map} of namespace mappings for this {@link DB}
     */
    Map<String, String> getNamespaces() throws CollectionsException;

    /**
     * Close open connection.
     */
    void close() throws CollectionsException;

    /**
     * Remove all data from graphs associated with {@link DBCollection}s in this DB
     */
    void clear() throws CollectionsException;

    /**
     * Unlike most methods here, this and isOpen declare no checked exception.
     */
    public LDObjectBuilder getLDObjectBuilder();

    public boolean isOpen();

    /**
     * Drop an open database.
     */

    public void drop();

}
