/*
 * Base class for Callable tasks that run against a closeable endpoint, held in mKernel for
 * subclasses to use.
 */
package com.selrobex.drasator.pack.replication.impl;

import java.util.concurrent.Callable;

public abstract class RemoteCall<RemoteEndpoint extends AutoCloseable, T> implements Callable<T> {

    protected final RemoteEndpoint mKernel;

    protected RemoteCall(final RemoteEndpoint theKernel) {
        mKernel = theKernel;
    }

}
