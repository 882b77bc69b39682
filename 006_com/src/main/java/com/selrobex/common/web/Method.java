package com.selrobex.common.web;

/**
 * An enumeration of HTTP methods
 */
public enum Method {
	/**
	 * Only these five methods can be passed to initRequest.
	 */
	PUT,
	GET,
	POST,
	DELETE,
	HEAD;
}
