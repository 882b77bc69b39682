/*
 * Checks that the text form of a CreateInfo lists each file to load, paired with null, as in
 * data.ttl=null.
 */
package com.selrobex.drasator.protocols.admin;

import com.selrobex.drasator.metadata.Metadata;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class CreateInfoTest {

	@Test
	public void toStringNamesTheFilesToLoad() {
		final CreateInfo aInfo = new CreateInfo("db1", Metadata.create(), Collections.singletonList(new File("data.ttl")), false);

		assertTrue(aInfo.toString(), aInfo.toString().contains("data.ttl=null"));
	}
}
