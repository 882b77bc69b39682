/*
 * Exposes a stored function's name, parameters and expression; StoredFunctions stores these and
 * looks them up by name.
 */
package com.selrobex.drasator;

import java.util.List;

public interface StoredFunction {

    public String getName();

    public List<String> getParameters();

    public String getExpression();
}
