/*
 * Implements the administrative side of the client as a thin RPC layer. Each method packs its
 * arguments into one Message, sends it through the inherited execute, and returns one of three
 * things: the reply's payload, the reply's context, or nothing. The Message carries an
 * AdminPacketType that names the operation and a PrimitiveTypes or AdminDatatype value that says
 * how the payload is encoded. connect builds the first context from a user name and password, and
 * the context it returns is the kind of value every other method takes as theContext. create may
 * call transfer once per bulk-load file before sending its own request, so one create can make
 * several round trips. Failures take the same path everywhere: a ClientException passes through
 * unchanged and any other exception is wrapped in a new one, while the Guava checks in online,
 * offline, set and get run before the try and escape unwrapped.
 */
package com.selrobex.drasator.protocols.snarl.client.admin;

import com.selrobex.common.base.Pair;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.client.rpc.ClientProtocol;
import com.selrobex.common.protocols.client.rpc.DefaultRPCClient;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECProtocol;
import com.selrobex.drasator.protocols.admin.AdminDatatype;
import com.selrobex.drasator.protocols.admin.AdminPacketType;
import com.selrobex.drasator.protocols.admin.CreateInfo;
import com.selrobex.drasator.protocols.admin.CreateUser;
import com.selrobex.drasator.protocols.admin.NameAndFlag;
import com.selrobex.drasator.protocols.admin.NameAndLong;
import com.selrobex.drasator.protocols.admin.NameAndStrings;
import com.selrobex.drasator.protocols.admin.Restore;
import com.selrobex.drasator.security.Permission;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Resource;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Throwables.propagateIfInstanceOf;
import static com.google.common.collect.Lists.newArrayList;

/**
 * <p>
 * An implementation of the administrative client side functions
 * </p>
 *
 */
public abstract class AbstractAdminClient extends DefaultRPCClient<SPECMessageContext> implements SNARLAdminClient {

	/**
	 * Create a new {@link AbstractAdminClient}
	 *
	 * @param theServerAddress the address of the server to connect to
	 * @param theSecure        whether a secure connection should be used
	 * @param theProtocol      the client protocol to use
	 * @throws java.net.ConnectException if there is a problem connecting to the server
	 */
	public AbstractAdminClient(final SocketAddress theServerAddress,
	                           final boolean theSecure,
	                           final ClientProtocol theProtocol) throws ConnectException {
		// Connection set-up is left entirely to the parent RPC client; this class declares no
		// fields, so each call below depends only on its arguments and the inherited execute.
		super(theServerAddress, theSecure, theProtocol);
	}

