/*
 * Creates Mongo virtual graphs when the options carry a mongodb.uri key. It first checks that the
 * Mongo driver class is loadable, then builds a MongoCalciteConfig from the options and parses the
 * mapping text against it. The parsed namespaces are written back into the options, and the
 * triples maps are indexed by predicate. If parsing fails, the config is closed before the error
 * propagates, because no graph exists yet to own it.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.VirtualGraphFactory;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.Namespaces;

import java.util.Properties;
import java.util.Set;

public class MongoVirtualGraphFactory implements VirtualGraphFactory {
    @Override
    public boolean canCreate(Properties options) {
        // Only the key's presence matters; its value is not inspected here.
        return options.containsKey("mongodb.uri");
    }

    @Override
    public MongoVirtualGraph create(String name, String database, Properties options, String mappings) {

        // Runs first, so a missing driver fails before any config is built.
        checkDriverPresence();

        MongoCalciteConfig calciteConfig = new MongoCalciteConfig(options);

        Pair<Namespaces, Set<TriplesMap>> parseResult;
        try {
            parseResult = MongoMappingsParser.parseMappings(calciteConfig, mappings);
        } catch (Throwable e) {
            try {
                calciteConfig.close();
            } catch (Exception closeE) {
                e.addSuppressed(closeE);
            }
            throw e;
        }
        // Writes into the caller's Properties object, which the new graph also receives.
        VirtualGraphOptions.setNamespacesOption(options, parseResult.first());
        Set<TriplesMap> triplesMaps = parseResult.second();
        MappedPredicateIndex aMappedPredicateIndex = new MappedPredicateIndex(triplesMaps);
        // From here the graph owns the config and closes it in its own close.
        return new MongoVirtualGraph(name, database, options, triplesMaps, aMappedPredicateIndex, calciteConfig);
    }

    /**
     * Checks that Mongo Java driver is present.
     */
    static void checkDriverPresence() {
        try {
            // Loading one core driver class is enough to detect the driver; if it is absent, the
            // error names the extension directory where the jars belong.
            Class.forName("com.mongodb.client.MongoDatabase");
        } catch (ClassNotFoundException theE) {
            throw new DrasatorException("MongoDB Java Driver not found. Appropriate jar files should be placed in $DRASATOR_EXT directory before Drasator is started.");
        }
    }
}
