package com.selrobex.drasator.protocols.http.docs.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.docs.StardocsConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

final class HttpStardocsConnectionView implements ConnectionView<HttpConnection, StardocsConnection> {
    @Override
    public StardocsConnection as(HttpConnection theHttpConnection) {
        return new HttpStardocsConnection(theHttpConnection);
    }

    @Override
    public boolean canView(final HttpConnection theConnection, final Class<StardocsConnection> theView) {
        // True for StardocsConnection or any type it extends or implements.
        return HttpConnection.class.isInstance(theConnection) && theView.isAssignableFrom(StardocsConnection.class);
    }
}
