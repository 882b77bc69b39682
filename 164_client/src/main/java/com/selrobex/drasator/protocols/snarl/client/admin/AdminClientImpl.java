/*
 * Admin client for a remote RPC service. Each operation packs its arguments into a Message with an
 * AdminPacketType, which names the action, and a data type tag, which describes the payload. It
 * passes the Message to the inherited execute and then unpacks the reply. The
 * SPECConnectionContext returned by connect is the shared state: every later operation takes it as
 * its first argument and sends it with its payload. Most operations return the reply's object.
 * connect and changePassword return the reply's context instead, and void operations discard the
 * reply. Every operation wraps its work in the same try block, so any exception raised there
 * reaches the caller as a ClientException.
 */
package com.selrobex.drasator.protocols.snarl.client.admin;

import com.selrobex.common.base.Pair;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.client.rpc.DefaultRPCClient;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.SPECConnectionContext;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.protocols.admin.AdminDatatype;
import com.selrobex.drasator.protocols.admin.AdminPacketType;
import com.selrobex.drasator.protocols.admin.CreateInfo;
import com.selrobex.drasator.protocols.admin.CreateUser;
import com.selrobex.drasator.protocols.admin.NameAndFlag;
import com.selrobex.drasator.protocols.admin.NameAndLong;
import com.selrobex.drasator.protocols.admin.NameAndStrings;
import com.selrobex.drasator.protocols.admin.Permission;
import com.selrobex.drasator.protocols.admin.Restore;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolConstants;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientProtocol;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Resource;

/**
 * AdminClient implementation
 * 
 */
public final class AdminClientImpl extends DefaultRPCClient<SPECConnectionContext> implements SNARLAdminClient {

	/**
	 * Used when no address is given: it targets SNARLProtocolConstants.EMBEDDED_ADDRESS with the
	 * secure flag off, and only the protocol is injected.
	 */
	@AssistedInject
	public AdminClientImpl(final SNARLClientProtocol theProtocol) throws ConnectException {
		super(SNARLProtocolConstants.EMBEDDED_ADDRESS, false, theProtocol);
	}

	@AssistedInject
	public AdminClientImpl(final SNARLClientProtocol theProtocol, @Assisted final InetSocketAddress theAddress, @Assisted final boolean theSecure) throws ConnectException {
		super(theAddress, theSecure, theProtocol);
	}

