package com.selrobex.drasator.search;

import org.openrdf.model.URI;
import org.openrdf.model.impl.URIImpl;

/**
 * <p>A list of constants, mostly URIs</p>
 *
 */
public interface Constants {

	/**
	 * These are compared as full URI strings, so altering any text changes the property's
	 * identity.
	 */
	public static final URI HARVEST_DOCUMENT_PROPERTY = new URIImpl("tag:clarkparsia.com,2010-06-03:waldo:pragma:harvest-document");
	public static final URI DOCUMENT_TITLE_PROPERTY = new URIImpl("tag:clarkparsia.com,2010-06-03:waldo:pragma:document-title");
	public static final URI DOCUMENT_AUTHOR_PROPERTY = new URIImpl("tag:clarkparsia.com,2010-06-03:waldo:pragma:document-author");
	public static final URI DOCUMENT_TYPE_PROPERTY = new URIImpl("tag:clarkparsia.com,2010-06-03:waldo:pragma:document-type");
	public static final URI DOCUMENT_DATE_PROPERTY = new URIImpl("tag:clarkparsia.com,2010-06-03:waldo:pragma:document-date");
}
