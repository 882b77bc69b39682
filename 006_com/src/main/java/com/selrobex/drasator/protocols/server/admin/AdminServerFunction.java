/*
 * Dispatches authenticated admin-protocol messages to private handlers that manage databases,
 * users, roles, permissions, database options, running queries, backups, file uploads and server
 * shutdown. handleMessage checks authentication, switches on the numeric message type and calls
 * one handler. Most handlers cast the packet payload to the type they expect, call the kernel or
 * its user, role, permission or query manager, and write a reply that reuses the request id and
 * context. The subject is logged out in a finally block after every request except a shutdown
 * request. The only state the class keeps is the injected set of status providers, which only
 * currentStatus reads.
 */
package com.selrobex.drasator.protocols.server.admin;

import com.selrobex.common.base.Pair;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.SystemStatusProvider;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECMessageTypes;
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
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.google.common.base.Functions;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.shiro.SecurityUtils;
import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Admin functionality that can be invoked via the admin command API</p>
 */
final class AdminServerFunction extends KernelServerFunction implements ServerFunction<SPECMessageContext> {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AdminServerFunction.class);

	/**
	 * Status providers whose reports are merged by currentStatus; never null, because the
	 * constructor substitutes an empty set.
	 */
	private final Set<SystemStatusProvider> mStatusProviders;

	/**
	 * Guice constructor; the kernel is passed as a Provider to the superclass, so it is resolved
	 * on demand through getKernel() rather than at construction.
	 */
	@Inject
	AdminServerFunction (final Provider<Kernel> theKernel, final OptionalConstructorParam<Set<SystemStatusProvider>> theStatusProviders) {
		super(theKernel);
		// When no SystemStatusProvider bindings exist, the optional parameter is absent and an
		// empty set is used, so currentStatus then replies with empty Metadata instead of failing.
		mStatusProviders = theStatusProviders.or(Collections.<SystemStatusProvider>emptySet());
	}

	/**
	 * Reports the block of message type values this function owns, taken from AdminPacketType, so
	 * the protocol layer can route those values here.
	 */
	@Override
	public Range<Integer> getMessageRange() {
		return AdminPacketType.VALUE_RANGE;
	}

	/**
	 * Membership test delegated to AdminPacketType; handleMessage still has a default branch for
	 * values that pass this test but have no case in its switch.
	 */
	@Override
	public boolean canHandle(final MessageType theType) {
		return AdminPacketType.contains(theType);
	}

	/**
	 * Entry point for every admin message; exceptions thrown by a handler propagate to the caller
	 * after the finally block has logged the subject out.
	 */
	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
		// Runs before the try, so an unauthenticated request throws without reaching the finally
		// block and without any logout call.
		assertAuthenticated();

		// whether to `logout` at the end of the request; a shutdown request skips the logout
		boolean logout = true;

		try {
			// Each case value selects exactly one handler; a value with no case, for example 227,
			// takes the default branch and gets an error reply instead of an exception.
			switch (thePacket.getMessageType().value()) {
				case 201:
					create(thePacket, theChannel);
					break;
				case 202:
					delete(thePacket, theChannel);
					break;
				case 203:
					copy(thePacket, theChannel);
					break;
				case 204:
					migrate(thePacket, theChannel);
					break;
				case 205:
					list(thePacket, theChannel);
					break;
				case 206:
					optimize(thePacket, theChannel);
					break;
				case 207:
					userAdd(thePacket, theChannel);
					break;
				case 208:
					userRemove(thePacket, theChannel);
					break;
				case 209:
					userList(thePacket, theChannel);
					break;
				case 210:
					userChangePW(thePacket, theChannel);
					break;
				case 211:
					userListRoles(thePacket, theChannel);
					break;
				case 212:
					userSetRoles(thePacket, theChannel);
					break;
				case 213:
					userIsSuper(thePacket, theChannel);
					break;
				case 214:
					userIsEnabled(thePacket, theChannel);
					break;
				case 215:
					userSetEnabled(thePacket, theChannel);
					break;
				case 216:
					roleAdd(thePacket, theChannel);
					break;
				case 217:
					roleRemove(thePacket, theChannel);
					break;
				case 218:
					roleList(thePacket, theChannel);
					break;
				case 219:
					roleListUsers(thePacket, theChannel);
					break;
				case 220:
					permAddRole(thePacket, theChannel);
					break;
				case 221:
					permDeleteRole(thePacket, theChannel);
					break;
				case 222:
					permAddUser(thePacket, theChannel);
					break;
				case 223:
					permDeleteUser(thePacket, theChannel);
					break;
				case 224:
					permListUsers(thePacket, theChannel);
					break;
				case 225:
					permListUserEffective(thePacket, theChannel);
					break;
				case 226:
					permListRoles(thePacket, theChannel);
					break;
				case 229:
					online(thePacket, theChannel);
					break;
				case 230:
					offline(thePacket, theChannel);
					break;
				case 231:
					get(thePacket, theChannel);
					break;
				case 232:
					set(thePacket, theChannel);
					break;
				case 233:
					// The true reply is written before the shutdown task is scheduled, so the
					// client is answered before the kernel begins shutting down.
					sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), AdminPacketType.Shutdown, true);

					// Clearing the flag makes the finally block skip logout for this request only;
					// every other branch, including default, leaves it true.
					logout = false;

					// associateWith binds the current Shiro subject to the Callable, so the kernel
					// shutdown runs on the executor thread under the same identity that sent the
					// request.
					DrasatorExecutor.execute(SecurityUtils.getSubject().associateWith(new Callable<Object>() {

						@Override
						public Object call() throws Exception {

							try {
								getKernel().shutdown();
								// Exit status is 0 after a clean kernel shutdown and 1 when
								// shutdown throws a DrasatorException; the JVM exits in both cases.
								System.exit(0);
							}
							catch (DrasatorException e) {
								LOGGER.error("An error occurred during system shutdown", e);
								System.exit(1);
							}

							return null;
						}
					}));

					break;
				case 234:
					queryList(thePacket, theChannel);
					break;
				case 236:
					queryGet(thePacket, theChannel);
					break;
				case 238:
					queryKill(thePacket, theChannel);
					break;
				case 239:
					userAddRole(thePacket, theChannel);
					break;
				case 240:
					userRemoveRole(thePacket, theChannel);
					break;
				case 241:
					backup(thePacket, theChannel);
					break;
				case 242:
					restore(thePacket, theChannel);
					break;
				case 243:
					// make sure the security subsystem is initialized and the subject is
					// authenticated before acknowledging the connection
					getKernel().getUserManager();
					// Even after the earlier assertAuthenticated check, the Connect request is
					// refused with a DrasatorAuthenticationException if the subject is not
					// authenticated at this point.
					if (!SecurityUtils.getSubject().isAuthenticated()) {
						throw new DrasatorAuthenticationException("Could not connect, not authenticated");
					}

					sendAck(thePacket.getId(), theChannel, thePacket.getContext(), AdminPacketType.Connect);

					break;
				case 244:
					ftp(thePacket, theChannel);
					break;
				case 245:
					currentStatus(thePacket, theChannel);
					break;

				// Unknown types are answered on the channel with an error message built from the
				// request id, rather than thrown, so the caller sees no exception.
				default:
					theChannel.writeAndFlush(
							Message.create(thePacket.getId(), new UnsupportedOperationException("Unknown or unsupported packet type provided to Admin handler: " + thePacket.getMessageType()))
					);
			}
		}
		finally {
			// logout is false only on the shutdown path, so every other request, successful or
			// failing, ends with the subject logged out.
			if (logout) {
				// always logout at the end of a request
				logout();
			}
		}
	}

	/**
	 * Stores an uploaded stream as a file in the configured data directory and replies with that
	 * File; the directory is created on demand and the upload fails with IOException if it cannot
	 * be.
	 */
	private void ftp(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
		File aDataDir = DrasatorConfiguration.getDirectory(getKernel().getHome(), getKernel().getConfiguration().get(DrasatorConfiguration.DATA_DIR));
		if (!aDataDir.exists()) {
			if (!aDataDir.mkdirs()) {
				throw new IOException("Data directory for upload does not exist and cannot be created");
			}
		}

		// Without a FILE_NAME option the upload is named after the request id's string form, so
		// each request writes to its own file name.
		String aFileName = thePacket.getId().toString();

		// A client-supplied FILE_NAME overrides the id-based name and may point at an existing
		// file, which is then overwritten with only a warning.
		if (thePacket.getContext().getOptions().contains(SPECProtocol.FILE_NAME)) {
			aFileName = thePacket.getContext().get(SPECProtocol.FILE_NAME);
		}

		File aFile = new File(aDataDir, aFileName);

		// Both paths are canonicalised before comparison, so a name like "../other" resolves
		// outside aDataDir and is rejected before any bytes are written.
		if (!aFile.getCanonicalFile().toPath().startsWith(aDataDir.getCanonicalFile().toPath())) {
			throw new IOException("File name for upload is outside of the data directory: " + aFileName);
		}

		if (aFile.exists()) {
			LOGGER.warn("Overwriting existing file {}", aFileName);
		}

		// The payload is expected to be an InputStream; any other type fails here with
		// ClassCastException before the Closer is created.
		InputStream aInput = (InputStream) thePacket.getObject();

		// The Closer closes both the incoming stream and the FileOutputStream whether or not the
		// copy fails, and surfaces the first exception thrown.
		Closer aCloser = Closer.create();

		aCloser.register(aInput);

		try {
			ByteStreams.copy(aInput, aCloser.register(new FileOutputStream(aFile)));
		}
		finally {
			aCloser.close();
		}

		// FILE_NAME is set to null in the reply context so the option is not echoed back; the
		// payload is the File just written.
		theChannel.writeAndFlush(Message.create(thePacket.getId(),
		                                        AdminPacketType.FTP,
		                                        PrimitiveTypes.File,
		                                        thePacket.getContext().toBuilder().set(SPECProtocol.FILE_NAME, null).build(),
		                                        aFile)
		);
	}

	/**
	 * Collects status Metadata from every registered provider into one object and replies with it.
	 */
	private void currentStatus(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
		final Metadata aStatusMeta = Metadata.create();

		// Providers are merged in the set's iteration order; with no providers the reply carries
		// empty Metadata.
		for (final SystemStatusProvider aStatusProvider : mStatusProviders) {
			aStatusMeta.setAll(aStatusProvider.currentStatus());
		}

		theChannel.writeAndFlush(Message.create(thePacket.getId(),
		                                        AdminPacketType.CurrentStatus,
		                                        AdminDatatype.Metadata,
		                                        thePacket.getContext(),
		                                        aStatusMeta));
	}

	/**
	 * The payload is a user name; the reply lists that user's effective permissions as strings, as
	 * computed by the permission manager.
	 */
	private void permListUserEffective(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		theChannel.writeAndFlush(Message.create(thePacket.getId(),
		                                        AdminPacketType.PermListUserEff,
		                                        AdminDatatype.ListOfStrings,
		                                        thePacket.getContext(),
		                                        getPermissionManager().getEffectiveUserPerms((String)thePacket.getObject())));
	}

	/**
	 * Same reply shape as permListUserEffective, but lists only the permissions attached to the
	 * user, via getUserPerms.
	 */
	private void permListUsers(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		theChannel.writeAndFlush(Message.create(thePacket.getId(),
		                                        AdminPacketType.PermListUsers,
		                                        AdminDatatype.ListOfStrings,
		                                        thePacket.getContext(),
		                                        getPermissionManager().getUserPerms((String)thePacket.getObject())));

	}

	private void permListRoles(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		theChannel.writeAndFlush(Message.create(thePacket.getId(),
		                                        AdminPacketType.PermListRole,
		                                        AdminDatatype.ListOfStrings,
		                                        thePacket.getContext(),
		                                        getPermissionManager().getRolePerms((String) thePacket.getObject())));
	}

	/**
	 * The four permission handlers share one shape: cast the payload to Permission, call the
	 * matching manager method with its four fields, and reply true.
	 */
	private void permDeleteUser(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		try {
			Permission aPermission = (Permission) thePacket.getObject();
			getPermissionManager().deleteUserPerm(aPermission.getUsername(),
		                                              aPermission.getActionType(),
		                                              aPermission.getResourceType(),
		                                              aPermission.getResourceName());

			sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), true);
		}
		catch (ClassCastException e) {
			// A payload of the wrong type is reported as a DrasatorException here, whereas most
			// other handlers let the ClassCastException propagate unchanged.
			throw new DrasatorException(e);
		}
	}

	private void permDeleteRole(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		try {
			Permission aPermission = (Permission) thePacket.getObject();
			getPermissionManager().deleteRolePerm(aPermission.getUsername(),
			                                      aPermission.getActionType(),
			                                      aPermission.getResourceType(),
			                                      aPermission.getResourceName());

			sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), true);
		}
		catch (ClassCastException e) {
			throw new DrasatorException(e);
		}
	}

	private void permAddUser(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		try {
			Permission aPermission = (Permission) thePacket.getObject();
			getPermissionManager().addUserPerm(aPermission.getUsername(),
			                                   aPermission.getActionType(),
			                                   aPermission.getResourceType(),
			                                   aPermission.getResourceName());

			sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), true);
		}
		catch (ClassCastException e) {
			throw new DrasatorException(e);
		}
	}

	private void permAddRole(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		try {
			Permission aPermission = (Permission) thePacket.getObject();
			getPermissionManager().addRolePerm(aPermission.getUsername(),
			                                   aPermission.getActionType(),
			                                   aPermission.getResourceType(),
			                                   aPermission.getResourceName());

			sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), true);
		}
		catch (ClassCastException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * The payload pairs the role name with a flag that is passed to deleteRole as its second
	 * argument; the reply is true when deleteRole returns normally.
	 */
	private void roleRemove(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		NameAndFlag aNameAndFlag = (NameAndFlag) thePacket.getObject();
		getRoleManager().deleteRole(aNameAndFlag.getName(), aNameAndFlag.booleanValue());
		sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), true);
	}

	private void roleListUsers(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		// The payload is a role name; the reply lists the users holding that role as strings.
		theChannel.writeAndFlush(Message.create(thePacket.getId(), AdminPacketType.RoleListUser, AdminDatatype.ListOfStrings, thePacket.getContext(), getRoleManager().getUsersWithRole((String) thePacket.getObject())));
	}

	/**
	 * Takes a raw Message because it reads no payload; it only needs the id and context to build
	 * the reply.
	 */
	private void roleList(final Message thePacket, final Channel theChannel) throws DrasatorException {
		theChannel.writeAndFlush(Message.create(thePacket.getId(), AdminPacketType.RoleList, AdminDatatype.ListOfStrings, thePacket.getContext(), getRoleManager().getAllRoles()));
	}

	private void roleAdd(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		getRoleManager().addRole((String) thePacket.getObject());
		sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), true);
	}

	/**
	 * The NameAndFlag payload carries the user name and the new enabled state; the reply is true
	 * once setUserEnabled returns.
	 */
	private void userSetEnabled(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		NameAndFlag aNameAndFlag = (NameAndFlag) thePacket.getObject();

		getUserManager().setUserEnabled(aNameAndFlag.getName(), aNameAndFlag.booleanValue());
		sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), true);
	}

	private void userRemove(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		getUserManager().deleteUser((String) thePacket.getObject());
		sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), true);
	}

	private void userListRoles(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		theChannel.writeAndFlush(Message.create(thePacket.getId(),
		                                        AdminPacketType.RoleList,
		                                        AdminDatatype.ListOfStrings,
		                                        thePacket.getContext(),
		                                        getUserManager().getUserRoles((String)thePacket.getObject())));
	}

	/**
	 * The payload pair is read as first = user name and second = role name, in the order
	 * addUserRole receives them.
	 */
	private void userAddRole(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		Pair<String, String> aNamePair = (Pair<String, String>) thePacket.getObject();

		getUserManager().addUserRole(aNamePair.first, aNamePair.second);
		sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), true);
	}

	/**
	 * Mirror of userAddRole: the same pair order, passed to deleteUserRole.
	 */
	private void userRemoveRole(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		Pair<String, String> aNamePair = (Pair<String, String>) thePacket.getObject();

		getUserManager().deleteUserRole(aNamePair.first, aNamePair.second);
		sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), true);
	}

	private void userList(final Message thePacket, final Channel theChannel) throws DrasatorException {
		theChannel.writeAndFlush(Message.create(thePacket.getId(), AdminPacketType.UserList, AdminDatatype.ListOfStrings, thePacket.getContext(), getUserManager().getAllUsers()));
	}

	/**
	 * Unlike the mutating handlers, the boolean in the reply is the manager's answer rather than a
	 * fixed true.
	 */
	private void userIsSuper(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), getUserManager().isSuperUser((String) thePacket.getObject()));
	}

	private void userIsEnabled(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), getUserManager().isUserEnabled((String) thePacket.getObject()));
	}

	/**
	 * Changes the password named in the AuthToken payload, then replies with a ConnectionContext
	 * message so the client can update its stored credentials.
	 */
	private void userChangePW(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		AuthToken aObject = (AuthToken) thePacket.getObject();
		getUserManager().changePassword(aObject.getUsername(), aObject.getPassword());
		SPECMessageContext aCxt = thePacket.getContext();

		// if the current user changed their own password, send back a context with the new credentials
		if (thePacket.getContext().getAuth().getUsername().equals(aObject.getUsername())) {
			aCxt = thePacket.getContext().toBuilder().auth(aObject).build();
		}

		// The context is both the reply's context and its payload; when another user's password
		// was changed it is the request's context, left unchanged.
		theChannel.writeAndFlush(Message.create(thePacket.getId(), SPECMessageTypes.ConnectionContext, SPECMessageTypes.ConnectionContext, aCxt, aCxt));
	}

	/**
	 * The CreateUser payload supplies user name, superuser flag and password to addUser in that
	 * order; the reply is true when addUser returns normally.
	 */
	private void userAdd(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		CreateUser aCreateUser = (CreateUser) thePacket.getObject();
		getUserManager().addUser(aCreateUser.getUsername(),
		                         aCreateUser.isSuperuser(),
		                         aCreateUser.getPassword());

		sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), true);
	}

	/**
	 * The payload is a database name; the reply is a text confirmation built only after
	 * getKernel().optimize returns without throwing.
	 */
	private void optimize(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		String aDbName = (String) thePacket.getObject();
		getKernel().optimize(aDbName);
		sendStringResponse(theChannel, thePacket.getId(), thePacket.getContext(), String.format("%s was successfully optimized.", aDbName));
	}

	/**
	 * Replies with a plain String message rather than an admin packet type, like offline, copy,
	 * delete, migrate and set.
	 */
	private void online(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		String aDbName = (String) thePacket.getObject();
		getKernel().online(aDbName);
		theChannel.writeAndFlush(
				Message.create(
						thePacket.getId(),
						PrimitiveTypes.String,
						PrimitiveTypes.String,
						thePacket.getContext(),
						String.format("The database '%s' was successfully brought online", aDbName)));
	}

	/**
	 * The NameAndLong payload carries the database name and a timeout in milliseconds, and the
	 * kernel's own result string is sent back unchanged.
	 */
	private void offline(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		NameAndLong aNameAndLong = (NameAndLong) thePacket.getObject();
		String aDbName = aNameAndLong.getName();
		// A timeout of -1 selects DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, for example -1 gives
		// the default and 5000 gives 5000 ms.
		long aTimeOutInMs = aNameAndLong.longValue() == -1 ? DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT : aNameAndLong.longValue();
		String aResult = getKernel().offline(aDbName, aTimeOutInMs, TimeUnit.MILLISECONDS);
		theChannel.writeAndFlush(
				Message.create(
						thePacket.getId(),
						PrimitiveTypes.String,
						PrimitiveTypes.String,
						thePacket.getContext(),
						aResult));
	}

	/**
	 * Passes the whole role list from the payload to setUserRoles in one call, unlike userAddRole
	 * and userRemoveRole, which change one role.
	 */
	private void userSetRoles(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		NameAndStrings aData = (NameAndStrings)thePacket.getObject();
		getKernel().getUserManager().setUserRoles(aData.getName(), aData.getStringList());
		sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType(), true);
	}

	/**
	 * The payload's string list alternates option names and values, each value parsed by the
	 * option's TextIO before setOption is called for that database.
	 */
	private void set(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		NameAndStrings aData = (NameAndStrings)thePacket.getObject();
		final String aDbName = aData.getName();
		Iterator<String> aOptionNames = aData.getStringList().iterator();

		try {
			// The database must be in the kernel's list, otherwise UnknownDatabaseException is
			// thrown before any option is touched.
			if (!getKernel().list().contains(aDbName)) {
				throw UnknownDatabaseException.create(aDbName);
			}

			// Options are applied one at a time, so an unrecognised name midway leaves the options
			// before it already set.
			while(aOptionNames.hasNext()) {
				String aOptionName = aOptionNames.next();
				MetaProperty aProp = MetaProperties.get(aOptionName);
				if (aProp == null) {
					throw new DrasatorException("Unrecognized option: " + aOptionName);
				}

				Object aValue = null;
				// A trailing name with no value is set to null; for the list ["x", "v", "y"], x
				// gets the parsed "v" and y gets null.
				if (aOptionNames.hasNext()) {
					aValue = aProp.getTextIO().read(aOptionNames.next());
				}
				getKernel().setOption(aDbName, aProp, aValue);
			}
		}
		catch (Exception e) {
			// A DrasatorException is rethrown as it is; any other exception is wrapped in an
			// unchecked exception by propagate.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw Throwables.propagate(e);
		}

		// Reached only if every option was set; any exception has already left the method through
		// the catch block above.
		theChannel.writeAndFlush(
				Message.create(
						thePacket.getId(),
						PrimitiveTypes.String,
						PrimitiveTypes.String,
						thePacket.getContext(),
						String.format("The option(s) for the database '%s' were successfully set.", aDbName)));
	}

	/**
	 * Reads the requested options for a database and replies with their values as Metadata.
	 */
	private void get(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		NameAndStrings aData = (NameAndStrings)thePacket.getObject();
		final String aDbName = aData.getName();
		Iterator<String> aOptionNames = aData.getStringList().iterator();
		// Names that MetaProperties.NAME_TO_PROP maps to null are dropped by the notNull filter,
		// so unknown names are silently ignored rather than rejected.
		Set<MetaProperty<?>> aDrasatorOptions = Sets.newHashSet(Iterators.filter(Iterators.transform(aOptionNames, MetaProperties.NAME_TO_PROP), Predicates.notNull()));
		Metadata aOptionValues = getKernel().getOptions(aDbName, aDrasatorOptions);
		Metadata aSubMeta = Metadata.create();
		// Copies each returned option into a new Metadata instance, which becomes the reply
		// payload.
		for (MetaProperty<Object> aOption : aOptionValues) {
			Object aOptionValue = aOptionValues.get(aOption);
			aSubMeta.set(aOption, aOptionValue);
		}

		theChannel.writeAndFlush(Message.create(thePacket.getId(), AdminPacketType.GetOption, AdminDatatype.Metadata, thePacket.getContext(), aSubMeta));
	}

	/**
	 * Raw Message parameter, since no payload is read; the reply carries every query known to the
	 * query manager.
	 */
	private void queryList(final Message thePacket, final Channel theChannel) throws DrasatorException {
		Collection<QueryInfo> aResult = getQueryManager().getAllQueries();
		theChannel.writeAndFlush(Message.create(thePacket.getId(), AdminPacketType.QueryList, AdminDatatype.QueryInfoList, thePacket.getContext(), aResult));
	}

	/**
	 * The payload is a query id; the reply carries whatever getQuery returns for it.
	 */
	private void queryGet(final Message<SPECMessageContext,?> thePacket, final Channel theChannel) throws DrasatorException {
		String aQueryID = (String)thePacket.getObject();
		QueryInfo aResult = getQueryManager().getQuery(aQueryID);
		theChannel.writeAndFlush(Message.create(thePacket.getId(), AdminPacketType.QueryGet, AdminDatatype.QueryInfo, thePacket.getContext(), aResult));
	}

	/**
	 * Replies with an acknowledgement of the request's own message type once killQuery returns
	 * without throwing.
	 */
	private void queryKill(final Message<SPECMessageContext,?> thePacket, final Channel theChannel) throws DrasatorException {
		String aQueryID = (String)thePacket.getObject();
		getQueryManager().killQuery(aQueryID);
		sendAck(thePacket.getId(), theChannel, thePacket.getContext(), thePacket.getMessageType());
	}

	/**
	 * Creates a database from the CreateInfo payload, bulk-loading its files, each with its mapped
	 * Resource, and replies with the kernel's result string.
	 */
	private void create(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		// files copied to the server are deleted at the end
		CreateInfo aCreateInfo = (CreateInfo) thePacket.getObject();

		Metadata aDbOptions = aCreateInfo.getOptions();
		// The database name from CreateInfo is written into the options, replacing any NAME value
		// already present there.
		aDbOptions.set(DatabaseOptions.NAME, aCreateInfo.getName());

		Map<File, Resource> aFiles = Maps.newHashMap();
		// Copies the file-to-Resource map so that Functions.forMap can supply each file's Resource
		// during creation; a file without a Resource maps to null.
		for (Map.Entry<File, Resource> aEntry : aCreateInfo.getFiles().entrySet()) {
			File aFile = aEntry.getKey();
			Resource aCxt = aEntry.getValue() != null ? aEntry.getValue() : null;
			aFiles.put(aFile, aCxt);
		}

		try {
			// The file array comes from the same map's key set, so every file passed has an entry
			// for forMap to look up.
			final String aResult = getKernel().createDatabase(aDbOptions, Functions.forMap(aFiles), aFiles.keySet().toArray(new File[aFiles.size()]));

			// The result is sent before the uploaded files are removed, so a deletion failure can't
			// affect the reply. If createDatabase throws, the cleanup below still runs.
			theChannel.writeAndFlush(Message.create(thePacket.getId(), AdminPacketType.Create, PrimitiveTypes.String, thePacket.getContext(), aResult));
		}
		finally {
			// Cleanup runs only for files copied to the server, and it also runs when
			// createDatabase throws.
			if (aCreateInfo.isCopyToServer()) {
				// we should try to clean up the uploaded temp files
				for (File aFile : aCreateInfo.getFiles().keySet()) {
					try {
						FileUtils.forceDelete(aFile);
					}
					catch (IOException e) {
						// we'll just warn, a failed deletion does not change the outcome of the request
						LOGGER.warn("Tried to delete temp file containing file to bulk load, but there was an error.  Temp directory should be cleared manually", e);
					}
				}
			}
		}
	}

	/**
	 * The payload pair holds the database name first and an optional backup destination second;
	 * the reply is the kernel's result string.
	 */
	private void backup(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		final Pair<String, String> aNamePair = (Pair<String, String>) thePacket.getObject();

		final String aOut;

		// A null or empty destination selects the kernel's default backup location, so "" behaves
		// like null.
		if (aNamePair.second == null || aNamePair.second.equals("")) {
			aOut = getKernel().backup(aNamePair.first);
		}
		else {
			aOut = getKernel().backup(aNamePair.first, new File(aNamePair.second));
		}

		theChannel.writeAndFlush(Message.create(thePacket.getId(), AdminPacketType.Backup, PrimitiveTypes.String, thePacket.getContext(), aOut));
	}

	/**
	 * The Restore payload supplies backup location, overwrite flag and target name to the kernel,
	 * whose result string is sent back unchanged.
	 */
	private void restore(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		final Restore aRestoreRequest = (Restore) thePacket.getObject();

		final String aOut = getKernel().restore(aRestoreRequest.getBackupLocation(), aRestoreRequest.isOverwrite(), aRestoreRequest.getName());

		theChannel.writeAndFlush(Message.create(thePacket.getId(), AdminPacketType.Restore, PrimitiveTypes.String, thePacket.getContext(), aOut));
	}

	/**
	 * Copy the named database to a new, non-existent database name
	 *
	 * @param thePacket
	 * @param theChannel
	 * @throws DrasatorException
	 */
	private void copy(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		// names
		final Pair<String, String> aNamePair = (Pair<String, String>) thePacket.getObject();
		final String theName = aNamePair.first;
		final String theCopyName = aNamePair.second;
		// The pair is read as first = source name and second = new name; the confirmation is sent
		// only if the kernel copy returns normally.
		getKernel().copy(theName, theCopyName);
		theChannel.writeAndFlush(
				Message.create(
						thePacket.getId(),
						PrimitiveTypes.String,
						PrimitiveTypes.String,
						thePacket.getContext(),
						String.format("The copy of '%s' to a new database %s was successful.", theName, theCopyName)));
	}

	/**
	 * The payload is the database name; drop runs before the confirmation, so a failing drop
	 * produces no success message.
	 */
	private void delete(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		String aName = (String) thePacket.getObject();
		getKernel().drop(aName);
		theChannel.writeAndFlush(
				Message.create(
						thePacket.getId(),
						PrimitiveTypes.String,
						PrimitiveTypes.String,
						thePacket.getContext(),
						String.format("The database '%s' was successfully dropped.", aName)));
	}

	/**
	 * Raw Message parameter, since no payload is read; the reply lists the kernel's database
	 * names.
	 */
	private void list(final Message thePacket, final Channel theChannel) throws DrasatorException {
		theChannel.writeAndFlush(Message.create(thePacket.getId(), AdminPacketType.List, AdminDatatype.ListOfStrings, thePacket.getContext(), getKernel().list()));
	}

	/**
	 * The kernel's boolean picks one of the two message templates; both format the database name
	 * into the text.
	 */
	private void migrate(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		String aName = (String) thePacket.getObject();
		boolean migrated = getKernel().migrate(aName);
		String failure = "%s appears to be the most recent database version, migration aborted.  If this is an error, please contact support.";
		String success = "%s was successfully migrated to the latest database format.  You should now be able to use the database in Drasator.";
		// A false result from migrate is reported as text rather than as an error, so the client
		// receives a normal String reply either way.
		String msg = String.format(migrated ? success : failure, aName);
		theChannel.writeAndFlush(Message.create(thePacket.getId(), PrimitiveTypes.String, PrimitiveTypes.String, thePacket.getContext(), msg));
	}
}
