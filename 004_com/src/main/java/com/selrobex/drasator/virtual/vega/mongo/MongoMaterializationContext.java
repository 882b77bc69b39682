/*
 * Materialises triples maps over MongoDB: for each map it builds one generator triple per
 * predicate-object entry and pairs the list with the rows from running the map's relation as a
 * MongoDB query.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.VirtualGraphIterator;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.mongodb.client.MongoDatabase;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

class MongoMaterializationContext extends VirtualGraphIterator.MaterializationContext {

	private final MongoDatabase mMongoClient;

	public MongoMaterializationContext(MappingDictionary dict,
									   boolean encodePath,
									   String baseURI,
									   MongoDatabase mongoClient) {
		super(dict,
			new MongoValueGeneratorFactory(),
			encodePath,
			baseURI,
			VegaSqlDialect.getDefault()
		);
		mMongoClient = mongoClient;
	}

	/**
	 * No-op; the MongoDatabase passed in is not closed here.
	 */
	@Override
	public void close() {
	}

	@Override
	public Pair<List<ValueGenerator[]>, ResultSet> processMapping(TriplesMap triplesMap) {
		List<ValueGenerator[]> statementGenerators = new ArrayList<>();
		// The subject generator is created once and shared by every triple of the map.
		ValueGenerator s = createValueGenerator(triplesMap.getSubjectMap());

		triplesMap.getPredicateObjectMaps().entries().forEach(e -> {
			ValueGenerator[] tripleGenerator = new ValueGenerator[3];
			tripleGenerator[0] = s;
			tripleGenerator[1] = createValueGenerator(e.getKey());
			tripleGenerator[2] = createValueGenerator(e.getValue());
			statementGenerators.add(tripleGenerator);
		});

		// The query runs as soon as processMapping is called, and its DocumentFlatteningResultSet
		// is returned as the JDBC result set.
		return Pair.create(
			statementGenerators,
			new MongoQuery(mMongoClient, triplesMap.getQuery().getRelNode()).execute()
		);
	}
}
