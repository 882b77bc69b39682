package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.selrobex.drasator.DrasatorException;
import com.google.common.annotations.VisibleForTesting;

import java.net.URI;
import java.util.Optional;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Container of all the information necessary to talk to s3.
 * </p>
 *
 */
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

    @SuppressWarnings("WeakerAccess")
    static final String AWS_ACCESS_KEY_ID = "AWS_ACCESS_KEY_ID";
    @SuppressWarnings("WeakerAccess")
    static final String AWS_SECRET_ACCESS_KEY = "AWS_SECRET_ACCESS_KEY";

    /**
     * Copies every field, so calling setPath on the copy leaves the source's path untouched.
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


    /**
     * Throws DrasatorException when the scheme is not s3 (case ignored) or when either credential
     * query parameter is absent.
     */
    public S3BackupInfo(URI theUrl) {
        mUri = theUrl;
        String aScheme = theUrl.getScheme();

        if (!S3Backup.SCHEME.equalsIgnoreCase(aScheme)) {
            throw new DrasatorException(String.format("%s is invalid, this object is only useful for s3:// URLs", aScheme));
        }

        // The host is preferred, and the raw authority is used when the URI has no parseable host.
        // getPort gives -1 when the URI names no port.
        mHostname = Optional.ofNullable(theUrl.getHost()).orElse(theUrl.getAuthority());
        mPort = theUrl.getPort();
        String aQuery = theUrl.getQuery();
        String aPath = theUrl.getPath();

        if (aPath.charAt(0) == '/') {
            aPath = aPath.substring(1);
        }

        int aSlashNdx = aPath.indexOf('/');

        if (aSlashNdx == -1) {
            mBucket = aPath;
            mPath = "";
        }
        else {
            mBucket = aPath.substring(0, aSlashNdx);
            mPath = aPath.substring(aSlashNdx + 1);
        }

        String aRegion = null;
        String aAccessKey = null;
        String aAccessSecret = null;

        // The query is decoded as UTF-8. The region name must match case exactly, while the two
        // credential names match in any case. A repeated parameter keeps its last value.
        for (NameValuePair aPair : URLEncodedUtils.parse(theUrl, "UTF-8")) {
            if (aPair.getName().equals("region")) {
                aRegion = aPair.getValue();
            }
            else if (aPair.getName().equalsIgnoreCase(AWS_ACCESS_KEY_ID)) {
                aAccessKey = aPair.getValue();
            }
            else if (aPair.getName().equalsIgnoreCase(AWS_SECRET_ACCESS_KEY)) {
                aAccessSecret = aPair.getValue();
            }
        }

        if (aAccessKey == null || aAccessSecret == null) {
            throw new DrasatorException("The AWS security credentials must be set");
        }

        mRegion = aRegion;
        mAccessKey = aAccessKey;
        mAccessSecret = aAccessSecret;
    }

    public AmazonS3 getClient() {
        AWSCredentialsProvider aCredProvider =
            new AWSStaticCredentialsProvider(new BasicAWSCredentials(mAccessKey, mAccessSecret));

        // Path-style access puts the bucket in the URL path instead of the hostname, which fits a
        // single host:port endpoint.
        AmazonS3ClientBuilder aClientBuilder =
            AmazonS3ClientBuilder.standard()
            .withCredentials(aCredProvider)
            .withPathStyleAccessEnabled(true);

        // An explicit host takes priority, and the region then serves only as that endpoint's
        // signing region. The plain region setting applies only when there is no host; with
        // neither, the builder's defaults are used.
        if (mHostname != null) {
            LOGGER.debug("Using S3 hostname {}", mHostname);
            aClientBuilder = aClientBuilder.withEndpointConfiguration
                (
                 new AwsClientBuilder.EndpointConfiguration
                     (String.format("http://%s:%d", mHostname, mPort), mRegion));
        }
        else if (mRegion != null) {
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
    void setPath(String thePath) {
        mPath = thePath;
    }

    /**
     * Returns the URI exactly as given, query parameters included.
     */
    public String getURL() {
        return mUri.toString();
    }
}
