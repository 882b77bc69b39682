/*
 * Turns one triples map into a single SQL query, plus value generators that turn each result row
 * into statements. The constructor creates one JDBC statement on the given connection, and every
 * processMapping call runs its query on that statement. Under JDBC, running a new query on a
 * statement closes its previous result set, so a caller must finish reading one mapping's rows
 * before asking for the next. close releases the statement and then the connection, logging
 * failures so the connection is still closed when closing the statement fails.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.VirtualGraphIterator;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.calcite.VegaRelToSqlConverter;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.sql.SqlNode;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MaterializationContext for RDBMS backed virtual graphs.
 */
class RdbmsMaterializationContext extends VirtualGraphIterator.MaterializationContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(RdbmsMaterializationContext.class);

    private final Connection mConn;
    private final Statement mStmt;
    private final boolean mCharsetHandling;

    protected RdbmsMaterializationContext(MappingDictionary dict, boolean charsetHandling, boolean percentEncode, String baseUri, VegaSqlDialect dialect, Connection conn) throws SQLException {
        super(dict, new ValueGeneratorFactory.ValueGeneratorFactoryImpl(), percentEncode, baseUri, dialect);
        mConn = conn;
        // The statement belongs to this context and stays open across mappings until close is
        // called.
        mStmt = dialect.createJdbcStatement(mConn);
        mCharsetHandling = charsetHandling;
    }

    private String renderQuery(RelQuery query) {
        // A new converter is built on each call from the dialect and the charset flag, so no
        // converter state carries over between queries.
        VegaRelToSqlConverter aSqlConverter = new VegaRelToSqlConverter(mDialect, mCharsetHandling);
        // The relational node is visited as the root child and wrapped into a complete statement
        // before it is printed in the dialect's Calcite form.
        SqlNode aSqlNode = aSqlConverter.visitChild(0, query.getRelNode()).asStatement();
        return aSqlNode.toSqlString(mDialect.getCalciteDialect()).getSql();
    }

    @Override
    public Pair<List<ValueGenerator[]>, ResultSet> processMapping(TriplesMap triplesMap) throws SQLException {
        List<ValueGenerator[]> statementGenerators = new ArrayList<>();

        // The subject is always variable 0, because the counter starts at 0 and the subject map is
        // bound before any predicate or object.
        final int SUBJ_VAR = 0;

        // A MutableInt is used because the reduce lambda below cannot reassign a local int; each
        // getAndIncrement hands out the next free variable number.
        MutableInt varNum = new MutableInt(0);
        RelQuery query = triplesMap.getQuery()
                                   .bind(varNum.getAndIncrement(), triplesMap.getSubjectMap(), true)
                                   .get();

        // With two predicate-object entries, the pairs are (1,2) and (3,4). They sit in a HashSet,
        // so the generator arrays need not follow the order of the entries.
        Set<Pair<Integer, Integer>> poPairs = new HashSet<>();
        query = triplesMap.getPredicateObjectMaps()
                          .entries()
                          .stream()
                          .reduce(query, (q, e) -> {
                              int p = varNum.getAndIncrement();
                              int o = varNum.getAndIncrement();
                              poPairs.add(Pair.create(p, o));
                              // The predicate is bound before the object in the same step, which
                              // keeps each pair of variable numbers matched to its own entry.
                              return q.bind(p, e.getKey(), true)
                                      .get()
                                      .bind(o, e.getValue(), true)
                                      .get();
                          }, Functional.throwingCombiner());

        // The bindings are taken from the final query, so they hold every variable bound above.
        ImmutableMap<Integer, TermMap> varBindings = query.getVarBindings();
        // One subject generator is shared by every statement array, because all triples from a row
        // have the same subject.
        ValueGenerator subj = createValueGenerator(varBindings.get(SUBJ_VAR));

        poPairs.forEach(Pair.pairBiConsumer((predVar, objVar) -> statementGenerators.add(new ValueGenerator[]{
                subj, createValueGenerator(varBindings.get(predVar)), createValueGenerator(varBindings.get(objVar))
        })));

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Mappings:");
            statementGenerators.forEach(v -> LOGGER.debug(Arrays.toString(v)));
        }

        String aSQL = renderQuery(query);
        LOGGER.debug("Generated query: {}", aSQL);

        // The caller receives the live result set and reads it alongside the generator arrays, one
        // array per predicate-object pair.
        return Pair.create(statementGenerators, mStmt.executeQuery(aSQL));
    }

    @Override
    public void close() throws Exception {
        try {
            mStmt.close();
        }
        catch (Exception e) {
            LOGGER.warn("Exception closing statement", e);
        }
        try {
            mConn.close();
        }
        catch (Exception e) {
            LOGGER.warn("Exception closing connection", e);
        }
    }
}
