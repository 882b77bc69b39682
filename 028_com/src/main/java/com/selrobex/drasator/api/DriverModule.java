/*
 * Guice Module subtype that adds no members of its own.
 */
package com.selrobex.drasator.api;

import com.google.inject.Module;

public interface DriverModule extends Module {

}
