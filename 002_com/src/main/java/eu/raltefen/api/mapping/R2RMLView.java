package eu.raltefen.api.mapping;

/**
 * A logical table given by an SQL query.
 */
public interface R2RMLView extends LogicalTable {

    void setSqlQuery(String query);
}
