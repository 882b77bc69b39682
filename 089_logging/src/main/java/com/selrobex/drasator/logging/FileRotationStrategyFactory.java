/*
 * Builds a FileRotationStrategy from EnhancedProperties or throws DrasatorException; getKey
 * returns this factory's string key.
 */
package com.selrobex.drasator.logging;

import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.DrasatorException;

public interface FileRotationStrategyFactory {

	String getKey();

	FileRotationStrategy create(final EnhancedProperties theConfig) throws DrasatorException;
}
