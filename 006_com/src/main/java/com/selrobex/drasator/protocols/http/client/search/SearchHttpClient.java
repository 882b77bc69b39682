/*
 * Runs a search over HTTP. The query, limit, offset and threshold become URL parameters on a GET
 * to "search", with the path prefixed by the transaction id when one is open. The JSON array reply
 * is read whole and each element becomes a SearchResult. Any failure drains the entity and leaves
 * as a DrasatorException.
 */
package com.selrobex.drasator.protocols.http.client.search;

import com.selrobex.common.base.Strings2;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.search.SearchResult;
import com.selrobex.drasator.api.search.SearchResults;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.http.JSONUtil;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.openrdf.model.Resource;

public class SearchHttpClient {

	private final HttpClient mClient;
	
	public SearchHttpClient(HttpClient theClient) {
		mClient = theClient;
	}
	
	/**
	 * Results are built in full before returning, so the returned iteration does not depend on the
	 * HTTP response.
	 */
	public SearchResults search(SPECMessageContext theContext, String theQuery, int theLimit, int theOffset, double theThreshold) throws DrasatorException {
		// Only the query text is URL-encoded. With limit 10, offset 0 and threshold 0.5 the string
		// ends in "&limit=10&offset=0&threshold=0.5".
		String aQueryString = new StringBuilder()
			.append("?query=").append(Strings2.urlEncode(theQuery)).append("&")
			.append("limit").append("=").append(theLimit).append("&")
			.append("offset").append("=").append(theOffset).append("&")
			.append("threshold").append("=").append(theThreshold)
			.toString();
		
		// With transaction t the relative path is "t/search?query=..."; without one it is
		// "search?query=...".
		URI uri = mClient.uri(
				(theContext.hasTx() ? theContext.getTx().toString() + "/" : "")
				+ "search" + aQueryString);
		
		HttpGet aGet = new HttpGet(uri); 
		aGet.addHeader(HttpClient.ACCEPT_JSON_HEADER);
		
		HttpEntity aEntity = null;
		
		try {
			final HttpResponse aResponse = mClient.execute(theContext, aGet, "search query");

			JSONArray aArray = null;
			
			aEntity = aResponse.getEntity();
			
			InputStream aStream = aEntity.getContent();
			
			try {
				// The whole body is read into memory and decoded as UTF-8; the stream is closed in
				// finally even if parsing fails.
				aArray = new JSONArray(new String(ByteStreams.toByteArray(aStream), Charsets.UTF_8));
			}
			finally {
				aStream.close();
			}
			
			List<SearchResult> aResults = Lists.newArrayList();
			for (int i = 0; i < aArray.length(); i++) {
				JSONObject aResultObj = aArray.getJSONObject(i);
				// Each element must have "hit", "score" and "index"; a missing key or a hit that
				// is not a Resource throws, and the catch below converts it.
				aResults.add(SearchResult.create((Resource) JSONUtil.objectToValue(aResultObj.getJSONObject("hit")), aResultObj.getDouble("score"), aResultObj.getInt("index")));
			}
			
			// The list of strings passed here is always empty, and the given offset is passed back
			// unchanged.
			return new SearchResults(theQuery, Iterations.toIteration(aResults.iterator()), Lists.<String>newArrayList(), theOffset);
		}
		catch (Exception e) {
			try {
				// aEntity is still null if execute failed, and EntityUtils.consume returns at once
				// for a null entity.
				EntityUtils.consume(aEntity);
			}
			catch (IOException s) {
				// ignore these exceptions, so we can report back the original issue
			}

			// Every failure, including JSON errors, leaves this method as a DrasatorException.
			throw SPECClientUtil.toDrasatorException(e);
		}
	}
	
}
