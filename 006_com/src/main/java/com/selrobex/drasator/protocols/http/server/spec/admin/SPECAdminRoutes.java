/*
 * Maps the HTTP admin API onto admin protocol messages and turns each request into the payload
 * object that its message carries. The routes method builds one immutable set of routes. Each
 * route pairs an HTTP method and a path pattern, with named variables such as db, user, role and
 * query, with a message type, a payload datatype, a request decoder and, on some routes, a
 * response encoder and media types. At request time each decoder reads path variables from the
 * connection context's MATCHES map, query parameters, or the JSON or multipart body, and returns a
 * String, a Pair or an admin value object such as NameAndLong, NameAndStrings, Permission or
 * CreateInfo. A single custom encoder writes database option metadata back as JSON, and decoders
 * report bad or missing input as DecodingException, wrapping IOException and, in some decoders,
 * JSON syntax errors.
 */
package com.selrobex.drasator.protocols.http.server.spec.admin;

import com.selrobex.common.base.Pair;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.admin.AdminDatatype;
import com.selrobex.drasator.protocols.admin.AdminPacketType;
import com.selrobex.drasator.protocols.admin.CreateInfo;
import com.selrobex.drasator.protocols.admin.CreateUser;
import com.selrobex.drasator.protocols.admin.NameAndFlag;
import com.selrobex.drasator.protocols.admin.NameAndLong;
import com.selrobex.drasator.protocols.admin.NameAndStrings;
import com.selrobex.drasator.protocols.admin.Permission;
import com.selrobex.drasator.protocols.admin.Restore;
import com.selrobex.drasator.protocols.http.HTTPAdminProtocolConsts;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.admin.CreateDBOptions;
import com.selrobex.drasator.protocols.http.admin.CreateRoleOptions;
import com.selrobex.drasator.protocols.http.admin.CreateUserOptions;
import com.selrobex.drasator.protocols.http.admin.EnabledOptions;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.protocols.http.admin.MetadataOptions;
import com.selrobex.drasator.protocols.http.admin.PermissionsOptions;
import com.selrobex.drasator.protocols.http.admin.RoleListingOptions;
import com.selrobex.drasator.protocols.http.admin.SetOfflineOptions;
import com.selrobex.drasator.protocols.http.admin.SetUserPasswordOptions;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.io.AbstractRequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.io.HttpStream;
import com.selrobex.drasator.protocols.http.server.io.HttpStreams;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.GenericSecurityResourceTypeRegistry;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.common.net.MediaType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Resource;

/**
 * Holds no fields; all request handling lives in the static nested decoders, the shared permission
 * helpers and the encoder below, which the route table wires in.
 */
final class SPECAdminRoutes extends RouteModule implements HTTPAdminProtocolConsts, HTTPProtocolConsts {



