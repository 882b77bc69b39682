/*
 * Contract for writing a Message into an HttpOutputStream: canEncode says whether a message is
 * handled, and encode writes it, failing with EncodingException or IOException.
 */
package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;

import java.io.IOException;

public interface MessageResponseBodyEncoder {

	public boolean canEncode(Message theObject);

	public void encode(Message theObject, HttpOutputStream theOutput) throws EncodingException, IOException;
}
