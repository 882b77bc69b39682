/*
 * Reads HTTP response bodies, undoing gzip content encoding and decoding the bytes to text.
 * getStringContent chains the two steps: getUnzippedStream picks either the raw stream or a
 * gunzipping wrapper, then streamToString decodes it with the entity's declared charset and closes
 * it.
 */
package com.selrobex.annex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HTTP;

public final class Http {
    private Http() {
        throw new AssertionError();
    }

    public static InputStream getUnzippedStream(HttpEntity theEntity) throws IOException {
        // The test is a case-insensitive substring match, so "GZIP" or "x-gzip" also count, and a
        // missing Content-Encoding header means plain content.
        boolean isGzip = (theEntity.getContentEncoding() != null)
                && theEntity.getContentEncoding().getValue().toLowerCase().contains("gzip");

        InputStream aContent = theEntity.getContent();
        if (!isGzip) {
            return aContent;
        }
        // The GZIPInputStream constructor reads the gzip header at once and throws if it is
        // malformed, so the raw stream is closed before rethrowing to avoid leaking it.
        try {
            return new GZIPInputStream(aContent);
        }
        catch (IOException ex) {
            IOUtils.closeQuietly(aContent);
            throw ex;
        }
    }

    public static String getStringContent(HttpEntity theEntity) throws IOException {
        return streamToString(getUnzippedStream(theEntity),
                              ContentType.getOrDefault(theEntity).getCharset());
    }

    public static String streamToString(InputStream theStream, Charset theCharset) throws IOException {
        StringWriter aWriter = new StringWriter();

        try {
            // fall back to the HTTP default charset if we can't determine one from the ContentType
            if (null == theCharset) {
                theCharset = HTTP.DEF_CONTENT_CHARSET;
            }

            Reader aReader = new InputStreamReader(theStream, theCharset);

            try {
                // If the connection closes while copying, the ConnectionClosedException is
                // swallowed and the text read before it is returned.
                IOUtils.copy(aReader, aWriter);
            }
            catch (ConnectionClosedException ex) {
            }
        }
        finally {
            // Closing the source stream here also releases the response body; the Reader wrapping
            // it is not closed separately.
            theStream.close();
            aWriter.close();
        }

        return aWriter.toString();
    }
}
