// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.function.FunctionEval
package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.Term;
import java.util.List;

/**
 * A term of the Pellet API: FunctionEval.
 */
public interface FunctionEval extends Expression {
    Function getFunction();

    List<Term> getArgs();
}
