/*
 * Holds a single immutable pair of an integer variable id and an RDF value, with value-based
 * equality and hashing so that pairs can be compared and used in hash-based collections.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.ValuesPlanNode.Binding;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.openrdf.model.Value;

final class BindingImpl implements Binding {

    private final int mVar;

    private final Value mValue;

    public BindingImpl(int theVar, Value theValue) {
        mVar = theVar;
        // A null value is rejected with a NullPointerException, which is what lets equals call
        // mValue.equals without a null check.
        mValue = Preconditions.checkNotNull(theValue);
    }

    @Override
    public int getVariable() {
        return mVar;
    }

    @Override
    public Value getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mVar, mValue);
    }

    @Override
    public boolean equals(Object theObject) {
        if (theObject == null) {
            return false;
        }
        else if (theObject == this) {
            return true;
        }
        else if (theObject instanceof BindingImpl) {
            BindingImpl aBinding = (BindingImpl) theObject;

            // Only another BindingImpl can be equal; the variable id and the value must both
            // match.
            return mVar == aBinding.mVar && mValue.equals(aBinding.mValue);
        }
        else {
            return false;
        }
    }
}
