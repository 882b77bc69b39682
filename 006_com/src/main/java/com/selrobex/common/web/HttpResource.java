package com.selrobex.common.web;

import java.io.IOException;
import java.net.URL;

/**
 * Represents a resource which can be accessed over HTTP
 */
public interface HttpResource {

	/**
	 * Returns the resource named by the given string; get and delete give a Response, while the
	 * init methods give a Request.
	 */
	HttpResource resource(final String theResource);

	Response get() throws IOException;

	Response delete() throws IOException;


	Request initGet();

	Request initPost();

	Request initPut();

	Request initDelete();	


	/**
	 * General form of the init methods, taking any Method value.
	 */
	Request initRequest(final Method theMethod);


    URL url();
}
