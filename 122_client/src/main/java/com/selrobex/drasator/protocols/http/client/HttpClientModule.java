/*
 * Guice Module type that HttpClientDriverModule discovers through ServiceLoaders and installs.
 */
package com.selrobex.drasator.protocols.http.client;

import com.google.inject.Module;

public interface HttpClientModule extends Module {
}
