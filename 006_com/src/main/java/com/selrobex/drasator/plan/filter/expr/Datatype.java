/*
 * Yields the datatype IRI of the value its single argument produces, following the literal rules
 * in get; a non-literal or missing value yields null rather than an error.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractUnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>An EXPR for returning the datatype of an argument</p>
 */
public final class Datatype extends AbstractUnaryValueProvider {

    /**
     * Create a new datatype EXPR.
     *
     * @param theChildProvider the provider for the argument
     */
    public Datatype(ValueProvider theChildProvider) {
        super(theChildProvider);
    }

    Datatype(Datatype theOp) {
        super(theOp);
    }

    @Override
    public String toString() {
        return "Datatype(" + getArg() + ")";
    }

    @Override
    public void accept(final ValueProviderVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Value get() throws ValueProviderException {
        Value aValue = getArg().get();

        // A null from the argument passes through as null, while exceptions from the argument
        // propagate.
        if (aValue == null) {
            return null;
        }

        if (aValue instanceof Literal) {
            Literal aLit = (Literal) aValue;

            // The datatype is checked before the language, so a literal carrying a datatype
            // returns it regardless of any language tag; only a language-tagged literal without a
            // datatype gives null.
            if (aLit.getDatatype() != null) {
                return aLit.getDatatype();
            }
            else if (aLit.getLanguage() != null) {
                return null;
            }
            else {
                // A literal with neither datatype nor language, such as "abc", is treated as
                // xsd:string.
                return XMLSchema.STRING;
            }
        }

        return null;
    }

    @Override
    public ValueProvider copy() {
        return new Datatype(this);
    }

    @Override
    public boolean canEquals(Object theObj) {
        return theObj instanceof Datatype;
    }
}
