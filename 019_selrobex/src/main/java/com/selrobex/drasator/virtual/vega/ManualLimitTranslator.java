package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.SlicePlanNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rex.RexFieldCollation;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexWindowBound;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlWindow;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.RelBuilder;

/**
 * Applies LIMIT/OFFSET by numbering the rows with ROW_NUMBER and filtering on that number. The
 * numbering follows the existing sort, if any.
 */
public class ManualLimitTranslator {
	
    /**
     * We add a new field containing a row number, and filter on the row number when applying limit/offset.  This value
     * is used as the field name, but hopefully it is not mistaken for a Drasator variable!
     */
    private static final String ROW_NUMBER_FIELD = "drasator_limit_row_number";

    /**
     * Both are set by setupFilterInput. Without a sort, outputWrapper returns the filtered node
     * unchanged.
     */
    RelNode filterInput;
    Function<RelNode, RelNode> outputWrapper = Function.identity();
    
    private final RelBuilderContext mRelBldCtx;
    private final RelQuery mRelQuery;
    private final SlicePlanNode mSliceNode;
    
    public ManualLimitTranslator(RelBuilderContext theRelBldCtx, RelQuery theRelQuery, SlicePlanNode theSliceNode) {
        mRelBldCtx = theRelBldCtx;
        mRelQuery = theRelQuery;
        mSliceNode = theSliceNode;
    }
    
    // Returns the sort directly under a top-level projection, or null if the plan has no such shape.
    private LogicalSort getSort() {
        final RelNode initialPlan = mRelQuery.getRelNode();

        if (initialPlan instanceof LogicalProject) {
            if (((LogicalProject) initialPlan).getInput() instanceof LogicalSort) {
                return (LogicalSort) ((LogicalProject) initialPlan).getInput();
            }
        }

        return null;
    }
    
    /**
     * Filters below an existing sort, which is put back on top of the limited input.
     */
    private void setupFilterInput() {
        final LogicalSort sort = getSort();
        if (sort != null) {
            filterInput = sort.getInput();
            final LogicalProject project = (LogicalProject) mRelQuery.getRelNode();
            // Copies of the existing sort and projection are rebuilt on top of the limited input.
            outputWrapper = limited -> {
                final RelNode newSort = sort.copy(sort.getTraitSet(), Collections.singletonList(limited));
                return project.copy(project.getTraitSet(), Collections.singletonList(newSort));
            };
        } else {
            filterInput = mRelQuery.getRelNode();
        }
    }

    // Creates an order key that retains the SPARQL semantics, i.e., LIMIT/OFFSET 
    // operate after the existing sort (if any), without messing with the current
    // order of the table if not.
    private ImmutableList<RexFieldCollation> getOrderKey() {
        // Must run after filterInput is pushed, since field() resolves against the builder's top
        // node. Without a sort, rows are numbered by field 0 ascending.
        final LogicalSort sort = getSort();
        if (sort == null) {
            // There was no sort on the original query, so we return a natural sort order.
        	return ImmutableList.of(new RexFieldCollation(mRelBldCtx.mRelBuilder.field(0), Collections.emptySet()));
        } else {
            // Otherwise, we copy the RelFieldCollations from the sort to construct the ordering key
            final List<RelFieldCollation> fieldCollations = sort.getCollation().getFieldCollations();

            final Function<RelFieldCollation, RexFieldCollation> converter = 
            		relFc -> new RexFieldCollation(
                    mRelBldCtx.mRelBuilder.field(relFc.getFieldIndex()),
                    relFc.getDirection() == RelFieldCollation.Direction.DESCENDING ?
                            Sets.newHashSet(SqlKind.DESCENDING) :
                            Collections.emptySet());

            return ImmutableList.copyOf(fieldCollations.stream().map(converter).collect(Collectors.toList()));
        }
    }

    /**
     * Row numbers start at 1. For example, offset 10 and limit 5 keep rows 11 through 15, and
     * offset 0 needs only the upper bound.
     */
    private void applyRowNumberFilter() {
        final RelBuilder rb = mRelBldCtx.mRelBuilder;
        final long minRowNum = mSliceNode.getOffset() + 1;
        final long maxRowNum = minRowNum + mSliceNode.getLimit() - 1; 
        
        RexNode filter = rb.call(SqlStdOperatorTable.LESS_THAN_OR_EQUAL, rb.field(ROW_NUMBER_FIELD), rb.literal(maxRowNum));
        
        // only need to check for offset if it is > 0.
        if (minRowNum > 1) {                    
            final RexNode greaterThanOffset = rb.call(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL, rb.field(ROW_NUMBER_FIELD), rb.literal(minRowNum));
            filter = rb.call(SqlStdOperatorTable.AND,
                             greaterThanOffset,
                             filter);
        }
        rb.filter(filter);
    }

    private RelQuery translate() {
        // This must come before the push, because it chooses which node is pushed.
        this.setupFilterInput();
        final RelBuilder rb = mRelBldCtx.mRelBuilder; 
        rb.push(filterInput);
        
        // No partitioning: the row numbers run over the whole input.
        final List<RexNode> partitionKey = new ArrayList<>();
        
        // Rows are numbered following the existing sort, if any, so LIMIT/OFFSET apply after it.
        ImmutableList<RexFieldCollation> orderKey = getOrderKey();

        // The window frame runs from the first row to the current row, so each row gets its
        // position in the order.
        final RexNode rowNumberExpr = rb.getRexBuilder().makeOver(
                rb.peek().getRowType(),
                SqlStdOperatorTable.ROW_NUMBER,
                Collections.emptyList(), 
                partitionKey, 
                orderKey,
                RexWindowBound.create(SqlWindow.createUnboundedPreceding(SqlParserPos.ZERO), null), 
                RexWindowBound.create(SqlWindow.createCurrentRow(SqlParserPos.ZERO), null), 
                true, // rows
                true, // allow partial
                false, // null when count zero
                false // not distinct
                );
        // Appended last, so the sort's field indexes into its input stay valid. It must exist
        // before the filter refers to it by name.
        mRelBldCtx.appendField(ROW_NUMBER_FIELD, rowNumberExpr);
        applyRowNumberFilter();
        // build() pops the filtered node, and the wrapper puts the original sort back on top of
        // it.
        return mRelQuery.replaceRelNode(outputWrapper.apply(rb.build()));
    }
    
    public static RelQuery translate(
    		RelBuilderContext theRelBldCtx,
    		RelQuery theRelQuery,
    		SlicePlanNode theNode) {
    	return new ManualLimitTranslator(theRelBldCtx, theRelQuery, theNode).translate();
    }
}