	/**
	 * Authenticates before any other call. The context returned here is the value every other
	 * method expects as theContext.
	 */
	@Override
	public SPECConnectionContext connect(final String theUser, final char[] thePW) throws ClientException {	
		try {
			// The packet type and data type are both AuthRequest, and the only payload is a
			// context whose auth token is built from the user name and password.
			final Message<SPECConnectionContext, SPECConnectionContext> aResponse = execute(Message.create(SPECMessageTypes.AuthRequest, SPECMessageTypes.AuthRequest, SPECConnectionContext.newBuilder()
		            															.auth(AuthToken.create(theUser, thePW))
		            															.build()));
			
			// Returns the reply's context, not its object, because the session travels in the
			// context.
			return aResponse.getContext();
		}
		catch (Exception e) {
			// Guava rethrows a ClientException unchanged, so it is not wrapped twice. Every other
			// exception, checked or not, falls through to the wrap on the next line. The same
			// two-step pattern closes every operation in this class.
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Takes no argument besides the context, so the message carries the None data type and no
	 * payload object.
	 */
	@Override
	public Collection<String> list(final SPECConnectionContext theContext) throws ClientException {
		try {
	        final Message<SPECConnectionContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.List, PrimitiveTypes.None, theContext));

	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
    }

	/**
	 * Sends the source and target names as one ordered pair, source first. Swapping the arguments
	 * would reverse the direction of the copy.
	 */
	@Override
	public String copy(final SPECConnectionContext theContext, final String theDbToCopy, final String theTarget) throws ClientException {
		try {
			final Message<SPECConnectionContext, String> aResponse = execute(Message.create(AdminPacketType.Copy, AdminDatatype.NamePair, theContext, Pair.create(theDbToCopy, theTarget)));

			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * The database name is the whole payload, tagged as a plain String. The reply's string is
	 * returned as it arrives.
	 */
	@Override
	public String optimize(final SPECConnectionContext theContext, final String theDb) throws ClientException {
		try {
	        final Message<SPECConnectionContext, String> aResponse = execute(Message.create(AdminPacketType.Optimize, PrimitiveTypes.String, theContext, theDb));
	        
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
    }

	/**
	 * The null check runs before the try block, so a missing context raises NullPointerException
	 * directly rather than a ClientException.
	 */
	@Override
	public String online(final SPECConnectionContext theContext, final String theDb) throws ClientException {
		Preconditions.checkNotNull(theContext, "Cannot perform operation without the context");

		try {
	        final Message<SPECConnectionContext, String> aResponse = execute(Message.create(AdminPacketType.Online, PrimitiveTypes.String, theContext, theDb));
	        
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * All three checks run outside the try block, so a failure reaches the caller as
	 * NullPointerException or IllegalArgumentException before anything is sent.
	 */
	@Override
	public String offline(final SPECConnectionContext theContext, final String theDb, final long theTimeoutInMs) throws ClientException {
		Preconditions.checkNotNull(theContext, "Cannot perform operation without the context");
		Preconditions.checkNotNull(theDb, "Database to offline must be specfied");
		// A timeout of 0 passes this check, while -1 stops the call here.
		Preconditions.checkArgument(theTimeoutInMs >= 0, "The timeout should be a positive number");

		try {
	        // The name and the timeout in milliseconds travel together in one NameAndLong payload.
	        final Message<SPECConnectionContext, String> aResponse = execute(Message.create(AdminPacketType.Offline, AdminDatatype.NameAndLong, theContext, new NameAndLong(theDb, theTimeoutInMs)));

	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Only the context is null-checked up front. A null database name or option value is placed in
	 * the payload as is.
	 */
	@Override
	public String set(final SPECConnectionContext theContext, final String theDb, final String theOptionName, final String theOptionValue) throws ClientException {
		Preconditions.checkNotNull(theContext, "Cannot perform operation without the context");
		try {
	        // The option name and value go as a two-element list in that order, paired with the
	        // database name. For example, a name "a" and value "b" for database "db1" become
	        // ("db1", ["a", "b"]).
	        final Message<SPECConnectionContext, String> aResponse = execute(Message.create(AdminPacketType.SetOption, AdminDatatype.NameAndStrings, theContext,
	                                                            new NameAndStrings(theDb, Arrays.asList(theOptionName, theOptionValue))));
	        
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Uses the same NameAndStrings payload as set, but under GetOption, and here the list holds
	 * only option names. The reply object is returned as Metadata.
	 */
	@Override
	public Metadata get(final SPECConnectionContext theContext, final String theDb, final Collection<String> theOptionNames) throws ClientException {
		Preconditions.checkNotNull(theContext, "Cannot perform operation without the context");
		try {
	        // Copies the requested names into a new ArrayList before building the payload. A null
	        // collection fails inside the try block and so surfaces as a ClientException.
	        final Message<SPECConnectionContext, Metadata> aResponse = execute(Message.create(AdminPacketType.GetOption, AdminDatatype.NameAndStrings, theContext,
	                                                            new NameAndStrings(theDb, Lists.newArrayList(theOptionNames))));
	        
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Same single-String request shape as optimize and drop, differing only in packet type.
	 */
	@Override
	public String migrate(final SPECConnectionContext theContext, final String theDb) throws ClientException {
		try {
	        final Message<SPECConnectionContext, String> aResponse = execute(Message.create(AdminPacketType.Migrate, PrimitiveTypes.String, theContext, theDb));
	        
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Sends the Delete packet type with the database name as the only payload.
	 */
	@Override
	public String drop(final SPECConnectionContext theContext, final String theDb) throws ClientException {
		try {
	        final Message<SPECConnectionContext, String> aResponse = execute(Message.create(AdminPacketType.Delete, PrimitiveTypes.String, theContext, theDb));
	        
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Sends the database name and the backup location as a name pair, database first.
	 */
	@Override
	public String backup(final SPECConnectionContext theContext, final String theDatabase, final File theBackup) throws ClientException {
		try {
	        // getAbsoluteFile resolves a relative path against the client process's working
	        // directory. For example, "backups/db1" run from "/work" is sent as
	        // "/work/backups/db1". A null file fails here, inside the try block, and becomes a
	        // ClientException.
	        final Message<SPECConnectionContext, String> aResponse = execute(Message.create(AdminPacketType.Backup, AdminDatatype.NamePair, theContext, Pair.create(theDatabase, theBackup.getAbsoluteFile().toString())));
	        
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * The overwrite flag and optional new name are bundled with the location into one Restore
	 * payload.
	 */
	@Override
	public String restore(final SPECConnectionContext theContext, final File theBackupLocation, final boolean theOverwrite, final String theName) throws ClientException {
		try {
	        // The File is handed to Restore as given, with no absolute-path conversion on this
	        // side.
	        final Message<SPECConnectionContext, String> aResponse = execute(Message.create(AdminPacketType.Restore, AdminDatatype.Restore, theContext, 
	                                                            new Restore(theBackupLocation, theOverwrite, theName)));
	        
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Options and the file-to-Resource map for bulk loading are sent together with the name in a
	 * single CreateInfo payload, so creation and loading are one request.
	 */
	@Override
	public String create(final SPECConnectionContext theContext, final String theName, final Metadata theDbOptions, final Map<File, Resource> theFilesToBulkLoad) throws ClientException {
		try {
	        // The reply's string is returned unchanged.
	        final Message<SPECConnectionContext, String> aResponse = execute(Message.create(AdminPacketType.Create, AdminDatatype.CreateInfo, theContext, 
	                                                        new CreateInfo(theName, theDbOptions, theFilesToBulkLoad)));
	        
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * The reply is discarded, so success is signalled only by the absence of an exception.
	 */
	@Override
	public void addUser(final SPECConnectionContext theContext, final String theUsername, final boolean theSuperuser, final char[] thePassword) throws ClientException {
		try {
			// The CreateUser constructor takes name, password, then superuser flag, which is a
			// different order from this method's parameters.
			execute(Message.create(AdminPacketType.UserAdd, AdminDatatype.CreateUser, theContext, new CreateUser(theUsername, thePassword, theSuperuser)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * The user name is the whole payload.
	 */
	@Override
	public void deleteUser(final SPECConnectionContext theContext, final String theUsername) throws ClientException {
		try {
			execute(Message.create(AdminPacketType.UserRemove, PrimitiveTypes.String, theContext, theUsername));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Has no payload beyond the context, like list and getAllRoles.
	 */
	@Override
	public Collection<String> getAllUsers(final SPECConnectionContext theContext) throws ClientException {
		try {
			final Message<SPECConnectionContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.UserList, PrimitiveTypes.None, theContext));

			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Like connect, returns the reply's context rather than its object. Callers should keep using
	 * the returned context after the change.
	 */
	@Override
	public SPECConnectionContext changePassword(final SPECConnectionContext theContext, final String theUsername, final char[] theNewPassword) throws ClientException {
		try {
    		// The new credentials are sent as an AuthToken built from the user name and new
    		// password.
    		return execute(Message.create(AdminPacketType.UserChangePasswd, AdminDatatype.AuthToken, theContext, AuthToken.create(theUsername, theNewPassword))).getContext();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Sends the user name as a String and returns the roles collection from the reply.
	 */
	@Override
	public Collection<String> getUserRoles(final SPECConnectionContext theContext, final String theUsername) throws ClientException {
		try {
	        final Message<SPECConnectionContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.UserListRoles, PrimitiveTypes.String, theContext, theUsername));
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * The role collection is passed into NameAndStrings as given, without the copy that get makes.
	 */
	@Override
	public void setUserRoles(final SPECConnectionContext theContext, final String theUserName, final Collection<String> theRoles) throws ClientException {
		try {
	        execute(Message.create(AdminPacketType.UserSetRoles, AdminDatatype.NameAndStrings, theContext, new NameAndStrings(theUserName, theRoles)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * The reply object is a Boolean that is unboxed on return. A null object would throw
	 * NullPointerException inside the try block and reach the caller as a ClientException.
	 */
	@Override
	public boolean isSuperUser(final SPECConnectionContext theContext, final String theUsername) throws ClientException {
		try {
	        final Message<SPECConnectionContext, Boolean> aResponse = execute(Message.create(AdminPacketType.UserIsSuper, PrimitiveTypes.String, theContext, theUsername));
	        
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Same Boolean reply and unboxing as isSuperUser, under a different packet type.
	 */
	@Override
	public boolean isUserEnabled(final SPECConnectionContext theContext, final String theUsername) throws ClientException {
		try {
	        final Message<SPECConnectionContext, Boolean> aResponse = execute(Message.create(AdminPacketType.UserIsEnabled, PrimitiveTypes.String, theContext, theUsername));
	        
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Bundles the user name and the enabled flag into a NameAndFlag payload.
	 */
	@Override
	public void setUserEnabled(final SPECConnectionContext theContext, final String theUsername, final boolean theEnabled) throws ClientException {
		try {
			execute(Message.create(AdminPacketType.UserSetEnabled, AdminDatatype.NameAndFlag, theContext, new NameAndFlag(theUsername, theEnabled)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * The role name is the whole payload, and the reply is dropped.
	 */
	@Override
	public void addRole(final SPECConnectionContext theContext, final String theRole) throws ClientException {
		try {
			execute(Message.create(AdminPacketType.RoleAdd, PrimitiveTypes.String, theContext, theRole));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Reuses the NameAndFlag payload, carrying isForce as its flag.
	 */
	@Override
	public void deleteRole(final SPECConnectionContext theContext, final String theRole, final boolean isForce) throws ClientException {
		try {
			execute(Message.create(AdminPacketType.RoleRemove, AdminDatatype.NameAndFlag, theContext, new NameAndFlag(theRole, isForce)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Has no payload beyond the context.
	 */
	@Override
	public Collection<String> getAllRoles(final SPECConnectionContext theContext) throws ClientException {
		try {
			final Message<SPECConnectionContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.RoleList, PrimitiveTypes.None, theContext));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * The role name is sent as a String, and the user names holding that role come back.
	 */
	@Override
	public Collection<String> getUsersWithRole(final SPECConnectionContext theContext, final String theRole) throws ClientException {
		try {
	        final Message<SPECConnectionContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.RoleListUser, PrimitiveTypes.String, theContext, theRole));
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * All four permission mutators build the same Permission payload with the principal name
	 * first. Only the packet type separates role from user and add from delete.
	 */
	@Override
	public void addRolePerm(final SPECConnectionContext theContext, final String theRolename, final ActionType theActionType,
	                                            final SecurityResourceType theResourceType, final String theResourceName) throws ClientException {
		try {
			// The Permission carries the action type, the resource type and the resource name, in
			// that order, after the role name.
			execute(Message.create(AdminPacketType.PermAddRole, AdminDatatype.Permission, theContext, new Permission(theRolename, theActionType, theResourceType, theResourceName)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Has the same payload as addRolePerm, so the PermDeleteRole packet type alone selects
	 * removal.
	 */
	@Override
	public void deleteRolePerm(final SPECConnectionContext theContext, final String theRolename, final ActionType theActionType,
	                                            final SecurityResourceType theResourceType, final String theResourceName) throws ClientException {
		try {
			execute(Message.create(AdminPacketType.PermDeleteRole, AdminDatatype.Permission, theContext, new Permission(theRolename, theActionType, theResourceType, theResourceName)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Same as addRolePerm, but the principal is a user.
	 */
	@Override
	public void addUserPerm(final SPECConnectionContext theContext, final String theUsername, final ActionType theActionType,
	                                            final SecurityResourceType theResourceType, final String theResourceName) throws ClientException {
		try {
			execute(Message.create(AdminPacketType.PermAddUser, AdminDatatype.Permission, theContext, new Permission(theUsername, theActionType, theResourceType, theResourceName)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Mirrors addUserPerm under PermDeleteUser.
	 */
	@Override
	public void deleteUserPerm(final SPECConnectionContext theContext, final String theUsername, final ActionType theActionType,
	                                            final SecurityResourceType theResourceType, final String theResourceName) throws ClientException {
		try {
			execute(Message.create(AdminPacketType.PermDeleteUser, AdminDatatype.Permission, theContext, new Permission(theUsername, theActionType, theResourceType, theResourceName)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Returns the reply's collection under PermListUsers. Compare getEffectiveUserPerms, which
	 * sends the same payload under PermListUserEff.
	 */
	@Override
	public Collection<String> getUserPerms(final SPECConnectionContext theContext, final String theUsername) throws ClientException {
		try {
	        final Message<SPECConnectionContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.PermListUsers, PrimitiveTypes.String, theContext, theUsername));
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Request shape is identical to getUserPerms. Only the packet type differs.
	 */
	@Override
	public Collection<String> getEffectiveUserPerms(final SPECConnectionContext theContext, final String theUsername) throws ClientException {
		try {
	        final Message<SPECConnectionContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.PermListUserEff, PrimitiveTypes.String, theContext, theUsername));
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * The name argument is sent under PermListRole as a String payload.
	 */
	@Override
	public Collection<String> getRolePerms(final SPECConnectionContext theContext, final String theUsername) throws ClientException {
		try {
	        final Message<SPECConnectionContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.PermListRole, PrimitiveTypes.String, theContext, theUsername));
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * The reply object is read as a collection of QueryInfo rather than strings.
	 */
	@Override
	public Collection<QueryInfo> queryList(final SPECConnectionContext theContext) throws ClientException {
		try {
	        final Message<SPECConnectionContext, Collection<QueryInfo>> aResponse = execute(Message.create(AdminPacketType.QueryList, PrimitiveTypes.None, theContext));
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * The query id string is the whole payload, and a single QueryInfo is returned.
	 */
	@Override
	public QueryInfo queryGet(final SPECConnectionContext theContext, final String theQueryID) throws ClientException {
		try {
	        final Message<SPECConnectionContext, QueryInfo> aResponse = execute(Message.create(AdminPacketType.QueryGet, PrimitiveTypes.String, theContext, theQueryID));
	        return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Shares the query id payload with queryGet but discards the reply.
	 */
	@Override
	public void queryKill(final SPECConnectionContext theContext, final String theQueryID) throws ClientException {
		try {
	        execute(Message.create(AdminPacketType.QueryKill, PrimitiveTypes.String, theContext, theQueryID));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Has no payload beyond the context, and the reply is not read.
	 */
	@Override
	public void shutdown(final SPECConnectionContext theContext) throws ClientException {
		try {
			execute(Message.create(AdminPacketType.Shutdown, PrimitiveTypes.None, theContext));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * The user name and role travel as one ordered pair, user first.
	 */
	@Override
	public void addUserRole(final SPECConnectionContext theContext, final String theUsername, final String theRole) throws ClientException {
		try {
			execute(Message.create(AdminPacketType.UserAddRole, AdminDatatype.NamePair, theContext, Pair.create(theUsername, theRole)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Same pair layout as addUserRole, under UserRemoveRole.
	 */
	@Override
	public void deleteUserRole(final SPECConnectionContext theContext, final String theUsername, final String theRole) throws ClientException {
		try {
			execute(Message.create(AdminPacketType.UserRemoveRole, AdminDatatype.NamePair, theContext, Pair.create(theUsername, theRole)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}


}
