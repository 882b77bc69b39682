/*
 * Declares a Guice Module subtype that adds no members of its own.
 */
package com.selrobex.common.protocols.client;

import com.google.inject.Module;

public interface ClientModule extends Module {
}
