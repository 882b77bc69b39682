/*
 * Holds the metadata of one table in a named JDBC data source and converts it to and from RDF
 * statements. toRdf writes the data source name, the table's name triples, an optional row count,
 * the primary-key column indexes, and one node per column, unique key set and foreign key. The
 * nested loader reads the same predicates back through a StatementsIndex. Column, key-set and
 * foreign-key node IRIs are built from the table's name fragment joined by "%5C", so writer and
 * reader must agree on the Vocab predicates.
 */
package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.ForeignKey;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.util.ImmutableBitSet;

/**
 * Metadata of a table of a JDBC data source, with conversion to and from RDF.
 */
public class JdbcTableMetadata {

    /**
     * Written as a literal and also embedded in every column, key-set and foreign-key IRI through
     * the table's name fragment.
     */
    private final String mDataSourceName;
    private final QualifiedTableName mTable;
    // we might not be able to determine the row count of a table
    private final Double mRowCount;

    /**
     * Keyed by column name; the loader fills it in ascending ordinal-position order, and toRdf
     * walks it in insertion order.
     */
    private final LinkedHashMap<String, ColumnMetadata> mColumns;

    /**
     * Each bit set holds the zero-based column indexes of one unique key; toRdf writes one node
     * per set.
     */
    private final List<ImmutableBitSet> mUniqueColBitSets;

    /**
     * Column indexes of the primary key; an empty bit set writes no PRIMARY_KEY triples, and the
     * loader then rebuilds an empty set.
     */
    private final ImmutableBitSet mPrimaryKey;

    /**
     * Foreign keys whose refs and seenIndexes are read directly by toRdf and foreignKeyIri.
     */
    private final Collection<ForeignKey> mForeignKeys;

    /**
     * Stores the given map, list and collection references as they are, without copying them.
     */
    public JdbcTableMetadata(String dataSourceName,
                             QualifiedTableName table,
                             Double rowCount,
                             LinkedHashMap<String, ColumnMetadata> cols,
                             List<ImmutableBitSet> uniqueColBitSets,
                             ImmutableBitSet primaryKey,
                             Collection<ForeignKey> foreignKeys) {
        mDataSourceName = dataSourceName;
        mTable = table;
        mRowCount = rowCount;
        mColumns = cols;
        mUniqueColBitSets = uniqueColBitSets;
        mPrimaryKey = primaryKey;
        mForeignKeys = foreignKeys;
    }

    public QualifiedTableName getTable() {
        return mTable;
    }

    public Double getRowCount() {
        return mRowCount;
    }

    public LinkedHashMap<String, ColumnMetadata> getColumns() {
        return mColumns;
    }

    public List<ImmutableBitSet> getUniqueColBitSets() {
        return mUniqueColBitSets;
    }

    public ImmutableBitSet getPrimaryKey() {
        return mPrimaryKey;
    }

    public Collection<ForeignKey> getForeignKeys() {
        return mForeignKeys;
    }

    /**
     * Builds NS + "table" + fragment. For example, data source "ds", type TABLE, null catalog,
     * schema "pub" and table "orders" give NS + "table#ds%5CTABLE%5Cnull%5Cpub%5Corders"; a null
     * part appears as the text "null".
     */
    public IRI getEntityName() {
        return QualifiedTableName.Vocab.iriForName(Vocab.NS, mDataSourceName, mTable);
    }


    @Override
    public String toString() {
        // qualify skips null catalog or schema parts, so the example table prints as
        // ds(pub.orders).
        return mDataSourceName + "(" + mTable.qualify() + ")";
    }

