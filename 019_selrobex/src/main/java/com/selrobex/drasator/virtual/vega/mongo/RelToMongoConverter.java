package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.RefusingRelShuttle;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Converts a Calcite plan over one MongoDB collection ({@link UnwoundRel} under filters, projections, a grouping
 * and a sort/slice) into an aggregation pipeline: <code>$unwind</code> of the unwound arrays, <code>$match</code>,
 * <code>$addFields</code> for computed columns, <code>$group</code>, <code>$sort</code>, <code>$skip</code>,
 * <code>$limit</code> and a closing <code>$project</code>. {@link #getProjection()} gives the path of each output
 * column in the documents the pipeline returns. Any other operator throws {@link UnsupportedTranslation}. A converter
 * collects state while visiting: use a new one for each plan.
 */
public class RelToMongoConverter extends RefusingRelShuttle {

    /**
     * Prefix of the fields the pipeline adds for computed columns and aggregates.
     */
    private static final String COLUMN_PREFIX = "_vg";

    private String mCollectionName;

    private final List<BsonDocument> mStages = new ArrayList<>();

    /**
     * The document path each output column of the last visited node is read from.
     */
    private List<PathRef> mColumns;

    private int mComputed = 0;

    private boolean mSliced;

    public RelToMongoConverter() {
        super("MongoDB");
    }

    public void convert(RelNode theNode) {
        theNode.accept(this);
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    /**
     * The stages of the pipeline, each a JSON document, ending with a <code>$project</code> of the output paths.
     */
    public List<String> getAggregationStages() {
        if (mColumns == null) {
            throw new IllegalStateException("No plan converted yet");
        }
        final List<String> aStages = mStages.stream().map(BsonDocument::toJson).collect(Collectors.toList());
        aStages.add(projectStage().toJson());
        return aStages;
    }

    public List<PathRef> getProjection() {
        return mColumns;
    }

    /**
     * Keeps the fields the output columns read; a path under another kept path is covered by it.
     */
    private BsonDocument projectStage() {
        final TreeSet<String> aPaths = new TreeSet<>(Comparator.naturalOrder());
        mColumns.stream().map(PathRef::getPathString).filter(p -> !p.isEmpty()).forEach(aPaths::add);
        final BsonDocument aProject = new BsonDocument();
        String aLast = null;
        for (String aPath : aPaths) {
            if (aLast != null && aPath.startsWith(aLast + ".")) {
                continue;
            }
            aProject.append(aPath, new BsonInt32(1));
            aLast = aPath;
        }
        if (aProject.isEmpty()) {
            aProject.append("_id", new BsonInt32(1));
        }
        return new BsonDocument("$project", aProject);
    }

    private RexToMongoExprConverter rexConverter() {
        final List<PathRef> aColumns = mColumns;
        return new RexToMongoExprConverter(aColumns::get, true);
    }

    private PathRef newColumn(RelDataType theType) {
        return new PathRef(ImmutableList.of(PathElement.ofField(COLUMN_PREFIX + mComputed++)), theType);
    }

    /**
     * The collection scan: unwinds its arrays, outer arrays first.
     */
    @Override
    public RelNode visit(RelNode theNode) {
        if (!(theNode instanceof UnwoundRel)) {
            return unsupported(theNode);
        }
        final UnwoundRel aRel = (UnwoundRel) theNode;
        mCollectionName = aRel.getCollectionName();
        aRel.getUnwoundArrays().stream()
            .sorted(Comparator.<PathRef>comparingInt(p -> p.getPath().size()).thenComparing(Comparator.naturalOrder()))
            .forEach(p -> mStages.add(new BsonDocument("$unwind", new BsonString("$" + p.getPathString()))));
        mColumns = aRel.getProjection().stream().map(Pair::first).collect(Collectors.toList());
        return theNode;
    }

    @Override
    public RelNode visit(LogicalFilter theFilter) {
        theFilter.getInput().accept(this);
        if (mSliced) {
            return unsupported(theFilter);
        }
        mStages.add(new BsonDocument("$match", rexConverter().translateMatch(theFilter.getCondition())));
        return theFilter;
    }

    @Override
    public RelNode visit(LogicalProject theProject) {
        theProject.getInput().accept(this);
        final RexToMongoExprConverter aConverter = rexConverter();
        final BsonDocument aAdded = new BsonDocument();
        final List<PathRef> aColumns = new ArrayList<>();
        for (RexNode aExpr : theProject.getProjects()) {
            if (aExpr instanceof RexInputRef) {
                aColumns.add(mColumns.get(((RexInputRef) aExpr).getIndex()));
            }
            else {
                final PathRef aColumn = newColumn(aExpr.getType());
                aAdded.append(aColumn.getPathString(), aConverter.translateExpr(aExpr));
                aColumns.add(aColumn);
            }
        }
        if (!aAdded.isEmpty()) {
            mStages.add(new BsonDocument("$addFields", aAdded));
        }
        mColumns = aColumns;
        return theProject;
    }

    /**
     * A grouping with keys: <code>$group</code> on the keys, with COUNT, SUM, MIN, MAX and AVG. A grouping without
     * keys is refused: on an empty input MongoDB returns no group, where SQL returns one row (a count of 0).
     */
    @Override
    public RelNode visit(LogicalAggregate theAggregate) {
        theAggregate.getInput().accept(this);
        if (mSliced || !Aggregate.isSimple(theAggregate) || theAggregate.getGroupSet().isEmpty()) {
            return unsupported(theAggregate);
        }
        final BsonDocument aKeys = new BsonDocument();
        final BsonDocument aGroup = new BsonDocument("_id", aKeys);
        final List<PathRef> aColumns = new ArrayList<>();
        final List<RelDataType> aTypes = theAggregate.getRowType().getFieldList().stream().map(f -> f.getType()).collect(Collectors.toList());
        int aOut = 0;
        for (int aKey : theAggregate.getGroupSet()) {
            final String aName = "k" + aOut;
            aKeys.append(aName, new BsonString("$" + mColumns.get(aKey).getPathString()));
            aColumns.add(new PathRef(ImmutableList.of(PathElement._ID, PathElement.ofField(aName)), aTypes.get(aOut)));
            aOut++;
        }
        for (AggregateCall aCall : theAggregate.getAggCallList()) {
            final PathRef aColumn = newColumn(aTypes.get(aOut++));
            aGroup.append(aColumn.getPathString(), accumulator(theAggregate, aCall));
            aColumns.add(aColumn);
        }
        mStages.add(new BsonDocument("$group", aGroup));
        mColumns = aColumns;
        return theAggregate;
    }

    private BsonValue accumulator(LogicalAggregate theAggregate, AggregateCall theCall) {
        if (theCall.isDistinct() || theCall.filterArg >= 0 || theCall.getArgList().size() > 1) {
            unsupported(theAggregate);
        }
        final BsonValue aArg = theCall.getArgList().isEmpty()
                               ? null
                               : new BsonString("$" + mColumns.get(theCall.getArgList().get(0)).getPathString());
        switch (theCall.getAggregation().getKind()) {
            case COUNT:
                // COUNT(x) counts the rows where x is there and not null
                return new BsonDocument("$sum", aArg == null
                                                ? new BsonInt32(1)
                                                : new BsonDocument("$cond", new org.bson.BsonArray(java.util.Arrays.asList(
                                                        new BsonDocument("$gt", new org.bson.BsonArray(java.util.Arrays.asList(aArg, BsonNull.VALUE))),
                                                        new BsonInt32(1), new BsonInt32(0)))));
            case SUM:
            case SUM0:
                return new BsonDocument("$sum", required(theAggregate, aArg));
            case MIN:
                return new BsonDocument("$min", required(theAggregate, aArg));
            case MAX:
                return new BsonDocument("$max", required(theAggregate, aArg));
            case AVG:
                return new BsonDocument("$avg", required(theAggregate, aArg));
            default:
                unsupported(theAggregate);
                return null;
        }
    }

    private BsonValue required(RelNode theNode, BsonValue theArg) {
        if (theArg == null) {
            unsupported(theNode);
        }
        return theArg;
    }

    @Override
    public RelNode visit(LogicalSort theSort) {
        theSort.getInput().accept(this);
        final List<RelFieldCollation> aCollations = theSort.getCollation().getFieldCollations();
        if (!aCollations.isEmpty()) {
            if (mSliced) {
                return unsupported(theSort);
            }
            final BsonDocument aSort = new BsonDocument();
            for (RelFieldCollation aCollation : aCollations) {
                final boolean aDesc = aCollation.getDirection().isDescending();
                // MongoDB sorts null and missing values lowest (first ascending, last descending), as SPARQL orders
                // unbound values, whatever null direction the builder gave the collation
                aSort.append(mColumns.get(aCollation.getFieldIndex()).getPathString(), new BsonInt32(aDesc ? -1 : 1));
            }
            mStages.add(new BsonDocument("$sort", aSort));
        }
        if (theSort.offset != null) {
            final long aOffset = longValue(theSort, theSort.offset);
            if (aOffset > 0) {
                mStages.add(new BsonDocument("$skip", new BsonInt64(aOffset)));
            }
            mSliced = true;
        }
        if (theSort.fetch != null) {
            mStages.add(new BsonDocument("$limit", new BsonInt64(longValue(theSort, theSort.fetch))));
            mSliced = true;
        }
        return theSort;
    }
}
