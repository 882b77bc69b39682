/*
 * Interface with one method, shutDown, taking no arguments and returning nothing.
 */
package com.selrobex.annex.api;

public interface AnnexHandler {

	void shutDown();
}