	/**
	 * Uploads one local file as a Binary FTP packet and returns the path held in the reply; create
	 * uses that path as the new key for the file in its bulk-load map.
	 */
	@Override
	public Path transfer(final SPECMessageContext theContext, final Path theFileToTransfer) throws ClientException {
		try {
			// Only the last path element is sent as FILE_NAME, so /data/in/a.ttl gives a.ttl and
			// two files with the same name in different folders send the same name. The file is
			// opened while the arguments are evaluated, before execute, so a missing file fails
			// with an IOException and nothing is sent. A path with no file name element makes
			// getFileName return null, and the toString call then throws inside the try.
			final Message<SPECMessageContext, InputStream> aPacket = Message.create(AdminPacketType.FTP,
			                                                                        PrimitiveTypes.Binary,
			                                                                        theContext.toBuilder()
			                                                                                  .set(SPECProtocol.FILE_NAME,
			                                                                                       theFileToTransfer.getFileName().toString())
			                                                                                  .build(),
			                                                                        Files.newInputStream(theFileToTransfer));
			// The payload type is fixed only by this variable's type, and the cast happens when
			// the payload is used below, still inside the try, so a reply of another type also
			// ends as a ClientException.
			final Message<SPECMessageContext, File> aResponse = execute(aPacket);

			return aResponse.getObject().toPath();
		}
		catch (Exception e) {
			// propagateIfInstanceOf rethrows e untouched when it is already a ClientException, so
			// errors raised by execute keep their type and message. Everything else, unchecked
			// exceptions included, reaches the next line and is wrapped exactly once. Every method
			// below ends with the same pair of lines.
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECMessageContext connect(final String theUser, final char[] thePW) throws ClientException {
		try {
			// This is the only method that builds a context from nothing; the new context holds
			// just the auth token made from theUser and thePW.
			final SPECMessageContext aContext = SPECMessageContext.newBuilder()
			                                                      .auth(AuthToken.create(theUser, thePW))
			                                                      .build();
			// Connect carries no payload, so the three-argument Message.create is used. The useful
			// part of the reply is its context rather than its object.
			Message<SPECMessageContext, Void> aResponse = execute(Message.create(AdminPacketType.Connect,
			                                                                     PrimitiveTypes.None, aContext));
			return aResponse.getContext();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Retrieves a list of all the databases
	 *
	 * @param theContext the context of the request
	 * @return the names of the databases
	 */
	@Override
	public Collection<String> list(final SPECMessageContext theContext) throws ClientException {
		try {
			// List sends no payload, and the reply's collection of database names is returned as
			// received.
			Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.List,
			                                                                                   PrimitiveTypes.None,
			                                                                                   theContext));

			return aResponse.getObject();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String copy(final SPECMessageContext theContext, final String theDbToCopy, final String theTarget) throws ClientException {
		try {
			// The NamePair puts the source database first and the target name second, so copy(ctx,
			// "a", "b") sends the pair (a, b). The reply's String object is returned as is.
			Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Copy,
			                                                                       AdminDatatype.NamePair,
			                                                                       theContext,
			                                                                       Pair.create(theDbToCopy,
			                                                                                   theTarget)));

			return aResponse.getObject();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String optimize(final SPECMessageContext theContext, final String theDb) throws ClientException {
		try {
			// Optimize, like Repair and Delete below, sends the database name alone as a String
			// payload and returns the reply's String object.
			Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Optimize,
			                                                                       PrimitiveTypes.String,
			                                                                       theContext,
			                                                                       theDb));
			return aResponse.getObject();
		}
		catch (Exception e) {
            propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
    public String online(final SPECMessageContext theContext, final String theDb) throws ClientException {
        // This check runs before the try, so a null context fails with Guava's
        // NullPointerException instead of a ClientException and nothing is sent. theDb is not
        // checked here, unlike in offline.
        checkNotNull(theContext, "Cannot perform operation without the context");
        try {
            Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Online,
                                                                                   PrimitiveTypes.String,
                                                                                   theContext,
                                                                                   theDb));
            return aResponse.getObject();
        } catch (Exception e) {
            propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

	@Override
	public String offline(final SPECMessageContext theContext, final String theDb, final long theTimeoutInMs) throws ClientException {
		// All three checks come before the try, so bad arguments throw NullPointerException or
		// IllegalArgumentException directly and no Offline packet is built.
		checkNotNull(theContext, "Cannot perform operation without the context");
		checkNotNull(theDb, "Database to offline must be specfied");
		// A timeout of 0 passes this check and is sent as is, while -1 is rejected.
		checkArgument(theTimeoutInMs >= 0, "The timeout should be a positive number");

		try {
			// NameAndLong carries the database name together with the timeout in milliseconds, so
			// ("db1", 5000) asks for a five-second timeout.
			Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Offline,
			                                                                       AdminDatatype.NameAndLong,
			                                                                       theContext,
			                                                                       new NameAndLong(theDb, theTimeoutInMs)));
			return aResponse.getObject();
		} catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String set(final SPECMessageContext theContext,
	                  final String theDb,
	                  final String theOptionName,
	                  final String theOptionValue) throws ClientException {
		checkNotNull(theContext, "Cannot perform operation without the context");
		try {
			// The option goes out as a two-element list with the name first and the value second,
			// so set(ctx, "db1", "opt", "v") sends ("db1", [opt, v]). get uses the same
			// NameAndStrings type for option names and setUserRoles uses it for role names; only
			// the packet type differs between the three.
			NameAndStrings aNameAndStrings = new NameAndStrings(theDb, Arrays.asList(theOptionName, theOptionValue));
			Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.SetOption,
			                                                                       AdminDatatype.NameAndStrings,
			                                                                       theContext,
			                                                                       aNameAndStrings));
			return aResponse.getObject();
		} catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Metadata get(final SPECMessageContext theContext,
	                                  final String theDb,
	                                  final Collection<String> theOptionNames) throws ClientException {
		checkNotNull(theContext, "Cannot perform operation without the context");
		try {
			// newArrayList copies theOptionNames before sending, so later changes to the caller's
			// collection do not reach the request. A null collection throws inside the try and is
			// wrapped. The reply is a Metadata object, not a String as with set.
			final Message<SPECMessageContext, Metadata> aResponse = execute(Message.create(AdminPacketType.GetOption,
			                                                                       AdminDatatype.NameAndStrings,
			                                                                       theContext,
			                                                                       new NameAndStrings(theDb, newArrayList(theOptionNames))));
			return aResponse.getObject();
		} catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String repair(final SPECMessageContext theContext, final String theDb) throws ClientException {
		try {
			// Repair has the same String-in, String-out shape as optimize.
			Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Repair,
			                                                                       PrimitiveTypes.String,
			                                                                       theContext,
			                                                                       theDb));
			return aResponse.getObject();
		}
		catch (Exception e) {
            propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

    @Override
    public String drop(final SPECMessageContext theContext, final String theDb) throws ClientException {
        try {
            // The packet type sent by drop is Delete, and the database name is the only payload.
            Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Delete,
                                                                                   PrimitiveTypes.String,
                                                                                   theContext,
                                                                                   theDb));
            return aResponse.getObject();
        }
        catch (Exception e) {
            propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

	@Override
	public String backup(final SPECMessageContext theContext, final String theDb, final File theBackup) throws ClientException {
		try {

			// A null theBackup sends an empty string in the pair's second slot in place of a path.
			// Otherwise the file is made absolute against the client JVM's working directory, so a
			// relative "bk" with working directory /home/u becomes /home/u/bk.
			Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Backup,
			                                                                       AdminDatatype.NamePair,
			                                                                       theContext,
			                                                                       Pair.create(theDb,
			                                                                                   (theBackup == null
					                                                                                   ? ""
					                                                                                   : theBackup.getAbsoluteFile().toString()))));

			return aResponse.getObject();
		} catch (Exception e) {
            propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String restore(final SPECMessageContext theContext, final File theBackupLocation,
	                      final boolean theOverwrite, final String theName) throws ClientException {
		try {
			// Restore bundles the backup location, the overwrite flag and the target name in that
			// order. Here they are passed on without checks or path resolution, unlike backup,
			// which makes its path absolute.
			Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Restore,
			                                                                       AdminDatatype.Restore,
			                                                                       theContext,
			                                                                       new Restore(theBackupLocation, theOverwrite, theName)));

			return aResponse.getObject();
		} catch (Exception e) {
            propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

    @Override
    public String create(final SPECMessageContext theContext,
                         final String theName,
                         final Metadata theDbOptions,
                         final Map<Path, Resource> theFilesToBulkLoad,
                         final boolean theCopyToServer) throws ClientException {
        try {
            // Without copying, the caller's map object itself goes into CreateInfo.
            Map<Path, Resource> aBulkLoadFiles = theFilesToBulkLoad;
            if (theCopyToServer) {
                // With copying, each file is first uploaded through transfer, one round trip per
                // file. A new HashMap is keyed by the path each reply returns and keeps the
                // caller's Resource value, so {/tmp/a.ttl -> g1} becomes {returned path -> g1}.
                // The HashMap does not keep the caller's order, and if two uploads return equal
                // paths the later entry replaces the earlier one.
                aBulkLoadFiles = Maps.newHashMap();
                // A null theFilesToBulkLoad fails here with a NullPointerException, which the
                // catch wraps; it only matters when copying is requested.
                for (Map.Entry<Path, Resource> aEntry : theFilesToBulkLoad.entrySet()) {
                    // A failed upload leaves the loop with its ClientException unchanged, so the
                    // Create packet is never sent.
                    aBulkLoadFiles.put(transfer(theContext, aEntry.getKey()), aEntry.getValue());
                }
            }
            // theCopyToServer is sent alongside the map, so the request states whether its paths
            // came from transfer or straight from the caller.
            Message<SPECMessageContext, String> aResponse = execute(Message.create(AdminPacketType.Create,
                                                                                   AdminDatatype.CreateInfo,
                                                                                   theContext,
                                                                                   new CreateInfo(theName,
                                                                                                  theDbOptions,
                                                                                                  aBulkLoadFiles,
                                                                                                  theCopyToServer)
                    )
            );

            return aResponse.getObject();
        } catch (Exception e) {
            propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

	@Override
	public void addUser(final SPECMessageContext theContext, final String theUsername, boolean theSuperuser, final char[] thePassword) throws ClientException {
		try {
			// CreateUser takes the username, then the password, then the superuser flag, which
			// differs from this method's parameter order. The reply is ignored, so in this and
			// every other void method success shows only as the absence of an exception.
			execute(Message.create(AdminPacketType.UserAdd,
			                                                              AdminDatatype.CreateUser,
			                                                              theContext,
			                                                              new CreateUser(theUsername, thePassword, theSuperuser)));

		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void deleteUser(final SPECMessageContext theContext, final String theUsername) throws ClientException {
		try {
			// The user name alone is the payload.
			execute(Message.create(AdminPacketType.UserRemove, PrimitiveTypes.String,
			                                                              theContext,
			                                                              theUsername));
		}
		catch (Exception e) {
            propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}

	}

	@Override
	public Collection<String> getAllUsers(final SPECMessageContext theContext) throws ClientException {
		try {
			// UserList has no payload, and the reply's collection of user names is returned as is.
			Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.UserList,
			                                                                                   PrimitiveTypes.None,
			                                                                                   theContext));
			return aResponse.getObject();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECMessageContext changePassword(final SPECMessageContext theContext, final String theUsername,
										  final char[] theNewPassword) throws ClientException {
		try {
			// The payload is an AuthToken pairing theUsername with the new password, the same
			// token type connect builds. As in connect, the reply's context is returned rather
			// than its object.
			Message<SPECMessageContext, Void> aResponse = execute(Message.create(AdminPacketType.UserChangePasswd,
			                                                                     AdminDatatype.AuthToken,
			                                                                     theContext,
			                                                                     AuthToken.create(theUsername,
			                                                                                      theNewPassword)));
			return aResponse.getContext();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<String> getUserRoles(SPECMessageContext theContext, String theUsername) throws ClientException {
		try {
			// Returns the role names held by the reply for the given user name.
			final Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.UserListRoles,
			                                                                                         PrimitiveTypes.String,
			                                                                                         theContext,
			                                                                                         theUsername));
			return aResponse.getObject();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void setUserRoles(final SPECMessageContext theContext, String theUserName, Collection<String> theRoles) throws ClientException {
		try {
			// theRoles is handed to NameAndStrings as given, without the copy that get makes of
			// its option names.
			execute(Message.create(AdminPacketType.UserSetRoles, AdminDatatype.NameAndStrings,
			                                                               theContext,
			                                                               new NameAndStrings(theUserName, theRoles)));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public boolean isSuperUser(final SPECMessageContext theContext, final String theUsername) throws ClientException {
		try {
			// The reply's Boolean is unboxed on return, so a null object would throw a
			// NullPointerException inside the try and surface as a ClientException.
			final Message<SPECMessageContext, Boolean> aResponse = execute(Message.create(AdminPacketType.UserIsSuper,
			                                                                                        PrimitiveTypes.String,
			                                                                                        theContext,
			                                                                                        theUsername));
			return aResponse.getObject();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public boolean isUserEnabled(final SPECMessageContext theContext, final String theUsername) throws ClientException {
		try {
			// Same shape as isSuperUser, with UserIsEnabled as the packet type.
			final Message<SPECMessageContext, Boolean> aResponse = execute(Message.create(AdminPacketType.UserIsEnabled,
			                                                                              PrimitiveTypes.String,
			                                                                              theContext, theUsername));
			return aResponse.getObject();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void setUserEnabled(SPECMessageContext theContext, String theUsername, boolean theEnabled) throws ClientException {
		try {
			// NameAndFlag carries the user name and the wanted state, so disabling user u1 sends
			// (u1, false).
			execute(Message.create(AdminPacketType.UserSetEnabled, AdminDatatype.NameAndFlag,
			                                                              theContext, new NameAndFlag(theUsername, theEnabled)));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void addRole(SPECMessageContext theContext, String theRole) throws ClientException {
		try {
			// The role name alone is the payload, and no reply is read.
			execute(Message.create(AdminPacketType.RoleAdd, PrimitiveTypes.String,
			                                                              theContext,
			                                                              theRole));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void deleteRole(SPECMessageContext theContext, String theRole, boolean isForce) throws ClientException {
		try {
			// isForce travels in the flag slot of NameAndFlag next to the role name; this code
			// does nothing else with it.
			execute(Message.create(AdminPacketType.RoleRemove,
			                                                              AdminDatatype.NameAndFlag,
			                                                              theContext,
			                                                              new NameAndFlag(theRole, isForce)));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<String> getAllRoles(SPECMessageContext theContext) throws ClientException {
		try {
			// RoleList has no payload, and the reply's collection of role names is returned as is.
			final Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.RoleList,
			                                                                 PrimitiveTypes.None, theContext));
			return aResponse.getObject();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<String> getUsersWithRole(SPECMessageContext theContext, String theRole) throws ClientException {
		try {
			// The role name is the payload, and the reply's collection of user names is returned.
			final Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(AdminPacketType.RoleListUser,
			                                                                                         PrimitiveTypes.String, theContext, theRole));
			return aResponse.getObject();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void addRolePerm(SPECMessageContext theContext, Permission thePermission) throws ClientException {
		try {
			// All four permission methods send the same Permission payload. Only the packet type
			// decides whether it is added or removed and whether it applies to a role or a user.
			execute(Message.create(AdminPacketType.PermAddRole, AdminDatatype.Permission,
			                                                        theContext,
			                                                        thePermission));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void deleteRolePerm(SPECMessageContext theContext, Permission thePermission) throws ClientException {
		try {
			execute(Message.create(AdminPacketType.PermDeleteRole, AdminDatatype.Permission,
			                                                              theContext,
			                                                              thePermission));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void addUserPerm(SPECMessageContext theContext, Permission thePermission) throws ClientException {
		try {
			execute(Message.create(AdminPacketType.PermAddUser, AdminDatatype.Permission,
			                                                              theContext, thePermission));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void deleteUserPerm(SPECMessageContext theContext, Permission thePermission) throws ClientException {
		try {
			execute(Message.create(AdminPacketType.PermDeleteUser, AdminDatatype.Permission,
			                                                              theContext,
			                                                              thePermission));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<Permission> getUserPerms(SPECMessageContext theContext, String theUsername) throws ClientException {
		try {
			// Uses PermListUsers with the user name as a String payload; getEffectiveUserPerms
			// differs only in sending PermListUserEff.
			final Message<SPECMessageContext, Collection<Permission>> aResponse = execute(Message.create(AdminPacketType.PermListUsers, PrimitiveTypes.String,
			                                                                                            theContext, theUsername));
			return aResponse.getObject();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

    @Override
	public Collection<Permission> getEffectiveUserPerms(SPECMessageContext theContext, String theUsername) throws ClientException {
		try {
			// Identical to getUserPerms except for the packet type.
			final Message<SPECMessageContext, Collection<Permission>> aResponse = execute(Message.create(AdminPacketType.PermListUserEff,
			                                                                                            PrimitiveTypes.String, theContext, theUsername));
			return aResponse.getObject();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<Permission> getRolePerms(SPECMessageContext theContext, String theUsername) throws ClientException {
		try {
			// The single string argument becomes the PermListRole payload unchanged.
			final Message<SPECMessageContext, Collection<Permission>> aResponse = execute(Message.create(AdminPacketType.PermListRole, PrimitiveTypes.String,
			                                                                                            theContext, theUsername));
			return aResponse.getObject();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Collection<QueryInfo> queryList(final SPECMessageContext theContext) throws ClientException {
		try {
			// QueryList sends no payload and returns the reply's collection of QueryInfo objects.
			final Message<SPECMessageContext, Collection<QueryInfo>> aResponse = execute(Message.create(AdminPacketType.QueryList,
			                                                                      PrimitiveTypes.None,
			                                                                      theContext));
			return aResponse.getObject();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

    @Override
    public QueryInfo queryGet(final SPECMessageContext theContext, final String theQueryID) throws ClientException {
        try {
            // theQueryID is sent as a String without any parsing or checking here.
            final Message<SPECMessageContext, QueryInfo> aResponse = execute(Message.create(AdminPacketType.QueryGet,
                                                                                                       PrimitiveTypes.String,
                                                                                                       theContext, theQueryID));
            return aResponse.getObject();
        }
        catch (Exception e) {
            propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

	@Override
	public void queryKill(final SPECMessageContext theContext, final String theQueryID) throws ClientException {
		try {
			// The query id alone is the payload for QueryKill, and the reply is discarded.
			execute(Message.create(AdminPacketType.QueryKill, PrimitiveTypes.String, theContext, theQueryID));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Metadata currentStatus(SPECMessageContext theContext) throws ClientException {
		try {
			// CurrentStatus takes no payload and replies with Metadata, the same type get returns
			// for database options.
			final Message<SPECMessageContext, Metadata> aResponse = execute(Message.create(AdminPacketType.CurrentStatus, PrimitiveTypes.None, theContext));
			return aResponse.getObject();
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void shutdown(SPECMessageContext theContext) throws ClientException {
		try {
			// Shutdown sends only the context, and the reply is discarded.
			execute(Message.create(AdminPacketType.Shutdown, PrimitiveTypes.None, theContext));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

    @Override
    public void addUserRole(final SPECMessageContext theContext, final String theUsername, final String theRole) throws ClientException {
        try {
            // The pair holds the user first and the role second, the same order deleteUserRole
            // uses.
            execute(Message.create(AdminPacketType.UserAddRole,
                                                                  AdminDatatype.NamePair,
                                                                  theContext, Pair.create(theUsername, theRole)));
        } catch (Exception e) {
            propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public void deleteUserRole(final SPECMessageContext theContext, final String theUsername, final String theRole) throws ClientException {
        try {
            execute(Message.create(AdminPacketType.UserRemoveRole,
                                                                  AdminDatatype.NamePair,
                                                                  theContext,
                                                                  Pair.create(theUsername, theRole)));
        } catch (Exception e) {
            propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

	@Override
	public Collection<StoredQuery> getStoredQueries(final SPECMessageContext theContext) throws ClientException {
        try {
            // StoredQueryList has no payload, and the reply's collection of StoredQuery objects is
            // returned as is.
            Message<SPECMessageContext, Collection<StoredQuery>> aResponse = execute(Message.create(AdminPacketType.StoredQueryList,
                                                                                                    PrimitiveTypes.None,
                                                                                                    theContext));
            return aResponse.getObject();
        } catch (Exception e) {
            propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
	}

	@Override
	public StoredQuery getStoredQuery(final SPECMessageContext theContext, final String theQueryName) throws ClientException {
		try {
			// Looks up one stored query by name and returns the reply's StoredQuery object.
			final Message<SPECMessageContext, StoredQuery> aResponse = execute(Message.create(AdminPacketType.StoredQueryGet,
			                                                                                  PrimitiveTypes.String,
			                                                                                  theContext,
			                                                                                  theQueryName));

			return aResponse.getObject();

		} catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void addStoredQuery(SPECMessageContext theContext, StoredQuery theQuery) throws ClientException {
		try {
			// The whole StoredQuery object is the payload, sent with the StoredQuery datatype
			// rather than as a name.
			execute(Message.create(AdminPacketType.StoredQueryAdd,
			                       AdminDatatype.StoredQuery,
			                       theContext,
			                       theQuery));
		} catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void removeStoredQuery(SPECMessageContext theContext, String theQueryName) throws ClientException {
		try {
			// Removal is by name only, sent as a String payload.
			execute(Message.create(AdminPacketType.StoredQueryRemove,
			                       PrimitiveTypes.String,
			                       theContext,
			                       theQueryName));
		} catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void clearStoredQueries(SPECMessageContext theContext) throws ClientException {
		try {
			// StoredQueryClear sends no payload, so the request carries only the context.
			execute(Message.create(AdminPacketType.StoredQueryClear,
			                       PrimitiveTypes.None,
			                       theContext));
		} catch (Exception e) {
			propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}
}
