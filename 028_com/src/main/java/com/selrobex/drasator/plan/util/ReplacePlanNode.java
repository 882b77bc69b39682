/*
 * Rebuilds a plan tree with the first node that is the same object (==) as the target swapped for
 * a replacement. Once a swap happens, mReplaced stops further descent, so later siblings are
 * copied unchanged and any later occurrence stays in place. When the matched node is n-ary, unary
 * or binary, the replacement is cast to that same kind and rebuilt with the original node's
 * inputs, so only the operator changes. Results of child visits are passed back through the
 * inherited mNode field.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;

/**
 * Replace a given input node in a plan
 *
 */
public final class ReplacePlanNode extends TransformingPlanNodeVisitor {
    private final PlanNode mNodeToReplace;
    private final PlanNode mReplaceWith;
    /**
     * Set on the first match and never reset, so a visitor instance serves a single replacement
     * pass.
     */
    private boolean mReplaced = false;

    /**
     * Create a transformation visitor to replace a node
     * @param theNode the node to replace
     * @param theReplaceWith the replacement node
     */
    public ReplacePlanNode(PlanNode theNode, PlanNode theReplaceWith) {
        mNodeToReplace = theNode;
        mReplaceWith = theReplaceWith;
    }

    public static PlanNode replace(PlanNode theRoot, PlanNode theNodeToReplace, PlanNode theReplaceWith) {
        ReplacePlanNode aVisitor = new ReplacePlanNode(theNodeToReplace, theReplaceWith);
        // The transformed root is read from getNode() after the visit rather than returned by
        // accept.
        theRoot.accept(aVisitor);
        return aVisitor.getNode();
    }

    @Override
    protected PlanNode defaultTransform(PlanNode theNode) {
        if (theNode == mNodeToReplace) {
            mReplaced = true;
            return mReplaceWith;
        }
        else {
            return theNode;
        }
    }

    @Override
    protected PlanNode naryTransform(NaryPlanNode theNode) {
        if (theNode == mNodeToReplace) {
            mReplaced = true;
            return ((NaryPlanNode) mReplaceWith).toBuilder().children(theNode.getChildNodes()).build();
        }

        currentParent(theNode);

        // Each child is either visited, taking its result from mNode, or copied as is once the
        // replacement has been made.
        int i = 0;
        PlanNode[] aMutatedChildren = new PlanNode[theNode.getChildNodes().size()];

        for (PlanNode aChild : theNode.getChildNodes()) {
            if (!mReplaced) {
                aChild.accept(this);
                aMutatedChildren[i++] = mNode;
            }
            else {
                aMutatedChildren[i++] = aChild;
            }
        }

        // Paired with currentParent above, so the parent is only set for this node's own children.
        resetParent();

        return theNode.toBuilder().children(new ArrayIterable<>(aMutatedChildren)).build();
    }

    @Override
    protected PlanNode unaryTransform(UnaryPlanNode theNode) {
        if (theNode == mNodeToReplace) {
            mReplaced = true;
            return ((UnaryPlanNode) mReplaceWith).toBuilder().arg(theNode.getArg()).build();
        }

        return super.unaryTransform(theNode);
    }

    @Override
    protected PlanNode binaryTransform(BinaryPlanNode theNode) {
        if (theNode == mNodeToReplace) {
            mReplaced = true;
            return ((BinaryPlanNode) mReplaceWith).toBuilder().left(theNode.getLeft()).right(theNode.getRight()).build();
        }

        BinaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();

        currentParent(theNode);

        aBuilder.getLeft().accept(this);

        // Saved here because visiting the right child overwrites mNode.
        PlanNode aNode = mNode;

        if (!mReplaced) {
            aBuilder.getRight().accept(this);
        }
        else {
            // The replacement was found on the left, so the right subtree is kept unchanged and
            // not searched.
            mNode = aBuilder.getRight();
        }

        aBuilder.left(aNode)
                .right(mNode);

        resetParent();

        return aBuilder.build();
    }
}
