/*
 * Accepts only directories whose names begin with "statistics", rejecting plain files with that
 * prefix.
 */
package com.selrobex.drasator.index.disk.statistics;

import java.io.File;
import java.io.FileFilter;

final class StatsDirFileFilter implements FileFilter {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean accept(final File file) {
		return file.isDirectory() && file.getName().startsWith("statistics");
	}
}
