/*
 * Holds the options for adding a virtual graph. Gson writes its name under the "name" key, along
 * with the "mappings" and "options" fields it inherits.
 */
package com.selrobex.drasator.protocols.http.shared.virtual;

import com.google.gson.annotations.SerializedName;

import java.util.Properties;

public final class AddOptions extends UpdateOptions {

	@SerializedName("name")
	private String mName;

	/**
	 * The no-argument form also starts with empty mappings and an empty Properties, both set up by
	 * UpdateOptions.
	 */
	public AddOptions() {
		mName = "";
	}
	
	public AddOptions(String theName, Properties theProperties, String theMappings) {
		super(theProperties, theMappings);
		mName = theName;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String theName) {
		mName = theName;
	}
}
