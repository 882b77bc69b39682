package com.selrobex.drasator.api;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Defines the API for exporting data
 */
public interface Exporter {

	/**
	 * Returns a default location which should be used in place of <code>null</code>.
	 */
	static final File DEFAULT_OBFUSCATION = new File(System.getProperty("user.dir"));

	/**
	 * Export data that is within the named contexts given by <code>theContext</code> and <code>theContexts</code>
	 */
	Exporter context(Resource theContext, Resource... theContexts);

	/**
	 * Export data that is within the collection of <code>theContexts</code>
	 */
	Exporter context(Collection<Resource> theContexts);

	/**
	 * The format the statements should be in
	 */
	Exporter format(RDFFormat theFormat);

	/**
	 * Export the data in obfuscated form, using <code>theDirectory</code>
	 */
	Exporter obfuscated(File theDirectory);

	/**
	 * Export the data using the format to the server
	 *
	 * @return the filename which identifies the data on the server for moving to a client
	 */
	String toServer() throws DrasatorException;

	/**
	 * Export the data to the OutputStream with the specified format
	 */
	void to(OutputStream theStream) throws DrasatorException;
}
