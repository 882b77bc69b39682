// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.function.FunctionEval
package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.TermCollection;
import java.util.List;

/**
 * A term of the Pellet API: FunctionEval.
 */
public interface FunctionEval extends Expression, TermCollection<Expression> {
    Function getFunction();

    List<Expression> getArgs();
}
