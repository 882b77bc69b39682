/*
 * Forwards grant and revoke calls to a wrapped PermissionGrantRevoke, but only when
 * PackUtils.isReplication() returns false; otherwise each call returns without doing anything.
 */
package com.selrobex.drasator.pack.virtual;

import com.selrobex.drasator.pack.replication.util.PackUtils;
import com.selrobex.drasator.virtual.security.PermissionGrantRevoke;

public class AbstractPackPermissionGrantRevoke implements PermissionGrantRevoke {

    private final PermissionGrantRevoke mPermissionGrantRevoke;

    public AbstractPackPermissionGrantRevoke(PermissionGrantRevoke permissionGrantRevoke) {
        mPermissionGrantRevoke = permissionGrantRevoke;
    }

    @Override
    public void grant(String name) {
        // The replication check runs on every call rather than once at construction, so its
        // current value decides each call.
        if(!PackUtils.isReplication()) {
            mPermissionGrantRevoke.grant(name);
        }
    }

    @Override
    public void revoke(String name) {
        if(!PackUtils.isReplication()) {
            mPermissionGrantRevoke.revoke(name);
        }
    }
}
