/*
 * Declares one visit overload for each operator type, so a visitor can handle query operators,
 * update operators from the update package, the n-ary join and the service operator separately.
 * Operator.accept takes the visitor that walks a tree. None of these methods has a default body,
 * so adding an operator type here forces every implementing class, including BaseOperatorVisitor,
 * to add a matching method.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.eval.operator.service.ServiceOperator;
import com.selrobex.drasator.plan.eval.operator.update.AddOperator;
import com.selrobex.drasator.plan.eval.operator.update.ClearOperator;
import com.selrobex.drasator.plan.eval.operator.update.CopyOperator;
import com.selrobex.drasator.plan.eval.operator.update.CreateOperator;
import com.selrobex.drasator.plan.eval.operator.update.DeleteDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.InsertDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.LoadOperator;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.eval.operator.update.MoveOperator;
import com.selrobex.drasator.plan.eval.operator.update.UpdateSequenceOperator;

/**
 * Every method returns void, so a visitor keeps any result it computes in its own state.
 */
public interface OperatorVisitor {
	/**
	 * MinusOperator, JoinOperator and UnionOperator are BinaryOperators, each with a left and a
	 * right argument.
	 */
	void visit(MinusOperator theMinusOperator);

	void visit(ScanOperator theAccessOperator);

	void visit(JoinOperator theJoinOperator);

	void visit(UnionOperator theUnionOperator);

	/**
	 * Projection, filter, order-by, slice, group-by, distinct, sort, reasoning, bind, unnest,
	 * materialisation and service operators are UnaryOperators with a single argument.
	 */
	void visit(ProjectionOperator theProjectionOperator);

	void visit(FilterOperator theFilterOperator);

	void visit(OrderByOperator theOrderByOperator);

	void visit(SliceOperator theLimitOperator);

	/**
	 * Empty and singleton operators have no child operators reachable through the unary, binary or
	 * n-ary interfaces.
	 */
	void visit(EmptyOperator theEmptyOperator);

	void visit(SingletonOperator theSingletonOperator);

	void visit(GroupByOperator theGroupByOperator);

	void visit(DistinctOperator theDistinctOperator);

	void visit(SortOperator theSortOperator);

	void visit(ReasoningOperator theReasoningOperator);

	void visit(PropertyFunctionOperator thePropertyFunctionOperator);

	void visit(BindOperator theExtendOperator);

	void visit(UnnestOperator theUnnestOperator);

	void visit(ValuesOperator theValuesOperator);

	void visit(PathOperator thePathOperator);

	void visit(PropertyPathOperator thePredicatePathOperator);

	void visit(MaterialisationOperator theMaterilisationOperator);

	void visit(IteratorOperator theIteratorOperator);

	void visit(BGPIndexOperator theBGPIndexOperator);

	void visit(DescribeOperator theDescribeOperator);

	/**
	 * Update operators from here to UpdateSequenceOperator come from the update package.
	 */
	void visit(AddOperator theAddOperator);

	void visit(MoveOperator theMoveOperator);

	void visit(CopyOperator theCopyOperator);

	void visit(ClearOperator theClearOperator);

	void visit(CreateOperator theCreateOperator);

	void visit(LoadOperator theLoadOperator);

	void visit(DeleteDataOperator theDeleteDataOperator);

	void visit(InsertDataOperator theInsertDataOperator);

	void visit(ModifyOperator theModifyOperator);

	void visit(UpdateSequenceOperator theUpdateSequenceOperator);

	/**
	 * NaryJoinOperator is an NaryOperator, which holds an array of operands of any length.
	 */
	void visit(NaryJoinOperator naryJoinOperator);

	void visit(ServiceOperator theServiceOperator);
}
