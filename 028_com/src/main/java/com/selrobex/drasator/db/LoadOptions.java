/*
 * Holds the settings for one load, all set once by the constructor into final fields and read back
 * through getters: a directory, a report stream, a memory flag, an ignore-errors flag, index
 * metadata, a namespace callback, a path-to-context function and the files to load.
 */
package com.selrobex.drasator.db;

import com.selrobex.drasator.metadata.Metadata;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;

public final class LoadOptions {

	private final File mDir;

	private final PrintStream mReporter;

	private final boolean mIsMemory;

	private final boolean mIgnoreErrors;

	private final Metadata mOptions;

	private final Consumer<Namespace> mNamespaces;

	/**
	 * Function that gives a Resource for a given file Path.
	 */
	private final Function<Path, Resource> mContexts;

	private final Path[] mFiles;

	/**
	 * Files are taken as varargs, so they may be listed or passed as an array; with no files given
	 * they arrive as an empty array.
	 */
	public LoadOptions(final File theDir, final PrintStream theReporter, final boolean aMemory, boolean theIgnoreFileErrorsFlag, final Metadata aIndexOptions,
	                   Consumer<Namespace> theNamespaces, Function<Path, Resource> theContexts, Path... theFiles) {
		mDir = theDir;
		mReporter = theReporter;
		mIsMemory = aMemory;
		mIgnoreErrors = theIgnoreFileErrorsFlag;
		mOptions = aIndexOptions;
		mNamespaces = theNamespaces;
		mContexts = theContexts;
		// The array is stored as passed, with no copy made here, so getFiles returns that same
		// array.
		mFiles = theFiles;
	}

	public Function<Path, Resource> getContexts() {
		return mContexts;
	}

	public File getDir() {
		return mDir;
	}

	public Path[] getFiles() {
		return mFiles;
	}

	public boolean isIgnoreErrors() {
		return mIgnoreErrors;
	}

	public boolean isMemory() {
		return mIsMemory;
	}

	public Consumer<Namespace> getNamespaces() {
		return mNamespaces;
	}

	public Metadata getOptions() {
		return mOptions;
	}

	public PrintStream getReporter() {
		return mReporter;
	}
}