    /**
     * Collects the statements in a HashSet, so identical triples produced twice, such as a shared
     * parent or ref node, are kept once.
     */
    public Set<Statement> toRdf(IRI subject) {
        final Set<Statement> statements = new HashSet<>();
        ToRdf.add(statements, subject, Vocab.DATA_SOURCE_NAME, mDataSourceName);
        statements.addAll(mTable.toRdf(subject));
        // A null row count writes nothing, and the loader's lookup then yields null again.
        if (mRowCount != null) {
            ToRdf.add(statements, subject, Vocab.ROW_COUNT, Values.literal(mRowCount));
        }
        // Writes one integer literal per set bit, so a key over columns 0 and 2 adds two
        // PRIMARY_KEY triples.
        mPrimaryKey.asList().forEach(pk -> ToRdf.add(statements, subject, Vocab.PRIMARY_KEY, Values.literal(pk)));

        for (ColumnMetadata columnMetadata : mColumns.values()) {
            // Column nodes are keyed by ordinal position, not name, so columns need distinct
            // positions or their triples land on one node.
            final IRI column = Vocab.iriForColumn(mDataSourceName, mTable, columnMetadata.getOrdinalPosition());
            ToRdf.add(statements, subject, Vocab.COLUMN, column);
            ToRdf.add(statements, column, Vocab.COLUMN_NAME, columnMetadata.getColumnName());
            ToRdf.add(statements, column, Vocab.COLUMN_DATA_TYPE, Values.literal(columnMetadata.getDataType()));
            ToRdf.add(statements, column, Vocab.COLUMN_TYPE_STRING, columnMetadata.getTypeString());
            ToRdf.add(statements, column, Vocab.COLUMN_SIZE, Values.literal(columnMetadata.getColSize()));
            ToRdf.add(statements, column, Vocab.COLUMN_DECIMAL_DIGITS, Values.literal(columnMetadata.getDecimalDigits()));
            ToRdf.add(statements, column, Vocab.COLUMN_NULLABILITY, Values.literal(columnMetadata.getNullability()));
            ToRdf.add(statements, column, Vocab.COLUMN_ORDINAL_POSITION, Values.literal(columnMetadata.getOrdinalPosition()));
        }

        // Computed once and shared by the unique-key-set and foreign-key IRIs built below.
        final String qualifiedName = mTable.fragmentForName(mDataSourceName);
        for (ImmutableBitSet uniqueBitSet : mUniqueColBitSets) {
            // Bits {0, 2} give NS + "uniqueKeySet/" + fragment + "%5C0%5C2". Equal sets therefore
            // map to one node.
            final IRI uniqueKeySet = uniqueKeySetIri(qualifiedName, uniqueBitSet);
            ToRdf.add(statements, subject, Vocab.UNIQUE_KEY_SET, uniqueKeySet);
            // ImmutableBitSet.forEach visits set bits in ascending order, writing one UNIQUE_KEY
            // literal each.
            uniqueBitSet.forEach(key -> ToRdf.add(statements, uniqueKeySet, Vocab.UNIQUE_KEY, Values.literal(key)));
        }

        for (ForeignKey foreignKey : mForeignKeys) {
            final IRI foreignKeyIri = foreignKeyIri(qualifiedName, foreignKey);

            // A null parent schema is written as an empty string, so the loader reads back ""
            // rather than null.
            final String schema = foreignKey.parentTable.first() == null ? "" : foreignKey.parentTable.first();
            final String table = foreignKey.parentTable.second();
            // The parent node depends only on schema and table, so foreign keys to the same parent
            // share a single parent node.
            final IRI parent = Values.iri(Vocab.NS + "parentTable#" + schema + "%5C" + table);

            ToRdf.add(statements, subject, Vocab.FOREIGN_KEY, foreignKeyIri);
            ToRdf.add(statements, foreignKeyIri, Vocab.FOREIGN_KEY_PARENT, parent);
            ToRdf.add(statements, parent, Vocab.FOREIGN_KEY_SCHEMA, schema);
            ToRdf.add(statements, parent, Vocab.FOREIGN_KEY_TABLE, table);

            for (Pair<String, String> ref : foreignKey.refs) {
                // The doubled %% yields a literal "%5C". A ref ("a", "b") becomes NS +
                // "foreignKeyRef#a%5Cb", shared by any foreign key with the same pair.
                final IRI foreignKeyRef = Values.iri(String.format("%sforeignKeyRef#%s%%5C%s", Vocab.NS, ref.first(), ref.second()));
                ToRdf.add(statements, foreignKeyIri, Vocab.FOREIGN_KEY_REF, foreignKeyRef);
                ToRdf.add(statements, foreignKeyRef, Vocab.FOREIGN_KEY_FROM, ref.first());
                ToRdf.add(statements, foreignKeyRef, Vocab.FOREIGN_KEY_TO, ref.second());
            }

            // Seen indexes are written as plain integer literals on the foreign-key node and
            // appear in its IRI as well.
            foreignKey.seenIndexes.forEach(index -> ToRdf.add(statements, foreignKeyIri, Vocab.FOREIGN_KEY_SEEN_INDEX, Values.literal(index)));
        }

        return statements;
    }

    /**
     * Joins the table fragment, the parent schema and table, the refs sorted by Pair.comparator,
     * and the seen indexes with "%5C". Sorting makes the IRI independent of ref insertion order.
     * Here a null schema is appended as "null", unlike the empty string used for the parent node.
     */
    private static IRI foreignKeyIri(String qualifiedName, ForeignKey foreignKey) {
        final StringBuilder sb = new StringBuilder(qualifiedName);
        sb.append("%5C").append(foreignKey.parentTable.first());
        sb.append("%5C").append(foreignKey.parentTable.second());

        final List<Pair<String, String>> sortedRefs = new ArrayList<>(foreignKey.refs);
        sortedRefs.sort(Pair.comparator());
        sortedRefs.forEach(ref -> sb.append("%5C").append(ref.first()).append("%5C").append(ref.second()));

        foreignKey.seenIndexes.forEach(i -> sb.append("%5C").append(i));
        return Values.iri(JdbcTableMetadata.Vocab.NS + "foreignKey/", sb.toString());
    }

