/*
 * Wraps the injected replicated kernel and can be switched to fail. After setFailMode(true), each
 * call routed through delegate() throws a RuntimeException, while logout and the direct-field
 * methods still reach the kernel.
 */
package com.selrobex.drasator.pack.replication.util;

import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.selrobex.drasator.pack.replication.ReplicatedKernelImpl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public final class TestKernel extends ForwardingKernel
{
    private boolean mInFailMode = false;

    @Inject
    public TestKernel(final ReplicatedKernel theKernel)
    {
        super(theKernel);
    }

    @Override
    public ReplicatedKernelImpl delegate()
    {
        if (mInFailMode) {
            throw new RuntimeException("Supposed to fail");
        }
        // Throws ClassCastException if the injected ReplicatedKernel is not a
        // ReplicatedKernelImpl.
        return (ReplicatedKernelImpl) super.delegate();
    }

    // bypasses the fail mode so logout always reaches the wrapped kernel
    @Override
    public void logout() {
        super.delegate().logout();
    }

    public void setFailMode(final boolean theInFailMode)
    {
        mInFailMode = theInFailMode;
    }
}
