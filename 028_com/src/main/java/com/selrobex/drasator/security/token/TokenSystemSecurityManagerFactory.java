/*
 * Creates TokenSystemSecurityManager instances under the name api-token-realm, wrapping whichever
 * manager it is given together with the injected SecurityResourceFactory.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManagerFactory;

import javax.inject.Inject;

public class TokenSystemSecurityManagerFactory implements SystemSecurityManagerFactory
{

	protected final SecurityResourceFactory mResourceFactory;

	@Inject
	TokenSystemSecurityManagerFactory(SecurityResourceFactory theResourceFactory)
	{
		mResourceFactory = theResourceFactory;
	}

	@Override
	public String getName()
	{
		return "api-token-realm";
	}

	@Override
	public SystemSecurityManager create(SystemSecurityManager delegate) throws DrasatorSecurityException
	{
		return new TokenSystemSecurityManager(delegate, mResourceFactory);
	}

	@Override
	public SystemSecurityManager create() throws DrasatorSecurityException
	{
		// Always fails, because the token wrapper only adds to a delegate and would have nothing
		// to forward to.
		throw new DrasatorException("The token API system manager must have a delegate");
	}
}
