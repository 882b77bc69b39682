/*
 * Creates the three value generator kinds and builds a generator for each variable binding of a
 * relational query. The static method asks each bound term map to create its generator, passing
 * this factory along so term maps can obtain IRI, blank node or literal generators through it.
 * ValueGeneratorFactoryImpl constructs each generator directly from its arguments.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.stream.Collectors;

public interface ValueGeneratorFactory {

    ValueGenerator.IRIGenerator iriGenerator(MappingDictionary theDict, ValueGenerator.StringGenerator theGenerator);

    ValueGenerator.BNodeGenerator bNodeGenerator(MappingDictionary theDict, ValueGenerator.StringGenerator theGenerator);

    ValueGenerator.LiteralGenerator literalGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, ValueGenerator.StringGenerator theGenerator, ValueGenerator theLangGenerator, IRI theDatatype);

    static Collection<Pair<Integer, ValueGenerator>> getBindingValueGenerators(RelQuery relQuery, MappingDictionary dict, VegaSqlDialect dialect, ValueGeneratorFactory valueGenFactory, boolean percentEncode, String baseUri) {
        // Keeps each binding's Integer key and replaces its term map with the generator it
        // creates; the pairs are collected into a set, so the result has no defined order.
        return Pair.streamMap(relQuery.getRawVarBindings()).map(Pair.liftOverSecond(termMap -> termMap.createValueGenerator(dialect, dict, valueGenFactory, percentEncode, baseUri)))
                .collect(Collectors.toSet());
    }

    class ValueGeneratorFactoryImpl implements ValueGeneratorFactory {

        @Override
        public ValueGenerator.IRIGenerator iriGenerator(MappingDictionary theDict, ValueGenerator.StringGenerator theGenerator) {

            // A new generator per call; nothing is cached or shared between calls.
            return new ValueGenerator.IRIGenerator(theDict, theGenerator);
        }

        @Override
        public ValueGenerator.BNodeGenerator bNodeGenerator(MappingDictionary theDict, ValueGenerator.StringGenerator theGenerator) {
            return new ValueGenerator.BNodeGenerator(theDict, theGenerator);
        }

        @Override
        public ValueGenerator.LiteralGenerator literalGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, ValueGenerator.StringGenerator theGenerator, ValueGenerator theLangGenerator, IRI theDatatype) {
            return new ValueGenerator.LiteralGenerator(theDialect, theDict, theGenerator, theLangGenerator, theDatatype);
        }
    }
}
