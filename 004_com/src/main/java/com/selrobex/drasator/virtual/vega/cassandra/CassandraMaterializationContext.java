/*
 * Turns one triples map into a single Cassandra query, plus one array of subject, predicate and
 * object value generators for each predicate-object pair. processMapping binds the subject and
 * every predicate-object term map to numbered variables of the mapping's relational query, builds
 * the generators from the resulting bindings, then runs the query through CassandraQuery with
 * filtering disabled. The result set and generators are returned together so the caller can
 * produce statements row by row.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.VirtualGraphIterator;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.datastax.driver.core.Session;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableInt;

public class CassandraMaterializationContext extends VirtualGraphIterator.MaterializationContext {

    private final RelBuilderContext mRelBuilderContext;
    private final Session mCassandraSession;

    CassandraMaterializationContext(RelBuilderContext relBuilderContext, MappingDictionary dict, boolean percentEncode, String baseUri, Session cassandraSession) {
        super(dict,
              new ValueGeneratorFactory.ValueGeneratorFactoryImpl(),
              percentEncode,
              baseUri,
              VegaCassandraDialect.INSTANCE
        );

        mRelBuilderContext = relBuilderContext;
        mCassandraSession = cassandraSession;
    }

    @Override
    public void close() {
        // the session is closed by its owner
    }

    @Override
    public Pair<List<ValueGenerator[]>, ResultSet> processMapping(TriplesMap triplesMap) {
        final List<ValueGenerator[]> statementGenerators = new ArrayList<>();
        final int SUBJ_VAR = 0;
        // Variables are numbered in binding order: the subject takes 0 and each predicate-object
        // entry takes the next two, so with two entries the pairs are (1,2) and (3,4).
        final MutableInt varNum = new MutableInt(0);

        RelQuery query = triplesMap.getQuery().bind(varNum.getAndIncrement(), triplesMap.getSubjectMap(),
                                                    true).get();

        final Set<Pair<Integer, Integer>> poPairs = new HashSet<>();
        // The reduce runs on a sequential stream, so the combiner is not invoked; each step binds
        // the predicate map and then the object map onto the query from the previous step.
        query = triplesMap.getPredicateObjectMaps()
                          .entries()
                          .stream()
                          .reduce(query, (q, e) -> {
                              final int p = varNum.getAndIncrement();
                              final int o = varNum.getAndIncrement();

                              poPairs.add(Pair.create(p, o));

                              return q.bind(p, e.getKey(), true).get()
                                      .bind(o, e.getValue(), true).get();
                          }, Functional.throwingCombiner());

        final ImmutableMap<Integer, TermMap> varBindings = query.getVarBindings();
        final ValueGenerator subj = createValueGenerator(varBindings.get(SUBJ_VAR));
        // This iterates a HashSet, so the generator arrays need not follow the order of the
        // mapping's entries; every array shares the one subject generator.
        poPairs.forEach(Pair.pairBiConsumer((predVar, objVar) -> statementGenerators.add(
                new ValueGenerator[]{
                        subj,
                        createValueGenerator(varBindings.get(predVar)),
                        createValueGenerator(varBindings.get(objVar))
                }))
        );

        // Only the subject is required, so the null filter drops rows whose subject fields are
        // null and keeps rows with null predicate or object fields.
        final ImmutableSet<Integer> assuredVars = ImmutableSet.of(SUBJ_VAR);

        final RelQuery newQuery = new SimpleRelQuery(mRelBuilderContext,
                                                     query.getRelNode(),
                                                     varBindings);

        return Pair.create(statementGenerators, new CassandraQuery(mCassandraSession, assuredVars, newQuery, false).execute());
    }
}
