/*
 * Routes SPARQL service calls aimed at virtual graphs, resolving each service IRI through the
 * injected registry to decide whether a call can run, whether the graph is up and which database
 * may reach it. translate hands the body to the graph's own translate unless the body is a plain
 * scan of all triples and the graph's "import.optimize" option reads "true" (the default). In that
 * case it builds a service node whose query streams every statement from the graph's statement
 * source straight into solutions. That query's cardinality comes from the graph's triple count,
 * which is computed at most once.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;

import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VirtualGraphService implements Service {
	private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphService.class);

	/**
	 * All lookups in this class go through this registry; an IRI it does not know is treated as
	 * unusable.
	 */
	private final VirtualGraphRegistry mRegistry;

	@Inject
	public VirtualGraphService(@Named("SecuredVirtualGraphRegistry.base") final VirtualGraphRegistry theRegistry) {
		mRegistry = theRegistry;
	}

	@Override
	public boolean canEvaluate(final IRI theServiceIRI) {
		// first a direct simple check
		if (!theServiceIRI.toString().startsWith("virtual://")) {
			return false;
		}

		// Only a graph that is registered and available at this moment passes.
		final VirtualGraph aVg = mRegistry.getGraph(theServiceIRI);

		return aVg != null && aVg.isAvailable();
	}

	@Override
	public boolean supportsConstantReplacement() {
		return false;
	}

	@Override
	public boolean answersSparqlQueries() {
		return true;
	}

	@Override
	public BooleanSupplier getAvailability(IRI serviceIri) {
		ExtendedVirtualGraph aVg = mRegistry.getGraph(serviceIri);

		// The method reference re-reads availability on each call, so a graph that later goes
		// offline is seen; an unknown IRI gets a supplier that always answers false.
		return aVg == null ? () -> false : aVg::isAvailable;
	}

	@Override
	public boolean isAccessibleFrom(String database, IRI serviceIri) {
		ExtendedVirtualGraph vg = mRegistry.getGraph(serviceIri);
		if (vg == null) return false;
		String serviceDatabase = vg.getDatabase();
		// A null or "*" database opens the graph to every database; any other value must equal the
		// caller's database exactly, case included.
		return serviceDatabase == null ||
			serviceDatabase.equals("*") ||
			serviceDatabase.equals(database);
	}

	@Override
	public PlanNode translate(IRI iri, PlanNode body, IntFunction<String> varNames, boolean silent) {
		// Precondition: iri resolves to a registered graph, since aVg is dereferenced below
		// without a check.
		ExtendedVirtualGraph aVg = mRegistry.getGraph(iri);

		final int[] aSelectAllVars = isSelectAll(body);

		// Any option value other than "true" in any case, for example "false", sends the body to
		// the graph's own translation even for a select-all scan.
		if (aSelectAllVars != null && aVg.getOptions().getProperty("import.optimize", "true").equalsIgnoreCase("true")) {
			return PlanNodes.service().silent(silent).query(buildMaterializationQuery(iri, body, aVg, aSelectAllVars)).build();
		}
		else {
			return aVg.translate(iri, body, varNames, silent);
		}
	}

	private ServiceQuery buildMaterializationQuery(IRI iri, PlanNode body, ExtendedVirtualGraph vg, int[] selectAllVars) {

		// Memoized so that repeated costing calls hit estimatedTripleCount once.
		Supplier<Double> getEstimatedTripleCount = Suppliers.memoize(vg::estimatedTripleCount);

		return new PlanNodeBodyServiceQuery(iri, body) {
			@Override
			public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
				try {
					// Each solution holds the three variables from selectAllVars, filled in
					// subject, predicate, object order from the statements of the graph's source
					// for the current mappings.
					return new StatementToSolutionIterator(theContext.getMappings(), theContext.getSolutionFactory().variables(Ints.asList(selectAllVars)).newSolution(), vg.getStatementSource(theContext.getMappings()).statements(),
					                                       selectAllVars);
				} catch (Exception theE) {
					// Any failure while opening the source reaches the plan as an
					// OperatorException.
					throw new OperatorException(theE);
				}
			}

			@Override
			public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
				return noopBuilder(this);
			}

			@Override
			public Cardinality estimateCardinality(Costs.CostingContext theCostingContext) {
				// The whole graph's triple count is only an estimate, hence the POSSIBLY_OFF
				// accuracy.
				return Cardinality.of(getEstimatedTripleCount.get(), Accuracy.POSSIBLY_OFF);
			}

			@Override
			public String explain(PlanVarInfo theVarInfo) {
				return String.format("VirtualGraphImport<virtual://%s>", vg.getName());
			}

			@Override
			public boolean isClosed() {
				// Checked on every call, so the query becomes closed as soon as the graph stops
				// being available.
				return !vg.isAvailable();
			}

		};
	}

	@Nullable
	private int[] isSelectAll(PlanNode theNode) {
		int[] aVars;
		if (theNode instanceof ReducedPlanNode) {
			theNode = ((ReducedPlanNode) theNode).getArg();
		}

		Projection aProjection = null;
		if (theNode instanceof ProjectionPlanNode) {
			ProjectionPlanNode aProjectionNode = (ProjectionPlanNode) theNode;
			aProjection = aProjectionNode.getProjection();

			if (aProjection.isMultiplexed()) {
				return null;
			}

			theNode = aProjectionNode.getArg();
		}

		if (theNode instanceof ScopeNode) {
			ScopeNode scope = (ScopeNode) theNode;
			// A scope is unwrapped only when it has size one and exactly one scan.
			if (scope.getSize() == 1 && Iterables.size(scope.getScans()) == 1) {
				theNode = Iterables.get(scope.getScans(), 0);
			}
		}

		if (theNode instanceof ScanNode) {
			ScanNode aScan = (ScanNode) theNode;
			QueryTerm aSubj = aScan.getSubject();
			QueryTerm aPred = aScan.getPredicate();
			QueryTerm aObj = aScan.getObject();
			// The terms are compared by identity; a repeated term would constrain which triples
			// match, so the body would no longer select every triple.
			if (aSubj.isVariable() && aPred.isVariable() && aObj.isVariable() && aSubj != aPred && aSubj != aObj && aPred != aObj) {
				aVars = new int[]{ aSubj.getName(), aPred.getName(), aObj.getName() };

				if (aProjection != null) {
					// getOnlyElement requires exactly one projection group. Each element must take
					// its source from one of the three scan variables, and its target replaces
					// that position. For example, projecting ?x from ?s sets aVars[0] to ?x's id,
					// while positions that are not projected keep the scan's own ids.
					Iterable<ProjectionElement> aProjectionElements = Iterables.getOnlyElement(aProjection);
					for (ProjectionElement aProjectionElement : aProjectionElements) {
						Expression aSource = aProjectionElement.getProjectionSource();
						int aIndex = aSource.equals(aSubj) ? 0 : aSource.equals(aPred) ? 1 : aSource.equals(aObj) ? 2 : -1;
						if (aIndex == -1) {
							return null;
						}

						aVars[aIndex] = aProjectionElement.getProjectionTarget();
					}
				}

				return aVars;
			}
		}
		return null;
	}
}
