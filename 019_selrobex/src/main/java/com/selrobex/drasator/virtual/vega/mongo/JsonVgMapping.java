/*
 * Holds a parsed document-source mapping: the collection name, projected scans by query term, bind
 * expressions by variable id, the field path of each variable id, and two functions translating
 * between variable ids and names. The three maps are copied into Guava immutable maps at
 * construction, so later changes to the caller's maps are not seen, and null keys or values are
 * rejected. The two functions are kept as given, so name and id lookups reflect the current state
 * of whatever they delegate to.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonVgMapping {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonVgMapping.class);

    /**
     * Name of the MongoDB collection
     */
    private final String mCollectionName;

    private final ImmutableMap<QueryTerm, Set<ScanNode>> mProjScans;

    private final ImmutableMap<Integer, Expression> mBinds;

    /**
     * Each list runs from the document root down to the field bound to that variable.
     */
    private final ImmutableMap<Integer, ImmutableList<PathElement>> mVariableToPath;

    private final IntFunction<String> mVarNames;

    private final ToIntFunction<String> mVarIds;

    public JsonVgMapping(String theCollectionName,
            Map<QueryTerm, Set<ScanNode>> theProjScans,
            Map<Integer, Expression> theBinds,
            Map<Integer, ImmutableList<PathElement>> theVariableToPath,
            IntFunction<String> theVarNames,
            ToIntFunction<String> theVarIds) {
        mCollectionName = theCollectionName;
        mProjScans = ImmutableMap.copyOf(theProjScans);
        mBinds = ImmutableMap.copyOf(theBinds);
        mVariableToPath = ImmutableMap.copyOf(theVariableToPath);
        mVarNames = theVarNames;
        mVarIds = theVarIds;
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    public ImmutableMap<QueryTerm, Set<ScanNode>> getProjScans() {
        return mProjScans;
    }

    public ImmutableMap<Integer, Expression> getBinds() {
        return mBinds;
    }

    public ImmutableMap<Integer, ImmutableList<PathElement>> getVariableToPath() {
        return mVariableToPath;
    }

    public String getVarName(Integer var) {
        return mVarNames.apply(var);
    }

    /**
     * The result for an unknown name depends on the supplied function; the GraphQL parser passes a
     * lookup that returns -1 for unregistered names, while the JSON parser passes the mapping's
     * null-safe lookup.
     */
    public int getVarByName(String varName) {
        return mVarIds.applyAsInt(varName);
    }
}
