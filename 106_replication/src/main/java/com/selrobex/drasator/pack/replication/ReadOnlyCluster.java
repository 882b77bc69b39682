package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;

public class ReadOnlyCluster extends DrasatorException {

    /**
     * Package-private with a fixed message, so only this package can raise it.
     */
    ReadOnlyCluster() {
        super("The cluster is read only");
    }
}
