/*
 * Narrows SimpleProperty to IRI keys and Literal values so it can serve as an RDFProperty.
 * Equality here holds only between SimpleRDFProperty instances, still by key and value.
 */
package com.selrobex.drasator.graph.impl;

import java.util.Objects;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

public final class SimpleRDFProperty extends SimpleProperty<IRI, Literal> implements RDFProperty {
    public SimpleRDFProperty(IRI theKey, Literal theValue) {
        super(theKey, theValue);
    }

    /**
     * The override returns the same field with the narrower IRI type that RDFProperty expects.
     */
    @Override
    public IRI key() {
        return mKey;
    }

    @Override
    public Literal value() {
        return mValue;
    }

    @Override
    public String toString() {
        // stringValue gives the bare IRI text for the key.
        return String.format("[%s=%s]", key().stringValue(), value());
    }

    @Override
    public boolean equals(Object theOtherObj) {
        if (theOtherObj == this) {
            return Boolean.TRUE;
        }
        else if (theOtherObj instanceof SimpleRDFProperty) {
            SimpleRDFProperty aOtherProp = (SimpleRDFProperty) theOtherObj;
            return Objects.equals(mKey, aOtherProp.mKey) && Objects.equals(mValue, aOtherProp.mValue);
        }
        else {
            return Boolean.FALSE;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mKey, mValue);
    }

    public static SimpleRDFProperty newInstance(IRI theKey, Literal theValue) {
        return new SimpleRDFProperty(theKey, theValue);
    }

}
