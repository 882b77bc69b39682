package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.virtual.vega.CalciteVirtualGraph;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;


import org.apache.calcite.tools.FrameworkConfig;

/**
 * A virtual graph over the tables of a Cassandra keyspace; its queries are run as CQL in the data
 * source's session.
 */
public class CassandraVirtualGraph extends CalciteVirtualGraph<CassandraDataSource> {

    public CassandraVirtualGraph(CassandraDataSource dataSource, VirtualGraphMetadata metadata, FrameworkConfig frameworkConfig,
                                 MappedPredicateIndex mappedPredicateIndex) {
        super(dataSource, metadata, frameworkConfig, mappedPredicateIndex,
              new CassandraRelExecutor(metadata.iri(), dataSource.getConnection(), CassandraOptions.isAllowFiltering(metadata.getOptions())));
    }

    @Override
    public String getVirtualGraphType() {
        return VegaCassandraDialect.INSTANCE.getDb().toString();
    }

    @Override
    protected VirtualTranslator newVirtualTranslator(RelBuilderContext relBldCtx, boolean silent) {
        return new CassandraVirtualTranslator(relBldCtx, mMappedPredicateIndex, getMetadata(), mRelExecutor, silent);
    }

    /**
     * The mappings in SMS2, one mapping a triples map, each reading its table with a CQL query.
     */
    @Override
    public String getMappingsSms2(Namespaces theNamespaces) {
        return getMappingsSms2(theNamespaces, tm -> new CqlMappingSerializer(tm, theNamespaces));
    }

    @Override
    public IRI getType() {
        return CassandraVirtualGraphFactory.Vocab.TYPE;
    }
}
