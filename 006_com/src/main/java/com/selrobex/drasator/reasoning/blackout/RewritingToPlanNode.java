package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.RewritingResult;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>Util class which translates conjunctive queries representing canonical query rewritings
 * into query plans. This class is used by Blackout in order to materialize query
 * rewritings into queries that can be evaluated over a Drasator DB instance.</p>
 *    
 */
final class RewritingToPlanNode {
	
	private final RewritingToPlanNodeContext mState;
	
	/**
	 * Creates a new RewritingToPlanNode with the given parameters. 
	 * @param theVarInfo PlanVarInfo for the current transformation.
	 * @param theReader The Drasator reader for performing IO over the DB instance.
	 * @param theFilteredValues The IDs for the entities in the RDF graph marked as equal to other entities which may not appear in the result set for the current transformation.
	 */
	RewritingToPlanNode(PlanVarInfo theVarInfo, IndexReader theReader, LongSet theFilteredValues){
		// One context serves every call, so its variable builder keeps handing out unique names
		// across transformations.
		mState = new RewritingToPlanNodeContext(theVarInfo, theReader, theFilteredValues);
	}

	/**
	 * Creates an {@link PlanNode} representing the given query by entailment {@code theRewritingResult}.
	 * @param theRewritingResult The query rewriting representing the input query by entailment.
	 * @param theDistinguishedVariables The distinguished query variables in the SPARQL query.
	 * @param theContexts The context {@linkplain QueryTerm} indexes and NG URI values if 
     * it is an auditing query and empty otherwise
	 * @return a PlanNode representing the given query by entailment {@code theRewritingResult}.
	 * @throws DrasatorException
	 */
	PlanNode transform(RewritingResult theRewritingResult, 
			List<QueryTerm> theDistinguishedVariables,
			Pair<QueryTerm,List<Long>> theContexts) throws DrasatorException{
		// A single instance is reused for all clauses. It resets its per-clause cache and head
		// mapping at each transform.
		QueryToPlanNode aQueryClauseToPlanNode = new QueryToPlanNode(mState, theDistinguishedVariables, theContexts, theRewritingResult);
		// Clauses are ordered by similarity before conversion. The union's branches follow that
		// order, and createBalancedUnion nests them as a balanced tree.
		Iterable<Clause> aClauses = ClauseSorter.sortBySimilarity(theRewritingResult.getUCQ());
        List<PlanNode> aPlanNodes = Lists.newArrayList();
        for(Clause clause : aClauses){
            aPlanNodes.add(aQueryClauseToPlanNode.transform(clause));
        }
        return RewritingToPlanNodeUtils.createBalancedUnion(aPlanNodes);
 	}
}
