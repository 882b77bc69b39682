/*
 * Wraps one Calcite relational expression and turns it into what is needed to run it and read its
 * rows back: a SQL string in a given dialect, a row-count estimate, and one value generator per
 * bound variable. The static factory reads the expression's output row type once, giving each
 * field a 1-based position and an RDF datatype from its JDBC type. It returns an anonymous
 * subclass whose generator factory looks fields up in those two maps by name and position.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.R2RMLUtils;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.calcite.VegaRelToSqlConverter;
import com.selrobex.drasator.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.sql.SqlNode;
import org.openrdf.model.IRI;

public abstract class SolutionBindingSqlQuery {
    @VisibleForTesting
    RelNode mRelNode;

    /**
     * Private, so the only instances are the anonymous subclasses built by create.
     */
    private SolutionBindingSqlQuery(RelNode theRelNode) {
        mRelNode = theRelNode;
    }

    /**
     * Translates the relational query this object holds to a SQL query string in the given dialect.
     */
    String getSqlQueryString(VegaSqlDialect theDialect) {
        VegaRelToSqlConverter aSqlConverter = new VegaRelToSqlConverter(theDialect);
        // The root is converted as child 0 of the converter, and asStatement wraps the result as a
        // complete statement rather than a subquery fragment.
        SqlNode aSqlNode = aSqlConverter.visitChild(0, mRelNode).asStatement();
        return aSqlNode.toSqlString(theDialect.getCalciteDialect(), false).getSql();
    }

    /**
     * Estimates and returns the number of rows the given query returns.
     */
    double getRowCount() {
        // Calcite's metadata estimate, not an exact count, so it can be fractional.
        return RelMetadataQuery.instance().getRowCount(mRelNode);
    }

    public abstract Collection<Pair<Integer, ValueGenerator>> getBindingValueGenerators(MappingDictionary theDict);

    /**
     * Creates a new SolutionBindingSqlQuery for the given VegaSqlDialect and given RelQuery object. The
     * given base URI is used to generate IRIs from SQL values.
     */
    public static SolutionBindingSqlQuery create(VegaSqlDialect theDialect,
                                                 RelQuery theRelQuery,
                                                 String theBaseUri,
                                                 boolean thePercentEncode) {

        // Both maps use 1-based positions, matching JDBC column numbering.
        Map<Integer, IRI> aFieldTypes = new HashMap<>();
        Map<String, Integer> aFieldPositions = new HashMap<>();
        theRelQuery.getRelNode().getRowType().getFieldList().forEach(f -> {
            // The type is stored before the name, so both puts see the same size; for the first
            // field the size is 0, so it gets type key 1, and then its name maps to 1.
            aFieldTypes.put(1 + aFieldPositions.size(), R2RMLUtils.mapJDBCType(f.getType().getSqlTypeName().getJdbcOrdinal()));
            aFieldPositions.put(f.getName(), 1 + aFieldPositions.size());
        });

        return new SolutionBindingSqlQuery(theRelQuery.getRelNode()) {
            @Override
            public Collection<Pair<Integer, ValueGenerator>> getBindingValueGenerators(MappingDictionary theDict) {

                // The factory resolves a binding's column names to positions, and positions to
                // datatypes, through the two maps filled above.
                ValueGeneratorFactory aFact = new ValueGeneratorFactory(theDialect,
                        theDict,
                        aFieldPositions::get,
                        aFieldTypes::get,
                        thePercentEncode,
                        theBaseUri);

                List<Pair<Integer, ValueGenerator>> aValueGenerators = new LinkedList<>();
                // Each variable name must be a numeric string, or Integer.valueOf throws
                // NumberFormatException; a new generator is built for each binding on every call.
                Maps.transformValues(theRelQuery.getVarBindings(), aFact::createValueGenerator)
                        .forEach((var, vg) -> aValueGenerators.add(Pair.create(Integer.valueOf(var.getName()), vg)));
                return aValueGenerators;
            }
        };

    }

}
