/*
 * Wraps a java.util.Properties that Gson reads and writes under the "options" key. UpdateOptions,
 * and through it AddOptions, build on this class.
 */
package com.selrobex.drasator.protocols.http.shared.virtual;

import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;
import com.google.gson.annotations.SerializedName;

import java.util.Properties;

public class PropertiesOptions extends JsonOptionsObject {
	
	@SerializedName("options")
	private Properties mProperties;

	public PropertiesOptions() {
		mProperties = new Properties();
	}

	/**
	 * Stores the reference as given, so passing null leaves mProperties null.
	 */
	public PropertiesOptions(Properties theProperties) {
		mProperties = theProperties;
	}

	public Properties getProperties() {
		return mProperties;
	}

	public void setProperties(Properties theProperties) {
		mProperties = theProperties;
	}
}
