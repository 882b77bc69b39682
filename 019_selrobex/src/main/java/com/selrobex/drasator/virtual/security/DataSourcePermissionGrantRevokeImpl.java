/*
 * Gives the caller read, write and delete on a data source, naming the resource by the DataSource
 * term built from the given name.
 */
package com.selrobex.drasator.virtual.security;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.google.inject.Inject;

public class DataSourcePermissionGrantRevokeImpl extends AbstractPermissionGrantRevokeImpl implements DataSourcePermissionGrantRevoke {

    @Inject
    public DataSourcePermissionGrantRevokeImpl(Kernel kernel) {
        super(kernel, CoreResourceType.DATA_SOURCE);
    }

    @Override
    protected String toResourceName(String name) {
        // The same conversion runs in grant and revoke, so both compare the same resource string.
        return DataSource.term(name).toString();
    }

    @Override
    public void grantPerms(String aUser, String resource) {
        // Each action is added on its own; an action the user already holds is skipped by
        // grantOrNoop and does not stop the later ones.
        grantOrNoop(aUser, ActionType.READ, resource, mKernel);
        grantOrNoop(aUser, ActionType.WRITE, resource, mKernel);
        grantOrNoop(aUser, ActionType.DELETE, resource, mKernel);
    }
}
