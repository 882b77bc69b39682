package com.selrobex.drasator.spatial;

import java.util.Objects;
import java.util.function.Function;

import org.locationtech.spatial4j.shape.Point;
import org.locationtech.spatial4j.shape.Shape;

/**
 * <p>Representation of a shape and its identifier</p>
 *
 */
public final class Feature {

    private final long mId;

    private final Shape mShape;

    /**
     * Constructor
     *
     * @param theId
     * @param theShape
     */
    public Feature(final long theId, final Shape theShape) {
        mId = theId;
        mShape = theShape;
    }

    /**
     * A function to get the center point of the shape
     * @return
     */
    public static Function<Feature, Point> point() {
        // The lambda dereferences the feature and its shape, so it throws NullPointerException if
        // either is null.
        return input -> input.getShape().getCenter();
    }

    /**
     * Create a feature for the {@link Shape} and its short identifier
     *
     * @param theId
     * @param theShape
     * @return
     */
    public static Feature create(final long theId, final Shape theShape) {
        // Same as the constructor. No null check is made on the shape.
        return new Feature(theId, theShape);
    }

    /**
     * Return the spatial shape of the feature
     *
     * @return
     */
    public Shape getShape() {
        return mShape;
    }

    /**
     * Return the short id of the feature
     *
     * @return
     */
    public long getId() {
        return mId;
    }

    /**
     * {@inheritDoc}
     *
     * @param theObj
     * @return
     */
    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }

        if (theObj == null || getClass() != theObj.getClass()) {
            return false;
        }

        Feature aShape = (Feature) theObj;

        // Both id and shape must match, so two features with the same id but different shapes are
        // unequal.
        return Objects.equals(mId, aShape.mId)
                && Objects.equals(mShape, aShape.mShape);
    }

    /**
     * {@inheritDoc}
     *
     * @return
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping hashing consistent with equality. A null shape
        // is tolerated here.
        return Objects.hash(mId, mShape);
    }

    /**
     * {@inheritDoc}
     *
     * @return
     */
    @Override
    public String toString() {
        return String.format("Shape(%d, %s)", mId, mShape);
    }
}
