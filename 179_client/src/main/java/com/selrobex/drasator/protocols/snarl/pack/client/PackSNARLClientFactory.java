/*
 * Marker factory type that PackSNARLDriverModule binds to PackSNARLClientFactoryImpl.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.drasator.protocols.snarl.client.SNARLClientFactory;

public interface PackSNARLClientFactory extends SNARLClientFactory {

}
