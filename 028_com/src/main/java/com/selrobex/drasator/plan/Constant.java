package com.selrobex.drasator.plan;

import org.openrdf.model.Value;

/**
 * Representation of a constant that has been replaced with {@link Constant#getName()}
 *
 *
 */
public interface Constant extends QueryTerm {
    /**
     * The value of this constant.
     *
     * @return
     */
    Value getValue();

    /**
     * Numeric index of this constant, as given when it was created.
     */
    long getIndex();
}
