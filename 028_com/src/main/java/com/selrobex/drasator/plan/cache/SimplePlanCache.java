/*
 * Caches optimized plans under a canonical form of their unoptimized plan, so plans differing only
 * in constants other than rdf:type share one entry. Add canonicalizes both plans with one visitor;
 * lookup canonicalizes the incoming plan and, on a hit, runs that visitor in reverse over the
 * cached optimized plan to put the incoming constants back.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.common.cache.Caches;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.openrdf.model.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of a simple plan cache which replaces the distinctive constants of a plan with canonical
 * constants before caching it.
 */
public final class SimplePlanCache
implements PlanCache {

	private static final Logger LOGGER = LoggerFactory.getLogger(SimplePlanCache.class);

	// TODO: configify
	private final Map<Plan, Plan> mCache = Caches.newConcurrentCache(50, 500, 4);

	/**
	 * rdf:type is the only URI kept out of canonicalization.
	 */
	private static final Set<URI> SPECIAL_PREDICATES = Sets.newHashSet(DrasatorValueFactory.RDF.TYPE);

	@Override
	public void add(final Plan theUnoptPlan, final Plan theOptPlan) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Caching plan: {}", PlanUtil.toString(theOptPlan));
		}

		final ReplaceConstantsNodeVisitor aVisitor = new ReplaceConstantsWithExceptions(SPECIAL_PREDICATES);
        theUnoptPlan.getNode().accept(aVisitor);
		final PlanNode aUnOptRoot = aVisitor.getNode();

		// The same visitor is reused without reset, so constants shared with the unoptimized plan
		// get the same canonical terms and new ones continue the numbering.
		theOptPlan.getNode().accept(aVisitor);
		final PlanNode aOptRoot = aVisitor.getNode();
		
		addToCache(Plan.copy(theUnoptPlan, aUnOptRoot), Plan.copy(theOptPlan, aOptRoot));
	}

	@Override
	public void clear() {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Clearing {} cached plans", mCache.size());
		}

		mCache.clear();
	}

	private void addToCache(final Plan theUnOpt, final Plan theOpt) {
		mCache.put(theUnOpt, theOpt);
	}

	@Override
	public Optional<Plan> lookup(final Plan theUnoptPlan) {

		final ReplaceConstantsNodeVisitor aVisitor = new ReplaceConstantsWithExceptions(SPECIAL_PREDICATES);
		theUnoptPlan.getNode().accept(aVisitor);
		final Plan aCanonicalPlan = Plan.copy(theUnoptPlan, aVisitor.getNode());

		final Plan aOptPlan = mCache.get(aCanonicalPlan);
		
		if (aOptPlan == null) {
			return Optional.absent();
		}
		else {
			return Optional.of(restoreConstants(aOptPlan, theUnoptPlan, aVisitor));
		}
	}

	private Plan restoreConstants(final Plan theOptPlan, final Plan theUnoptPlan, final ReplaceConstantsNodeVisitor theVisitor) {
		
		// Reverse runs on the visitor that canonicalized theUnoptPlan, so cached canonical terms
		// resolve to this query's constants; var info comes from the incoming plan.
		theVisitor.setReverse(true);
		theOptPlan.getNode().accept(theVisitor);
		
		return Plan.create(theVisitor.getNode(), theUnoptPlan.getVarInfo());
	}
}
