package com.selrobex.drasator.virtual.vega.calcite;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.BiRel;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.type.RelDataType;

/**
 * Customized rel node for queries of the following nature:
 * <table_expr> <table_expr_name>:
 *              { <select_query> }
 * <body>       <statement> (one will usually make use of
 *              <table_expr_name> in body).
 *
 * Example of a table expression query.
 * with cte1 as (
 *      select n_name from NATION where n_comment like '%aba%'
 *          ),
 * cte2 as (
 *      select n_name from NATION where n_comment like '%abc%'
 *          )
 * select * from NATION where n_name in (select * from cte1) and n_name in
 * (select * from cte2)
 */
public class TableExpressionQuery extends BiRel {

    private String mTableExprName;
    private List<String> mTableExprFields;
    private RelNode mTableExpr;
    private RelNode mBody;

    public TableExpressionQuery(final RelNode tableExpr, final String name, final List<String> fields) {
        // The right input stays null until setBody is called. The row type and inputs depend on
        // the body being set.
        super(tableExpr.getCluster(), RelTraitSet.createEmpty(), tableExpr, null);
        mTableExpr = tableExpr;
        mTableExprName = name;
        mTableExprFields = fields;
    }

    /**
     * Keeps the BiRel right input, mBody and the row type in step.
     */
    public void setBody(final RelNode newBody) {
        right = newBody;
        mBody = newBody;
        rowType = newBody.getRowType();
    }

    public String getTableExprName() {
        return mTableExprName;
    }

    public List<String> getTableExprFields() {
        return mTableExprFields;
    }

    @Override
    public List<RelNode> getInputs() {
        // Inputs are built from mTableExpr and mBody, which replaceInput updates.
        return Lists.newArrayList(mTableExpr, mBody);
    }

    public RelNode getTableExpr() {
        return getInput(0);
    }

    public RelNode getBody() {
        return getInput(1);
    }

    @Override
    protected RelDataType deriveRowType() {
        return mBody.getRowType();
    }


    @Override
    public RelNode copy(final RelTraitSet traitSet, final List<RelNode> inputs) {
        // A new empty trait set is created on construction, so the traitSet argument is not
        // carried over.
        TableExpressionQuery r = new TableExpressionQuery(inputs.get(0), mTableExprName, mTableExprFields);
        r.setBody(inputs.get(1));
        return r;
    }

    @Override
    public RelWriter explainTerms(final RelWriter pw) {
        return pw
                .item("tableExpr", mTableExpr)
                .item("body", mBody);
    }

    public void replaceInput(
            int ordinalInParent,
            RelNode newInput) {
        // Ordinals other than 0 and 1 are ignored.
        switch (ordinalInParent) {
            case 0:
                left = newInput;
                mTableExpr = newInput;
                break;
            case 1:
                right = newInput;
                mBody = newInput;
                break;
            default:
                break;
        }
    }
}
