/*
 * Wraps a QueryInfo as a QueryEvent that carries a parsed Plan and the SPARQL query type, and
 * passes every descriptive getter through to the wrapped info. There are two factories.
 * toQueryEvent reuses a plan already attached to the info. createQueryEvent first tries the info's
 * rendered plan. Failing that, it parses the query text itself and asks a caller-supplied explain
 * function for an optimized plan of a query derived from it. parse is the shared step that picks
 * update or query parsing.
 */
package com.drasator.metrics;

import com.selrobex.common.base.Progress;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.AbstractQueryInfo;
import com.selrobex.drasator.ExplainableQueryInfo;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryInfoWithPlan;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanParser;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.parser.QueryParser;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.selrobex.drasator.plan.util.ReplacePlanNode;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.process.ProcessInfo;
import com.drasator.stark.Namespaces;

import java.util.Iterator;
import java.util.Optional;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standard QueryEvent implementation
 */
public final class QueryEventImpl extends AbstractQueryInfo implements QueryEvent {
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryEventImpl.class);
	private final QueryInfo mInfo;
	private final Plan mPlan;
	private final SPARQLUtil.QueryType mType;

	public QueryEventImpl(final QueryInfo theInfo, final Plan thePlan, final SPARQLUtil.QueryType theType) {
		mInfo = theInfo;
		mPlan = thePlan;
		mType = theType;
	}

	/**
	 * Only infos implementing QueryInfoWithPlan produce an event; when that info has no plan, the
	 * event is still returned, with a null plan.
	 */
	public static Optional<QueryEvent> toQueryEvent(QueryInfo theQueryEvent) {
		if (theQueryEvent instanceof QueryInfoWithPlan) {
			Plan aPlan = ((QueryInfoWithPlan) theQueryEvent).plan().orElse(null);
			return Optional.of(new QueryEventImpl(theQueryEvent, aPlan, SPARQLUtil.getType(theQueryEvent.getQuery())));
		}
		return Optional.empty();
	}

	/**
	 * Fills aPlan in up to three tries, each used only when the earlier ones gave nothing: parse
	 * the info's rendered plan, parse the raw query, then parse the explain function's output. A
	 * failed raw-query parse returns empty. Failures in the first and last tries are swallowed, so
	 * the previous plan is kept.
	 */
	public static Optional<QueryEvent> createQueryEvent(QueryInfo theQueryEvent, Namespaces theNamespaces, BiFunction<String, SPARQLUtil.QueryType, String> theExplainFunction) {
		// Base IRI handed to the query parser when it parses the raw query text.
		String aBase = "tag:drasator:api:";

		// The same PlanParser reads both the rendered plan and the explain function's output.
		PlanParser aPlanParser = new PlanParser(null, theNamespaces);
		String aQuery = theQueryEvent.getQuery();
		SPARQLUtil.QueryType aType = SPARQLUtil.getType(aQuery);

		Plan aPlan = null;

		// Any RuntimeException while reading the rendered plan is discarded so the fallback below
		// runs.
		if (theQueryEvent instanceof ExplainableQueryInfo) {
			try {

				Optional<String> q = theQueryEvent.getRenderedPlan();
				if (q.isPresent()) {
					// this query event has an explanation for it
					aPlan = aPlanParser.parse(q.get());
				}
			}
			catch (RuntimeException ignore) {}
		}

		if (aPlan == null) {
			// this query info either doesn't have a render plan or the render plan didn't parse
			try {
				QueryParser aParser = new QueryParserImpl(theNamespaces);
				aPlan = parse(aParser, aQuery, aBase);
			}
			catch (RuntimeException e) {
				LOGGER.warn("Unable to parse original query string", e);
				return Optional.empty();
			}

			// By default the raw query text is what gets explained; the branches below may replace
			// it with a rendered SELECT or with null.
			String aQueryToExplain = aQuery;

			// Construct is best effort for now
			if (aType != SPARQLUtil.QueryType.GRAPH || PlanNodes.find(aPlan.getNode(), DescribePlanNode.class::isInstance).isPresent()) {
				// Reached for any non-GRAPH query, or a GRAPH query containing a describe node; of
				// these only updates are rewritten, and all others keep the original text.
				if (aType == SPARQLUtil.QueryType.UPDATE) {
					// only a single modify update is explained, using its where clause
					UpdateSequencePlanNode aNode = (UpdateSequencePlanNode) aPlan.getNode();
					Iterable<UpdatePlanNode> aUpdates = aNode.getUpdates();
					Iterator<UpdatePlanNode> aIter = aUpdates.iterator();
					UpdatePlanNode aUpdate = aIter.next();
					// Null marks the update as not explainable unless the single-modify case below
					// sets a query.
					aQueryToExplain = null;
					// A sequence holding two or more updates is left unexplained, as is a single
					// update that is not a ModifyPlanNode.
					if (!aIter.hasNext()) {
						if (aUpdate instanceof ModifyPlanNode) {
							ModifyPlanNode aModify = (ModifyPlanNode) aUpdate;
							// Renders the modify's WHERE pattern as a SELECT projecting all of its
							// assured variables, built on a copy of the plan with that projection
							// as the root.
							aQueryToExplain = SPARQLRenderer.renderSelect(Plan.copy(aPlan,
							                                                        PlanNodes.projection(Projection.of(aModify.getWhere().getAssuredVars()), aModify.getWhere())));
						}
					}

				}
			}
			else {
				// if this query is a describe query, we don't have concise-bounded
				// descriptions in the plan and find them in the plan is rather
				// tricky. So we just leave it alone for now.

				// if we have a construct query then find the project and change it to be a full project
				// of the assured vars
				Optional<PlanNode> aProj = PlanNodes.find(aPlan.getNode(), ProjectionPlanNode.class::isInstance);
				// For a GRAPH query without a describe node, the first projection found is swapped
				// for one over all assured variables of its argument; if none is found, the raw
				// query text is explained instead.
				if (aProj.isPresent()) {
					ProjectionPlanNode aNode = (ProjectionPlanNode) aProj.get();
					Projection aNewProj = Projection.of(aNode.getArg().getAssuredVars());
					PlanNode aNewProjNode = PlanNodes.projection(aNewProj, aNode.getArg());
					PlanNode aPlanRoot = ReplacePlanNode.replace(aPlan.getNode(), aNode, aNewProjNode);
					aQueryToExplain = SPARQLRenderer.renderSelect(Plan.copy(aPlan, aPlanRoot));
				}
			}

			// note that even if we were unable to get a plan for some reason we still log the original query but just warn
			// and continue on
			try {
				// Null can only come from the update branch above.
				if (aQueryToExplain == null) {
					LOGGER.warn("Unsupported or unparseable query type");
				}
				else {
					// On success the explained plan replaces the one parsed from the raw query; on
					// failure the parsed plan stays and the event is still built.
					aPlan = aPlanParser.parse(theExplainFunction.apply(aQueryToExplain, aType));
				}
			}
			catch (RuntimeException e) {
				LOGGER.debug("Unable to associate full Plan with query event, cardinality and the exact optimized plan will not be available.",
				             e);
			}
		}

		if (aPlan != null) {
			return Optional.of(new QueryEventImpl(theQueryEvent, aPlan, aType));
		}
		else {
			return Optional.empty();
		}
	}

	/**
	 * PATH queries are rejected before any parsing. PlanException is rewrapped as
	 * QueryParseException so that callers see one exception type. Because this method declares no
	 * throws clause, both exception types are unchecked, which is why createQueryEvent's
	 * RuntimeException handler catches them.
	 */
	public static Plan parse(QueryParser theParser, String theQuery, String theBase) {
		SPARQLUtil.QueryType aType = SPARQLUtil.getType(theQuery);

		final Plan aPlan;

		if (aType == SPARQLUtil.QueryType.PATH) {
			throw new RuntimeException("Property Paths are not currently supported by PlanParser");
		}
		try {
			aPlan = aType == SPARQLUtil.QueryType.UPDATE ? theParser.parseUpdate(theQuery, theBase) : theParser.parseQuery(theQuery, theBase);
		}
		catch (QueryParseException | PlanException e) {
			LOGGER.debug("Failed to parse plan string", e);
			// a plan failure of the parser is a parse failure of the query here
			throw e instanceof QueryParseException ? (QueryParseException) e : new QueryParseException(e.getMessage(), e);
		}
		return aPlan;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getReasoningSchema() {
		return mInfo.getReasoningSchema();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getQueryType() {
		return mInfo.getQueryType();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SPARQLUtil.QueryType type() {
		return mType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKernelID() {
		return mInfo.getKernelID();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getID() {
		return mInfo.getID();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getQuery() {
		return mInfo.getQuery();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDBName() {
		return mInfo.getDBName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUser() {
		return mInfo.getUser();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isReasoningEnabled() {
		return mInfo.isReasoningEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getStartTime() {
		return mInfo.getStartTime();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getEndTime() {
		return mInfo.getEndTime();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getTimeout() {
		return mInfo.getTimeout();
	}

	@Override
	public long getPreExecutionTime() {
		return mInfo.getPreExecutionTime();
	}

	@Override
	public Plan plan() {
		return mPlan;
	}

	@Override
	public Optional<String> getRenderedPlan() {
		// Always empty, so an event never offers a rendered plan even when the wrapped info has
		// one.
		return Optional.empty();
	}

	@Override
	public QueryInfo.Status getStatus() {
		// A RUNNING status from the wrapped info is reported as FINISHED; every other status
		// passes through, and getProcessStatus converts this mapped value.
		return mInfo.getStatus() == QueryInfo.Status.RUNNING ? QueryInfo.Status.FINISHED : mInfo.getStatus();
	}

	public ProcessInfo.Status getProcessStatus() {
		return getStatus().toProcessStatus();
	}

	public long getExecutionTime() {
		// Difference of the wrapped end and start times, in their own units; for example, start
		// 1000 and end 1250 give 250.
		return getEndTime() - getStartTime();
	}

	@Override
	public Optional<Progress> progress() {
		return mInfo.progress();
	}

}
