/*
 * Emulates LIMIT/OFFSET by numbering rows with a ROW_NUMBER window, filtering on that number and
 * projecting the number away. translate must run setupFilterInput before getOrderKey, because
 * setupFilterInput fills sort, sortParent and outputWrapper. When the node is a Sort, or a Project
 * directly over a Sort, the Sort is removed and its collation becomes the window's order.
 * Otherwise rows are numbered by the first field.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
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

public class ManualLimitTranslator {

    private static final String ROW_NUMBER_FIELD = "drasator_limit_row_number";

    private final RelBuilderContext mRelBldCtx;

    private final RelNode mRelNode;

    /**
     * -1 means no upper bound; only the offset is applied.
     */
    private final long limit;

    /**
     * Zero-based count of rows to skip.
     */
    private final long offset;

    /**
     * The node below the removed Sort, or the whole node when there is no Sort.
     */
    private RelNode filterInput;

    /**
     * Re-attaches the limited node under the original Project when the Sort had one; otherwise it
     * is the identity.
     */
    private Function<RelNode, RelNode> outputWrapper;

    private LogicalSort sort;

    private LogicalProject sortParent;

    private ManualLimitTranslator(RelBuilderContext theRelBldCtx, RelNode theRelNode, long theLimit, long theOffset) {
        this.mRelBldCtx = theRelBldCtx;
        this.mRelNode = theRelNode;
        this.limit = theLimit;
        this.offset = theOffset;
    }

    private void initSortAndSortParent() {
        if (mRelNode instanceof LogicalSort) {
            sortParent = null;
            sort = (LogicalSort) this.mRelNode;
        } else if (mRelNode instanceof LogicalProject) {
            if (((LogicalProject) mRelNode).getInput() instanceof LogicalSort) {
                sortParent = (LogicalProject) mRelNode;
                sort = (LogicalSort) sortParent.getInput();
            }
        }
    }

    private void setupFilterInput() {
        initSortAndSortParent();

        if (sort != null) {
            filterInput = sort.getInput();

            if (sortParent != null) {
                // Mutates the existing Project in place by swapping its input, then returns that
                // same Project.
                outputWrapper = (limited) -> {
                    sortParent.replaceInput(0, limited);

                    return mRelNode;
                };
            }
        } else {
            filterInput = mRelNode;
        }

        if (outputWrapper == null) {
            outputWrapper = Function.identity();
        }
    }

    private ImmutableList<RexFieldCollation> getOrderKey() {
        if (sort == null) {
            // With no Sort, rows are numbered in ascending order of the first field. A Sort with
            // an empty collation yields an empty order key.
            return ImmutableList.of(new RexFieldCollation(mRelBldCtx.mRelBuilder.field(0), Collections.emptySet()));
        }

        List<RelFieldCollation> fieldCollations = sort.getCollation().getFieldCollations();

        // Only direction is carried over; descending fields get the DESCENDING flag.
        Function<RelFieldCollation, RexFieldCollation> converter =
            (relFc) -> new RexFieldCollation(mRelBldCtx.mRelBuilder.field(relFc.getFieldIndex()),
                                             relFc.getDirection() == RelFieldCollation.Direction.DESCENDING ? Sets.newHashSet(SqlKind.DESCENDING) : Collections.emptySet());

        return ImmutableList.copyOf(fieldCollations.stream().map(converter).collect(Collectors.toList()));
    }

    private void applyRowNumberFilter() {
        RelBuilder rb = mRelBldCtx.mRelBuilder;

        long minRowNum = offset + 1; //0-index to 1-index
        // For example, offset 10 and limit 5 give rows 11 through 15. A limit of 0 with offset 0
        // gives row number ≤ 0, so no rows.
        long maxRowNum = minRowNum + limit - 1;

        if (limit == -1) {
            // The lower bound is added only when the offset is nonzero, since row numbers start at
            // 1.
            if (minRowNum > 1) {
                rb.filter(rb.call(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL,
                                  rb.field(ROW_NUMBER_FIELD),
                                  rb.literal(minRowNum)));
            }
        } else {
            RexNode filter = rb.call(SqlStdOperatorTable.LESS_THAN_OR_EQUAL,
                                     rb.field(ROW_NUMBER_FIELD),
                                     rb.literal(maxRowNum));

            if (minRowNum > 1) {
                filter = rb.call(SqlStdOperatorTable.AND,
                                    rb.call(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL,
                                            rb.field(ROW_NUMBER_FIELD),
                                            rb.literal(minRowNum)),
                                    filter);
            }

            rb.filter(filter);
        }
    }

    public RelNode translate() {
        setupFilterInput();

        RelBuilder rb = mRelBldCtx.mRelBuilder;

        rb.push(filterInput);

        List<RexNode> partitionKey = new ArrayList<>();

        ImmutableList<RexFieldCollation> orderKey = getOrderKey();

        // The window spans from the partition start to the current row over a single partition, so
        // each row gets its position in the order.
        RexNode rowNumberExpr = rb.getRexBuilder().makeOver(rb.peek().getRowType(),
                                                            SqlStdOperatorTable.ROW_NUMBER,
                                                            Collections.emptyList(),
                                                            partitionKey,
                                                            orderKey,
                                                            RexWindowBound.create(SqlWindow.createUnboundedPreceding(SqlParserPos.ZERO), null),
                                                            RexWindowBound.create(SqlWindow.createCurrentRow(SqlParserPos.ZERO), null),
                                                            true,
                                                            true,
                                                            false,
                                                            false);

        mRelBldCtx.appendField(ROW_NUMBER_FIELD, rowNumberExpr);

        applyRowNumberFilter();

        // Keeps only the original columns, dropping the row-number column appended after them.
        rb.project(rb.fields().subList(0, filterInput.getRowType().getFieldCount()));

        return outputWrapper.apply(rb.build());
    }

    public static RelQuery translate(RelBuilderContext theRelBldCtx, RelQuery theRelQuery, long theLimit, long theOffset) {
        // Replaces the query's node with the limited one and leaves its bindings to
        // replaceRelNode.
        return theRelQuery.replaceRelNode(new ManualLimitTranslator(theRelBldCtx, theRelQuery.getRelNode(), theLimit, theOffset).translate());
    }

}
