package com.selrobex.common.rdf;

import com.selrobex.common.base.ThrowingSupplier;
import com.google.common.io.InputSupplier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.openrdf.rio.RDFFormat;

/**
 * A lazily loaded connection to an RDF file of a known format on the file system.
 *
 *
 */
public interface RDFFileSupplier extends ThrowingSupplier<File, IOException>, InputSupplier<InputStream> {

	/**
	 * Returns the format of the RDF file.
	 * @return the format of the RDF file
	 */
	RDFFormat getFormat();
}
