package com.selrobex.drasator.security;

import java.util.List;

/**
 * <p>The API tokens of a connection's user.</p>
 */
public interface TokenManager {

	/**
	 * Create a new API token for the connection's user
	 *
	 * @return the signed token
	 */
	String createNewToken();

	/**
	 * @return the JWT issuers whose tokens the server accepts
	 */
	List<JwtIssuerResponse> getIssuers();
}
