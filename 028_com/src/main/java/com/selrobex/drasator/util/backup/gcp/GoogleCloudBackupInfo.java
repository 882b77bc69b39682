package com.selrobex.drasator.util.backup.gcp;

import com.selrobex.drasator.DrasatorException;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleCloudBackupInfo {

	private static final Logger LOGGER = LoggerFactory.getLogger(GoogleCloudBackupInfo.class);

	private final URI mUri;

	/**
	 * mBucket and mPath are not final because the constructor normalizes the path and setPath can
	 * replace it.
	 */
	private String mBucket;

	private String mPath;

	private final File mCredentialsFile;
	
	static final String GOOGLE_APPLICATION_CREDENTIALS = "GOOGLE_APPLICATION_CREDENTIALS";

	public GoogleCloudBackupInfo(GoogleCloudBackupInfo theInfo) {
		mUri = theInfo.mUri;
		mBucket = theInfo.mBucket;
		mPath = theInfo.mPath;
		mCredentialsFile = theInfo.mCredentialsFile;
	}

	public GoogleCloudBackupInfo(URI theUri) {
		mUri = theUri;
		final String aScheme = theUri.getScheme();
		if (!GoogleCloudBackup.SCHEME.equalsIgnoreCase(aScheme)){
			throw new DrasatorException(String.format("%s is invalid, this object is only useful for %s:// URLs", aScheme, GoogleCloudBackup.SCHEME));
		}
		// URI.getHost() returns null when the authority is not a valid host name, so the raw
		// authority is used as the bucket instead.
		mBucket = Optional.ofNullable(theUri.getHost()).orElse(theUri.getAuthority());

		mPath = theUri.getPath();
		if (mPath.startsWith("/")) {
			mPath = mPath.substring(1);
		}
		if (!(mPath.endsWith("/") || mPath.isEmpty())) {
			mPath = mPath + "/";
		}
		// The credentials path comes from the query parameter GOOGLE_APPLICATION_CREDENTIALS; the
		// first occurrence is used, and a URI without it is rejected.
		final NameValuePair aGACPair = URLEncodedUtils.parse(theUri, "UTF-8").stream()
			.filter(theNVP -> theNVP.getName().equals(GOOGLE_APPLICATION_CREDENTIALS))
			.findFirst()
			.orElseThrow(() -> new DrasatorException("Google Cloud account credentials file path must be set"));
		mCredentialsFile = new File(aGACPair.getValue());
	}

	public Storage getStorage() {
		// try-with-resources closes the credentials stream once the client has been built.
		try (FileInputStream aCredentialsStream = new FileInputStream(mCredentialsFile)) {
			return StorageOptions.newBuilder()
				.setCredentials(ServiceAccountCredentials.fromStream(aCredentialsStream))
				.build()
				.getService();
		}
		catch (FileNotFoundException aNotFoundEx) {
			throw new DrasatorException("Google Cloud account credentials file does not exist", aNotFoundEx);
		}
		catch (IOException aIoEx) {
			throw new DrasatorException("Error reading Google Cloud account credentials file", aIoEx);
		}
	}

	public String getBucket() {
		return mBucket;
	}

	public String getPath() {
		return mPath;
	}

	/**
	 * The given path is stored as is, without the slash normalization the URI constructor applies.
	 */
	@VisibleForTesting
	void setPath(String thePath) {
		mPath = thePath;
	}

	public String getUri() {
		return mUri.toString();
	}
}
