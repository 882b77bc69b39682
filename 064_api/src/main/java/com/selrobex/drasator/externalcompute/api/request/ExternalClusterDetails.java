package com.selrobex.drasator.externalcompute.api.request;

import java.util.Properties;

/**
 * POJO that holds the details of the external compute cluster: its host, the user and password (or access token)
 * to call it with, and the properties of the compute source (e.g. <code>databricks.cluster.id</code>).
 */
public class ExternalClusterDetails {

	private final String hostName;

	private final String userName;

	private final String password;

	private Properties computeProperties;

	public ExternalClusterDetails(String hostName, String userName, String password) {
		this.hostName = hostName;
		this.userName = userName;
		this.password = password;
	}

	public String getHostName() {
		return hostName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public Properties getComputeProperties() {
		return computeProperties;
	}

	public void setComputeProperties(Properties computeProperties) {
		this.computeProperties = computeProperties;
	}
}
