/*
 * Receives decoded RPC messages on a Netty pipeline, signs the caller in to Shiro for each
 * message, and hands the message to one server function chosen by message type. The constructor
 * rejects functions whose message ranges connect and keeps the rest sorted by range start.
 * channelRead records the request id on the channel, then handleMessage binds the security manager
 * and a subject to the thread before dispatch. When the SECURITY_DISABLED option is set, a subject
 * that reports itself authenticated and lets every permission check pass replaces a real login.
 * exceptionCaught turns failures into error replies addressed by an id, and channelActive and
 * channelInactive keep the channel group in step with open connections.
 */
package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MissingIdException;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.common.protocols.server.ServerOptions;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.group.ChannelGroup;

import java.nio.channels.ClosedChannelException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.session.mgt.DefaultSessionContext;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Server handler redirects very basic message to appropriate response handler.</p>
 *
 *
 */
@ChannelHandler.Sharable
public final class ServerHandler extends ChannelInboundHandlerAdapter {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerHandler.class);

	/**
	 * Pre-defined static server response handlers
	 */
	private final ImmutableList<ServerFunction> mFunctions;

	/**
	 * Bound to the handling thread at the start of every handleMessage call, and also used to
	 * build super-user subjects when security is disabled.
	 */
	private final org.apache.shiro.mgt.SecurityManager mSecurityManager;

	/**
	 * Volatile because one Sharable instance is read from event-loop threads after setup code sets
	 * it; setChannelGroup must run before any channel becomes active, since channelActive
	 * dereferences this field.
	 */
	private volatile ChannelGroup mChannelGroup;

    private Options mOptions = Options.create();

    /**
     * Cached from the options so the per-message path checks a plain flag; it stays false until
     * setOptions is called, so a handler without options always goes through login.
     */
    private boolean mSecurityDisabled = false;

	/**
	 * Create a new ServerHandler with the given security manager and functions
	 *
	 * @param theSecurityManager
	 * @param theServerFunctions
	 */
	public ServerHandler(org.apache.shiro.mgt.SecurityManager theSecurityManager, Set<ServerFunction> theServerFunctions) {
		
		// Checks every ordered pair, skipping only the identical instance, so the first overlap
		// found throws. Guava's isConnected also counts ranges that merely touch, so [1..5) and
		// [5..9) are rejected just like [1..5] and [4..9].
		for(ServerFunction aFunc : theServerFunctions) {
			
			for(ServerFunction aOtherFunc : theServerFunctions) {
				
				if (aFunc != aOtherFunc && aFunc.getMessageRange().isConnected(aOtherFunc.getMessageRange())) {
					
					LOGGER.debug("{} and {} have overlapping message ranges", aFunc, aOtherFunc);
					
					throw new IllegalArgumentException("Cannot initialize server, functions with overlapping message handling found");
				}
			}
		}
		
		// Sorting by lower endpoint fixes the order of the linear search in handleMessage, so
		// functions are tried in ascending range order.
		mFunctions = Ordering.from(new Comparator<ServerFunction>() {
			public int compare(ServerFunction theServerFunction, ServerFunction theServerFunction2) {
				return theServerFunction.getMessageRange().lowerEndpoint().compareTo(theServerFunction2.getMessageRange().lowerEndpoint());
			}
		}).immutableSortedCopy(theServerFunctions);

		mSecurityManager = theSecurityManager;
	}

    public void setOptions(final Options theServerOptions) {
        mOptions = theServerOptions;
        mSecurityDisabled = theServerOptions.is(ServerOptions.SECURITY_DISABLED);
    }

	public void setChannelGroup(final ChannelGroup theChannelGroup) {
		mChannelGroup = theChannelGroup;
	}

	/**
	 * Expects the decoder ahead of this handler to deliver Message objects. A null id is thrown
	 * before any id is recorded, so exceptionCaught falls back to whatever id an earlier request
	 * on this channel left behind.
	 */
	public final void channelRead(final ChannelHandlerContext theChannelHandlerContext, final Object theMessage) throws Exception {
		Message aCmd = (Message) theMessage;

		LOGGER.trace("RECEIVING {}", aCmd.getId());

		if (aCmd.getId() == null) {
			throw new MissingIdException();
		}
		
		// Recording the id before dispatch lets exceptionCaught address an error reply to this
		// request even when the thrown exception carries no id.
		theChannelHandlerContext.channel().attr(RPCConsts.ATTR_ID).set(aCmd.getId());
		
		try {
			
			handleMessage(theChannelHandlerContext.channel(), aCmd);
		}
		finally {
			
			// Flushing in finally sends any writes queued by a server function whether dispatch
			// returns normally or throws.
			theChannelHandlerContext.channel().flush();
		}
	}

    /**
	 * (Re-)authenticate the user's credentials to Shiro
	 *
	 * @param theIP the ip address
	 * @param theUser
	 * @param thePassword
	 * @throws com.selrobex.common.protocols.AuthenticationException if the user cannot be authenticated
	 */
	public void login(final String theIP, final String theUser, final char[] thePassword) throws AuthenticationException {

		// A subject already authenticated as theUser is reused as is; in every other case a new
		// subject tied to the caller's address is built and logged in with the supplied password.
		Subject aSubject = SecurityUtils.getSubject();

		boolean aAuthenticated = aSubject.isAuthenticated();

		// For example, a current principal of "alice" with theUser "bob" takes this branch, logs
		// the replacement and signs in as bob.
		if (!aAuthenticated || aSubject.getPrincipal() == null || !aSubject.getPrincipal().equals(theUser)) {
			
			if (aAuthenticated) {
				LOGGER.info("Authenticating user {} to replace {}", theUser, aSubject.getPrincipal());
			}

			// The fresh subject is built before the null checks, so a missing username or password
			// throws without rebinding the thread's subject.
			aSubject = new Subject.Builder().host(theIP).buildSubject();

			if (theUser == null) {
				throw new AuthenticationException("Username not contained in connection properties");
			}

			if (thePassword == null || thePassword.length == 0) {
				throw new AuthenticationException("Password not contained in connection properties");
			}

			UsernamePasswordToken aToken = new UsernamePasswordToken(theUser, thePassword);
			
			try {
				
				// Shiro's failures are mapped to messages that name the account. The catch order
				// is required because both specific exceptions extend Shiro's
				// AuthenticationException, which catches everything else.
				aSubject.login(aToken);
	        }
			catch (UnknownAccountException e) {
				throw new AuthenticationException(String.format("Authentication failed because account '%s' is unknown", theUser), e);
			}
			catch (IncorrectCredentialsException e) {
				throw new AuthenticationException(String.format("Authentication failed because an incorrect password was provided for account '%s'", theUser), e);
			}
			catch (org.apache.shiro.authc.AuthenticationException e) {
				throw new AuthenticationException(String.format("Authentication failed for account '%s'", theUser), e);
			}
		}

		// Binding makes this subject what SecurityUtils.getSubject() returns in the server
		// function, which runs on this same thread.
		ThreadContext.bind(aSubject);

		Preconditions.checkState(aSubject.isAuthenticated(), "Subject login completed but still not authenticated");
	}

	/**
	 * Handle an incoming message, dispatching it to the function that can handle its type.
	 *
	 * @param theChannel     the channel that sent the request
	 * @param thePacket the message
	 * @throws Exception if there is any problem with the request
	 */
	@SuppressWarnings("restriction")
	protected void handleMessage(final Channel theChannel, final Message thePacket) throws Exception {

		// Binds the manager first so SecurityUtils can resolve subjects on this thread, then drops
		// any subject left from an earlier message, because success paths leave the subject bound
		// and event-loop threads serve many channels.
		ThreadContext.bind(mSecurityManager);

		ThreadContext.unbindSubject();

		if (mSecurityDisabled) {

			// With security disabled the password is never read, and a comma-separated username
			// becomes several principals.
			Subject aSubject = createSuperUser(mSecurityManager, thePacket.getContext().getAuth().getUsername(), theChannel.remoteAddress().toString());

			ThreadContext.bind(aSubject);
		}
		else {
			
			login(theChannel.remoteAddress().toString(), 
				  thePacket.getContext().getAuth().getUsername(), 
				  thePacket.getContext().getAuth().getPassword());
		}

		try {
			
			// Type value 9 is answered by writing the same message back. Every other value is
			// matched against the sorted function list.
			switch (thePacket.getMessageType().value()) {
				case 9: {
					// echo the message back to the sender
					theChannel.writeAndFlush(thePacket);
					
					break;
				}
				default: {
					
					boolean found = false;
					
					// The first function whose canHandle accepts the type handles the message and
					// the loop stops, so later functions are never asked.
					for (ServerFunction aFunc : mFunctions) {
						
						if(aFunc.canHandle(thePacket.getMessageType())) {
							
							aFunc.handleMessage(thePacket, theChannel);
							
							found = true;
							
							break;
						}
					}
					
					// An unmatched type logs the subject out and replies with an
					// UnsupportedOperationException under the request id, instead of throwing to
					// exceptionCaught.
					if (!found) {

						SecurityUtils.getSubject().logout();

						theChannel.writeAndFlush(Message.create(thePacket.getId(), new UnsupportedOperationException(String.format("Unknown or unsupported command type '%s', cannot execute.", thePacket.getMessageType()))));
					}
				}
			}
		}
		catch (Exception e) {
			
			// back out of the half-finished request by logging the subject out
			SecurityUtils.getSubject().logout();

			// prevent memory leaking
			ThreadContext.unbindSecurityManager();

			// Rethrowing passes the failure to exceptionCaught, which builds the error reply. On
			// success, the manager and subject stay bound until the next message on this thread
			// replaces them.
			throw e;
		}
	}

	public void channelActive(final ChannelHandlerContext theChannelHandlerContext) throws Exception {
		mChannelGroup.add(theChannelHandlerContext.channel());
	}

	public void channelInactive(final ChannelHandlerContext theChannelHandlerContext) throws Exception {
		mChannelGroup.remove(theChannelHandlerContext.channel());
	}

	/**
	 * The reply id comes from an IdAwareException when present, and its cause becomes the reported
	 * error; otherwise the id recorded by channelRead is used. For example, a MissingIdException
	 * on a connection's first message finds no id, so it is logged and sent under UNKNOWN_ID.
	 */
	public void exceptionCaught(ChannelHandlerContext theChannelHandlerContext, Throwable theCause) throws Exception {
		LOGGER.debug("exceptionCaughtServerHandler", theCause);

		UUID aId = theChannelHandlerContext.channel().attr(RPCConsts.ATTR_ID).get();

		Throwable aError = theCause;

		if (aError instanceof IdAwareException) {

			aId = ((IdAwareException) theCause).getId();

			aError = theCause.getCause();
		}

		// With an open channel and a known id, the error goes to that request. Otherwise a
		// ClosedChannelException is dropped silently, and anything else is logged and written
		// under UNKNOWN_ID.
		if (theChannelHandlerContext.channel().isOpen() && aId != null) {
			
			theChannelHandlerContext.channel().writeAndFlush(Message.create(aId, aError));
		}
		else if (!(aError instanceof ClosedChannelException)) {
			
			LOGGER.error("exceptionCaughtServerHandler", aError);

			ChannelFuture aWriteFuture = theChannelHandlerContext.channel().writeAndFlush(Message.create(Message.UNKNOWN_ID, aError));

			// Tests the original cause, not the unwrapped error. For an SSL failure, the CLOSE
			// listener closes the connection once the error write finishes.
			if (theCause instanceof SSLException) {
				
				aWriteFuture.addListener(ChannelFutureListener.CLOSE);
			}
		}
	}

	/**
	 * Create a user that has super (admin) privileges
	 *
	 * @param theSecurityManager the security manager to attach the user to
	 * @return the seshun
	 *
	 * @note This does not handle requests coming in from multiple hosts, the host should be provided to this method to do that.
	 */
	@SuppressWarnings("restriction")
	private static Subject createSuperUser(final org.apache.shiro.mgt.SecurityManager theSecurityManager, final String theUser, final String theHost) {
		
		// Requires a DefaultSecurityManager with at least one realm, and the first realm's name
		// labels every principal. Another manager type fails the cast, and an empty realm
		// collection makes next() throw NoSuchElementException.
		String aRealm = ((DefaultSecurityManager) theSecurityManager).getRealms().iterator().next().getName();
		
		final SimplePrincipalCollection aPrincipals = new SimplePrincipalCollection();
		
		// For example, "alice, bob," yields principals "alice" then "bob": blanks are trimmed and
		// the empty trailing token is dropped, and "alice" becomes the primary principal.
		if(theUser.contains(",")) {
		
			for(String aToken : Splitter.on(",").omitEmptyStrings().trimResults().split(theUser)) {
			
				aPrincipals.add(aToken, aRealm);
			}
		}
		else {
			
			aPrincipals.add(theUser, aRealm);
		}

		// The true argument marks the subject authenticated, and a new session is started on the
		// manager on each call, so once per message while security is disabled.
		return new DelegatingSubject(aPrincipals, true,
									 theHost, 
									 theSecurityManager.start(new DefaultSessionContext()), 
									 theSecurityManager) {

            // These overrides make authentication always succeed and turn the four permission
            // checks into no-ops, so any check made through this subject passes.
            public final boolean isAuthenticated() {

                return true;
            }

            public Object getPrincipal() {
                return aPrincipals.getPrimaryPrincipal();
            }

            public final void checkPermissions(final String... theStrings) throws AuthorizationException {
                // no-op
            }

            public final void checkPermissions(final Collection<Permission> thePermissions) throws AuthorizationException {
                // no-op
            }

            public final void checkPermission(final String s) throws AuthorizationException {
                // no-op
            }

            public final void checkPermission(final Permission thePermission) throws AuthorizationException {
                // no-op
            }
        };
    }
}
