package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.RefusingRelShuttle;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

/**
 * Converts a Calcite logical plan over one Elasticsearch index (a scan under filters, column projections and a
 * sort/slice) into the body of a search request: <code>query</code> (the filters as a constant-score filter),
 * <code>_source</code> (the fields the output columns read), <code>sort</code>, <code>from</code> and
 * <code>size</code>. Any other operator, or a filter or sort above a slice, throws {@link UnsupportedTranslation}.
 * A converter collects state while visiting: use a new one for each plan.
 */
public class RelToEsQueryConverter extends RefusingRelShuttle {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The table of the scan, set once the plan is visited.
     */
    public ElasticsearchTable elasticsearchTable;

    private RelNode mRoot;

    /**
     * The table column (Elasticsearch search field) each output column of the last visited node reads.
     */
    private List<String> mColumns;

    /**
     * The clause of each filter, made when the filter is visited.
     */
    private final List<QueryBuilders.QueryBuilder> mFilters = new ArrayList<>();

    private final List<Pair<String, RelFieldCollation>> mSort = new ArrayList<>();

    private long mOffset = 0;

    private long mFetch = -1;

    public RelToEsQueryConverter() {
        super("Elasticsearch");
    }

    public ObjectNode convert(RelNode theNode) {
        mRoot = theNode;
        theNode.accept(this);
        return toQuery();
    }

    public ElasticsearchTransport getTransport() {
        if (elasticsearchTable == null) {
            throw new IllegalStateException("No plan converted yet");
        }
        return elasticsearchTable.transport;
    }

    /**
     * The field of the search hits each output column of the plan is read from: <code>_id</code> or a property of
     * the document source (the parent property for a multi-field such as <code>title.raw</code>).
     */
    public List<String> getSourceFields(RelNode theNode) {
        if (theNode != mRoot) {
            final RelToEsQueryConverter aConverter = new RelToEsQueryConverter();
            aConverter.convert(theNode);
            return aConverter.getSourceFields(theNode);
        }
        return mColumns.stream()
                       .map(c -> elasticsearchTable.sourceFieldsBySearch.getOrDefault(c, c))
                       .collect(Collectors.toList());
    }

    /**
     * Hits to skip on the client: an offset with no limit cannot go in a scroll request.
     */
    long getClientOffset() {
        return mFetch < 0 ? mOffset : 0;
    }

    private ObjectNode toQuery() {
        final ObjectNode aQuery = MAPPER.createObjectNode();
        if (!mFilters.isEmpty()) {
            final QueryBuilders.QueryBuilder aFilter;
            if (mFilters.size() == 1) {
                aFilter = mFilters.get(0);
            }
            else {
                final QueryBuilders.BoolQueryBuilder aBool = QueryBuilders.boolQuery();
                for (QueryBuilders.QueryBuilder aClause : mFilters) {
                    aBool.must(aClause);
                }
                aFilter = aBool;
            }
            aQuery.set("query", toJson(QueryBuilders.constantScoreQuery(aFilter)));
        }

        final Set<String> aSource = new LinkedHashSet<>(getSourceFields(mRoot));
        aSource.remove("_id");
        if (aSource.isEmpty()) {
            aQuery.put("_source", false);
        }
        else {
            final ArrayNode aFields = aQuery.putArray("_source");
            aSource.forEach(aFields::add);
        }

        if (!mSort.isEmpty()) {
            final ArrayNode aSort = aQuery.putArray("sort");
            for (Pair<String, RelFieldCollation> aKey : mSort) {
                final ObjectNode aSpec = aSort.addObject().putObject(aKey.first());
                aSpec.put("order", aKey.second().getDirection().isDescending() ? "desc" : "asc");
                if (aKey.second().nullDirection == RelFieldCollation.NullDirection.FIRST) {
                    aSpec.put("missing", "_first");
                }
                else if (aKey.second().nullDirection == RelFieldCollation.NullDirection.LAST) {
                    aSpec.put("missing", "_last");
                }
            }
        }

        if (mFetch >= 0) {
            if (mOffset > 0) {
                aQuery.put("from", mOffset);
            }
            aQuery.put("size", mFetch);
        }
        return aQuery;
    }

    private Map<String, String> fieldTypes() {
        return elasticsearchTable.fields.stream()
                                        .filter(f -> f.second() != null)
                                        .collect(Collectors.toMap(Pair::first, Pair::second, (a, b) -> a));
    }

    private static ObjectNode toJson(QueryBuilders.QueryBuilder theQuery) {
        try {
            final StringWriter aWriter = new StringWriter();
            try (JsonGenerator aGen = MAPPER.getFactory().createGenerator(aWriter)) {
                theQuery.writeJson(aGen);
            }
            return (ObjectNode) MAPPER.readTree(aWriter.toString());
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public RelNode visit(TableScan theScan) {
        elasticsearchTable = theScan.getTable().unwrap(ElasticsearchTable.class);
        if (elasticsearchTable == null) {
            return unsupported(theScan);
        }
        mColumns = new ArrayList<>(theScan.getRowType().getFieldNames());
        return theScan;
    }

    @Override
    public RelNode visit(LogicalFilter theFilter) {
        theFilter.getInput().accept(this);
        if (isSliced()) {
            // a filter over the first n rows is not a filter of the search
            return unsupported(theFilter);
        }
        // translated now, so that an untranslatable condition fails the conversion
        mFilters.add(new PredicateAnalyzer(mColumns, fieldTypes()).analyze(theFilter.getCondition()));
        return theFilter;
    }

    @Override
    public RelNode visit(LogicalProject theProject) {
        theProject.getInput().accept(this);
        final List<String> aColumns = new ArrayList<>();
        for (RexNode aExpr : theProject.getProjects()) {
            if (!(aExpr instanceof RexInputRef)) {
                // computed columns are evaluated above the search
                return unsupported(theProject);
            }
            aColumns.add(mColumns.get(((RexInputRef) aExpr).getIndex()));
        }
        mColumns = aColumns;
        return theProject;
    }

    @Override
    public RelNode visit(LogicalSort theSort) {
        theSort.getInput().accept(this);
        final List<RelFieldCollation> aCollations = theSort.getCollation().getFieldCollations();
        if (!aCollations.isEmpty()) {
            if (isSliced()) {
                return unsupported(theSort);
            }
            final Map<String, String> aTypes = fieldTypes();
            mSort.clear();
            for (RelFieldCollation aCollation : aCollations) {
                final String aField = mColumns.get(aCollation.getFieldIndex());
                if ("_id".equals(aField) || "text".equals(aTypes.get(aField))) {
                    // neither _id nor analysed text has doc values to sort on
                    return unsupported(theSort);
                }
                mSort.add(Pair.create(aField, aCollation));
            }
        }
        if (theSort.offset != null || theSort.fetch != null) {
            final long aOffset = longValue(theSort, theSort.offset, 0);
            final long aFetch = longValue(theSort, theSort.fetch, -1);
            if (isSliced()) {
                // a slice of a slice
                mOffset += aOffset;
                mFetch = mFetch < 0 ? aFetch : aFetch < 0 ? Math.max(0, mFetch - aOffset) : Math.min(aFetch, Math.max(0, mFetch - aOffset));
            }
            else {
                mOffset = aOffset;
                mFetch = aFetch;
            }
        }
        return theSort;
    }

    private boolean isSliced() {
        return mOffset > 0 || mFetch >= 0;
    }

    private long longValue(RelNode theNode, RexNode theValue, long theDefault) {
        return theValue == null ? theDefault : longValue(theNode, theValue);
    }
}
