package com.selrobex.common.rdf.rio;

import org.openrdf.rio.RioSetting;
import org.openrdf.rio.helpers.RioSettingImpl;

/**
 * <p>Additional {@link org.openrdf.rio.RioSetting} implementations.</p>
 *
 */
public final class ExtParserSettings {

	private ExtParserSettings() {
		// Blocks instantiation even through reflection; the class only holds setting constants.
		throw new AssertionError();
	}

	/**
	 * An optional default base IRI to be used when parsing an input file and the actual base IRI was not included in
	 * the data itself.
	 */
	public static final RioSetting<String> BASE_URI = new RioSettingImpl<String>("com.clarkparsia.openrdf.rio.baseURI", "Base URI", "http://vendor.example/openrdf/");
}
