/*
 * Lets a SNARL connection be viewed as an ICV connection, building a new SNARLICVConnection on
 * each as call.
 */
package com.selrobex.drasator.protocols.snarl.icv.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;

final class ICVConnectionView implements ConnectionView<SNARLConnection, ICVConnection> {

    @Override
    public ICVConnection as(SNARLConnection theV) {
        return new SNARLICVConnection(theV);
    }

    @Override
    public boolean canView(SNARLConnection theConnection, Class<ICVConnection> theView) {
        // Fails for a null connection, since isInstance is false for null.
        return SNARLConnection.class.isInstance(theConnection)
            && theView.isAssignableFrom(ICVConnection.class);
    }
}
