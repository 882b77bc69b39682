/*
 * Adds a mappings string, under the JSON key "mappings", to the options Properties kept by
 * PropertiesOptions.
 */
package com.selrobex.drasator.protocols.http.shared.virtual;

import com.google.gson.annotations.SerializedName;

import java.util.Properties;

public class UpdateOptions extends PropertiesOptions {

	@SerializedName("mappings")
	protected String mMappings;

	/**
	 * Starts with a fresh empty Properties and an empty mappings string, so neither field begins
	 * null.
	 */
	public UpdateOptions() {
		super(new Properties());
		mMappings = "";
	}
	
	public UpdateOptions(Properties theProperties, String theMappings) {
		super(theProperties);
		mMappings = theMappings;
	}
	
	public String getMappings() {
		return mMappings;
	}

	public void setMappings(String theMappings) {
		mMappings = theMappings;
	}
}