    /**
     * Appends each set bit in ascending order after the table fragment, under NS +
     * "uniqueKeySet/".
     */
    private static IRI uniqueKeySetIri(String qualifiedName, ImmutableBitSet uniqueKeySet) {
        final StringBuilder sb = new StringBuilder(qualifiedName);
        uniqueKeySet.forEach(i -> sb.append("%5C").append(i));
        return Values.iri(JdbcTableMetadata.Vocab.NS + "uniqueKeySet/", sb.toString());
    }

    /**
     * Predicate IRIs shared by toRdf and the loader. Table-level ones sit under NS, and column and
     * key ones under COLUMN_NS.
     */
    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/jdbcDataSource/tableMetadata/";
        public static final String COLUMN_NS = NS + "column/";
        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/jdbcDataSource/", "TableMetadata");

        public static final IRI DATA_SOURCE_NAME = Values.iri(NS, "dataSourceName");
        public static final IRI ROW_COUNT = Values.iri(NS, "rowCount");
        public static final IRI PRIMARY_KEY = Values.iri(NS, "primaryKey");
        public static final IRI COLUMN = Values.iri(NS, "column");
        public static final IRI COLUMN_NAME = Values.iri(COLUMN_NS, "columnName");
        public static final IRI COLUMN_DATA_TYPE = Values.iri(COLUMN_NS, "columnDataType");
        public static final IRI COLUMN_TYPE_STRING = Values.iri(COLUMN_NS, "columnTypeString");
        public static final IRI COLUMN_SIZE = Values.iri(COLUMN_NS, "columnSize");
        public static final IRI COLUMN_DECIMAL_DIGITS = Values.iri(COLUMN_NS, "columnDecimalDigits");
        public static final IRI COLUMN_NULLABILITY = Values.iri(COLUMN_NS, "columnNullability");
        public static final IRI COLUMN_ORDINAL_POSITION = Values.iri(COLUMN_NS, "columnOrdinalPosition");
        public static final IRI UNIQUE_KEY_SET = Values.iri(COLUMN_NS, "uniqueKeySet");
        public static final IRI UNIQUE_KEY = Values.iri(COLUMN_NS, "uniqueKey");

        public static final IRI FOREIGN_KEY = Values.iri(COLUMN_NS, "foreignKey");
        public static final IRI FOREIGN_KEY_PARENT = Values.iri(COLUMN_NS, "foreignKeyParent");
        public static final IRI FOREIGN_KEY_SCHEMA = Values.iri(COLUMN_NS, "parentSchema");
        public static final IRI FOREIGN_KEY_TABLE = Values.iri(COLUMN_NS, "parentTable");
        public static final IRI FOREIGN_KEY_REF = Values.iri(COLUMN_NS, "foreignKeyReference");
        public static final IRI FOREIGN_KEY_FROM = Values.iri(COLUMN_NS, "foreignKeyFrom");
        public static final IRI FOREIGN_KEY_TO = Values.iri(COLUMN_NS, "foreignKeyTo");
        public static final IRI FOREIGN_KEY_SEEN_INDEX = Values.iri(COLUMN_NS, "foreignKeySeenIndex");

