package com.selrobex.drasator.virtual.vega;

import java.util.List;
import java.util.Optional;

import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdUtil;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Overriden metadata handler for selectivity query for {@link TableScan} operators
 */
public class UniqueKeySelectivity implements MetadataHandler<BuiltInMetadata.Selectivity> {
    /** Relmetadata provider for defined metadata handler */
    public static final RelMetadataProvider SOURCE =
        ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.SELECTIVITY.method, new UniqueKeySelectivity());

    /**
     * Binds this handler to Calcite's selectivity metadata so that SOURCE only answers selectivity
     * queries.
     */
    @Override
    public MetadataDef<BuiltInMetadata.Selectivity> getDef() {
        return BuiltInMetadata.Selectivity.DEF;
    }

    /**
     * Override built in implementation to compute selectivity and determine if predicate and in-turn predicate
     * columns are unique. If the predicate is uniquely identifying one row due to unique constraint, the selectivity
     * is set to 1/rows.
     */
    public Double getSelectivity(TableScan tableScan, RelMetadataQuery mq, RexNode predicate) {
        // With no predicate nothing is filtered out, so every row is kept.
        if(predicate == null) {
            return 1.00;
        }

        //Determine the predicate column or columns
        final ImmutableBitSet columns = getConditionColumns(predicate);

        //Determine if the predicate columns identify one row uniquely
        if (RelMdUtil.areColumnsDefinitelyUnique(mq, tableScan, columns)) {
            // Columns that are unique and each compared to a literal match at most one row, so
            // selectivity is 1/rowCount. For example, 1,000 rows gives 0.001.
            return 1.0D / mq.getRowCount(tableScan);
        }
        // For all other cases, fall back to Calcite's default guess for this predicate.
        return RelMdUtil.guessSelectivity(predicate);
    }

    /**
     * Retrieve conditions/columns from predicates that are of type AND/EQUALS
     */
    private ImmutableBitSet getConditionColumns(RexNode condition) {
        final ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
        switch (condition.getKind()) {
            case EQUALS:
                if(condition instanceof RexCall) {
                    final List<RexNode> args = ((RexCall)condition).getOperands();
                    // Only the first column reference and the first literal among the operands are
                    // used. A column compared to another column adds nothing.
                    Optional<RexInputRef> fr = args.stream().filter(n -> n instanceof RexInputRef).findFirst().map(n-> (RexInputRef)n);
                    Optional<RexLiteral> val = args.stream().filter(n -> n instanceof RexLiteral).findFirst().map(n-> (RexLiteral)n);
                    //Add predicate column only if its a literal value we are comparing it to
                    if(fr.isPresent() && val.isPresent()) {
                        builder.set(fr.get().getIndex());
                    }
                }
                break;
            // Columns are gathered from every AND operand. OR and every other kind add nothing, so
            // such a predicate yields an empty column set.
            case AND:
                if(condition instanceof RexCall) {
                    ((RexCall) condition).getOperands().forEach(o-> {builder.addAll(getConditionColumns(o));});
                }
                break;
            default:
                break;
        }
        return builder.build();
    }
}
