/*
 * Tests whether two expressions denote the same RDF term. isTrue compares long indices when both
 * arguments provide them, and otherwise compares the dictionary IDs of their values in the current
 * solution. get turns that result into TRUE or FALSE.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractBinaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

public final class SameTerm extends AbstractBinaryValueProvider {
    SameTerm(final SameTerm theSameTerm) {
        super(theSameTerm);
    }

    public SameTerm(final ValueProvider theLeftArg, final ValueProvider theRightArg) {
        super(theLeftArg, theRightArg);
    }

    @Override
    public String toString() {
        return "SameTerm(" + getFirstArg() + ", " + getSecondArg() + ")";
    }

    public void accept(final ValueProviderVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public Value get() throws ValueProviderException {
        if (isTrue()) {
            return Values.TRUE;
        }
        else {
            return Values.FALSE;
        }
    }

    @Override
    public boolean isTrue() throws ValueProviderException {
        // When both sides implement ProvidesLong, for example two VarBindingProviders, their
        // solution indices are compared without fetching values.
        if (getFirstArg() instanceof ProvidesLong && getSecondArg() instanceof ProvidesLong) {
            return ((ProvidesLong) getFirstArg()).longValue() == ((ProvidesLong) getSecondArg()).longValue();
        } else {
            final Value aLeftValue = getFirstArg().get();
            final Value aRightValue = getSecondArg().get();

            // A null value on either side gives false, and otherwise the two values must map to
            // the same ID in the solution's dictionary.
            return (aLeftValue != null
                    && aRightValue != null
                    && getSolution().getDictionary().getID(aLeftValue) == getSolution().getDictionary().getID(aRightValue));
        }
    }

    public SameTerm copy() {
        return new SameTerm(this);
    }
	  /**
	   * Limits equality to other SameTerm instances.
	   */
	  public boolean canEquals(final Object theObj) {
		    return theObj instanceof SameTerm;
		  }

}
