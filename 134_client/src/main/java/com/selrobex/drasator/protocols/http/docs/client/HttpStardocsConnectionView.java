package com.selrobex.drasator.protocols.http.docs.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.docs.BitesConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

final class HttpStardocsConnectionView implements ConnectionView<HttpConnection, BitesConnection> {
    @Override
    public BitesConnection as(HttpConnection theHttpConnection) {
        return new HttpStardocsConnection(theHttpConnection);
    }

    @Override
    public boolean canView(final HttpConnection theConnection, final Class<BitesConnection> theView) {
        // True for BitesConnection (the docs CLI's view) or any type it extends, StardocsConnection among them.
        return HttpConnection.class.isInstance(theConnection) && theView.isAssignableFrom(BitesConnection.class);
    }
}