	/**
	 * Builds the whole admin route table. Routes whose message needs no input use
	 * PrimitiveTypes.None and set no decoder. Each route that takes a path variable, a query
	 * parameter or a body names a decoder that builds the object for its datatype, for example a
	 * String for Name and a Pair for NamePair.
	 */
	@Override
	protected Iterable<HttpRoute> routes() {
		// These decoders keep only a final key and no per-request state, so one instance per key
		// is reused by every route that needs just that path value; aDb, for instance, serves
		// migrate, optimize, online and delete.
		StringRequestBodyDecoder aDb    = new StringRequestBodyDecoder("db");
		StringRequestBodyDecoder aUser  = new StringRequestBodyDecoder("user");
		StringRequestBodyDecoder aRole  = new StringRequestBodyDecoder("role");
		StringRequestBodyDecoder aQuery = new StringRequestBodyDecoder("query");

		// ImmutableSet keeps insertion order and refuses later changes, so the table cannot be
		// altered by whoever receives it.
		return ImmutableSet.<HttpRoute>builder()
		                   // System level routes
		                   .add(HttpRoute.get(path("admin", "users", "valid"))
		                                 .message(HttpOnlyAdminMessageTypes.UserIsValid)
		                                 .type(PrimitiveTypes.None)
		                                 .build())

		                   .add(HttpRoute.post(path("admin", "shutdown"))
		                                 .message(AdminPacketType.Shutdown)
		                                 .type(PrimitiveTypes.None)
		                                 .build())

		                   // Database management
		                   .add(HttpRoute.get(path("admin", "databases"))
		                                 .message(AdminPacketType.List)
		                                 .type(PrimitiveTypes.None)
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.put(path("admin", "restore"))
		                                 .message(AdminPacketType.Restore)
		                                 .type(AdminDatatype.Restore)
		                                 .decoder(new RestoreBodyDecoder())
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.put(path("admin", "databases", var("db"), "backup"))
		                                 .message(AdminPacketType.Backup)
		                                 .type(AdminDatatype.NamePair)
		                                 .decoder(new BackupBodyDecoder())
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.put(path("admin", "databases", var("db"), "copy"))
		                                 .message(AdminPacketType.Copy)
		                                 .type(AdminDatatype.Name)
		                                 .decoder(new CopyRequestBodyDecoder())
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.put(path("admin", "databases", var("db"), "migrate"))
		                                 .message(AdminPacketType.Migrate)
		                                 .type(AdminDatatype.Name)
		                                 .decoder(aDb)
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.put(path("admin", "databases", var("db"), "optimize"))
		                                 .message(AdminPacketType.Optimize)
		                                 .type(AdminDatatype.Name)
		                                 .decoder(aDb)
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.put(path("admin", "databases", var("db"), "offline"))
		                                 .message(AdminPacketType.Offline)
		                                 .type(AdminDatatype.NameAndLong)
		                                 .decoder(new OfflineDataBodyDecoder())
		                                 .consumesJSON()
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.put(path("admin", "databases", var("db"), "online"))
		                                 .message(AdminPacketType.Online)
		                                 .type(AdminDatatype.Name)
		                                 .decoder(aDb)
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.put(path("admin", "databases", var("db"), "options"))
		                                 .message(AdminPacketType.GetOption)
		                                 .type(AdminDatatype.Name)
		                                 .decoder(new GetOptionsBodyDecoder())
		                                 .encoder(new MetadataResponseBodyEncoder())
		                                 .consumesJSON()
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.post(path("admin", "databases"))
		                                 .message(AdminPacketType.Create)
		                                 .type(AdminDatatype.CreateInfo)
		                                 .decoder(new CreateInfoRequestBodyDecoder())
		                                 .consumes(MediaTypes.MULTIPART_FORM_DATA)
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.post(path("admin", "databases", var("db"), "options"))
		                                 .message(AdminPacketType.SetOption)
		                                 .type(AdminDatatype.NameAndStrings)
		                                 .decoder(new SetOptionsBodyDecoder())
		                                 .consumesJSON()
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.delete(path("admin", "databases", var("db")))
		                                 .message(AdminPacketType.Delete)
		                                 .type(AdminDatatype.Name)
		                                 .decoder(aDb)
		                                 .build())

		                   // User Management
		                   .add(HttpRoute.get(path("admin", "users"))
		                                 .message(AdminPacketType.UserList)
		                                 .type(PrimitiveTypes.None)
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.get(path("admin", "users", var("user"), "enabled"))
		                                 .message(AdminPacketType.UserIsEnabled)
		                                 .type(AdminDatatype.Name)
		                                 .decoder(aUser)
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.get(path("admin", "users", var("user"), "superuser"))
		                                 .message(AdminPacketType.UserIsSuper)
		                                 .type(AdminDatatype.Name)
		                                 .decoder(aUser)
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.get(path("admin", "users", var("user"), "roles"))
		                                 .message(AdminPacketType.UserListRoles)
		                                 .type(AdminDatatype.Name)
		                                 .decoder(aUser)
		                                 .producesJSON()
		                                 .build())
		                   .add(HttpRoute.put(path("admin", "users", var("user"), "pwd"))
		                                 .message(AdminPacketType.UserChangePasswd)
		                                 .type(AdminDatatype.Name)
		                                 .decoder(new ChangePasswordBodyDecoder())
		                                 .encoder(ResponseBodyEncoders.EMPTY)
		                                 .consumesJSON()
		                                 .build())
		                   .add(HttpRoute.put(path("admin", "users", var("user"), "enabled"))
		                                 .message(AdminPacketType.UserSetEnabled)
		                                 .type(AdminDatatype.Name)
		                                 .decoder(new SetUserEnabledBodyDecoder())
		                                 .encoder(ResponseBodyEncoders.EMPTY)
		                                 .consumesJSON()
		                                 .build())
		                   .add(HttpRoute.put(path("admin", "users", var("user"), "roles"))
		                                 .message(AdminPacketType.UserSetRoles)
		                                 .type(AdminDatatype.Name)
		                                 .decoder(new SetUserRolesBodyDecoder())
		                                 .encoder(ResponseBodyEncoders.EMPTY)
		                                 .consumesJSON()
		                                 .build())
		                   .add(HttpRoute.post(path("admin", "users"))
		                                 .message(AdminPacketType.UserAdd)
		                                 .type(AdminDatatype.CreateUser)
		                                 .decoder(new CreateUserRequestBodyDecoder())
		                                 .consumesJSON()
		                                 .build())
		                   .add(HttpRoute.post(path("admin", "users", var("user"), "roles"))
		                                 .message(AdminPacketType.UserAddRole)
		                                 .type(AdminDatatype.NamePair)
		                                 .decoder(new UserAddRoleRequestBodyDecoder())
		                                 .consumesJSON()
		                                 .build())
		                   .add(HttpRoute.delete(path("admin", "users", var("user")))
		                                 .message(AdminPacketType.UserRemove)
		                                 .type(AdminDatatype.Name)
		                                 .decoder(aUser)
		                                 .encoder(ResponseBodyEncoders.EMPTY)
		                                 .build())
		                   .add(HttpRoute.delete(path("admin", "users", var("user"), "roles", var("role")))
		                                 .message(AdminPacketType.UserRemoveRole)
		                                 .type(AdminDatatype.NamePair)
		                                 .decoder(new StringPairRequestBodyDecoder("user", "role"))
		                                 .encoder(ResponseBodyEncoders.EMPTY)
		                                 .build())

		                  // Role management
		                  .add(HttpRoute.get(path("admin", "roles"))
		                                .message(AdminPacketType.RoleList)
		                                .type(PrimitiveTypes.None)
		                                .producesJSON()
		                                .build())
		                  .add(HttpRoute.get(path("admin", "roles", var("role"), "users"))
		                                .message(AdminPacketType.RoleListUser)
		                                .type(AdminDatatype.Name)
		                                .decoder(aRole)
		                                .producesJSON()
		                                .build())
		                  .add(HttpRoute.delete(path("admin", "roles", var("role")))
		                                .message(AdminPacketType.RoleRemove)
		                                .type(AdminDatatype.Name)
		                                .decoder(new RoleDeleteDecoder())
		                                .encoder(ResponseBodyEncoders.EMPTY)
		                                .build())
		                  .add(HttpRoute.post(path("admin", "roles"))
		                                .message(AdminPacketType.RoleAdd)
		                                .type(AdminDatatype.Name)
		                                .decoder(new RoleAddBodyDecoder())
		                                .consumesJSON()
		                                .build())

		                  // Permissions management
		                  .add(HttpRoute.get(path("admin", "permissions", "role", var("role")))
		                                .message(AdminPacketType.PermListRole)
		                                .type(AdminDatatype.Name)
		                                .decoder(aRole)
		                                .producesJSON()
		                                .build())
		                  .add(HttpRoute.get(path("admin", "permissions", "user", var("user")))
		                                .message(AdminPacketType.PermListUsers)
		                                .type(AdminDatatype.Name)
		                                .decoder(aUser)
		                                .producesJSON()
		                                .build())
		                  .add(HttpRoute.get(path("admin", "permissions", "effective", "user", var("user")))
		                                .message(AdminPacketType.PermListUserEff)
		                                .type(AdminDatatype.Name)
		                                .decoder(aUser)
		                                .producesJSON()
		                                .build())
		                  .add(HttpRoute.post(path("admin", "permissions", "role", var("role"), "delete"))
		                                .message(AdminPacketType.PermDeleteRole)
		                                .type(AdminDatatype.Name)
		                                .decoder(new PermissionBodyDecoder("role"))
		                                .encoder(ResponseBodyEncoders.EMPTY)
		                                .consumesJSON()
		                                .build())
		                  .add(HttpRoute.post(path("admin", "permissions", "user", var("user"), "delete"))
		                                .message(AdminPacketType.PermDeleteUser)
		                                .type(AdminDatatype.Name)
		                                .decoder(new PermissionBodyDecoder("user"))
		                                .consumesJSON()
		                                .build())
		                  .add(HttpRoute.put(path("admin", "permissions", "role", var("role")))
		                                .message(AdminPacketType.PermAddRole)
		                                .type(AdminDatatype.Name)
		                                .decoder(new PermissionBodyDecoder("role"))
		                                .consumesJSON()
		                                .build())
		                  .add(HttpRoute.put(path("admin", "permissions", "user", var("user")))
		                                .message(AdminPacketType.PermAddUser)
		                                .type(AdminDatatype.Name)
		                                .decoder(new PermissionBodyDecoder("user"))
		                                .consumesJSON()
		                                .build())

		                  // Status and monitoring
		                  .add(HttpRoute.get(path("admin", "status"))
		                                .message(AdminPacketType.CurrentStatus)
		                                .type(PrimitiveTypes.None)
		                                .producesJSON()
		                                .build())
		                  .add(HttpRoute.get(path("admin", "queries"))
		                                .message(AdminPacketType.QueryList)
		                                .type(PrimitiveTypes.None)
		                                .producesJSON()
		                                .build())
		                  .add(HttpRoute.get(path("admin", "queries", var("query")))
		                                .message(AdminPacketType.QueryGet)
		                                .type(AdminDatatype.Name)
		                                .decoder(aQuery)
		                                .producesJSON()
		                                .build())
		                  .add(HttpRoute.delete(path("admin", "queries", var("query")))
		                                .message(AdminPacketType.QueryKill)
		                                .type(AdminDatatype.Name)
		                                .decoder(aQuery)
		                                .build())

		                  .build();
	}

