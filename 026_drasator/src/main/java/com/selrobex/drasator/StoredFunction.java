package com.selrobex.drasator;

import java.util.List;

/**
 * A stored function definition.
 *
 */
public interface StoredFunction {

    /**
     * Get the name of the function.
     */
    String getName();

    /**
     * Get the ordered list of parameters.
     */
    List<String> getParameters();

    /**
     * Get the definition.
     */
    String getDefinition();
}
