/*
 * Represents a path into a MongoDB document as a RexInputRef whose index is always 0. Equality,
 * hashing and ordering depend only on the path, never on the type, so two references that differ
 * only in type count as equal.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInputRef;

/**
 * A RexNode for holding a reference to a path in a MongoDB document
 */
public class PathRef extends RexInputRef implements Comparable<PathRef> {
    private final ImmutableList<PathElement> mPath;

    public PathRef(ImmutableList<PathElement> thePath, RelDataType theType) {
        // The index is fixed at 0, so the path alone tells references apart.
        super(0, theType);
        mPath = thePath;
    }

    public ImmutableList<PathElement> getPath() {
        return mPath;
    }

    /**
     * Element names are joined with dots and elements with a null name are dropped, so names "a",
     * null, "b" give "a.b".
     */
    public String getPathString() {
        return mPath.stream()
                .map(PathElement::getName)
                .filter(Objects::nonNull)
                .collect(Collectors.joining("."));
    }

    @Override
    public String toString() {
        // Renders as a Mongo field reference, for example "$a.b".
        return String.format("$%s", getPathString());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PathRef) {
            // Equality goes through compareTo, so it agrees with the path-based hashCode.
            return compareTo((PathRef) obj) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mPath.hashCode();
    }

    @Override
    public int compareTo(PathRef o) {
        // Elements are compared in order, and a path that is a prefix of another sorts first, so
        // [a] comes before [a, b].
        return Ordering.<PathElement>natural().lexicographical().compare(getPath(), o.getPath());
    }
}
