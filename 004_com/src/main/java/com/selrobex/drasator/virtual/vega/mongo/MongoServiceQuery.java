/*
 * Exposes one relational query over MongoDB as a service node in a query plan. It reports the
 * query's variables and estimates its row count once from Calcite metadata. Evaluation pushes
 * bindings from the join argument into the relation and runs each resulting query through
 * MongoQuery. Equality and hashing use only the database name and the relational query.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.ExplainFormat;
import com.selrobex.drasator.virtual.vega.JdbcResultSetToSolutionIterator;
import com.selrobex.drasator.virtual.vega.PushBindings;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.mongodb.client.MongoDatabase;
import com.drasator.stark.IRI;

import java.util.Collections;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A self-contained {@link ServiceQuery} for the MongoDB Calcite adapter
 */
public class MongoServiceQuery extends ServiceQuery {

	private static final Logger LOGGER = LoggerFactory.getLogger(MongoServiceQuery.class);

	private final MongoDatabase mMongoClient;
	private final RelQuery mRelQuery;
	private final Cardinality mCardinality;
	private final RelBuilderContext mRelBldCtx;
	private final ExplainFormat mExplainFormat;
	private final boolean mPercentEncode;
	private final String mBaseUri;

    public MongoServiceQuery(IRI serviceIri, RelBuilderContext relBldCtx, MongoDatabase mongoClient, RelQuery relQuery,
                             ExplainFormat explainFormat, boolean percentEncode, String baseUri) {
		super(serviceIri);
		mMongoClient = mongoClient;
		mRelQuery = relQuery;
		mRelBldCtx = relBldCtx;
		// The row count is computed once here and reused by explain and both estimates.
		mCardinality = Cardinality.of(mRelBldCtx.metadataQuery(mq -> mq.getRowCount(mRelQuery.getRelNode())));
		mExplainFormat = explainFormat;
		mPercentEncode = percentEncode;
		mBaseUri = baseUri;
	}

	public boolean isBodySparqlQuery() {
		return true;
	}

	public boolean supportsJoinArgument() {
		return true;
	}

	/**
	 * Every variable the relation binds is reported as always bound, the same set as getAllVars.
	 */
	public ImmutableSet<Integer> getAssuredVars() {
		return getAllVars();
	}

	public ImmutableSet<Integer> getAllVars() {
		return ImmutableSet.copyOf(mRelQuery.getVarBindings().keySet());
	}

	public SolutionIterator evaluate(ExecutionContext execCtx, Operator arg, PlanVarInfo varInfo) throws OperatorException {
		// PushBindings turns mRelQuery and the argument into operators that each run one query,
		// and their solutions are concatenated; closing the returned iterator closes the
		// concatenation.
		Iterator<Operator> evalQueries = new PushBindings(mRelBldCtx, q -> executeQuery(q, execCtx))
			.buildEvalIterator(mRelQuery, arg, execCtx);
		CloseableIterator<Solution> source = CloseableIterator.concat(evalQueries);
		return SolutionIterator.of(source, SortType.UNSORTED, source::close);
	}

	private SolutionIterator<Solution> executeQuery(RelQuery query, ExecutionContext context) {
		// The close action is a no-op, and generators are built from the query's variable bindings
		// and the context mappings.
		return new JdbcResultSetToSolutionIterator(context, () -> {},
			new MongoQuery(mMongoClient, query.getRelNode()).execute(),
			ValueGeneratorFactory.getBindingValueGenerators(query, context.getMappings(),
				VegaSqlDialect.getDefault(), new MongoValueGeneratorFactory(), mPercentEncode, mBaseUri)
		);
	}

	public String explain(final PlanVarInfo varInfo) {
		String explainBody;
		switch (mExplainFormat) {
			case REL_QUERY:
				explainBody = mRelQuery.toString();
				break;
			case NATIVE_QUERY:
				// The native form shows the aggregation stages joined by commas and newlines.
				explainBody = getNativeExplainString();
				break;
			default:
				throw new UnsupportedOperationException("Unsupported explain format: " + mExplainFormat);
		}
		// The cardinality is truncated to an int in the header, for example
		// VirtualGraphMongoDB<svc> [#1500] followed by the indented body.
		return String.format("VirtualGraphMongoDB<%s> [#%d] {\n%s\n}", serviceTerm(), (int) mCardinality.value(),
			Strings2.indentMultiline(explainBody, "   "));
	}

	private String getNativeExplainString() {
		RelToMongoConverter relToMongo = new RelToMongoConverter();
		// The converter is applied as a visitor over the relation to collect its stages.
		mRelQuery.getRelNode().accept(relToMongo);
		return Joiner.on(",\n").join(relToMongo.getAggregationStages());
	}

	public Cardinality estimateCardinality(final Costs.CostingContext theCostingContext) {
		return mCardinality;
	}

	public Cardinality estimateJoinCardinality(final Costs.CostingContext theCostingContext, final PlanNode joined, final int joinKey) {
		// With 100 joined rows and 1000 here the base is 100; it stays 100 if the join key is
		// distinct in this relation, otherwise it doubles to 200, and both cases are marked
		// POSSIBLY_OFF.
		double aMin = Math.min(joined.getCardinality().value(), mCardinality.value());
		if (mRelQuery.solutionsDistinctForVars(Collections.singleton(joinKey))) {
			return Cardinality.of(aMin, Accuracy.POSSIBLY_OFF);
		} else {
			return Cardinality.of(aMin * 2, Accuracy.POSSIBLY_OFF);
		}
	}

	@Override
	public int hashCode() {
		// Uses the same two values as equals, so equal nodes hash alike.
		return mMongoClient.getName().hashCode() ^ mRelQuery.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof MongoServiceQuery) {
			MongoServiceQuery node = (MongoServiceQuery) obj;
			return mMongoClient.getName().equals(node.mMongoClient.getName())
				&& mRelQuery.equals(node.mRelQuery);
		}
		return false;
	}

	@Override
	public String toString() {
		return "MongoServiceQuery.relQuery=" + mRelQuery;
	}
}
