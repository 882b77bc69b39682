package com.drasator.license.util;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * One step of the trial-licence exchange with the licence server. The client sends its variables as a JSON object
 * ({@link #getVariablesAsJson()}); the server answers with a flow ({@link #fromJson(String)}) of the form
 * <pre>
 * {"variables": {"uuid": "..."},
 *  "prompts":   [{"variable": "email", "text": "Email address: ", "kind": "text", "required": true}],
 *  "message":   "...", "error": "...", "license": "Base64 of the licence file"}
 * </pre>
 * where every member may be missing. The client presents the prompts, which fill variables, and sends them back,
 * until the flow carries a licence or an error, or it is terminated.
 */
public final class LicenseFlow {

	private final Map<String, String> mVariables = new LinkedHashMap<>();

	private List<LicensePrompt> mPrompts = ImmutableList.of();

	private String mMessage;

	private String mError;

	private byte[] mLicense;

	private boolean mTerminated;

	/**
	 * Reads a flow sent by the licence server.
	 *
	 * @throws IllegalArgumentException if the text is not a JSON object of that form
	 */
	public static LicenseFlow fromJson(final String theJson) {
		final JsonElement aElement;
		try {
			aElement = JsonParser.parseString(theJson);
		}
		catch (RuntimeException e) {
			throw new IllegalArgumentException("The license server's answer is not JSON", e);
		}
		if (!aElement.isJsonObject()) {
			throw new IllegalArgumentException("The license server's answer is not a JSON object");
		}

		final JsonObject aObject = aElement.getAsJsonObject();
		final LicenseFlow aFlow = new LicenseFlow();

		if (aObject.has("variables") && aObject.get("variables").isJsonObject()) {
			for (Map.Entry<String, JsonElement> aEntry : aObject.getAsJsonObject("variables").entrySet()) {
				if (!aEntry.getValue().isJsonNull()) {
					aFlow.variable(aEntry.getKey(), aEntry.getValue().getAsString());
				}
			}
		}

		if (aObject.has("prompts") && aObject.get("prompts").isJsonArray()) {
			final ImmutableList.Builder<LicensePrompt> aPrompts = ImmutableList.builder();
			for (JsonElement aPrompt : aObject.getAsJsonArray("prompts")) {
				aPrompts.add(LicensePrompt.fromJson(aPrompt.getAsJsonObject()));
			}
			aFlow.mPrompts = aPrompts.build();
		}

		aFlow.mMessage = string(aObject, "message");
		aFlow.mError = string(aObject, "error");

		final String aLicense = string(aObject, "license");
		if (!Strings.isNullOrEmpty(aLicense)) {
			aFlow.mLicense = Base64.getMimeDecoder().decode(aLicense);
		}

		return aFlow;
	}

	private static String string(final JsonObject theObject, final String theName) {
		final JsonElement aElement = theObject.get(theName);
		return aElement == null || aElement.isJsonNull() ? null : aElement.getAsString();
	}

	/**
	 * Sets a variable sent to the licence server; returns this flow.
	 */
	public LicenseFlow variable(final String theName, final String theValue) {
		mVariables.put(theName, theValue);
		return this;
	}

	/**
	 * The value of a variable, null when it is not set.
	 */
	public String variable(final String theName) {
		return mVariables.get(theName);
	}

	/**
	 * The variables as the JSON object sent to the licence server.
	 */
	public String getVariablesAsJson() {
		final JsonObject aObject = new JsonObject();
		mVariables.forEach(aObject::addProperty);
		return aObject.toString();
	}

	/**
	 * The questions to ask the user before the variables are sent back, in order.
	 */
	public List<LicensePrompt> prompts() {
		return mPrompts;
	}

	public boolean hasLicense() {
		return mLicense != null && mLicense.length > 0;
	}

	/**
	 * The bytes of the licence file sent by the server; null when it sent none.
	 */
	public byte[] license() {
		return mLicense == null ? null : mLicense.clone();
	}

	/**
	 * The server's message for the user, e.g. where the licence was sent; empty when it sent none.
	 */
	public String message() {
		return Strings.nullToEmpty(mMessage);
	}

	public boolean hasError() {
		return !Strings.isNullOrEmpty(mError);
	}

	/**
	 * The server's reason for refusing the request; empty when there is none.
	 */
	public String error() {
		return Strings.nullToEmpty(mError);
	}

	/**
	 * Whether the exchange has ended (the user declined a prompt, or the client stopped it).
	 */
	public boolean terminated() {
		return mTerminated;
	}

	/**
	 * Marks the exchange as ended or not; returns this flow.
	 */
	public LicenseFlow terminated(final boolean isTerminated) {
		mTerminated = isTerminated;
		return this;
	}
}
