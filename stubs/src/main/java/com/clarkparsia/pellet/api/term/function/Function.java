// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.function.Function
package com.clarkparsia.pellet.api.term.function;

/**
 * A term of the Pellet API: Function.
 */
public interface Function {
    String getName();

}