	/**
	 * Decodes one named path variable as a plain String and ignores the body; every route that
	 * uses it has the Name datatype.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	public static class StringRequestBodyDecoder extends AbstractRequestBodyDecoder {

		/**
		 * Name of the path variable to read; it must match the var(...) name used in the route's
		 * path.
		 */
		private final String mKey;

		public StringRequestBodyDecoder(final String theKey) {
			mKey = theKey;
		}

		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			// MATCHES holds the values the router pulled out of the matched path's variables,
			// keyed by variable name.
			Map<String, String> aMatches = theContext.get(HTTPConnectionContext.MATCHES);

			// containsKey is used rather than a null check, so a key that is present with a null
			// value returns null; only an absent key raises DecodingException.
			if (aMatches.containsKey(mKey)) {
				return aMatches.get(mKey);
			}
			else {
				throw new DecodingException(String.format("Missing value for path key '%s'", mKey));
			}
		}
	}

	/**
	 * Decodes two named path variables into a Pair in constructor order; used to remove a role
	 * from a user, where both the user and the role come from the path.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	public static class StringPairRequestBodyDecoder extends AbstractRequestBodyDecoder {

		private final String mKeyFirst;
		private final String mKeySecond;

		public StringPairRequestBodyDecoder(final String theKeyFirst, final String theKeySecond) {
			mKeyFirst = theKeyFirst;
			mKeySecond = theKeySecond;
		}

		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			Map<String, String> aMatches = theContext.get(HTTPConnectionContext.MATCHES);

			// Both lookups run before any check, and the first key is tested first, so when both
			// are missing the error names only the first key.
			String aFirst = aMatches.get(mKeyFirst);
			String aSecond = aMatches.get(mKeySecond);

			if (aFirst == null) {
				throw new DecodingException(String.format("Missing value for path key '%s'", mKeyFirst));
			}
			else if (aSecond == null) {
				throw new DecodingException(String.format("Missing value for path key '%s'", mKeySecond));
			}
			else {
				// Example: the path /admin/users/alice/roles/reader with keys user and role yields
				// Pair(alice, reader).
				return Pair.create(aFirst, aSecond);
			}
		}
	}

	/**
	 * Builds a Permission for the given role or user name from a JSON body that holds an action, a
	 * resource type and a resource; shared by the add and delete permission routes for both roles
	 * and users.
	 */
	private static Permission decodePermission(String theName, final HttpStream theStream) throws DecodingException {
		try {
			// The whole body is read as one string before parsing, so an empty body gets its own
			// message instead of a JSON parse failure.
			String aJson = HttpStreams.readString(theStream);

			// Check that we at least have a 'permission' in the input...
			if (Strings.isNullOrEmpty(aJson)) {
				// Missing input
				throw new DecodingException("Missing required 'permission' parameter");
			}

			JsonSerializableOptions<PermissionsOptions> aOptionsBox = new JsonSerializableOptions<PermissionsOptions>(
				aJson, PermissionsOptions.class);
			PermissionsOptions aPermOptions = aOptionsBox.getObject();

			// All three fields are required; a null in any of them rejects the request before the
			// action or the resource type is looked up.
			if (aPermOptions.getAction() == null || aPermOptions.getResourceType() == null || aPermOptions.getResource() == null) {
				throw new DecodingException("Incorrect received JSON Object for permission creation.");
			}
			// The action text goes through ActionType.fromString and the resource type through
			// getType, while the resource string is passed on unchanged.
			return new Permission(theName, ActionType.fromString(aPermOptions.getAction()),
			                      getType(aPermOptions.getResourceType()),
			                      aPermOptions.getResource());
		}
		catch (IOException e) {
			// A body read failure surfaces as DecodingException with the IOException as its cause.
			throw new DecodingException(e);
		}
	}

	/**
	 * Resolves a resource type name by trying the core types first and consulting the generic
	 * registry only when the core lookup returns null, so a core type shadows a registered type of
	 * the same name.
	 */
	private static SecurityResourceType getType(String resourceType) {
		SecurityResourceType result = CoreResourceType.fromString(resourceType);
		if (result == null) {
			result = GenericSecurityResourceTypeRegistry.get(resourceType);
		}
		return result;
	}

	/**
	 * Decodes a JSON body into a CreateUser holding the username, the password and the superuser
	 * flag; no field is checked here, so absent fields reach CreateUser as CreateUserOptions
	 * reports them.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	public static class CreateUserRequestBodyDecoder extends AbstractRequestBodyDecoder {
		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			try {
				// The body is read fully as a string and parsed by JsonSerializableOptions; a read
				// failure becomes DecodingException below.
				JsonSerializableOptions<CreateUserOptions> aOptionsBox = new JsonSerializableOptions<CreateUserOptions>(HttpStreams.readString(theStream), CreateUserOptions.class);
				CreateUserOptions aCreateOptions = aOptionsBox.getObject();
				return new CreateUser(aCreateOptions.getUsername(), aCreateOptions.getPassword(), aCreateOptions.isSuperuser());
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	}

	/**
	 * Decodes a multipart create-database request. The first part is JSON giving the database
	 * name, the options and a file list. Later file parts are stored as temporary files that the
	 * JSON entries can name by their upload filename, and entries that match no upload are taken
	 * as local paths.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	public static class CreateInfoRequestBodyDecoder extends AbstractRequestBodyDecoder {
		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			try {
				// Rejects non-multipart bodies up front; the route also declares
				// MULTIPART_FORM_DATA as the type it consumes.
				if (!theStream.isMultipart()) {
					throw new DecodingException("Expecting multipart content");
				}

				// Parts come in order from one iterator, so the JSON descriptor must be the first
				// part; every part after it is scanned for file uploads.
				Iterator<InterfaceHttpData> aDecoder = theStream.openMultipartStream();
				InterfaceHttpData aHttpData = aDecoder.next();
				String aDataRoot;
				// The descriptor may arrive as a file part or as a plain form field; both are read
				// as text.
				if (aHttpData instanceof FileUpload) {
					aDataRoot = ((FileUpload)aHttpData).getString();
				}
				else {
					aDataRoot = ((Attribute)aHttpData).getValue();
				}

				// Maps each upload's original filename to the local temp file holding its bytes;
				// if two uploads share a filename, only the last one is kept.
				Map<String, File> aFiles = Maps.newHashMap();
				while (aDecoder.hasNext()) {
					InterfaceHttpData aData = aDecoder.next();
					// Parts after the first that are not file uploads are skipped.
					if (aData instanceof FileUpload) {
						FileUpload aUpload = (FileUpload)aData;
						// In-memory uploads are written out to a new temp file, while disk-backed
						// uploads are moved to a freshly named temp file rather than copied.
						if (aUpload.isInMemory()) {
							// The split point is the first dot, so everything from that dot on
							// becomes the suffix; with no dot the whole name is the prefix and the
							// suffix is empty.
							int iDot = aUpload.getFilename().indexOf('.');
							if (iDot < 0) {
								iDot = aUpload.getFilename().length();
							}
							// File.createTempFile needs a prefix of at least three characters,
							// hence padEnd with underscores. Example: a.ttl.gz gives prefix a__
							// and suffix .ttl.gz, and data gives prefix data and an empty suffix.
							File aTmpFile = File.createTempFile(Strings.padEnd(aUpload.getFilename().substring(0, iDot), 3, '_'), aUpload.getFilename().substring(iDot));
							FileOutputStream s = new FileOutputStream(aTmpFile);
							try {
								// readBytes drains every readable byte of the part into the file,
								// and the finally block closes the stream even when the write
								// throws.
								ByteBuf aContent = aUpload.content();
								aContent.readBytes(s, aContent.readableBytes());
							}
							finally {
								s.close();
							}

							// Keyed by the name the client sent, not the temp name, so JSON
							// entries must use the original upload filename to match.
							aFiles.put(aUpload.getFilename(), aTmpFile);
						}
						else {
							// Guava's extension helpers look only at the last dot, so for gzip
							// files the inner extension is pulled into the suffix as well.
							String aExt = Files.getFileExtension(aUpload.getFilename());
							String aName = Files.getNameWithoutExtension(aUpload.getFilename());
							// Example: data.ttl.gz first gives extension gz and name data.ttl,
							// then extension ttl.gz and name data, so the temp file is named from
							// data and ends in .ttl.gz.
							if ("gz".equals(aExt) || "gzip".equals(aExt)) {
								aExt = Files.getFileExtension(aName) + "." + aExt;
								aName = Files.getNameWithoutExtension(aName);
							}
							File aNewFile = File.createTempFile(Strings.padEnd(aName, 3, '_'), "." + aExt);
							// Guava's Files.move relocates the upload's disk file to the temp path
							// and throws IOException on failure, which the catch below turns into
							// DecodingException.
							Files.move(aUpload.getFile(), aNewFile);
							aFiles.put(aUpload.getFilename(), aNewFile);
						}
					}
				}

				// The descriptor is parsed only after every upload is stored, because its file
				// entries are resolved against the aFiles map.
				JsonSerializableOptions<CreateDBOptions> options = new JsonSerializableOptions<CreateDBOptions>(aDataRoot, CreateDBOptions.class);
				CreateDBOptions aDBOptions = options.getObject();
				List<CreateDBOptions.FileEntry> aFileEntries = aDBOptions.getFiles();
				Map<File, Resource> aFileMap = Maps.newHashMap();
				// Each file entry becomes a key of aFileMap with its graph context as the value,
				// or null when it has none.
				for (CreateDBOptions.FileEntry aFileDef : aFileEntries) {
					String aFileName = aFileDef.getFilename();
					// A null or empty context string both count as no context.
					String aCxtStr = aFileDef.getContext() != null && aFileDef.getContext().length() > 0 ? aFileDef.getContext() : null;

					// This rejection is an IllegalArgumentException, not a DecodingException, so
					// it leaves the method without being wrapped.
					if (aFileName == null) {
						throw new IllegalArgumentException("Filename missing from upload file list");
					}

					// A name that matches an upload uses that upload's temp file; any other name
					// is used as a file path exactly as given.
					File theFile = aFiles.containsKey(aFileName) ? aFiles.get(aFileName) : new File(aFileName);
					// A context that starts with _: becomes a blank node whose id is the rest of
					// the text, so _:g1 gives blank node g1; any other string becomes a URI.
					Resource aCxt = aCxtStr != null ? (aCxtStr.startsWith("_:") ? DrasatorValueFactory.instance().createBNode(aCxtStr.substring(2)) : DrasatorValueFactory.instance().createURI(aCxtStr)) : null;

					aFileMap.put(theFile, aCxt);
				}

				// The metadata comes from the options object nested inside the descriptor.
				Metadata aMeta = aDBOptions.getOptions().getMetadata();

				// The last argument is true when the count of distinct files in aFileMap equals
				// the count of uploads. Example: two uploads both listed gives 2 and 2, so true;
				// one upload plus one local path gives 2 and 1, so false.
				return new CreateInfo(aDBOptions.getDBName(), aMeta, aFileMap, (aFileMap.size() == aFiles.size()));
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	}

	/**
	 * Decodes an offline request into the path database name and a timeout.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	public static final class OfflineDataBodyDecoder extends AbstractRequestBodyDecoder {
		@Override
		public boolean canDecode(final Datatype theType, final MediaType theContentType) {
			// canDecode accepts only NameAndLong payloads with a JSON-compatible content type; a
			// request with no content type is refused because the null test runs before the
			// compatibility check.
			return theType == AdminDatatype.NameAndLong && theContentType != null && MediaTypes.isCompatibleWith(theContentType, MediaTypes.JSON);
		}

		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			try {
				String aJson = HttpStreams.readString(theStream);
				// Starts from the database default, so an empty body still yields a timeout; only
				// a non-empty JSON body replaces it with its timeout field.
				long aTimeout = DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT;
				if (!Strings.isNullOrEmpty(aJson)) {
					JsonSerializableOptions<SetOfflineOptions> aOptionsBox = new JsonSerializableOptions<SetOfflineOptions>(aJson, SetOfflineOptions.class);
					aTimeout = aOptionsBox.getObject().getTimeout();
				}

				// Example: PUT /admin/databases/mydb/offline with no body gives NameAndLong(mydb,
				// DEFAULT_OFFLINE_TIMEOUT).
				return new NameAndLong(HTTPConnectionContext.requireMatch(theContext, "db"), aTimeout);
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	}

	/**
	 * Decodes a JSON metadata object into a flat list that alternates option name and option
	 * value, paired with the database named in the path.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	public static final class SetOptionsBodyDecoder extends AbstractRequestBodyDecoder {

		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			try {
				String aJson = HttpStreams.readString(theStream);
				List<String> aStringList;
				if (!Strings.isNullOrEmpty(aJson)) {
					// The body is parsed through MetadataOptions into a Metadata, and its
					// properties are then written back to text one at a time.
					Metadata aOptions = ((MetadataOptions)new JsonSerializableOptions<MetadataOptions>(aJson, MetadataOptions.class).getObject()).getMetadata();

					// Two strings per property, hence the size shifted left by one. Example: two
					// options give capacity 4 and the list name1, value1, name2, value2.
					aStringList = Lists.newArrayListWithExpectedSize(aOptions.size() << 1);
					for (MetaProperty aProp : aOptions) {
						String aOptionName = aProp.getName();
						// Each value is turned into text by its own property's TextIO, so the
						// string follows that property's format.
						String aOptionValue = aProp.getTextIO().write(aOptions.get(aProp));

						aStringList.add(aOptionName);
						aStringList.add(aOptionValue);
					}
				}
				else {
					// An empty body gives an empty immutable list rather than an error, so the
					// message carries no options.
					aStringList = Collections.emptyList();
				}

				return new NameAndStrings(HTTPConnectionContext.requireMatch(theContext, "db"), aStringList);
			}
			catch (JsonSyntaxException e) {
				throw new DecodingException(e);
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	}

	/**
	 * Pairs the user from the path with the role name read from the JSON body; unlike the role add
	 * decoder, the role name is not checked for null or empty here.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	public static final class UserAddRoleRequestBodyDecoder extends AbstractRequestBodyDecoder {
		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			try {
				// Java evaluates arguments left to right, so the path lookup runs before the body
				// is read.
				return Pair.create(HTTPConnectionContext.requireMatch(theContext, "user"), new JsonSerializableOptions<CreateRoleOptions>(HttpStreams.readString(theStream), CreateRoleOptions.class).getObject().getRolename());
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	}

	/**
	 * Reads both values from the request line rather than the body: the source database from the
	 * path and the target name from the required to query parameter.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	private static final class CopyRequestBodyDecoder extends AbstractRequestBodyDecoder {
		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			return Pair.create(HTTPConnectionContext.requireMatch(theContext, "db"), HTTPConnectionContext.requireParameter(theContext, "to"));
		}
	}

	/**
	 * Turns a password change into an AuthToken that holds the path user and the new password from
	 * the JSON body.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	private static final class ChangePasswordBodyDecoder extends AbstractRequestBodyDecoder {
		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			try {
				// The emptiness check runs on the raw text before parsing, so an empty body gets
				// its own message.
				String aJson = HttpStreams.readString(theStream);

				// We must have a password provided in the stream
				if (Strings.isNullOrEmpty(aJson)) {
					// Missing body
					throw new DecodingException("Missing required body for password change");
				}

				JsonSerializableOptions<SetUserPasswordOptions> aOptionsBox = new JsonSerializableOptions<SetUserPasswordOptions>(aJson, SetUserPasswordOptions.class);

				String aName = HTTPConnectionContext.requireMatch(theContext, "user");
				// The user name is checked before the password, so a request that lacks both
				// reports the user first.
				if (Strings.isNullOrEmpty(aName)) {
					throw new DecodingException("Missing required 'username' for password change");
				}
				else if (Strings.isNullOrEmpty(aOptionsBox.getObject().getPassword())) {
					throw new DecodingException("Missing required 'password' for password change");
				}

				// The password is handed over as a char array taken from the parsed string.
				return AuthToken.create(aName, aOptionsBox.getObject().getPassword().toCharArray());
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	}

	/**
	 * Decodes a role creation body into the bare role name string that serves as the Name payload.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	private static final class RoleAddBodyDecoder extends AbstractRequestBodyDecoder {
		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			try {
				String aJson = HttpStreams.readString(theStream);

				// Body must have content
				if (Strings.isNullOrEmpty(aJson)) {
					throw new DecodingException("Missing required body for role add change");
				}

				JsonSerializableOptions<CreateRoleOptions> aOptionsBox = new JsonSerializableOptions<CreateRoleOptions>(aJson, CreateRoleOptions.class);

				// A missing rolename field and an empty one are both rejected.
				String aRolename = aOptionsBox.getObject().getRolename();
				if (Strings.isNullOrEmpty(aRolename)) {
					throw new DecodingException("Missing required role name to add");
				}

				return aRolename;
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	}

	/**
	 * Decodes a role removal into the path role name plus a force flag taken from the optional
	 * force query parameter.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	private static final class RoleDeleteDecoder extends AbstractRequestBodyDecoder {

		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			String aValue = HTTPConnectionContext.optionalParameter(theContext, "force", null);

			try {
				// The flag is true only when the parameter is present and Boolean.parseBoolean
				// accepts it, meaning it equals true in any letter case; force=yes or force=1
				// gives false.
				return new NameAndFlag(HTTPConnectionContext.requireMatch(theContext, "role"), aValue != null && Boolean.parseBoolean(aValue));
			}
			catch (Exception e) {
				// A DecodingException from the lookups is rethrown unchanged, and any other
				// exception is wrapped, so callers see only DecodingException.
				Throwables.propagateIfInstanceOf(e, DecodingException.class);
				throw new DecodingException(e);
			}
		}
	}

	/**
	 * Decodes the enabled flag from the JSON body together with the user from the path; an empty
	 * body is rejected before parsing.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	private static final class SetUserEnabledBodyDecoder extends AbstractRequestBodyDecoder {

		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			try {
				String aJson = HttpStreams.readString(theStream);

				if (Strings.isNullOrEmpty(aJson)) {
					throw new DecodingException("Missing required body for set user enabled");
				}

				// The flag is the isEnabled value of the parsed EnabledOptions; the path user is
				// read before the body is parsed.
				return new NameAndFlag(HTTPConnectionContext.requireMatch(theContext, "user"), new JsonSerializableOptions<EnabledOptions>(aJson, EnabledOptions.class).getObject().isEnabled());
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	}

	/**
	 * Resolves the role or user name from the path variable named by its key and passes the body
	 * to decodePermission, so one class serves role and user routes just by key.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	private static final class PermissionBodyDecoder extends AbstractRequestBodyDecoder {

		private final String mKey;

		private PermissionBodyDecoder(final String theKey) {
			mKey = theKey;
		}

		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			return SPECAdminRoutes.decodePermission(HTTPConnectionContext.requireMatch(theContext, mKey), theStream);
		}
	}

	/**
	 * Builds a Restore from query parameters alone; the body is ignored.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	private static final class RestoreBodyDecoder extends AbstractRequestBodyDecoder {
		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			// from is required and becomes a File; force defaults to false; name stays null when
			// omitted.
			return new Restore(new File(HTTPConnectionContext.requireParameter(theContext, "from")),
			                    Boolean.parseBoolean(HTTPConnectionContext.optionalParameter(theContext, "force", "false")),
			                    HTTPConnectionContext.optionalParameter(theContext, "name", null));
		}
	}

	/**
	 * Pairs the path database with the optional to query parameter, which is the empty string
	 * rather than null when omitted.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	private static final class BackupBodyDecoder extends AbstractRequestBodyDecoder {
		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			return Pair.create(HTTPConnectionContext.requireMatch(theContext, "db"), HTTPConnectionContext.optionalParameter(theContext, "to", ""));
		}
	}

	/**
	 * Reads which options to fetch from a JSON object whose keys are the option names; the values
	 * are never used.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	private static final class GetOptionsBodyDecoder extends AbstractRequestBodyDecoder {
		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			try {
				// The anonymous TypeToken subclass captures the generic map type so Gson builds a
				// map instead of an untyped object.
				Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
				Gson gson = new GsonBuilder().create();

				// Gson returns null for an empty body, which the next check turns into
				// DecodingException; malformed JSON throws JsonSyntaxException, caught below.
				Map<String, String> aOptions = gson.fromJson(HttpStreams.readString(theStream), mapType);
				if (aOptions == null) {
					throw new DecodingException("Missing required body for get options");
				}
				// Example: body {"a":1,"b":true} for database mydb yields NameAndStrings(mydb, [a,
				// b]).
				return new NameAndStrings(HTTPConnectionContext.requireMatch(theContext, "db"), Lists.newArrayList(aOptions.keySet()));
			}
			catch (JsonSyntaxException e) {
				throw new DecodingException(e);
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	}

	/**
	 * Replaces a user's roles with the list in the JSON body; an empty body and a missing roles
	 * field are both rejected.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	private static final class SetUserRolesBodyDecoder extends AbstractRequestBodyDecoder {

		@Override
		protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
			try {
				String aJson = HttpStreams.readString(theStream);
				// Check that we at least have some input in the stream...
				if (Strings.isNullOrEmpty(aJson)) {
					// Missing input
					throw new DecodingException("Missing required input to set user roles");
				}

				JsonSerializableOptions<RoleListingOptions> aOptionsBox = new JsonSerializableOptions<RoleListingOptions>(aJson, RoleListingOptions.class);
				// Only null is rejected here, so an empty roles array is passed on as an empty
				// list.
				if (aOptionsBox.getObject().getRoles() == null) {
					throw new DecodingException("Missing required new roles for user");
				}

				// Example: roles reader and writer for user bob give NameAndStrings(bob, [reader,
				// writer]).
				return new NameAndStrings(HTTPConnectionContext.requireMatch(theContext, "user"), aOptionsBox.getObject().getRoles());
			}
			catch (JsonSyntaxException e) {
				throw new DecodingException(e);
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	}

	/**
	 * Writes a Metadata result as a JSON body; only the get options route uses it.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	private static final class MetadataResponseBodyEncoder implements ResponseBodyEncoder {

		@Override
		public boolean canEncode(final Object theObject, final MediaType theType) {
			// Claims every object and media type, so whenever it is asked it accepts; encode then
			// casts the object to Metadata.
			return true;	// We can encode anything
		}

		@Override
		public void encode(final Object theObj, final MediaType theType, final HttpHeaders theHeaders, final OutputStream theOutput) throws EncodingException, IOException {
			MetadataOptions aOptionsBox = new MetadataOptions((Metadata)theObj);
			// Uses the charset named in the requested media type, falling back to UTF-8 when the
			// type is null or names none.
			byte[] b = aOptionsBox.toJsonString().getBytes(theType == null ? Charsets.UTF_8 : (Charset) theType.charset().or(Charsets.UTF_8));

			// The length header comes from the encoded byte count, so the body is encoded fully
			// before any header is set.
			theHeaders.set(HttpHeaders.Names.CONTENT_LENGTH, Collections.singletonList(String.valueOf(b.length)));
			theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, Collections.singletonList(MediaTypes.JSON));

			// Writes the whole body in one call and leaves closing the stream to the caller.
			theOutput.write(b);
		}
	}
}
