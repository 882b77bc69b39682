/*
 * Holds an immutable description of how plan variables map into a document collection. It carries
 * the collection name, the projected scans and binds keyed by variable id, and, for each variable,
 * the path of typed elements leading to its value. The parsers fill it from their path stacks.
 * Name and id lookups are delegated to functions bound to the mapping's variable-info builder.
 * PathElement is a value type, equal and ordered by its type and then its name.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonVgMapping {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonVgMapping.class);

    private final String mCollectionName;

    private final ImmutableMap<Integer, Set<ScanNode>> mProjScans;

    private final ImmutableMap<Integer, Expression> mBinds;

    /**
     * Each path runs from the document root down to the variable's value, for example
     * [Object(address), Literal(city)].
     */
    private final ImmutableMap<Integer, ImmutableList<PathElement>> mVariableToPath;

    private final IntFunction<String> mVarNames;

    private final ToIntFunction<String> mVarIds;

    public JsonVgMapping(String theCollectionName,
                         Map<Integer, Set<ScanNode>> theProjScans,
                         Map<Integer, Expression> theBinds,
                         Map<Integer, ImmutableList<PathElement>> theVariableToPath,
                         IntFunction<String> theVarNames,
                         ToIntFunction<String> theVarIds) {
        this.mCollectionName = theCollectionName;
        // The maps are copied, so later changes to the parsers' maps do not show here. Guava's
        // copyOf rejects null keys and values.
        mProjScans = ImmutableMap.copyOf(theProjScans);
        mBinds = ImmutableMap.copyOf(theBinds);
        mVariableToPath = ImmutableMap.copyOf(theVariableToPath);
        // The functions are kept as given and consulted on each call, so they see the builder's
        // state at lookup time.
        mVarNames = theVarNames;
        mVarIds = theVarIds;
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    public ImmutableMap<Integer, Set<ScanNode>> getProjScans() {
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

    public int getVarByName(String varName) {
        return mVarIds.applyAsInt(varName);
    }

    /**
     * Declaration order matters: compareTo ranks Literal before Object before Array.
     */
    public enum PathElementType {
        Literal,
        Object,
        Array,
    }

    public static class PathElement implements Comparable<PathElement> {

        /**
         * The top-level "_id" field as a leaf element.
         */
        public static final PathElement _ID = PathElement.ofField("_id");

        private final PathElementType type;
        private final String name;

        public PathElement(PathElementType theType, String theName) {
            this.type = theType;
            this.name = theName;
        }

        @Override
        public String toString() {
            return type.toString() + "(" + name + ")";
        }

        public PathElementType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            // Both parts are combined, matching equals, which compares type and name.
            return type.hashCode() ^ name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof PathElement) {
                PathElement other = (PathElement) obj;
                return type == other.type && name.equals(other.getName());
            }
            return false;
        }

        @Override
        public int compareTo(@Nonnull PathElement o) {
            // Orders by type, then by name. For example, Literal(z) sorts before Object(a), and
            // Object(a) sorts before Object(b).
            return Comparator.comparing(PathElement::getType)
                    .thenComparing(PathElement::getName)
                    .compare(this, o);
        }

        /**
         * A plain field is a Literal element.
         */
        public static PathElement ofField(String fieldName) {
            return new PathElement(PathElementType.Literal, fieldName);
        }
    }
}
