/*
 * Client-side calls for server administration: each public method packs its arguments into one
 * typed request, sends it through the inherited execute call, and unpacks the reply. A request
 * pairs a packet type with a payload datatype. The datatype is either a primitive or an admin
 * composite such as a name pair, name-and-long, name-and-flag, permission or restore record. It
 * also carries a context derived from the caller's: queries take the read form and changes the
 * write form. connect builds the first context from a user name and password and returns the
 * reply's context, which the other methods take as theContext. create may call transfer once per
 * file before sending its own request.
 */
package com.selrobex.drasator.protocols.snarl.client.admin;

import com.selrobex.common.base.Pair;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.client.rpc.DefaultRPCClient;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.RpcContexts;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECProtocol;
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
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Resource;

/**
 * <p>Implementation of a SNARL client that also supports some administration actions</p>
 */
public final class AdminClientImpl extends DefaultRPCClient<SPECMessageContext> implements SNARLAdminClient {

	/**
	 * Test-facing constructor that binds the client to the embedded address with the secure flag
	 * off, so the caller chooses no host, port or transport security.
	 */
	@AssistedInject
	@VisibleForTesting
	public AdminClientImpl(final SNARLClientProtocol theProtocol) throws ConnectException {
		super(SNARLProtocolConstants.EMBEDDED_ADDRESS, false, theProtocol);
	}

	/**
	 * Injection constructor: the protocol comes from the injector, while the address and secure
	 * flag come from the assisted factory call; any ConnectException comes from the superclass
	 * constructor.
	 */
	@AssistedInject
	public AdminClientImpl(final SNARLClientProtocol theProtocol, @Assisted final InetSocketAddress theAddress, @Assisted final boolean theSecure) throws ConnectException {
		super(theAddress, theSecure, theProtocol);
	}

