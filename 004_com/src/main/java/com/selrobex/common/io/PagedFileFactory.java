package com.selrobex.common.io;

import java.io.IOException;

/**
 * Opens a {@link PagedFile} over a file of a {@link PageManager}.
 */
@FunctionalInterface
public interface PagedFileFactory {

	PagedFile create(IOFile theFile, PageManager theManager, Page.Factory thePageFactory, int theID) throws IOException;
}
