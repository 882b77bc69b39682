/*
 * Base for administrative calls, each aimed at the RemoteKernel passed through RemoteCall.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.RemoteKernel;

abstract class AdminCall<T> extends RemoteCall<RemoteKernel, T> {

    protected AdminCall(final RemoteKernel theKernel) {
        super(theKernel);
    }
}
