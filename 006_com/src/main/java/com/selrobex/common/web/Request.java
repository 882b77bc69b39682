package com.selrobex.common.web;

import java.io.IOException;

/**
 * An HTTP request prepared by an {@link HttpResource}, sent by {@link #execute()}.
 */
public interface Request {

	/**
	 * Send the request and return the response
	 */
	Response execute() throws IOException;
}
