/*
 * Wraps a spatial4j Shape as an RDF literal typed as a geosparql WKT literal, with its label
 * produced lazily from a supplier.
 */
package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.spatial.Geosparql;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.impl.LazyLabelLiteral;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.locationtech.spatial4j.shape.Shape;

public final class ShapeLiteral extends LazyLabelLiteral {
	
	private static final Datatype DATATYPE_WKT = Datatype.of(Geosparql.wktLiteral);
	
	private final Shape mShape;

	public ShapeLiteral(final Shape theShape) {
		// Without an explicit label, the label comes from the shape's toString.
		super(theShape::toString);
		mShape = theShape;
	}

	public ShapeLiteral(Shape theShape, Supplier<String> theLabel) {
		super(theLabel);
		mShape = theShape;
	}
	public Shape shape() {
		return mShape;
	}

	@Nonnull
	@Override
	public IRI datatypeIRI() {
	    return Geosparql.wktLiteral;
	}

	@Nonnull
	@Override
	public Datatype datatype() {
		return DATATYPE_WKT;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}
		final ShapeLiteral aThat = (ShapeLiteral) theObj;
		// Equality and hashCode use only the shape, so two literals with equal shapes but
		// different labels are equal.
		return mShape.equals(aThat.mShape);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mShape);
	}
}
