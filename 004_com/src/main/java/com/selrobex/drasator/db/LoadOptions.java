/*
 * Holds the settings for one data load, all set in a single constructor call and read back through
 * getters. Nothing is validated or defaulted, so a null argument comes back as null.
 */
package com.selrobex.drasator.db;

import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;

public final class LoadOptions {

	private final File mDir;
	private final PrintStream mReporter;
	private final boolean mIsMemory;
	private final boolean mIgnoreErrors;
	private final Metadata mOptions;
	private final Consumer<Namespace> mNamespaces;
	private final Function<Path, Resource> mContexts;
	private final Path[] mFiles;

	/**
	 * The trailing varargs accept any number of files. Passing none stores an empty array rather
	 * than null.
	 */
	public LoadOptions(final File theDir, final PrintStream theReporter, final boolean theMemory, final boolean theIgnoreFileErrorsFlag, final Metadata theOptions, final Consumer<Namespace> theNamespaces, final Function<Path, Resource> theContexts, final Path... theFiles) {
		mDir = theDir;
		mReporter = theReporter;
		mIsMemory = theMemory;
		mIgnoreErrors = theIgnoreFileErrorsFlag;
		mOptions = theOptions;
		mNamespaces = theNamespaces;
		mContexts = theContexts;
		mFiles = theFiles;
	}

	public Function<Path, Resource> getContexts() {
		return mContexts;
	}

	public File getDir() {
		return mDir;
	}

	public Path[] getFiles() {
		// Returns the stored array itself, so a caller that writes into it changes what every
		// later reader sees.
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
