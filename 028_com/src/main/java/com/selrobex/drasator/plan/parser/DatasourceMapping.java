/*
 * Holds the parsed pieces of a data source mapping: the source model, the raw source query and its
 * start line, the projection scans, the BIND expressions keyed by target variable, and a
 * variable-info builder. Accessors validate lazily. The source query must have a positive begin
 * line, every projection scan must have a variable subject, and variable lookups must resolve.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

public class DatasourceMapping {
    public static enum Model {
        SQL(68),
        JSON(67),
        GRAPHQL(69),
        CSV(70);

        /**
         * Lookup from parser id to model; of() rejects any id not in this table with
         * IllegalArgumentException.
         */
        private static ImmutableMap<Integer, Model> MODEL_BY_PARSER_ID = ImmutableMap.<Integer, Model>builder()
            .put(SQL.mParserId, SQL)
            .put(JSON.mParserId, JSON)
            .put(GRAPHQL.mParserId, GRAPHQL)
            .put(CSV.mParserId, CSV)
            .build();


        public final int mParserId;

        Model(int theId) {
            mParserId = theId;
        }

        public static Model of(int theId) {
            Model aModel = MODEL_BY_PARSER_ID.get(theId);
            Preconditions.checkArgument(aModel != null, "Unrecognized source model in mapping");
            return aModel;
        }
    }

    private final Model mSourceModel;
    private final String mSourceQuery;
    private final int mSourceQueryBeginLine;
    private final Set<ScanNode> mProjScans;
    private final Map<Integer, Expression> mBinds;
    private final PlanVarInfo.Builder mVarInfo;

    public DatasourceMapping(Model theSourceModel,
                             String theSourceQuery,
                             int theSourceQueryBeginLine,
                             Set<ScanNode> theProjScansBySubj,
                             Map<Integer, Expression> theBinds,
                             PlanVarInfo.Builder theVarInfo) {
        mSourceModel = theSourceModel;
        mSourceQuery = theSourceQuery;
        mSourceQueryBeginLine = theSourceQueryBeginLine;
        mProjScans = theProjScansBySubj;
        mBinds = theBinds;
        mVarInfo = theVarInfo;
    }

    public Model getSourceModel() { return mSourceModel; }
    public String getSourceQuery() {
        // A begin line of zero or less is taken to mean no source query was given.
        Preconditions.checkState(mSourceQueryBeginLine > 0,
                "Missing required source query in FROM " + mSourceModel + " clause");
        return Strings.repeat("\n", mSourceQueryBeginLine - 1) + mSourceQuery;
    }
    public int getSourceQueryBeginLine() { return mSourceQueryBeginLine; }
    public Set<ScanNode> getProjScans() { return mProjScans; }
    public Map<Integer, Set<ScanNode>> getProjScansBySubjVar() {
        // Splits scans by whether the subject is a variable; partitioningBy always yields both
        // partitions, possibly empty.
        final Map<Boolean, List<ScanNode>> projScansBySubject = mProjScans.stream().collect(Collectors.partitioningBy(s -> s.getSubject().isVariable()));
        final String aBadScans = String.join(" .\n", Lists.transform(projScansBySubject.get(false), scan ->
                String.join(" ",
                        scan.getSubject().toString(),
                        scan.getPredicate().toString(),
                        scan.getObject().toString())));
        // An empty join means every subject was a variable; otherwise all offending triples are
        // reported, separated by " ." and a line break.
        if (!aBadScans.isEmpty()) {
            throw new IllegalArgumentException("All triple patterns are expected to have variable subject. Found:\n" + aBadScans);
        }
        // Groups the remaining scans by the subject's getName() value, so scans sharing a subject
        // land in one set.
        return projScansBySubject.get(true).stream().collect(Collectors.groupingBy(s -> s.getSubject().getName(), Collectors.toSet()));
    }
    public Map<Integer, Expression> getBinds() { return mBinds; }
    public PlanVarInfo.Builder getVarInfo() { return mVarInfo; }

    public ToIntFunction<String> getNullSafeVarLookup() {
        return varName -> {
            // The builder is read on each call, so variables added after this function is created
            // still resolve; -1 is treated as unbound.
            int id = mVarInfo.getVarId(varName);
            if (id == -1) {
                throw new IllegalArgumentException("Unbound variable: " + varName);
            }
            return id;
        };
    }
}
