/*
 * Bundles what a database-creation request carries: a name, a copy of the option metadata, the
 * files to load mapped to an optional server-side resource, and whether those files must first be
 * sent to the server. The Iterable constructor leaves every resource null, while the Map
 * constructor takes the pairings as given. equals and hashCode cover all four fields.
 */
package com.selrobex.drasator.protocols.admin;

import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.openrdf.model.Resource;

/**
 * <p>Contains information about the creation operation for the administration protocol.</p>
 *
 */
public final class CreateInfo {

	/** The name of the database to be created. */
	private final String mName;

	/** Options to be used for the new database */
    private final Metadata mOptions;

	/** Map of files to load (local -> server). */
	private final Map<File, Resource> mFilesList;

	/** If the files need to be copied to the server first. */
	private final boolean mCopyToServer;

	/**
	 * Files become map keys, so a file listed twice keeps one entry, and each gets a null
	 * Resource. theOptions must be non-null, since copy() is called on it.
	 */
	public CreateInfo(final String theName, final Metadata theOptions, final Iterable<File> theFilesList, final boolean theCopyToServer) {
		mName = theName;
		mOptions = theOptions.copy();
		mCopyToServer = theCopyToServer;

        mFilesList = Maps.newHashMap();
		for(File aFile : theFilesList) {
			mFilesList.put(aFile, null);
		}
	}

	/**
	 * The map is stored as passed, so later changes by the caller show up through getFiles and
	 * affect equals and hashCode.
	 */
	public CreateInfo(final String theName, final Metadata theOptions, final Map<File, Resource> theFilesList, final boolean theCopyToServer) {
        mOptions = theOptions.copy();
        mName = theName;
		mFilesList = theFilesList;
		mCopyToServer = theCopyToServer;
	}

    public Metadata getOptions() {
        return mOptions;
    }

    public String getName() {
		return mName;
	}

	public Map<File, Resource> getFiles() {
		return mFilesList;
	}

	public boolean isCopyToServer() {
		return mCopyToServer;
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof CreateInfo) {
			final CreateInfo aObj = (CreateInfo) theObj;
			return mCopyToServer == aObj.mCopyToServer &&
				mName.equals(aObj.mName) &&
                mOptions.equals(aObj.mOptions) &&
				mFilesList.equals(aObj.mFilesList);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mName, mOptions, mFilesList, mCopyToServer);
	}

	@Override
	public String toString() {
        // A failed write is ignored, keeping whatever was already written. Replacing newlines then
        // turns lines such as "x\ny\n" into "x, y, ".
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            MetadataIO.writeProperties(mOptions, os);
        } catch (IOException e) {

        }

        String aStr = os.toString().replace("\n", ", ");
		// useForNull is needed because files from the Iterable constructor map to null, which
		// Joiner would otherwise reject with NullPointerException; such entries print as
		// "file=null".
		return String.format("CreateInfo(%s, [%s], [%s], [%s])",
			                 mName,
			                 aStr,
			                 Joiner.on(", ").useForNull("null").withKeyValueSeparator("=").join(mFilesList),
			                 mCopyToServer);
	}
}
