// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.query.ResultSetPrinter
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Variable;

/**
 * Prints query results as text.
 */
public final class ResultSetPrinter {

    private ResultSetPrinter() {
        throw new AssertionError();
    }

    /**
     * Appends the results as tab separated values: a header line of the variables, then one line per binding; an
     * unbound variable gives an empty field.
     */
    public static void printTSV(final StringBuilder theBuilder, final ResultSet theResults) {
        boolean aFirst = true;
        for (Variable aVar : theResults.getVariables()) {
            if (!aFirst) {
                theBuilder.append('\t');
            }
            theBuilder.append(aVar);
            aFirst = false;
        }
        theBuilder.append('\n');
        for (Binding aBinding : theResults) {
            aFirst = true;
            for (Variable aVar : theResults.getVariables()) {
                if (!aFirst) {
                    theBuilder.append('\t');
                }
                final Entity aValue = aBinding.contains(aVar) ? aBinding.getValue(aVar) : null;
                if (aValue != null) {
                    theBuilder.append(aValue);
                }
                aFirst = false;
            }
            theBuilder.append('\n');
        }
    }
}
