/*
 * Represents one step of a JSON path as a type plus an optional name, with value equality and an
 * ordering so elements can act as map keys and be sorted.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A JSON path element
 *
 */
// TODO: Generify
public class PathElement implements Comparable<PathElement> {
    /**
     * Declaration order drives compareTo: Literal sorts before Object, Object before Array, and so
     * on.
     */
    public enum Type {
        Literal, Object, Array, Wildcard, Key
    }

    public static ImmutableList<PathElement> EMPTY_PATH = ImmutableList.of();

    /**
     * Shared elements. The array-related ones have a null name, while the Wildcard and Key
     * elements are named ".".
     */
    public static final PathElement _ID = ofField("_id");
    public static final PathElement WILDCARD = new PathElement(Type.Wildcard, ".");
    public static final PathElement KEY = new PathElement(Type.Key, ".");
    public static final PathElement ARRAY_ROOT = new PathElement(Type.Array, null);
    public static final PathElement ARRAY_ELEMENT_OBJECT = new PathElement(Type.Object, null);
    public static final PathElement ARRAY_ELEMENT_LITERAL = new PathElement(Type.Literal, null);

    private final Type type;
    private final String name;

    public PathElement(Type theType, @Nullable String theName) {
        this.type = theType;
        this.name = theName;
        // A Wildcard must be named "."; any other name throws IllegalArgumentException.
        if (this.type == Type.Wildcard) {
            Preconditions.checkArgument(".".equals(theName));
        }
    }

    public String toString() {
        return type.toString() + "(" + name + ")";
    }

    public Type getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public int hashCode() {
        return Objects.hash(type, name);
    }

    public boolean equals(Object obj) {
        if (obj instanceof PathElement) {
            PathElement other = ((PathElement) obj);
            return type == other.type && Objects.equals(name, other.getName());
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(@Nonnull final PathElement o) {
        // Orders by type, then by name with null first; for example, Object(null) precedes
        // Object(a), and Literal(z) precedes Object(null).
        return Comparator.comparing(PathElement::getType)
                .thenComparing(PathElement::getName, Comparator.nullsFirst(Comparator.naturalOrder()))
                .compare(this, o);
    }

    /**
     * A field name becomes a Literal element, which addPathToTree accepts only as the last element
     * of a path.
     */
    public static PathElement ofField(String fieldName) {
        return new PathElement(Type.Literal, fieldName);
    }
}
