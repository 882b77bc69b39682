package com.selrobex.drasator.plan.parser;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;

/**
 * Holds one parsed mapping clause: the source model, the raw source query and where it starts, the
 * projection scans keyed by subject variable, the WHERE-clause bindings and the variable info of
 * the mapping's query.
 */
public class DatasourceMapping {


    /**
     * The type of data model targeted by the query inside the mapping clause.
     *
     */
    public enum Model {
        SQL(66),
        JSON(65),
        GRAPHQL(67),
        CSV(70);
        public final int mParserId;

        private Model(int parserId) {
            mParserId = parserId;
        }

        /**
         * Enum static fields are initialised after the constants, so reading each constant's
         * mParserId here is valid. Parser ids must stay distinct, because Guava's builder rejects
         * duplicate keys at build().
         */
        private static ImmutableMap<Integer, Model> MODEL_BY_PARSER_ID = ImmutableMap.<Integer, Model>builder()
                .put(SQL.mParserId, SQL)
                .put(JSON.mParserId, JSON)
                .put(GRAPHQL.mParserId, GRAPHQL)
                .put(CSV.mParserId, CSV)
                .build();
        /**
         * Unknown ids fail with IllegalArgumentException and never return null.
         */
        public static Model of(int parserId) {
            Model model = MODEL_BY_PARSER_ID.get(parserId);
            Preconditions.checkArgument(model != null, "Unrecognized source model in mapping");
            return model;
        }

        /**
         * The model named as written after FROM in the mapping (SQL, JSON or GRAPHQL, in any case).
         */
        public static Model of(String theName) {
            for (Model aModel : values()) {
                if (aModel.name().equalsIgnoreCase(theName)) {
                    return aModel;
                }
            }
            throw new IllegalArgumentException("Unrecognized source model in mapping");
        }

    }

    /**
     * The target model identifier (e.g. SQL or JSON)
     */
    private final Model mSourceModel;

    /**
     * The source query
     */
    private final String mSourceQuery;

    /**
     * The line number in the query declaration 
     * that the source query begins on.
     */
    private final int mSourceQueryBeginLine;

    /**
     * A map of select clause variables to scan nodes in the triple pattern
     */
    private final Map<Integer, Set<ScanNode>> mProjScans;

    /**
     *  Maps where clause bindings
     */
    private final Map<Integer, Expression> mBinds; 

    /**
     * The {@link PlanVarInfo.Builder} of the mapping's query.
     */
    private final PlanVarInfo.Builder mVarInfo;


    /**
     * Instantiates a new {@link DatasourceMapping}.
     * 
     * @param sourceModel
     * @param sourceQuery
     * @param sourceQueryBeginLine
     * @param projScans
     * @param binds
     * @param varInfo
     */
    public DatasourceMapping(Model sourceModel, String sourceQuery, 
            int sourceQueryBeginLine, Map<Integer, Set<ScanNode>> projScans,
            Map<Integer, Expression> binds, PlanVarInfo.Builder varInfo) {
        super();
        mSourceModel = sourceModel;
        mSourceQuery = sourceQuery;
        // Expected to be 1-based. getSourceQuery pads the query with (beginLine - 1) newlines, so
        // for line 3 two newlines are prepended and errors report line 3. A value below 1 makes
        // the repeat count negative, and Strings.repeat throws.
        mSourceQueryBeginLine = sourceQueryBeginLine;
        // The maps and builder are stored and returned as the same instances, not copies, so later
        // changes by either side are visible to both.
        mProjScans = projScans;
        mBinds = binds;
        mVarInfo = varInfo;
    }

    /**
     * @return the sourceModel
     */
    public Model getSourceModel() {
        return mSourceModel;
    }

    /**
     * @return the sourceQuery
     */
    public String getSourceQuery() {
        // need to ensure that the query's linenumber is preserved
        return Strings.repeat("\n", mSourceQueryBeginLine - 1) + mSourceQuery; 
    }

    /**
     * @return the sourceQueryBeginLine
     */
    public int getSourceQueryBeginLine() {
        return mSourceQueryBeginLine;
    }

    /**
     * @return the projScans
     */
    public Map<Integer, Set<ScanNode>> getProjScans() {
        return mProjScans;
    }

    /**
     * @return the binds
     */
    public Map<Integer, Expression> getBinds() {
        return mBinds;
    }

    /**
     * @return the varInfo
     */
    public PlanVarInfo.Builder getVarInfo() {
        return mVarInfo;
    }

    /**
     * The projected scans grouped by their subject term.
     */
    public Map<com.selrobex.drasator.plan.QueryTerm, Set<ScanNode>> getProjScansBySubj() {
        return mProjScans.values().stream()
                         .flatMap(Set::stream)
                         .collect(java.util.stream.Collectors.groupingBy(ScanNode::getSubject, java.util.stream.Collectors.toSet()));
    }

    /**
     * The id of a variable by its name; unlike the var info's own lookup, which gives NO_ID, an
     * unknown name throws.
     */
    public java.util.function.ToIntFunction<String> getNullSafeVarLookup() {
        return varName -> {
            int id = mVarInfo.getVarId(varName);
            if (id == PlanVarInfo.NO_ID) {
                throw new IllegalArgumentException("Unbound variable: " + varName);
            }
            return id;
        };
    }
    
}
