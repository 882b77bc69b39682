/*
 * A two-input plan node whose left input is a named table expression with a list of field names
 * and whose right input is a body, with the row type taken from the body. The constructor leaves
 * the body null, so setBody must run before getInputs, deriveRowType or explainTerms are used.
 * setBody and replaceInput keep BiRel's left and right fields in step with this class's own
 * copies.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.BiRel;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.type.RelDataType;

public class TableExpressionQuery extends BiRel {
    private String mTableExprName;
    private List<String> mTableExprFields;
    private RelNode mTableExpr;
    private RelNode mBody;

    public TableExpressionQuery(final RelNode tableExpr,
                                final String name,
                                final List<String> fields) {
        // Traits start empty and the right input is null until setBody supplies it.
        super(tableExpr.getCluster(), RelTraitSet.createEmpty(), tableExpr, null);
        mTableExpr = tableExpr;
        mTableExprName = name;
        mTableExprFields = fields;
    }

    public void setBody(RelNode newBody) {
        right = newBody;
        mBody = newBody;
        // rowType is assigned directly because the base class caches it. Without this, a row type
        // derived earlier would go stale.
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
        // A fresh list is built on every call from this class's own fields, not from BiRel's left
        // and right.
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
    public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        // The requested trait set is ignored. The name and the field list object are shared with
        // the copy rather than duplicated.
        TableExpressionQuery copied = new TableExpressionQuery(inputs.get(0), mTableExprName, mTableExprFields);
        copied.setBody(inputs.get(1));
        return copied;
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {
        return pw.item("tableExpr", mTableExpr).item("body", mBody);
    }

    @Override
    public void replaceInput(int ordinalInParent, RelNode p) {
        switch (ordinalInParent) {
            case 0:
                left = p;
                mTableExpr = p;
                break;
            case 1:
                // Replacing input 1 goes through setBody, so the row type follows the new body.
                setBody(p);
                break;
            // Any ordinal other than 0 or 1 is silently ignored.
            default:
               // noop
        }
    }
}
