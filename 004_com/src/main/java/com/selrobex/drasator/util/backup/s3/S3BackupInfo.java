package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.selrobex.drasator.DrasatorException;
import com.google.common.annotations.VisibleForTesting;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3BackupInfo {

	private static final Logger LOGGER = LoggerFactory.getLogger(S3BackupInfo.class);
	private final String mAccessKey;
	private final String mAccessSecret;
	private final String mHostname;
	private final int mPort;
	private final String mRegion;
	private final URI mUri;
	private String mBucket;
	private String mPath;
	/**
	 * Copies every field by reference, including the current path, without re-parsing the URI.
	 */
	public S3BackupInfo(S3BackupInfo aSrc) {
		mAccessKey = aSrc.mAccessKey;
		mAccessSecret = aSrc.mAccessSecret;
		mHostname = aSrc.mHostname;
		mPort = aSrc.mPort;
		mRegion = aSrc.mRegion;
		mUri = aSrc.mUri;
		mBucket = aSrc.mBucket;
		mPath = aSrc.mPath;
	}
	public S3BackupInfo(URI theUrl) {
		mUri = theUrl;
		String aScheme = theUrl.getScheme();
		if (!S3Backup.SCHEME.equalsIgnoreCase(aScheme)) {
			throw new DrasatorException(String.format("%s is invalid, this object is only useful for s3:// URLs", aScheme));
		}
		mHostname = theUrl.getHost();
		// getPort returns -1 when the URI has no port, and getClient then leaves the port out of
		// the endpoint.
		mPort = theUrl.getPort();
        String aQuery = theUrl.getQuery();
        String aPath = theUrl.getPath();
        if (aPath == null || aPath.isEmpty()) {
        	throw new DrasatorException("The S3 bucket must be set in the URL path");
        }
        if (aPath.charAt(0) == '/') {
        	aPath = aPath.substring(1);
        }
    	// The first segment after the leading slash is the bucket and the rest, possibly empty, is
    	// the path, so "/b" gives bucket "b" and path "".
    	int aSlashNdx = aPath.indexOf('/');
    	if (aSlashNdx == -1) {
    		mBucket = aPath;
    		mPath = "";
    	} else {
    		mBucket = aPath.substring(0, aSlashNdx);
    		mPath = aPath.substring(aSlashNdx + 1);
    	}
        Map<String,String> aQueryPairs = new LinkedHashMap<String,String>();
        if (null != aQuery) {
        	String aPairs[] = aQuery.split("&");
        	for(String aPair : aPairs) {
        		// Pairs without '=' are skipped. Only the key is URL-decoded and the value is
        		// stored as written; a repeated key keeps its last value.
        		int idx = aPair.indexOf("=");
        		if (idx == -1) {
        			continue;
        		}
        		try {
        			aQueryPairs.put(URLDecoder.decode(aPair.substring(0, idx), "UTF-8"), aPair.substring(idx + 1));
        		} catch (UnsupportedEncodingException badEncoding) {
        			throw new DrasatorException("UTF-8 doesn't exist.  Throw this JVM away.");
        		}
        	}
        }
        String aRegion = null;
        String aAccessKey = null;
        String aAccessSecret = null;
        // Keys match case-insensitively, so "REGION" and "region" are separate map entries, and
        // whichever was inserted later wins.
        for(String aKey : aQueryPairs.keySet()) {
        	if (aKey.equalsIgnoreCase("region")) {
        		aRegion = aQueryPairs.get(aKey);
        	} else if (aKey.equalsIgnoreCase("AWS_ACCESS_KEY_ID")) {
        		aAccessKey = aQueryPairs.get(aKey);
        	} else if (aKey.equalsIgnoreCase("AWS_SECRET_ACCESS_KEY")) {
        		aAccessSecret = aQueryPairs.get(aKey);
        	}
        }
        // A missing region is allowed and stays null.
        if (aAccessKey == null || aAccessSecret == null) {
        	throw new DrasatorException("The AWS security credentials must be set");
        }

        mRegion = aRegion;
        mAccessKey = aAccessKey;
        mAccessSecret = aAccessSecret;
	}
    public AmazonS3 getClient() {
    	AWSCredentialsProvider aCredProvider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(mAccessKey, mAccessSecret));
		// Path-style access keeps the bucket in the request path, so the configured hostname is
		// used unchanged.
		AmazonS3ClientBuilder aClientBuilder = AmazonS3ClientBuilder
		    .standard()
            .withCredentials(aCredProvider)
            .withPathStyleAccessEnabled(true);
		if (mHostname != null) {
            LOGGER.debug("Using S3 hostname {}", mHostname);
            // A host in the URI forces a plain http endpoint, with the region (possibly null) as
            // its signing region. The region-only branch applies only when the URI has no host.
            aClientBuilder = aClientBuilder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(String.format(mPort == -1 ? "http://%s" : "http://%s:%d", mHostname, mPort), mRegion));
		} else if (null != mRegion) {
            LOGGER.debug("Using S3 region {}", mRegion);
            aClientBuilder = aClientBuilder.withRegion(mRegion);
		}
    	return aClientBuilder.build();
    }
    
    public String getBucket() {
    	return mBucket;
    }
    
    public String getPath() {
    	return mPath;
    }
    
    @VisibleForTesting
    void setPath(final String thePath) {
    	mPath = thePath;
    }
    
    /**
     * Returns the whole URI, including its query and so the credentials.
     */
    public String getURL() {
    	return mUri.toString();
    }
    
}
