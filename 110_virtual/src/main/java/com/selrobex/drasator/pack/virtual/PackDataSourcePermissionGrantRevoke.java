/*
 * Data-source variant of the replication-gated wrapper: Guice injects the @Decorate-bound
 * DataSourcePermissionGrantRevoke as its delegate.
 */
package com.selrobex.drasator.pack.virtual;

import com.selrobex.common.inject.Decorate;
import com.selrobex.drasator.virtual.security.DataSourcePermissionGrantRevoke;
import com.google.inject.Inject;

public class PackDataSourcePermissionGrantRevoke extends AbstractPackPermissionGrantRevoke implements DataSourcePermissionGrantRevoke{

    @Inject
    public PackDataSourcePermissionGrantRevoke(@Decorate DataSourcePermissionGrantRevoke dataSourcePermissionGrantRevoke) {
        super(dataSourcePermissionGrantRevoke);
    }

}
