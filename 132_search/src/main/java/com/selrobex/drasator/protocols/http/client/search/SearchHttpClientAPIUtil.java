/*
 * Client-side helper that runs a search over HTTP and turns the JSON reply into SearchResults.
 * search builds a GET URL from the base address, an optional transaction id and the query
 * parameters, then sends it through the inherited execute. It reads the whole body as a JSON
 * array, maps each element to a SearchResult, and wraps the results together with the caller's
 * query and offset. Read and parse failures both become DrasatorException once the response entity
 * has been consumed.
 */
package com.selrobex.drasator.protocols.http.client.search;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.search.SearchResult;
import com.selrobex.drasator.api.search.SearchResults;
import com.selrobex.drasator.protocols.http.JSONUtil;
import com.selrobex.drasator.protocols.http.client.HttpClientAPIUtil;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;

public class SearchHttpClientAPIUtil extends HttpClientAPIUtil {

    /**
     * Same as the public constructor but also passes an RDF format to the superclass.
     */
    SearchHttpClientAPIUtil(final URL theURL, final String theUsername, final String thePassphrase, final RDFFormat theFormat, final Options theOptions) {
        super(theURL, theUsername, thePassphrase, theFormat, theOptions);
    }

    public SearchHttpClientAPIUtil(final URL theURL, final String theUsername, final String thePassphrase, final Options theOptions) {
        super(theURL, theUsername, thePassphrase, theOptions);
    }

    public SearchResults search(final UUID txId,
                                final String theQuery,
                                final int theLimit,
                                final int theOffset,
                                final double theThreshold) throws DrasatorException {

        // Only the query text is URL-encoded, and the numbers go in through string concatenation.
        // For example, query "foo" with limit 10, offset 0 and threshold 0.5 gives
        // "?query=foo&limit=10&offset=0&threshold=0.5".
        final String aQueryString = "?" +
                                    "query" + "=" + Strings2.urlEncode(theQuery) + "&" +
                                    "limit" + "=" + theLimit + "&" +
                                    "offset" + "=" + theOffset + "&" +
                                    "threshold" + "=" + theThreshold;

        // With a null txId the path is base + "search"; otherwise the transaction id and a slash
        // sit between them, scoping the search to that transaction.
        URI uri = URI.create(baseWithSlash + (txId == null ? "" : txId.toString() + "/") + "search" + aQueryString);
        HttpGet aGet = new HttpGet(uri);

        aGet.addHeader(ACCEPT_JSON_HEADER);

        final HttpResponse aResponse = execute(aGet, "search query");
        final HttpEntity aEntity = aResponse.getEntity();

        // A response without a body cannot carry results, so it fails here before any parsing.
        if (aEntity == null) {
            throw new DrasatorException("Empty response to search query");
        }

        try {
            final InputStream aStream = aEntity.getContent();

            JSONArray aArray = null;
            try {
                // The full body is buffered and decoded as UTF-8 before parsing; a malformed array
                // raises JSONException, which is handled below.
                aArray = new JSONArray(new String(ByteStreams.toByteArray(aStream), Charsets.UTF_8));
            }
            finally {
                // Closed in finally so the stream is released even when reading or parsing throws.
                aStream.close();
            }

            final List<SearchResult> aResults = Lists.newArrayList();
            for(int i = 0; i < aArray.length(); i++) {

                final JSONObject aResultObj = aArray.getJSONObject(i);

                // Each element must hold a "hit" object, a "score" double and an "index" int; a
                // missing key raises JSONException.
                aResults.add(SearchResult.create((Resource) JSONUtil.objectToValue(aResultObj.getJSONObject("hit")),
                                                 aResultObj.getDouble("score"),
                                                 aResultObj.getInt("index")));
            }

            // The empty list and the caller's offset go into SearchResults unchanged; the offset
            // is not read back from the response.
            return new SearchResults(theQuery,
                                     Iterations.toIteration(aResults.iterator()),
                                     Lists.newArrayList(),
                                     theOffset);
        }
        catch(IOException e) {
            try {
                // Drains the entity before rethrowing so the connection can be released; a failure
                // while draining is dropped so the original error is the one reported.
                EntityUtils.consume(aEntity);
            }
            catch(IOException ioe) {
                // ignore
            }

            throw new DrasatorException("Error trying to get content from response to search query", e);
        }
        catch(JSONException e) {
            try {
                // Same cleanup as the IO branch, so a parse failure also leaves the entity
                // consumed.
                EntityUtils.consume(aEntity);
            }
            catch(IOException ioe) {
                // ignore
            }

            throw new DrasatorException("Error trying to parse content from response to search query", e);
        }
    }
}
