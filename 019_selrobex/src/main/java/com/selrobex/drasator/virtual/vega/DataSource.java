package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.google.common.annotations.Beta;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

/**
 * Encapsulates a data source and functionality necessary to interact with the
 * data source, for example, connecting.
 */
public interface DataSource extends AutoCloseable, ToRdf {
    String ELEMENT_PREFIX = "data-source://";

    static IRI term(String dataSourceName) {
        return Values.iri(ELEMENT_PREFIX + dataSourceName);
    }

    <T> T getConnection(Class<T> connectionClass);

    /**
     * Returns the options associated with this data source.
     *
     * @return the options associated with this data source
     */
    Properties getOptions();

    /**
     * Returns <code>true</code> if the data source is currently available.
     * @return <code>true</code> if the data source is currently available.
     */
    boolean isAvailable();

    /**
     * Returns <code>true</code> if this data source can be used by multiple mappings.
     * 
     * @return <code>true</code> if this data source can be used by multiple mappings.
     */
    boolean isSharable();

    /**
     * Set to <code>true</code> to allow multiple mappings to use this data source.
     */
    void setSharable(boolean sharable);

    /**
     * By default nothing is refreshed and false is returned; sources that support refresh override
     * this.
     */
    default boolean refreshMetadata(String tableName) {
        return false;
    }

    /**
     * A null table name is allowed.
     */
    default boolean refreshCounts(@Nullable String tableName) {
        return false;
    }

    /**
     * Checks that the data source can be reached, throwing if it can't. This default only asks
     * {@link #isAvailable()}; sources with a connection to open override it.
     */
    default void test() {
        if (!isAvailable()) {
            throw new IllegalStateException("Data source " + getEntityName() + " is not available");
        }
    }

    /**
     * This data source as the given kind of data source; throws IllegalArgumentException if it is
     * not one.
     */
    default <T extends DataSource> T as(Class<T> theClass) {
        if (!theClass.isInstance(this)) {
            throw new IllegalArgumentException("Data source " + getEntityName() + " is not a " + theClass.getSimpleName());
        }
        return theClass.cast(this);
    }

    @Beta
    Set<Statement> getMetadata();

    @Beta
    void replaceMetadata(Collection<Statement> statements);

    /**
     * Predicates under which a data source's options, sharable flag and availability are stored;
     * Prototype.fromRdf reads them back.
     */
    class Vocab {
        public static final String NS = "http://system.drasator.com/registry/dataSource/";
        public static final IRI PROPERTIES = Values.iri(NS, "properties");
        public static final IRI SHARABLE = Values.iri(NS, "sharable");
        public static final IRI AVAILABLE = Values.iri(NS, "available");
    }

    static DataSourceInfo toDataSourceInfo(DataSource ds) {
        // The name comes from getEntityName, inherited from ToRdf.
        return new DataSourceInfo(ds.getEntityName(), ds.isSharable(), ds.isAvailable(), ds.getType().toString());
    }
}
