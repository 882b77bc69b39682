/*
 * Converts its child's value into a plain literal of the value's string form, built through
 * DrasatorValueFactory.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.AbstractUnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

public final class Str extends AbstractUnaryValueProvider {
    public Str(final ValueProvider theChildProvider) {
        super(theChildProvider);
    }

    Str(final Str theStr) {
        super(theStr);
    }

    @Override
    public String toString() {
        return "Str(" + getArg() + ")";
    }

    public void accept(final ValueProviderVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public Value get() throws ValueProviderException {
        // An IRI becomes a literal holding the IRI text, and a literal keeps only its label,
        // because stringValue drops the language tag and datatype.
        final Value aValue = getArg().get();
        if (aValue != null) {
            final String aStr = aValue.stringValue();
            return DrasatorValueFactory.instance().createLiteral(aStr);
        }

        // An unbound child, shown by a null value, gives null rather than an empty literal.
        return null;

    }

    public Str copy() {
        return new Str(this);
    }
    
	  public boolean canEquals(final Object theObj) {
		    return theObj instanceof Str;
		  }

}
