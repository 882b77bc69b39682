package eu.raltefen.api.mapping;

/**
 * A logical table that names a base table or view.
 */
public interface SQLTable extends LogicalTable {

    void setTableName(String tableName);

    String getSQLTableName();
}
