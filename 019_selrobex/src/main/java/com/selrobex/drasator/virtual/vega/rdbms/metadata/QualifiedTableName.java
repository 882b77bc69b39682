package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.google.api.client.util.Sets;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Objects;
import java.util.Set;

import org.apache.calcite.schema.Schema.TableType;

/**
 * A table name qualified by its catalog and schema, with its table type.
 */
public class QualifiedTableName {

    private final TableType tableType;

    private final String catalogName;

    private final String schemaName;

    private final String tableName;

    /**
     * Creates a new qualified table name.
     *
     * @param tableType   a non-null table type
     * @param catalogName the catalog name or null
     * @param schemaName  the schema name or null
     * @param tableName   a non-null table name
     */
    public QualifiedTableName(TableType tableType,
                              String catalogName,
                              String schemaName,
                              String tableName) {
        // Catalog and schema may be null. Type and table name may not.
        Preconditions.checkNotNull(tableType, "Null table type");
        Preconditions.checkNotNull(tableName, "Null table name");
        this.tableType = tableType;
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    public IRI iri(String dataSourceName) {
        // Gives the same IRI as Vocab.iriForName(Vocab.NS, dataSourceName, this).
        return Values.iri(QualifiedTableName.Vocab.NS, "table" + fragmentForName(dataSourceName));
    }

    public String fragmentForName(String dataSourceName) {
        // String concatenation turns a null catalog or schema into the text "null" in the
        // fragment.
        return Vocab.queryTermForName(dataSourceName, tableType, catalogName, schemaName, tableName);
    }

    /**
     * Get the table's catalog name
     *
     * @return the catalog name, or {@code null}
     */
    public String getCatalogName() {
        return catalogName;
    }

    /**
     * Get the table's schema name
     *
     * @return the schema name, or {@code null}
     */
    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Get the table's name
     *
     * @return the table name
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * Get the table's type
     *
     * @return the table type
     */
    public TableType getTableType() {
        return tableType;
    }

    @Override
    public String toString() {
        return tableType + " '" + qualify() + '\'';
    }

    /**
     * Get the fully-qualified name for the table.
     * <p/>
     * For example, if the catalog is "co", the schema is "eatery", and the table is "eterie" the qualified name will be
     * "co.eatery.eterie".
     *
     * @return the fully-qualified name
     */
    public String qualify() {
        return QualifiedTableName.qualify(catalogName, schemaName, tableName);
    }

    /**
     * Returns the qualified name for a table.
     *
     * @param catalogName the catalog name, if any
     * @param schemaName  the schema name, if any
     * @param tableName   the table name
     * @return a qualified table name
     */
    public static String qualify(String catalogName,
                                 String schemaName,
                                 String tableName) {
        // Null parts are skipped. A null catalog with schema "eatery" and table "eterie" gives
        // "eatery.eterie".
        return Joiner.on('.').skipNulls().join(catalogName, schemaName, tableName);
    }

    private Value tableTypeIri() {
        // fromRdf passes the stored name to TableType.valueOf, so this text must stay equal to the
        // enum constant's name.
        return Values.iri(QualifiedTableName.Vocab.TABLE_TYPE_NS, tableType.toString());
    }

    /**
     * Catalog and schema use the nullable variants, matching lookupNullableString in fromRdf. Type
     * and table name are always written.
     */
    public Set<Statement> toRdf(IRI subject) {
        final Set<Statement> statements = Sets.newHashSet();
        ToRdf.add(statements, subject, Vocab.TABLE_TYPE, tableTypeIri());
        ToRdf.addNullable(statements, subject, Vocab.CATALOG, catalogName);
        ToRdf.addNullable(statements, subject, Vocab.SCHEMA_NAME, schemaName);
        ToRdf.add(statements, subject, Vocab.TABLE_NAME, tableName);
        return statements;
    }

    public static QualifiedTableName fromRdf(IRI subject, StatementsIndex statements) {
        // valueOf throws IllegalArgumentException if the stored name matches no TableType
        // constant.
        final TableType tableType = TableType.valueOf(statements.lookupName(subject, Vocab.TABLE_TYPE));
        final String catalogName = statements.lookupNullableString(subject, Vocab.CATALOG);
        final String schemaName = statements.lookupNullableString(subject, Vocab.SCHEMA_NAME);
        final String tableName = statements.lookupString(subject, Vocab.TABLE_NAME);

        return new QualifiedTableName(tableType, catalogName, schemaName, tableName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QualifiedTableName that = (QualifiedTableName) o;
        // Table type takes part in equality, so a table and a view with the same qualified name
        // are not equal.
        return tableType == that.tableType &&
                Objects.equals(catalogName, that.catalogName) &&
                Objects.equals(schemaName, that.schemaName) &&
                Objects.equals(tableName, that.tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableType, catalogName, schemaName, tableName);
    }

    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/jdbcDataSource/table/";
        public static final String TABLE_TYPE_NS = NS + "tableType/";
        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/jdbcDataSource/", "Table");

        public static final IRI TABLE_TYPE = Values.iri(NS, "tableType");
        public static final IRI CATALOG = Values.iri(NS, "catalog");
        public static final IRI SCHEMA_NAME = Values.iri(NS, "schema");
        public static final IRI TABLE_NAME = Values.iri(NS, "tableName");

        /**
         * The prefix is the caller's namespace. JdbcTableMetadata passes its own NS, so its entity
         * IRI differs from iri() here.
         */
        public static IRI iriForName(String prefix, String dataSourceName, QualifiedTableName qualified) {
            final String iri = prefix + "table" + queryTermForName(dataSourceName, qualified.tableType, qualified.catalogName, qualified.schemaName, qualified.tableName);
            return Values.iri(iri);
        }

        public static String queryTermForName(String dataSourceName,
                                              TableType tableType,
                                              String catalogName,
                                              String schemaName,
                                              String tableName) {
            // Parts are joined with "%5C", and nulls print as "null". For example:
            // "#db%5CTABLE%5Cnull%5Cpublic%5Corders".
            return "#" + dataSourceName + "%5C" + tableType + "%5C" + catalogName + "%5C" + schemaName + "%5C" + tableName;
        }
    }
}
