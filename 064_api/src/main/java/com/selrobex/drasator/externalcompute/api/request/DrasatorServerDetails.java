/*
 * Read-only holder whose constructor chooses the mode. The four-argument constructor stores remote
 * server access data and leaves saveLocal false; the one-argument constructor sets saveLocal to
 * true and stores only the home path.
 */
package com.selrobex.drasator.externalcompute.api.request;

/**
 * POJO that holds drasator server details which may be needed to run the external computations.
 */
public class DrasatorServerDetails {

	private String hostUrl;

	private String userName;

	private String password;

	private boolean saveLocal;

	private String homePath;

	public String getHostUrl() {
		return hostUrl;
	}

	public DrasatorServerDetails(String hostUrl, String userName, String password, String homePath) {

		this.hostUrl = hostUrl;
		this.userName = userName;
		this.password = password;
		this.homePath = homePath;
	}

	/**
	 * With this constructor, hostUrl, userName and password stay null, so callers should check
	 * isSaveLocal before reading them.
	 */
	public DrasatorServerDetails(String homePath) {
		this.saveLocal = true;
		this.homePath = homePath;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public boolean isSaveLocal() {
		return saveLocal;
	}

	public String getHomePath() {
		return homePath;
	}
}
