/*
 * A logical table that names a base table or view, written as an rr:tableName literal and queried
 * as SELECT * over that name.
 */
package eu.raltefen.api.mapping.impl;

import java.util.Set;

import eu.raltefen.api.mapping.LibConfiguration;
import eu.raltefen.api.mapping.SQLTable;

/**
 * A logical table that names a base table or view.
 */
public class SQLTableImpl extends R2RMLResource implements SQLTable {

    private String mTableName;

    public SQLTableImpl(LibConfiguration theLib, String theTableName) {
        super(theLib);
        setTableName(theTableName);
    }

    @Override
    public void setTableName(String tableName) {
        // Only null and empty names are rejected; unlike R2RMLViewImpl, a name of only whitespace
        // passes.
        if (tableName == null || tableName.isEmpty()) {
            throw new IllegalArgumentException("A table name is required");
        }
        mTableName = tableName;
    }

    @Override
    public String getSQLTableName() {
        return mTableName;
    }

    /**
     * <code>SELECT * FROM</code> the table (R2RML 5.1).
     */
    @Override
    public String getSQLQuery() {
        // The name is concatenated as stored; for example, a table EMP gives SELECT * FROM EMP.
        return "SELECT * FROM " + mTableName;
    }

    @Override
    void collect(Set<Object> theTriples) {
        addLiteral(theTriples, R2RMLVocabulary.TABLE_NAME, mTableName);
    }

    @Override
    public String toString() {
        return "SQLTable[" + mTableName + "]";
    }
}
