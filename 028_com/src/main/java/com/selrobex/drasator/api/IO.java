package com.selrobex.drasator.api;

import com.selrobex.drasator.DrasatorException;

import java.io.InputStream;
import java.nio.file.Path;

import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;

/**
 * An object to import data from objects other than Strings.
 */
public interface IO {

	/**
	 * The format of the data.
	 * @param theFormat The format to set on this object.
	 * @return This IO.
	 * @throws DrasatorException If there is an error.
	 */
	public IO format(RDFFormat theFormat) throws DrasatorException;

	/**
	 * An InputStream from which the data to be added or removed can be read.
	 * @param theStream The input stream to read data from.
	 * @return This IO.
	 * @throws DrasatorException If there is an error.
	 */
	public IO stream(InputStream theStream) throws DrasatorException;

	/**
	 * A File that contains the data to be added or removed
	 * @param thePath The path of the file to read data from.
	 * @return This IO.
	 * @throws DrasatorException If there is an error.
	 */
	public IO file(Path thePath) throws DrasatorException;

	/**
	 * The context (or graph) that the data will be added to
	 * @param theContext The context to add the data to.
	 * @return This IO.
	 * @throws DrasatorException If there is an error.
	 */
	public IO context(Resource theContext) throws DrasatorException;

	/**
	 * Applies all the operations on the server
	 * @return This IO.
	 */
	public IO serverSide();
}
