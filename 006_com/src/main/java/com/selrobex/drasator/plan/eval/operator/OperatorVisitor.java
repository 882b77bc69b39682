/*
 * Declares one visit overload per kind of plan operator, for queries and updates alike, so code
 * can walk an operator tree without type checks. An Operator receives the visitor through
 * accept(OperatorVisitor). Java picks the overload from the argument's compile-time type, so the
 * call made inside accept decides which method runs. Any new abstract method added here must be
 * implemented by every visitor class.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.eval.operator.impl.PredicatePlusPathOp;
import com.selrobex.drasator.plan.eval.operator.impl.PredicateStarPathOp;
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
 * A visitor across the operators
 *
 */
public interface OperatorVisitor {

	void visit(MinusOperator theOp);

	/**
	 * A scan exposes its subject, predicate, object and context variables, its index order and its
	 * named graph ids, which a visitor can read here.
	 */
	void visit(ScanOperator theOp);

	/**
	 * Both inner and outer joins arrive here; a visitor tells them apart with isOuter and reads
	 * the join condition with getCondition.
	 */
	void visit(JoinOperator theOp);

	void visit(UnionOperator theOp);

	void visit(ProjectionOperator theOp);

	void visit(FilterOperator theOp);

	void visit(OrderByOperator theOp);

	void visit(SliceOperator theOp);

	void visit(EmptyOperator theOp);

	void visit(SingletonOperator theOp);

	void visit(GroupByOperator theOp);

	void visit(DistinctOperator distinctOperator);

	void visit(SortOperator distinctOperator);

	void visit(ReasoningOperator reasoningOperator);

	void visit(PropertyFunctionOperator reasoningOperator);

	void visit(BindOperator bindOperator);

	void visit(ValuesOperator valuesOperator);

	void visit(PropertyPathOperator propertyPathOperator);

	void visit(MaterialisationOperator op);

	void visit(IteratorOperator op);

	void visit(BGPIndexOperator bgpIndexOperator);

	void visit(DescribeOperator describeOperator);

	/**
	 * The overloads from here down to UpdateSequenceOperator take the update operators.
	 */
	void visit(AddOperator addOperator);

	void visit(MoveOperator moveOperator);

	void visit(CopyOperator copyOperator);

	void visit(ClearOperator clearOperator);

	void visit(CreateOperator createOperator);

	void visit(LoadOperator loadOperator);

	void visit(DeleteDataOperator deleteDataOperator);

	void visit(InsertDataOperator insertDataOperator);

	void visit(ModifyOperator modifyOperator);

	void visit(UpdateSequenceOperator updateSequenceOperator);

	void visit(NaryJoinOperator naryJoinOperator);

	void visit(PredicatePlusPathOp predicatePlusPathOp);

	void visit(PredicateStarPathOp predicatePlusPathOp);
}
