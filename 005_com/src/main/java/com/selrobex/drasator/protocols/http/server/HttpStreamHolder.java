/*
 * Marks an object that can hand back its tied HttpStream.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.protocols.http.server.io.HttpStream;
import com.google.common.base.Supplier;

public interface HttpStreamHolder extends Supplier<HttpStream> {

}
