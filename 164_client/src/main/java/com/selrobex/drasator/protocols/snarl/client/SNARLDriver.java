package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionViews;
import com.selrobex.drasator.api.Driver;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.protocols.SPECConnectionContext;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClientFactory;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClientModule;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.google.common.collect.ObjectArrays;
import com.google.common.collect.Sets;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.ServiceLoader;

/**
 * Driver for creating new SNARLConnections and SNARL admin connections.
 */
public final class SNARLDriver implements Driver {

	/**
	 * Built once in the constructor and shared by every connection and admin connection this
	 * driver opens.
	 */
	private final SNARLClientFactory      mClientFactory;
	private final SNARLAdminClientFactory mAdminClientFactory;
	private final ConnectionViews         mConnectionViews;

    public SNARLDriver() {

    	// Plug-in modules are discovered on the classpath; the HashSet drops any that compare
    	// equal and does not keep discovery order.
    	Collection<SNARLClientModule> aModules = Sets.newHashSet(ServiceLoader.load(SNARLClientModule.class).iterator());
    	
    	// Built-in modules come first, then plug-ins; Guice refuses to create the injector when
    	// two modules bind the same key differently.
    	Injector inj = 
    			Guice.createInjector(
	    			ObjectArrays.concat(
	    				new Module[] {
	    						new DefaultSNARLClientModule(),
	    						new SNARLAdminClientModule()
	    			    }, 
	    			    aModules.toArray(new Module[aModules.size()]),
	    			    Module.class));
    	
    	mClientFactory = inj.getInstance(SNARLClientFactory.class);
    	mAdminClientFactory = inj.getInstance(SNARLAdminClientFactory.class);
    	mConnectionViews = inj.getInstance(ConnectionViews.class);
    }

    public Connection connect(String theURL, Options theOptions) throws DrasatorException {

        SNARLClient aClient = null;
	    try {
	        URI aURI = new URI(theURL);
	        // The prefix check runs after parsing, so a malformed string fails as a wrapped
	        // URISyntaxException before this message can appear.
	        if (!acceptsURL(theURL)) {
	            throw new DrasatorException("The Drasator SNARL driver does not accept URLs of the provided form");
	        }

	        String aUsername = theOptions.get(LoginConnectionConfiguration.USERNAME);
	        String aPasswd = theOptions.get(LoginConnectionConfiguration.PASSWORD);
	        // Only the password is checked for null here; the username is passed on as read. This
	        // throw happens before any client exists, so nothing needs closing.
	        if (aPasswd == null) {
	            throw new DrasatorAuthenticationException("Password not contained in connection properties");
	        }
	        String path = aURI.getPath();
	        // Port -1 means the URL gave none, so 5820 is used; the leading slash is stripped, so
	        // "/people" becomes "people" and an empty path gives an empty name.
	        int aPort = aURI.getPort() != -1 ? aURI.getPort() : 5820;
	        String aIndex = path.startsWith("/") ? path.substring(1) : path;

	        try {
	        	String aServerURL = null;
	        	// The host name "local" selects the factory's no-argument client instead of a
	        	// network address.
	        	if (aURI.getHost().equals("local")) {
	        		aServerURL = "snarl://local";
	        		aClient = mClientFactory.createClient();
	        	}
	        	else {
	        		InetSocketAddress aAddr = new InetSocketAddress(aURI.getHost(), aPort);
	        		aServerURL = aAddr.getHostName();
	        		// The second argument is true only when the scheme is exactly "snarls".
	        		aClient = mClientFactory.createClient(aAddr, aURI.getScheme().equals("snarls"));
	        	}
	        	SPECConnectionContext aCxt = aClient.<SPECConnectionContext>connect(aIndex, aUsername, aPasswd.toCharArray(), theOptions);
                return new SNARLConnection(aURI.resolve("/").toString(), mConnectionViews, aClient, aCxt);
	        }
	        catch (ConnectException e) {
	        	if (aClient != null) {
	        		aClient.close();
	        	}
	        	throw new DrasatorException(e);
	        }
	        catch (ClientException e) {
	        	if (aClient != null) {
	        		aClient.close();
	        	}
	        	throw SPECClientUtil.toDrasatorException(e);
	        }
	    }
	    catch (URISyntaxException e) {
	        throw new DrasatorException(e);
	    }
    }
    
    /**
     * Passes the whole original URL, path included, to the admin connection; host "local" and the
     * default port 5820 are handled as in connect.
     */
    public AdminConnection connectAdmin(String theURL, Options theOptions) throws DrasatorException {
    	
    	SNARLAdminClient aClient = null;
		try {
			URI aURI = new URI(theURL);
			
			int aPort = aURI.getPort() != -1 ? aURI.getPort() : 5820;
			if (aURI.getHost().equals("local")) {
		    	aClient = mAdminClientFactory.createClient();
		    }
		    else {
		    	aClient = mAdminClientFactory.createClient(new InetSocketAddress(aURI.getHost(), aPort), aURI.getScheme().equals("snarls"));
		    }
			
			String aUsername = theOptions.get(LoginConnectionConfiguration.USERNAME);
			String aPasswd = theOptions.get(LoginConnectionConfiguration.PASSWORD);
			
			// The client already exists at this point, so a missing password reaches the catch
			// below, which closes it.
			if(aPasswd == null) {
				throw new DrasatorAuthenticationException("Password not contained in connection properties");
			}
			
        	return new AdminConnectionImpl(theURL, new StatefulAdminClient(aClient, aUsername, aPasswd.toCharArray()));
		}
        catch (Exception e) {
        	if (aClient != null) {
        		aClient.close();
        	}
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    public int getMajorVersion() {
        return 2;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean acceptsURL(String theURL) {
        return theURL.startsWith("snarl://") || theURL.startsWith("snarls://");
    }
}
