package com.selrobex.drasator.protocols.http.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A database to create: {@code {"dbname": ..., "options": {...}, "files": [{"filename": ..., "context": ...}],
 * "copyToServer": false}}. A file's context is the named graph its data goes to, none for the default graph.
 */
public final class CreateDBOptions extends JsonOptionsObject {

	private String dbname;

	private MetadataOptions options;

	private List<FileEntry> files;

	private boolean copyToServer;

	/**
	 * @param theFiles each map gives file names (or paths) to their contexts, a null context being the default graph
	 */
	public CreateDBOptions(final MetadataOptions theOptions, final List<Map<String, String>> theFiles, final boolean theCopyToServer) {
		options = theOptions;
		copyToServer = theCopyToServer;
		files = new ArrayList<>();
		for (Map<String, String> aFileMap : theFiles) {
			for (Map.Entry<String, String> aFile : aFileMap.entrySet()) {
				files.add(new FileEntry(aFile.getKey(), aFile.getValue()));
			}
		}
	}

	public String getDBName() {
		return dbname;
	}

	public void setDBName(final String theName) {
		dbname = theName;
	}

	public MetadataOptions getOptions() {
		return options;
	}

	public List<FileEntry> getFiles() {
		return files;
	}

	public boolean isCopyToServer() {
		return copyToServer;
	}

	public static final class FileEntry {
		private String filename;

		private String context;

		public FileEntry(final String theFilename, final String theContext) {
			filename = theFilename;
			context = theContext;
		}

		public String getFilename() {
			return filename;
		}

		public String getContext() {
			return context;
		}
	}
}
