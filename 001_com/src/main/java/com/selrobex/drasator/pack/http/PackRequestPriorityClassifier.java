/*
 * Classifies every HTTP request as ADMIN priority while PackUtils.isReplication() is true and as
 * DEFAULT otherwise, without looking at the exchange itself.
 */
package com.selrobex.drasator.pack.http;

import com.selrobex.drasator.pack.replication.util.PackUtils;
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.RequestPriorityClassifier;

import io.undertow.server.HttpServerExchange;

public class PackRequestPriorityClassifier implements RequestPriorityClassifier {

    @Override
    public RequestPriority apply(HttpServerExchange theHttpServerExchange) {
        return PackUtils.isReplication() ? RequestPriority.ADMIN : RequestPriority.DEFAULT;
    }
}
