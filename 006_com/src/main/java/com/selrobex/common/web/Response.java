package com.selrobex.common.web;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * The response to a {@link Request}; closing it gives back its connection.
 */
public interface Response extends Closeable {

	/**
	 * The HTTP status code
	 */
	int getStatusCode();

	/**
	 * The body of the response
	 */
	InputStream getContent() throws IOException;
}
