/*
 * Admin client for SPECMessageContext that adds transfer, which takes a context and a directory
 * and returns a File or fails with ClientException.
 */
package com.selrobex.drasator.protocols.snarl.client.admin;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.admin.AdminClient;

import java.io.File;

public interface SNARLAdminClient extends AdminClient<SPECMessageContext> {
	File transfer(SPECMessageContext theContext, File theDir) throws ClientException;
}
