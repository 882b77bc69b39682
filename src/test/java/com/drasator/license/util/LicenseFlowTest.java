/*
 * Tests LicenseFlow, which is built from JSON. It covers a license sent back by the server along
 * with a message and variables, answers that fill prompt variables, and answers that end the flow.
 */
package com.drasator.license.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class LicenseFlowTest {

	@Test
	public void serverFlowCarriesTheLicenseMessageAndVariables() {
		// The license travels as Base64 text inside the JSON.
		final String aLicense = Base64.getEncoder().encodeToString("licence bytes".getBytes(StandardCharsets.UTF_8));
		final LicenseFlow aFlow = LicenseFlow.fromJson("{\"variables\": {\"uuid\": \"u-1\"}, \"message\": \"Sent.\", \"license\": \"" + aLicense + "\"}");

		assertTrue(aFlow.hasLicense());
		// license() gives back the decoded bytes, not the Base64 text.
		assertArrayEquals("licence bytes".getBytes(StandardCharsets.UTF_8), aFlow.license());
		assertEquals("Sent.", aFlow.message());
		assertFalse(aFlow.hasError());
		// variable(name, value) returns the flow, and the new variable is serialized after the
		// ones that came from the JSON.
		assertEquals("{\"uuid\":\"u-1\",\"version\":\"2\"}", aFlow.variable("version", "2").getVariablesAsJson());
	}

	@Test
	public void answersFillVariablesAndADeclinedQuestionEndsTheFlow() {
		final LicenseFlow aFlow = LicenseFlow.fromJson("{\"prompts\": [{\"variable\": \"email\", \"required\": true},"
		                                               + " {\"variable\": \"accept\", \"kind\": \"confirm\", \"text\": \"Accept? \"}]}");
		final LicensePrompt aEmail = aFlow.prompts().get(0);
		final LicensePrompt aAccept = aFlow.prompts().get(1);

		// The answer is stored trimmed of surrounding spaces.
		aEmail.answer(aFlow, " me@example.org ");
		assertEquals("me@example.org", aFlow.variable("email"));
		assertFalse(aFlow.terminated());

		// Answering no to a confirm prompt ends the flow.
		aAccept.answer(aFlow, "no");
		assertTrue(aFlow.terminated());
	}

	@Test
	public void anUnansweredRequiredQuestionEndsTheFlow() {
		final LicenseFlow aFlow = LicenseFlow.fromJson("{\"prompts\": [{\"variable\": \"email\", \"required\": true}]}");

		// An empty answer to a required prompt ends the flow instead of storing an empty value.
		aFlow.prompts().get(0).answer(aFlow, "");

		assertTrue(aFlow.terminated());
	}
}