	/**
	 * Uploads one local file as a binary stream and returns the File carried in the reply, which
	 * create then uses in place of the local path. Only the file's last name segment goes into the
	 * context under FILE_NAME. Two files with the same name in different folders therefore carry
	 * the same name.
	 */
	@Override
	public File transfer(final SPECMessageContext theContext, final File theFileToTransfer) throws ClientException {
		try {
			// A missing or unreadable file makes FileInputStream throw here, before any message is
			// built or sent; that exception is wrapped as ClientException below.
			Message<SPECMessageContext, InputStream> aPacket = Message.create(AdminPacketType.FTP,
			                                                                  PrimitiveTypes.Binary,
			                                                                  RpcContexts.toReadContext(theContext.toBuilder().set(SPECProtocol.FILE_NAME,
			                                                                                                                       theFileToTransfer.getName())
			                                                                                                      .build()),
			                                                                  new FileInputStream(theFileToTransfer));
			Message<SPECMessageContext, File> aResponse = execute(aPacket);

			return aResponse.getObject();
		}
		catch (Exception e) {
			// Guava's propagateIfInstanceOf rethrows an exception that is already a
			// ClientException as it is, so it is not wrapped twice. Anything else, including
			// checked I/O errors, falls through to the wrap on the next line. Every method below
			// repeats this pair.
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECMessageContext connect(final String theUser, final char[] thePW) throws ClientException {
		try {
			// The context is built from scratch, so no earlier context is needed. The write option
			// is set to false, so the handshake goes out as a non-write request.
			final SPECMessageContext aContext = SPECMessageContext.newBuilder()
			                                                      .auth(AuthToken.create(theUser, thePW))
			                                                      .set(RPCConsts.IS_WRITE_OPTION, false)
			                                                      .build();

			final Message<SPECMessageContext, Void> aResponse = execute(Message.create(AdminPacketType.Connect,
			                                                                           PrimitiveTypes.None,
			                                                                           aContext));

			// The context from the reply, not the one built above, is returned; it is what callers
			// pass to every other method here as theContext.
			return aResponse.getContext();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<String> list(final SPECMessageContext theContext) throws ClientException {
		try {

			// No payload is sent; the reply collection is returned as received, with no copying,
			// sorting or filtering on this side.
			final Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.List, PrimitiveTypes.None, RpcContexts.toReadContext(theContext)));

			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String copy(final SPECMessageContext theContext, final String theDbToCopy, final String theTarget) throws ClientException {
		try {
			// The source database goes first in the pair and the target second. Swapping the
			// arguments would reverse the direction of the copy.
			final Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Copy, AdminDatatype.NamePair, RpcContexts.toWriteContext(theContext), Pair.create(theDbToCopy, theTarget)));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String optimize(final SPECMessageContext theContext, final String theDb) throws ClientException {
		try {
			// The database name is the whole payload, sent as a plain string under a write
			// context; the reply string is passed back as received.
			final Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Optimize, PrimitiveTypes.String, RpcContexts.toWriteContext(theContext), theDb));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String online(final SPECMessageContext theContext, final String theDb) throws ClientException {
		// The context is checked before the try block, so a null context raises
		// NullPointerException directly instead of a ClientException; theDb is not checked here.
		Preconditions.checkNotNull(theContext, "Cannot perform operation without the context");
		try {
			final Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Online, PrimitiveTypes.String, RpcContexts.toWriteContext(theContext), theDb));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String offline(final SPECMessageContext theContext, final String theDb, final long theTimeoutInMs) throws ClientException {
		// All three checks run outside the try block. They therefore surface as
		// NullPointerException or IllegalArgumentException rather than ClientException. A timeout
		// of zero passes the last check, while a value such as -1 is rejected before any message
		// is built.
		Preconditions.checkNotNull(theContext, "Cannot perform operation without the context");
		Preconditions.checkNotNull(theDb, "Database to offline must be specfied");
		Preconditions.checkArgument(theTimeoutInMs >= 0, "The timeout should be a positive number");

		try {
			// Name and timeout travel together in one NameAndLong; for example ("db", 5000) asks
			// for the database to go offline with a 5000 millisecond limit.
			final Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Offline, AdminDatatype.NameAndLong, RpcContexts.toWriteContext(theContext), new NameAndLong(theDb, theTimeoutInMs)));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String set(final SPECMessageContext theContext, final String theDb, final String theOptionName, final String theOptionValue) throws ClientException {
		Preconditions.checkNotNull(theContext, "Cannot perform operation without the context");
		try {
			// The option name and value are packed as a two-element list, name first. Setting
			// option a to value b sends (theDb, [a, b]). Neither element is null-checked here.
			final NameAndStrings aNameAndStrings = new NameAndStrings(theDb, Arrays.asList(theOptionName, theOptionValue));
			final Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.SetOption, AdminDatatype.NameAndStrings, RpcContexts.toWriteContext(theContext), aNameAndStrings));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Metadata get(final SPECMessageContext theContext, final String theDb, final Collection<String> theOptionNames) throws ClientException {
		Preconditions.checkNotNull(theContext, "Cannot perform operation without the context");
		try {
			// Unlike set, this sends the read context. Lists.newArrayList copies the option names
			// into a new list inside the try block. A null collection therefore fails there and
			// reaches the caller as a ClientException wrapping NullPointerException.
			final Message<SPECMessageContext, Metadata> aResponse = execute(Message.create(AdminPacketType.GetOption,
			                                                                               AdminDatatype.NameAndStrings,
			                                                                               RpcContexts.toReadContext(theContext),
			                                                                               new NameAndStrings(theDb, Lists.newArrayList(theOptionNames))));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String migrate(final SPECMessageContext theContext, final String theDb) throws ClientException {
		try {
			// Same shape as optimize and drop: the database name alone, as a string, under a write
			// context, with the reply string returned as received.
			final Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Migrate, PrimitiveTypes.String, RpcContexts.toWriteContext(theContext), theDb));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String drop(final SPECMessageContext theContext, final String theDb) throws ClientException {
		try {
			// Only the Delete packet type sets this apart from migrate and optimize; there is no
			// client-side check on theDb.
			final Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Delete, PrimitiveTypes.String, RpcContexts.toWriteContext(theContext), theDb));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String backup(final SPECMessageContext theContext, final String theDb, final File theBackup) throws ClientException {
		try {
			// A null backup file is sent as an empty string. Otherwise the path is made absolute
			// here on the client first. A relative path such as backups/x therefore resolves
			// against this process's working directory before it is sent.
			final Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Backup, AdminDatatype.NamePair, RpcContexts.toWriteContext(theContext), Pair.create(theDb, theBackup == null ? "" : theBackup.getAbsoluteFile().toString())));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String restore(final SPECMessageContext theContext, final File theBackupLocation, final boolean theOverwrite, final String theName) throws ClientException {
		try {
			// The backup location, overwrite flag and target name go as one Restore object. Unlike
			// backup, the File is handed over as given, without being made absolute first.
			final Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Restore, AdminDatatype.Restore, RpcContexts.toWriteContext(theContext), new Restore(theBackupLocation, theOverwrite, theName)));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String create(final SPECMessageContext theContext, final String theName, final Metadata theDbOptions, final Map<File, Resource> theFilesToBulkLoad, final boolean theCopyToServer) throws ClientException {
		try {
			// When theCopyToServer is false, the caller's map is sent unchanged. When it is true,
			// this variable is replaced by a new map whose keys are the Files returned by
			// transfer, each keeping its original Resource value.
			Map<File, Resource> aBulkLoadFiles = theFilesToBulkLoad;

			// On this branch theFilesToBulkLoad must be non-null, since its entries are iterated.
			// A null map throws NullPointerException, which reaches the caller wrapped as
			// ClientException.
			if (theCopyToServer) {
				aBulkLoadFiles = Maps.newHashMap();

				// Uploads run one at a time in the map's iteration order. If one fails, its
				// ClientException leaves the loop and the Create request is never sent. If two
				// uploads return equal Files, the later put replaces the earlier entry in the new
				// HashMap.
				for(Map.Entry<File, Resource> aEntry : theFilesToBulkLoad.entrySet()) {
					aBulkLoadFiles.put(transfer(theContext, aEntry.getKey()), aEntry.getValue());
				}
			}

			// The copy flag travels with the map in CreateInfo, so the request shows whether its
			// keys came from transfer or are the caller's own paths.
			final Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Create, AdminDatatype.CreateInfo, RpcContexts.toWriteContext(theContext), new CreateInfo(theName, theDbOptions, aBulkLoadFiles, theCopyToServer)));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void addUser(final SPECMessageContext theContext, final String theUsername, final boolean theSuperuser, final char[] thePassword) throws ClientException {
		try {
			// CreateUser takes the password before the superuser flag, which is the reverse of
			// this method's parameter order. The reply is discarded, so success shows only as
			// execute returning without an exception.
			execute(Message.create(AdminPacketType.UserAdd, AdminDatatype.CreateUser, RpcContexts.toWriteContext(theContext), new CreateUser(theUsername, thePassword, theSuperuser)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void deleteUser(final SPECMessageContext theContext, final String theUsername) throws ClientException {
		try {
			// The reply is discarded; like the other void methods, success is signalled only by
			// execute returning normally.
			execute(Message.create(AdminPacketType.UserRemove, PrimitiveTypes.String, RpcContexts.toWriteContext(theContext), theUsername));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<String> getAllUsers(final SPECMessageContext theContext) throws ClientException {
		try {
			// Read-side listing with no payload; the collection of user names is returned as the
			// reply carries it.
			final Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.UserList, PrimitiveTypes.None, RpcContexts.toReadContext(theContext)));

			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECMessageContext changePassword(final SPECMessageContext theContext, final String theUsername, final char[] theNewPassword) throws ClientException {
		try {
			// The new credentials travel as an AuthToken payload. Like connect, this returns the
			// reply's context rather than a payload object.
			return execute(Message.create(AdminPacketType.UserChangePasswd, AdminDatatype.AuthToken, RpcContexts.toWriteContext(theContext), AuthToken.create(theUsername, theNewPassword))).getContext();
		}
		catch(Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<String> getUserRoles(final SPECMessageContext theContext, final String theUsername) throws ClientException {
		try {
			// The user name is the only payload, and the reply collection of role names is
			// returned as received.
			final Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.UserListRoles, PrimitiveTypes.String, RpcContexts.toReadContext(theContext), theUsername));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void setUserRoles(final SPECMessageContext theContext, final String theUserName, final Collection<String> theRoles) throws ClientException {
		try {
			// The roles collection is passed to NameAndStrings as given, without the list copy
			// that get makes for option names.
			execute(Message.create(AdminPacketType.UserSetRoles, AdminDatatype.NameAndStrings, RpcContexts.toWriteContext(theContext), new NameAndStrings(theUserName, theRoles)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public boolean isSuperUser(final SPECMessageContext theContext, final String theUsername) throws ClientException {
		try {
			// The Boolean reply is unboxed by the return inside the try block. A null reply object
			// therefore becomes a NullPointerException wrapped as ClientException, not false.
			final Message<SPECMessageContext, Boolean> aResponse = execute(Message.create(AdminPacketType.UserIsSuper, PrimitiveTypes.String, RpcContexts.toReadContext(theContext), theUsername));

			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public boolean isUserEnabled(final SPECMessageContext theContext, final String theUsername) throws ClientException {
		try {
			// The same unboxing rule as isSuperUser applies, so a reply with no object surfaces as
			// ClientException.
			final Message<SPECMessageContext, Boolean> aResponse = execute(Message.create(AdminPacketType.UserIsEnabled, PrimitiveTypes.String, RpcContexts.toReadContext(theContext), theUsername));

			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void setUserEnabled(final SPECMessageContext theContext, final String theUsername, final boolean theEnabled) throws ClientException {
		try {
			// true enables and false disables the user; the flag and name travel together in one
			// NameAndFlag.
			execute(Message.create(AdminPacketType.UserSetEnabled, AdminDatatype.NameAndFlag, RpcContexts.toWriteContext(theContext), new NameAndFlag(theUsername, theEnabled)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void addRole(final SPECMessageContext theContext, final String theRole) throws ClientException {
		try {
			// The role name alone is sent as a string under a write context, and the reply is
			// discarded.
			execute(Message.create(AdminPacketType.RoleAdd, PrimitiveTypes.String, RpcContexts.toWriteContext(theContext), theRole));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void deleteRole(final SPECMessageContext theContext, final String theRole, final boolean isForce) throws ClientException {
		try {
			// isForce rides in the same NameAndFlag type that setUserEnabled uses; only the packet
			// type tells the two requests apart.
			execute(Message.create(AdminPacketType.RoleRemove, AdminDatatype.NameAndFlag, RpcContexts.toWriteContext(theContext), new NameAndFlag(theRole, isForce)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<String> getAllRoles(final SPECMessageContext theContext) throws ClientException {
		try {
			// Same shape as getAllUsers, but with the RoleList packet type.
			final Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.RoleList, PrimitiveTypes.None, RpcContexts.toReadContext(theContext)));

			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<String> getUsersWithRole(final SPECMessageContext theContext, final String theRole) throws ClientException {
		try {
			// The role name is sent as a string, and the reply is the collection of user names
			// returned as received.
			final Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.RoleListUser, PrimitiveTypes.String, RpcContexts.toReadContext(theContext), theRole));

			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void addRolePerm(final SPECMessageContext theContext, final String theRolename, final ActionType theActionType, final SecurityResourceType theResourceType, final String theResourceName) throws ClientException {
		try {
			// A permission is the grantee name, action, resource type and resource name, in that
			// order. The four permission calls differ only in packet type and in whether the name
			// is a role or a user.
			execute(Message.create(AdminPacketType.PermAddRole, AdminDatatype.Permission, RpcContexts.toWriteContext(theContext), new Permission(theRolename, theActionType, theResourceType, theResourceName)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void deleteRolePerm(final SPECMessageContext theContext, final String theRolename, final ActionType theActionType, final SecurityResourceType theResourceType, final String theResourceName) throws ClientException {
		try {
			// Mirror of addRolePerm with the PermDeleteRole packet type; the same four fields must
			// match those given when the permission was added.
			execute(Message.create(AdminPacketType.PermDeleteRole, AdminDatatype.Permission, RpcContexts.toWriteContext(theContext), new Permission(theRolename, theActionType, theResourceType, theResourceName)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void addUserPerm(final SPECMessageContext theContext, final String theUsername, final ActionType theActionType, final SecurityResourceType theResourceType, final String theResourceName) throws ClientException {
		try {
			// Same Permission payload as the role calls, with the user name as the grantee.
			execute(Message.create(AdminPacketType.PermAddUser, AdminDatatype.Permission, RpcContexts.toWriteContext(theContext), new Permission(theUsername, theActionType, theResourceType, theResourceName)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void deleteUserPerm(final SPECMessageContext theContext, final String theUsername, final ActionType theActionType, final SecurityResourceType theResourceType, final String theResourceName) throws ClientException {
		try {
			// Mirror of addUserPerm with the PermDeleteUser packet type.
			execute(Message.create(AdminPacketType.PermDeleteUser, AdminDatatype.Permission, RpcContexts.toWriteContext(theContext), new Permission(theUsername, theActionType, theResourceType, theResourceName)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<String> getUserPerms(final SPECMessageContext theContext, final String theUsername) throws ClientException {
		try {
			// Sends the user name with PermListUsers; getEffectiveUserPerms sends the same name
			// with PermListUserEff instead.
			final Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.PermListUsers, PrimitiveTypes.String, RpcContexts.toReadContext(theContext), theUsername));

			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<String> getEffectiveUserPerms(final SPECMessageContext theContext, final String theUsername) throws ClientException {
		try {
			// Same request shape as getUserPerms; only the packet type differs.
			final Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.PermListUserEff, PrimitiveTypes.String, RpcContexts.toReadContext(theContext), theUsername));

			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<String> getRolePerms(final SPECMessageContext theContext, final String theUsername) throws ClientException {
		try {
			// Sends the given name with PermListRole, the role counterpart of the two user listing
			// calls above.
			final Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.PermListRole, PrimitiveTypes.String, RpcContexts.toReadContext(theContext), theUsername));

			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<QueryInfo> queryList(final SPECMessageContext theContext) throws ClientException {
		try {
			// No payload; the reply is a collection of QueryInfo records returned as received.
			final Message<SPECMessageContext, Collection<QueryInfo>> aResponse = execute(Message.create(AdminPacketType.QueryList, PrimitiveTypes.None, RpcContexts.toReadContext(theContext)));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public QueryInfo queryGet(final SPECMessageContext theContext, final String theQueryID) throws ClientException {
		try {
			// The query id is sent as a plain string, and the reply is a single QueryInfo.
			final Message<SPECMessageContext, QueryInfo> aResponse = execute(Message.create(AdminPacketType.QueryGet, PrimitiveTypes.String, RpcContexts.toReadContext(theContext), theQueryID));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void queryKill(final SPECMessageContext theContext, final String theQueryID) throws ClientException {
		try {
			// Uses a write context, unlike queryList and queryGet, with the same id string as
			// payload; the reply is discarded.
			execute(Message.create(AdminPacketType.QueryKill, PrimitiveTypes.String, RpcContexts.toWriteContext(theContext), theQueryID));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Metadata currentStatus(final SPECMessageContext theContext) throws ClientException {
		try {
			// No payload; the status comes back as Metadata, the same type that get returns for
			// database options.
			final Message<SPECMessageContext, Metadata> aResponse = execute(Message.create(AdminPacketType.CurrentStatus, PrimitiveTypes.None, RpcContexts.toReadContext(theContext)));
			return aResponse.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void shutdown(final SPECMessageContext theContext) throws ClientException {
		try {
			// No payload and no reply value; returning normally is the only sign the request went
			// through.
			execute(Message.create(AdminPacketType.Shutdown, PrimitiveTypes.None, RpcContexts.toWriteContext(theContext)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void addUserRole(final SPECMessageContext theContext, final String theUsername, final String theRole) throws ClientException {
		try {
			// The user goes first and the role second in the pair; deleteUserRole uses the same
			// order, so the two calls stay symmetric.
			execute(Message.create(AdminPacketType.UserAddRole, AdminDatatype.NamePair, RpcContexts.toWriteContext(theContext), Pair.create(theUsername, theRole)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void deleteUserRole(final SPECMessageContext theContext, final String theUsername, final String theRole) throws ClientException {
		try {
			// Mirror of addUserRole with the UserRemoveRole packet type and the same
			// user-then-role pair.
			execute(Message.create(AdminPacketType.UserRemoveRole, AdminDatatype.NamePair, RpcContexts.toWriteContext(theContext), Pair.create(theUsername, theRole)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}
}
