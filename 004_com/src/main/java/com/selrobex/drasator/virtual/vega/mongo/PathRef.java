/*
 * A Calcite column reference that names a BSON document field by a path of elements instead of a
 * column position. Every instance is created with index 0, so its identity comes from the path
 * alone. equals, hashCode and compareTo all work on the path, and toString renders it as a dollar
 * sign followed by the dot-joined element names.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInputRef;

/**
 * Path-to-reference binding.
 *
 * @see MongoVirtualTranslator
 */
public class PathRef extends RexInputRef implements Comparable<PathRef> {
    private final ImmutableList<JsonVgMapping.PathElement> mPath;

    public PathRef(ImmutableList<JsonVgMapping.PathElement> thePath, RelDataType theType) {
        // The index is fixed at 0, so getIndex says nothing about which field this is.
        super(0, theType);
        mPath = thePath;
    }

    /**
     * Returns the list of keys to follow in order to find the corresponding field
     * from a BSON Document.
     */
    public ImmutableList<JsonVgMapping.PathElement> getPath() {
        return mPath;
    }

    public String getPathString() {
        // A path of address then city gives "address.city"; an empty path gives an empty string.
        return mPath.stream().map(JsonVgMapping.PathElement::getName).collect(Collectors.joining("."));
    }

    @Override
    public String toString() {
        return String.format("$%s", getPathString());
    }

    @Override
    public boolean equals(Object obj) {
        // Paths are compared element by element with PathElement's natural order; the type is not
        // compared, so two PathRefs with the same path but different types are equal.
        if (obj instanceof PathRef) { return Ordering.natural().lexicographical().compare(getPath(), ((PathRef) obj).getPath()) == 0; } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals as long as PathElement's compareTo returns 0 exactly when its
        // equals returns true.
        return mPath.hashCode();
    }

    @Override
    public int compareTo(PathRef o) {
        // A path that is a prefix of a longer one sorts first: [a] comes before [a, b].
        return Ordering.natural().lexicographical().compare(getPath(), o.getPath());
    }
}
