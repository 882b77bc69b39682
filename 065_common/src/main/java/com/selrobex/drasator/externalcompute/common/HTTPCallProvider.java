/*
 * Sends the HTTP requests used for external compute offload with Apache HttpClient; each method
 * opens and closes its own client and response. Every request carries a bearer token header built
 * from the passcode and a fixed User-Agent. A 200 response returns the body as a string. Any other
 * status raises ExternalComputeException with the body as its message, and I/O failures are
 * wrapped in the same exception. getCall has one exception to this: an error_code of
 * RESOURCE_DOES_NOT_EXIST in a JSON body makes it return a marker value instead.
 */
package com.selrobex.drasator.externalcompute.common;

import com.selrobex.drasator.externalcompute.api.ExternalComputeException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This helper class provide functionality for all HTTP calls required for external compute offload
 */
public class HTTPCallProvider {

	/**
	 * getCall returns this value in place of the body when the JSON error_code equals it, so
	 * callers can compare against it to tell a missing resource from other failures.
	 */
	public static final String RESOURCE_DOES_NOT_EXISTS = "RESOURCE_DOES_NOT_EXIST";

	private static final String AUTHORIZATION = "Authorization";

	private static final String BEARER = "Bearer";

	private static final String ACCEPT = "Accept";

	private static final String CONTENT_TYPE = "Content-type";

	private static final String ERROR_CODE = "error_code";

	private static final String USER_AGENT = "User-Agent";

	/**
	 * Sends a multipart POST with each text part as plain text, followed by the file at filePath
	 * under the name filePartName.
	 */
	public String postMultiPartFormDataFile(final String url, final String passcode, final String filePartName, final String filePath,
	                                        final Map<String, String> textParts) throws ExternalComputeException {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(url);
			File fileToUse = new File(filePath);
			FileBody data = new FileBody(fileToUse);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			textParts.forEach((k, v) -> builder.addPart(k, new StringBody(v, ContentType.TEXT_PLAIN)));
			builder.addPart(filePartName, data);
			// The header value is "Bearer " followed by the passcode, for example "Bearer abc".
			httpPost.setHeader(AUTHORIZATION, String.format("%s %s", BEARER, passcode));
			httpPost.setHeader(USER_AGENT, "Drasator/8.2.2");
			HttpEntity multipartEntity = builder.build();
			httpPost.setEntity(multipartEntity);
			try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
				HttpEntity entity = response.getEntity();
				String bodyAsString = EntityUtils.toString(entity);
				if (response.getStatusLine().getStatusCode() == 200) {
					return bodyAsString;
				} else {
					throw new ExternalComputeException(bodyAsString);
				}
			}
		} catch (final IOException e) {
			// I/O failures get a message about the upload, and the cause is kept.
			throw new ExternalComputeException("Unable to upload file to the external compute cluster", e);
		}
	}

	public String postCall(final String url, final String passcode, final String body) throws ExternalComputeException {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(url);
			// The body is encoded as UTF-8 to match the JSON content type.
			StringEntity stringEntity = new StringEntity(body, ContentType.APPLICATION_JSON);
			httpPost.setEntity(stringEntity);
			httpPost.setHeader(AUTHORIZATION, String.format("%s %s", BEARER, passcode));
			httpPost.setHeader(ACCEPT, "application/json");
			httpPost.setHeader(CONTENT_TYPE, "application/json");
			httpPost.setHeader(USER_AGENT, "Drasator/8.2.2");
			try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
				HttpEntity entity = response.getEntity();
				String bodyAsString = EntityUtils.toString(entity);
				if (response.getStatusLine().getStatusCode() == 200) {
					return bodyAsString;
				} else {
					throw new ExternalComputeException(bodyAsString);
				}
			}
		} catch (final IOException e) {
			throw new ExternalComputeException(e);
		}

	}

	public String getCall(final String url, final String passcode, final Map<String, String> params) throws ExternalComputeException {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpGet httpGet = new HttpGet(url);
			// The request is created with the plain url and then switched to a URI that carries
			// params as encoded query parameters; for example, {"run_id":"7"} on .../get gives
			// .../get?run_id=7.
			URIBuilder uriBuilder = new URIBuilder(url);
			params.forEach(uriBuilder::addParameter);
			URI uri = uriBuilder.build();
			httpGet.setHeader(AUTHORIZATION, String.format("%s %s", BEARER, passcode));
			httpGet.setHeader(ACCEPT, "application/json");
			httpGet.setHeader(CONTENT_TYPE, "application/json");
			httpGet.setHeader(USER_AGENT, "Drasator/8.2.2");
			httpGet.setURI(uri);
			try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
				HttpEntity entity = response.getEntity();
				String bodyAsString = EntityUtils.toString(entity);
				// Stays empty when the body is not JSON or has no error_code, because
				// JSONObject.get throws JSONException for a missing key and the catch below
				// ignores it.
				String errorCodeAsString = "";
				try {
					JSONObject jsonObject = new JSONObject(bodyAsString);
					errorCodeAsString = (String)jsonObject.get(ERROR_CODE);
				} catch (final JSONException e) {
					//This excise is to just try to get message response as JSON;
				}
				// A missing-resource code is returned as the marker whatever the status code, even
				// with a 200; any other non-200 status throws with the body.
				if (response.getStatusLine().getStatusCode() != 200 && !errorCodeAsString.equals(RESOURCE_DOES_NOT_EXISTS)) {
					throw new ExternalComputeException(bodyAsString);
				} else if(errorCodeAsString.equals(RESOURCE_DOES_NOT_EXISTS)){
					return RESOURCE_DOES_NOT_EXISTS;
				}else {
					return bodyAsString;
				}
			}
		} catch (final IOException | URISyntaxException e) {
			throw new ExternalComputeException(e);
		}
	}
}
