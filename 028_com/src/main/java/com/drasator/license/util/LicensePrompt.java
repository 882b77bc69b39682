package com.drasator.license.util;

import java.io.Console;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A question of a {@link LicenseFlow} asked on the console; the answer is set as a variable of the flow.
 */
public final class LicensePrompt {

	/**
	 * How the answer is read.
	 */
	public enum Kind {
		/** a line of text */
		TEXT,
		/** a line read without echo, e.g. a password */
		SECRET,
		/** a yes/no question: "y..." sets the variable to "true", any other answer ends the flow */
		CONFIRM
	}

	private final String mVariable;

	private final String mText;

	private final Kind mKind;

	private final boolean mRequired;

	private final String mDefault;

	public LicensePrompt(final String theVariable, final String theText, final Kind theKind, final boolean isRequired, final String theDefault) {
		mVariable = theVariable;
		mText = theText;
		mKind = theKind;
		mRequired = isRequired;
		mDefault = theDefault;
	}

	/**
	 * A prompt of a flow sent by the licence server: {@code {"variable": ..., "text": ..., "kind": "text"|"secret"|"confirm",
	 * "required": true|false, "default": ...}}; kind defaults to text, required to false.
	 */
	static LicensePrompt fromJson(final JsonObject theObject) {
		final String aVariable = string(theObject, "variable");
		if (Strings.isNullOrEmpty(aVariable)) {
			throw new IllegalArgumentException("A prompt of the license server names no variable: " + theObject);
		}

		final String aKind = string(theObject, "kind");
		return new LicensePrompt(aVariable,
		                         Strings.isNullOrEmpty(string(theObject, "text")) ? aVariable + ": " : string(theObject, "text"),
		                         aKind == null ? Kind.TEXT : Kind.valueOf(aKind.toUpperCase()),
		                         theObject.has("required") && theObject.get("required").getAsBoolean(),
		                         string(theObject, "default"));
	}

	private static String string(final JsonObject theObject, final String theName) {
		final JsonElement aElement = theObject.get(theName);
		return aElement == null || aElement.isJsonNull() ? null : aElement.getAsString();
	}

	public String getVariable() {
		return mVariable;
	}

	/**
	 * Asks the question on the console and sets the answer as the prompt's variable of the flow. The flow is
	 * terminated when there is no console, when a yes/no question is not answered yes, or when a required question
	 * gets no answer and has no default.
	 *
	 * @return the flow
	 */
	public LicenseFlow present(final LicenseFlow theFlow) {
		final Console aConsole = System.console();
		if (aConsole == null) {
			return theFlow.terminated(true);
		}

		final String aAnswer;
		if (mKind == Kind.SECRET) {
			final char[] aChars = aConsole.readPassword("%s", mText);
			aAnswer = aChars == null ? null : new String(aChars);
		}
		else {
			aAnswer = aConsole.readLine("%s", mText);
		}

		return answer(theFlow, aAnswer);
	}

	/**
	 * Sets the answer (null when input ended) on the flow, as {@link #present} does for the console's answer.
	 */
	LicenseFlow answer(final LicenseFlow theFlow, final String theAnswer) {
		final String aAnswer = theAnswer == null ? "" : theAnswer.trim();

		if (mKind == Kind.CONFIRM) {
			if (aAnswer.toUpperCase().startsWith("Y")) {
				return theFlow.variable(mVariable, "true");
			}
			return theFlow.terminated(true);
		}

		if (!aAnswer.isEmpty()) {
			return theFlow.variable(mVariable, aAnswer);
		}
		if (mDefault != null) {
			return theFlow.variable(mVariable, mDefault);
		}
		return mRequired ? theFlow.terminated(true) : theFlow;
	}
}
