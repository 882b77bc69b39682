package com.selrobex.drasator.plan.eval.service.list;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyFunctions;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.parser.PrePlanningQueryRewriter;
import com.google.common.base.Preconditions;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Captures pre-planning rewrite behavior to manage RDF list functions
 */
public class RdfListFunctionRewriter implements PrePlanningQueryRewriter {
	/**
	 * Implementation of the rewrite process
	 * @param thePlan the plan to rewrite
	 * @return new plan with the list functions rewritten
	 */
	@Override
	public Plan rewrite(final Plan thePlan) {
		// Every scan in the plan tree whose predicate is list:length or list:member is replaced
		// with a service node.
		return Plan.copy(thePlan, TransformingPlanNodeVisitor.transform(thePlan.getNode(), new ListFunctionReplacer()));
	}

	/**
	 * Apply rewriting rules to property functions based on their predicates
	 */
	private static class ListFunctionReplacer extends PropertyFunctions.AbstractPropertyFunctionReplacer<PlanNode> {

		public ListFunctionReplacer(){
			// Only constant predicates equal to the length or member IRI count as list property
			// functions.
			super(scanNode -> scanNode.getPredicate().isConstant()
			                  &&
			                  (ListFunctionVocabulary.LIST_LENGTH.equals(scanNode.getPredicate().getValue().value())
			                   ||
			                   ListFunctionVocabulary.LIST_MEMBER.equals(scanNode.getPredicate().getValue().value())));
		}

		@Override
		protected PlanNode transform(final ScanNode theScan) {
			// Handles scans that have no argument list. Member is built with an empty argument set
			// here.
			if(theScan.getPredicate().isConstant()) {
				if (ListFunctionVocabulary.LIST_LENGTH.equals(theScan.getPredicate().getValue().value())) {
					return constructLengthService(theScan);
				}
				else if ((ListFunctionVocabulary.LIST_MEMBER.equals(theScan.getPredicate().getValue().value()))) {
					// no optional params to handle
					return constructMemberService(theScan, Collections.emptySet());
				}
			}
			return theScan;
		}

		@Override
		protected PlanNode buildFromMatchedPredicates(final Set<ScanNode> thePropFuncScans, final Set<ScanNode> theArgListScans,
				final List<ScanNode> theNonPropFuncScans, final ScopeNode.ScopeNodeBuilder theScope) {

			// Each matched function becomes its own service joined into the scope. Length rejects
			// any argument list with an IllegalArgumentException.
			thePropFuncScans.forEach((scan) -> {
				if(ListFunctionVocabulary.LIST_LENGTH.equals(scan.getPredicate().getValue().value())) {
					// length takes no argument list
					Preconditions.checkArgument(theArgListScans.isEmpty(), "Too many arguments for list length call");
					theScope.join(constructLengthService(scan));
				}
				else if(ListFunctionVocabulary.LIST_MEMBER.equals(scan.getPredicate().getValue().value())) {
					// member has one list argument and one or two outputs
					theScope.join(constructMemberService(scan, theArgListScans));
				}
			});
			// The argument list scans and the ordinary scans stay in the scope next to the service
			// nodes.
			theScope.addScans(theArgListScans);
			theScope.addScans(theNonPropFuncScans);
			return theScope.build();
		}

		/**
		 * Create a service query for list length
		 * @param theScan the scan to transform
		 * @return the transformed service query
		 */
		private static PlanNode constructLengthService(final ScanNode theScan){
			return PlanNodes.service().query(new RdfListLengthServiceQuery(theScan)).build();
		}

		/**
		 * Create a service query for list member
		 * @param theScan the scan to transform
		 * @param theArgListScans the argument list
		 * @return the transformed service query
		 */
		private static PlanNode constructMemberService(final ScanNode theScan, final Set<ScanNode> theArgListScans){
			// A fixed synthetic subject groups the list, member and index parameter scans inside
			// the service body.
			final Constant subj = Expressions.constant(Values.iri(ListFunctionVocabulary.NS, "listMemberServiceQuery"));
			ScopeNode.ScopeNodeBuilder serviceBody = PlanNodes.scope();
			List<QueryTerm> input = PropertyFunctions.getFromScans(theArgListScans, theScan.getSubject());
			List<QueryTerm> output = PropertyFunctions.getFromScans(theArgListScans, theScan.getObject());

			// Exactly one list input is required.
			Preconditions.checkArgument(input.size() == 1, "List must be specified");
			serviceBody.addScan(PlanNodes.scan(subj, Expressions.constant(RdfListMemberServiceQuery.LIST_PARAM), input.get(0)));

			// Outputs must be the member alone, or the member and an index; any other count is
			// rejected.
			Preconditions.checkArgument(output.size() > 0 && output.size() < 3, "Incorrect number of arguments");
			serviceBody.addScan(PlanNodes.scan(subj, Expressions.constant(RdfListMemberServiceQuery.MEMBER_PARAM), output.get(0)));

			if(output.size() > 1){
				QueryTerm indexTerm = output.get(1);
				// Only a constant index is checked, and it must be an integer-typed literal. A
				// variable index is passed through unchecked.
				if(indexTerm.isConstant()) {
					Preconditions.checkArgument(indexTerm.getValue().value() instanceof Literal, "List index must be a literal");
					Preconditions.checkArgument(EvalUtil.isIntegerDatatype(((Literal) indexTerm.getValue().value()).datatype()), "List index must integer or long");
				}
				serviceBody.addScan(PlanNodes.scan(subj, Expressions.constant(RdfListMemberServiceQuery.INDEX_PARAM), indexTerm));
			}

			return PlanNodes.service()
			                .query(new RdfListMemberServiceQuery(serviceBody.build()))
			                .build();
		}
	}


}
