/*
 * Guice-created factory. Each create call first initializes the injected system index with the
 * configuration, then builds a new IndexBackedSystemSecurityManager over the same index provider
 * and password policy enforcer. Index and manager failures are rethrown as
 * DrasatorSecurityException.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManagerFactory;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

/**
 * Builds the index-backed security manager, registered under the name "drasator", from the injected
 * system index.
 */
public final class IndexSystemSecurityManagerFactory implements SystemSecurityManagerFactory {

	/**
	 * Read twice per create: once here for initialization, and again inside the manager's
	 * constructor.
	 */
	private final Provider<Index> mSecurityIndex;

	private final PasswordPolicyEnforcer mPasswordPolicyEnforcer;

	private final DrasatorConfiguration mConfiguration;

	@Inject
	public IndexSystemSecurityManagerFactory(@Named("system.index") final Provider<Index> theIndexProvider,
	                                         final PasswordPolicyEnforcer thePolicyEnforcer,
	                                         final DrasatorConfiguration theConfiguration) {
		mSecurityIndex = theIndexProvider;
		mPasswordPolicyEnforcer = thePolicyEnforcer;
		mConfiguration = theConfiguration;
	}

	@Override
	public String getName() {
		// Fixed name under which this factory is identified.
		return "drasator";

	}

	@Override
	public SystemSecurityManager create() throws DrasatorSecurityException {
		Index aIndex = mSecurityIndex.get();
		try {
			// Initialization runs before the manager is built; if it fails, no manager or
			// connection is created.
			SecurityIndexes.initialize(aIndex, mConfiguration);
		} catch (IndexException e) {
			throw new DrasatorSecurityException("There was an issue initializing the security index");
		}
		try {
			// A new manager, with its own open connection, is returned on every call; the caller
			// owns it and must dispose it.
			return new IndexBackedSystemSecurityManager(mSecurityIndex, mPasswordPolicyEnforcer);
		}
		catch (IndexException | SecurityManagerException e) {
			// Constructor failures from the index or the security manager are both wrapped in the
			// same exception type.
			throw new DrasatorSecurityException(e);
		}
	}
}
