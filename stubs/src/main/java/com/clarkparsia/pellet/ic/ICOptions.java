// Stand-in for the Pellet integrity constraint library (com.clarkparsia.pellet.ic), not served by any registry: com.clarkparsia.pellet.ic.ICOptions
package com.clarkparsia.pellet.ic;

import com.selrobex.common.base.Option;

/**
 * Options of the translation of axioms into integrity constraints.
 */
public final class ICOptions {

    /**
     * When true, two values stated owl:sameAs count as one: a functional property with two values that are the same
     * individual is no violation.
     */
    public static final Option<Boolean> TRANSLATE_SAME_AS_INTO_EQUALITY = Option.create("pellet.ic.sameAsEquality", false);

    private ICOptions() {
        throw new AssertionError();
    }
}
