/*
 * Exception carrying one fixed message saying the cluster is read only; it takes no arguments.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;

public class ReadOnlyCluster extends DrasatorException {

    public ReadOnlyCluster() {
        super("The cluster is read only");
    }
}
