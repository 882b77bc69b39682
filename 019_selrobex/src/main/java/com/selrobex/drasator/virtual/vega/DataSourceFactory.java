package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.drasator.virtual.rdfio.Loader;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.util.Properties;

/**
 * Factory for creating {@link DataSource} objects.
 *
 */
public interface DataSourceFactory extends Loader {

    /**
     * Returns <code>true</code> if this factory can create a data source with the specified options.  An example usage:
     * <pre>
     * <code>
     * <p/>
     * if (driverFactory.canCreate(options)) {
     *     driverFactory.create(name, options, sharable);
     * } 
     * </code>
     * </pre>
     * 
     * @param options   the options for the data source
     * @return <code>true</code> if this factory can create a data source with the specified options
     */
    boolean canCreate(Properties options);

    /**
     * Returns a newly created data source using the specified name and options.
     *
     * @param name      the name the driver will use
     * @param options   the options for the driver
     * @param sharable  whether the data source can be used by multiple mappings
     * @return a newly created data source using the specified name and options.
     */
    DataSource create(String name, Properties options, boolean sharable);

    /**
     * Holds a data source's stored settings without creating the data source.
     */
    class Prototype {
        public final String name;

        /**
         * True if the data source can be used by multiple mappings.
         */
        public final boolean sharable;

        public final boolean available;

        public final Properties options;

        public Prototype(String name, boolean sharable, boolean available, Properties options) {
            this.name = name;
            this.sharable = sharable;
            this.available = available;
            // Options are kept by reference, so later changes to the Properties object show
            // through.
            this.options = options;
        }

        public static Prototype fromRdf(IRI entityName, StatementsIndex statements) {
            // Only the local name of the entity IRI is kept as the name.
            String name = entityName.localName();

            boolean sharable = Literal.booleanValue(statements.lookupLiteral(entityName, DataSource.Vocab.SHARABLE));
            boolean available = Literal.booleanValue(statements.lookupLiteral(entityName, DataSource.Vocab.AVAILABLE));

            // All options are stored as one string and parsed back into Properties.
            String optionsString = statements.lookupString(entityName, DataSource.Vocab.PROPERTIES);
            Properties options = PropertiesBuilder.propertiesFromString(optionsString);

            return new Prototype(name, sharable, available, options);
        }
    }
}
