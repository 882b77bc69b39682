/*
 * Assisted-injection factory type for PackAdminClient instances. Guice generates its
 * implementation in PackSNARLDriverModule.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.admin.AdminClientFactory;

public interface PackSNARLAdminClientFactory extends AdminClientFactory<SPECMessageContext, PackAdminClient> {


}
