/*
 * Gives the caller read and delete on a virtual graph; unlike the data source variant, it adds no
 * write action.
 */
package com.selrobex.drasator.virtual.security;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.google.inject.Inject;

public class VirtualPermissionGrantRevokeImpl extends AbstractPermissionGrantRevokeImpl implements VirtualPermissionGrantRevoke {

    @Inject
    public VirtualPermissionGrantRevokeImpl(Kernel kernel) {
        super(kernel, CoreResourceType.VIRTUAL_GRAPH);
    }

    @Override
    protected String toResourceName(String name) {
        // Gives the same term that AbstractVirtualGraph uses as its entity name, so the permission
        // names the graph by that IRI.
        return VirtualGraph.term(name).toString();
    }

    @Override
    public void grantPerms(String aUser, String resource) {
        grantOrNoop(aUser, ActionType.READ, resource, mKernel);
        grantOrNoop(aUser, ActionType.DELETE, resource, mKernel);
    }
}
