package com.selrobex.drasator.api;

import com.selrobex.drasator.protocols.http.client.HttpDriver;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The clients (drasator, drasator-admin) find the HTTP driver, with its registered connection views, for an http://
 * server URL through the registered DriverModules.
 */
public class DriverManagerTest {
	@Test
	public void httpServerURLFindsTheHttpDriver() {
		assertTrue(DriverManager.getInstance().getDriver("http://localhost:5820") instanceof HttpDriver);
	}
}
