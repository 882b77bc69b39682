/*
 * Builds a LogWriter from EnhancedProperties or throws DrasatorException; getKey returns this
 * factory's string key.
 */
package com.selrobex.drasator.logging;

import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.DrasatorException;

public interface LogWriterFactory {

	String getKey();

	LogWriter create(final EnhancedProperties theConfig) throws DrasatorException;

}
