/*
 * Virtual-permission variant of the replication-gated wrapper; Guice supplies the @Decorate-bound
 * VirtualPermissionGrantRevoke, which is VirtualPermissionGrantRevokeImpl in
 * PackVirtualGraphModule, as the delegate.
 */
package com.selrobex.drasator.pack.virtual;

import com.selrobex.common.inject.Decorate;
import com.selrobex.drasator.virtual.security.VirtualPermissionGrantRevoke;
import com.google.inject.Inject;

public class PackVirtualPermissionGrantRevoke extends AbstractPackPermissionGrantRevoke implements VirtualPermissionGrantRevoke {

    @Inject
    public PackVirtualPermissionGrantRevoke(@Decorate VirtualPermissionGrantRevoke virtualPermissionGrantRevoke) {
        super(virtualPermissionGrantRevoke);
    }
}
