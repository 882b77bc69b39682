/*
 * Declares a visitor with one visit overload per operator interface. The overloads cover query
 * operators such as scans, joins, filters, paths, values and services, as well as update operators
 * such as ADD, LOAD and MODIFY. Operator.accept is the entry point through which an operator
 * reaches its overload, so adding a new operator interface means adding an overload here and
 * implementing it in every visitor.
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

public interface OperatorVisitor {
	void visit(MinusOperator theOperator);

	void visit(ScanOperator theOperator);

	void visit(JoinOperator theOperator);

	void visit(UnionOperator theOperator);

	void visit(ProjectionOperator theOperator);

	void visit(FilterOperator theOperator);

	void visit(OrderByOperator theOperator);

	void visit(SliceOperator theOperator);

	void visit(EmptyOperator theOperator);

	void visit(SingletonOperator theOperator);

	void visit(GroupByOperator theOperator);

	void visit(DistinctOperator theOperator);

	void visit(SortOperator theOperator);

    void visit(ReasoningOperator theOperator);

	void visit(PropertyFunctionOperator theOperator);

	void visit(BindOperator theOperator);

	void visit(ValuesOperator theOperator);

    void visit(PathOperator theOperator);

    void visit(PropertyPathOperator theOperator);

	/**
	 * Both materialisation and reuse modes arrive through this overload, and an implementation
	 * tells them apart with getMode.
	 */
	void visit(MaterialisationOperator theOperator);

	void visit(IteratorOperator theOperator);

    void visit(BGPIndexOperator theOperator);

    void visit(DescribeOperator theOperator);

	/**
	 * The overloads from here through UpdateSequenceOperator take the operators of the update
	 * package.
	 */
	void visit(AddOperator theOperator);

	void visit(MoveOperator theOperator);

	void visit(CopyOperator theOperator);

	void visit(ClearOperator theOperator);

	void visit(CreateOperator theOperator);

	void visit(LoadOperator theOperator);

    void visit(DeleteDataOperator theOperator);

	void visit(InsertDataOperator theOperator);

	void visit(ModifyOperator theOperator);

	void visit(UpdateSequenceOperator theOperator);

    /**
     * This overload is separate from the JoinOperator one; it receives operators that join all
     * their operands on a single key variable.
     */
    void visit(NaryJoinOperator theOperator);

	void visit(ServiceOperator theOperator);

    void visit(UnnestOperator theOperator);
}
