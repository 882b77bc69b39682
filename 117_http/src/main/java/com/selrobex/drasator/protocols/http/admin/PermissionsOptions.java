package com.selrobex.drasator.protocols.http.admin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A permission as the HTTP admin protocol sends it:
 * {@code {"action": "READ", "resource_type": "db", "resource": ["myDb"]}}.
 */
public final class PermissionsOptions extends JsonOptionsObject {

	private String action;

	@SerializedName("resource_type")
	private String resourceType;

	private List<String> resource;

	public String getAction() {
		return action;
	}

	public void setAction(final String theAction) {
		action = theAction;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(final String theResourceType) {
		resourceType = theResourceType;
	}

	/**
	 * The names of the resources the permission is on.
	 */
	public List<String> getResource() {
		return resource;
	}

	public List<String> getResources() {
		return resource;
	}

	public void setResources(final Iterable<String> theResources) {
		final List<String> aResources = new ArrayList<>();
		theResources.forEach(aResources::add);
		resource = aResources;
	}
}
