package eu.raltefen.api.mapping;

import java.util.Set;

/**
 * The logical table of a triples map: a base table or view, or an SQL query (R2RML view).
 */
public interface LogicalTable {

    /**
     * The SQL query that yields the rows of this table.
     */
    String getSQLQuery();

    void setResource(Object res);

    <R> R getResource(Class<R> resourceClass);

    <T> Set<T> serialize(Class<T> tripleClass);
}