        /**
         * For ordinal position 3, gives NS + "column" + fragment + "%5C3", for example NS +
         * "column#ds%5CTABLE%5Cnull%5Cpub%5Corders%5C3".
         */
        public static IRI iriForColumn(String dataSourceName,
                                       QualifiedTableName tableName,
                                       int ordinalPosition) {
            final String fragment = tableName.fragmentForName(dataSourceName);
            return Values.iri(String.format("%scolumn%s%%5C%d", NS, fragment, ordinalPosition));
        }
    }

    /**
     * Reverses toRdf: starting from the table's subject IRI, it follows the COLUMN, UNIQUE_KEY_SET
     * and FOREIGN_KEY links to their nodes.
     */
    public static class JdbcTableMetadataLoader {
        public static JdbcTableMetadata fromRdf(IRI name, StatementsIndex statements) {
            final String dataSourceName = statements.lookupString(name, Vocab.DATA_SOURCE_NAME);
            final QualifiedTableName table = QualifiedTableName.fromRdf(name, statements);

            // Takes the first ROW_COUNT literal if any exists, otherwise null, matching toRdf's
            // omission of a null count.
            final Double rowCount = statements
                    .lookupLiterals(name, Vocab.ROW_COUNT)
                    .map(Literal::doubleValue)
                    .findFirst()
                    .orElse(null);

            // order by ordinal position
            final LinkedHashMap<String, ColumnMetadata> columns = statements
                    .lookupIris(name, Vocab.COLUMN)
                    .map(columnIri -> lookupColumn(statements, columnIri))
                    .sorted(Comparator.comparing(ColumnMetadata::getOrdinalPosition))
                    .collect(Collectors.toMap(ColumnMetadata::getColumnName,
                            Function.identity(),
                            Functional.throwingCombiner(),
                            LinkedHashMap::new));

            // Rebuilds one bit set per linked key-set node from that node's UNIQUE_KEY literals.
            final List<ImmutableBitSet> uniqueColBitSets = statements
                    .lookupIris(name, Vocab.UNIQUE_KEY_SET)
                    .map(uniqueBitSetIri -> lookupBitSet(statements, uniqueBitSetIri, Vocab.UNIQUE_KEY))
                    .collect(Collectors.toList());

            // Reads the PRIMARY_KEY literals straight off the table subject, not off a separate
            // node.
            final ImmutableBitSet primaryKey = lookupBitSet(statements, name, Vocab.PRIMARY_KEY);

            // Rebuilds each foreign key from its node; the result's order follows the statement
            // lookup, not the original collection.
            final Collection<ForeignKey> foreignKeys = statements
                    .lookupIris(name, Vocab.FOREIGN_KEY)
                    .map(foreignKeyIri -> lookupForeignKey(statements, foreignKeyIri))
                    .collect(Collectors.toList());

            return new JdbcTableMetadata(dataSourceName, table, rowCount, columns, uniqueColBitSets, primaryKey, foreignKeys);
        }

        /**
         * Each column predicate is read as a single required value and converted with Literal's
         * static int or boolean helpers.
         */
        private static ColumnMetadata lookupColumn(StatementsIndex statements, IRI column) {
            final String columnName = statements.lookupString(column, Vocab.COLUMN_NAME);
            final int dataType = Literal.intValue(statements.lookupLiteral(column, Vocab.COLUMN_DATA_TYPE));
            final String typeString = statements.lookupString(column, Vocab.COLUMN_TYPE_STRING);
            final int colSize = Literal.intValue(statements.lookupLiteral(column, Vocab.COLUMN_SIZE));
            final int decimalDigits = Literal.intValue(statements.lookupLiteral(column, Vocab.COLUMN_DECIMAL_DIGITS));
            final boolean nullability = Literal.booleanValue(statements.lookupLiteral(column, Vocab.COLUMN_NULLABILITY));
            final int ordinalPosition = Literal.intValue(statements.lookupLiteral(column, Vocab.COLUMN_ORDINAL_POSITION));

            return new ColumnMetadata(columnName, dataType, typeString, colSize, decimalDigits, nullability, ordinalPosition);
        }

        /**
         * ImmutableBitSet.of ignores order and collapses duplicate indexes; no matching literals
         * give an empty set.
         */
        private static ImmutableBitSet lookupBitSet(StatementsIndex statements, IRI subject, IRI predicate) {
            return ImmutableBitSet.of(statements
                    .lookupLiterals(subject, predicate)
                    .map(Literal::intValue)
                    .collect(Collectors.toList()));
        }

        /**
         * Reads the parent schema and table from the parent node, then adds every ref pair and
         * seen index linked from the foreign-key node.
         */
        private static ForeignKey lookupForeignKey(StatementsIndex statements, IRI foreignKeyIri) {
            final IRI parent = statements.lookupIri(foreignKeyIri, Vocab.FOREIGN_KEY_PARENT);
            final String schema = statements.lookupString(parent, Vocab.FOREIGN_KEY_SCHEMA);
            final String table = statements.lookupString(parent, Vocab.FOREIGN_KEY_TABLE);
            final ForeignKey foreignKey = new ForeignKey(Pair.create(schema, table));

            statements.lookupIris(foreignKeyIri, Vocab.FOREIGN_KEY_REF)
                    .map(ref -> lookupForeignKeyRef(statements, ref))
                    .forEach(foreignKey.refs::add);
            statements.lookupLiterals(foreignKeyIri, Vocab.FOREIGN_KEY_SEEN_INDEX)
                    .map(Literal::intValue)
                    .forEach(foreignKey.seenIndexes::add);

            return foreignKey;
        }

        /**
         * Rebuilds a (from, to) pair from one ref node's two string literals.
         */
        private static Pair<String, String> lookupForeignKeyRef(StatementsIndex statements, IRI ref) {
            final String from = statements.lookupString(ref, Vocab.FOREIGN_KEY_FROM);
            final String to = statements.lookupString(ref, Vocab.FOREIGN_KEY_TO);
            return Pair.create(from, to);
        }
    }

}
