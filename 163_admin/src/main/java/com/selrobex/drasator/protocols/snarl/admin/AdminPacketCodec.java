/*
 * Converts admin-protocol messages to and from protobuf packets for the SNARL transport. On the
 * way out, encode wraps a message's connection context and an encoded payload into one packet,
 * picking the payload builder by the message's admin datatype. On the way in, decode rebuilds the
 * message header and turns the payload back into a domain object, first by the packet's type code
 * and, when that code matches none, by its message type. Each encode helper has a decode
 * counterpart that reads the same protobuf fields, and stored queries travel as flat string lists
 * of five entries apiece. The codec holds no state between calls.
 */
package com.selrobex.drasator.protocols.snarl.admin;

import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.data.SingletonDataStream;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.common.base.Pair;
import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.DefaultQueryInfo;
import com.selrobex.drasator.ImmutableStoredQuery;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.admin.AdminDatatype;
import com.selrobex.drasator.protocols.admin.AdminPacketType;
import com.selrobex.drasator.protocols.admin.CreateInfo;
import com.selrobex.drasator.protocols.admin.CreateUser;
import com.selrobex.drasator.protocols.admin.NameAndFlag;
import com.selrobex.drasator.protocols.admin.NameAndLong;
import com.selrobex.drasator.protocols.admin.NameAndStrings;
import com.selrobex.drasator.protocols.admin.Restore;
import com.selrobex.drasator.protocols.snarl.SNARLConnectionContextCodec;
import com.selrobex.drasator.protocols.snarl.SNARLPayloadDecoders;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Resource;

/**
 * <p>Packet codec for admin packet types.</p>
 */
public final class AdminPacketCodec implements PacketDatatypeCodec<SPECMessageContext> {

	/**
	 * Keeps no fields, so encode and decode calls share nothing through the instance.
	 */
	public AdminPacketCodec() {
	}

	@Override
	public boolean canDecode(final Protocol.BigPacket thePacket) {
		// Accepts a packet only by its type code; the message type is not consulted here, even
		// though decode falls back to it.
		return AdminDatatype.VALUE_RANGE.contains(thePacket.getType());
	}

	@Override
	public boolean canEncode(final Message<SPECMessageContext, ?> thePacket) {
		// Checks the datatype carried by the message, which encode below then casts to
		// AdminDatatype.
		return AdminDatatype.contains(thePacket.getDatatype());
	}

	public DataStream encode(final Message<SPECMessageContext, ?> thePacket)
			throws EncodingException {
		// The connection context is encoded separately so the packet carries it alongside the
		// payload; the packet id comes from the message id via Cores.uid, and decode reverses it
		// with Cores.uuid.
		final Protocol.ConnectionContext aContext = SNARLConnectionContextCodec.encode(thePacket.getContext());
		// The double cast through Object lets the message's datatype be treated as AdminDatatype
		// for the payload switch; the finished packet is returned as a one-element stream.
		return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, encode((AdminDatatype) (Object) thePacket.getDatatype(), thePacket.getObject())));
	}

	/**
	 * Chooses the protobuf payload for an object by datatype; the object must be of the type each
	 * case casts to, otherwise a ClassCastException is thrown rather than an EncodingException.
	 */
	private MessageLite encode(final AdminDatatype theAdminDatatype, final Object theObject) throws EncodingException {
		switch (theAdminDatatype) {
			case Name:
				return Protocol.StringMessage.newBuilder().setValue((String) theObject).build();
			case NameAndLong:
				return encodeNameAndLong((NameAndLong) theObject);
			case NameAndFlag:
				return encodeNameAndFlag((NameAndFlag) theObject);
			case CreateUser:
				return encodeCreateUser((CreateUser) theObject);
			case Permission:
				return encodePermission((Permission) theObject);
			case NamePair:
				return encodeNamePair((Pair<String, String>) theObject);
			case NameAndStrings:
				return encodeNameAndStrings((NameAndStrings) theObject);
			case CreateInfo:
				return encodeCreateInfo((CreateInfo) theObject);
			case Metadata:
				// Metadata goes out as a map from property name to that property's text form, so
				// decode can look each name up again and parse the value with the same text IO.
				final Map<String, String> aMap = Maps.newHashMap();
				final Metadata aMeta = (Metadata) theObject;

				for (MetaProperty aProp : aMeta) {
					// Null properties yielded by the iteration are skipped rather than written.
					if (aProp != null) {
						aMap.put(aProp.getName(), aProp.getTextIO().write(aMeta.get(aProp)));
					}
				}
				return Cores.toStringMap(aMap);
			case Restore:
				final Restore aRestore = (Restore) theObject;
				final AdminProtocol.Restore.Builder aBuilder = AdminProtocol.Restore.newBuilder();
				// The name is optional and is set only when present, since protobuf builders throw
				// on a null string; decode uses hasName to turn its absence back into null.
				if (aRestore.getName() != null) {
					aBuilder.setName(aRestore.getName());
				}
				return aBuilder.setOverwrite(aRestore.isOverwrite()).
						setFile(aRestore.getBackupLocation().getAbsolutePath()).
							   build();
			case ListOfStrings:
				return Cores.toStringList((Collection<String>) theObject);
			case AuthToken:
				final AuthToken aToken = (AuthToken) theObject;
				// The password is carried as a ByteString made by Cores.toByteString and restored
				// with Cores.toCharArray on decode.
				return Protocol.AuthToken.newBuilder().
						setUsername(aToken.getUsername()).
						setPassword(Cores.toByteString(aToken.getPassword())).
						build();
			case QueryInfo:
				return encodeQueryInfo((QueryInfo) theObject);
			case QueryInfoList:
				return encodeQueryInfoList((Collection<QueryInfo>) theObject);
			case PermissionList:
				return encodePermissionList((Collection<Permission>) theObject);
			case StoredQuery:
				// A single stored query is flattened to five strings; see encodeStoredQuery for
				// their order.
				return Cores.toStringList(encodeStoredQuery((StoredQuery) theObject));
			case StoredQueryList:
				// A list of stored queries becomes one flat string list, five strings per query,
				// with no separator or count between them.
				return Cores.toStringList(encodeStoredQueryList((Iterable<StoredQuery>) theObject));
			default:
				// Reached for a datatype with no case here; the message includes both the datatype
				// and the object's string form.
				throw new EncodingException("Unknown admin data type: " + theAdminDatatype + " " + theObject);
		}
	}

	/**
	 * Encodes each permission in iteration order, so decodePermissionList returns them in the same
	 * order.
	 */
	private AdminProtocol.PermissionList encodePermissionList(Collection<Permission> thePermissionList) {
		AdminProtocol.PermissionList.Builder aBuilder = AdminProtocol.PermissionList.newBuilder();

		for (Permission aPermission : thePermissionList) {
			aBuilder.addPermissions(encodePermission(aPermission));
		}

		return aBuilder.build();
	}

	private List<Permission> decodePermissionList(Protocol.BigPacket theBigPacket) throws DecodingException {
		final AdminProtocol.PermissionList aInfo = SNARLAdminPayloadDecoders.PERMISSION_LIST.decode(theBigPacket);
		// Presized to the number of encoded permissions, since exactly one Permission is decoded
		// per entry.
		final List<Permission> aPermissions = Lists.newArrayListWithCapacity(aInfo.getPermissionsList().size());
		for (final AdminProtocol.Permission aPerm : aInfo.getPermissionsList()) {
			aPermissions.add(decodePermission(aPerm));
		}

		return aPermissions;
	}

	/**
	 * Every scalar field is copied unconditionally; the status enum travels as its name.
	 */
	private static AdminProtocol.QueryInfo encodeQueryInfo(QueryInfo theQueryInfo) {
		AdminProtocol.QueryInfo.Builder aBuilder = AdminProtocol.QueryInfo.newBuilder();

		aBuilder.setKernelId(theQueryInfo.getKernelID())
		        .setId(theQueryInfo.getID())
		        .setQuery(theQueryInfo.getQuery())
		        .setReasoning(theQueryInfo.isReasoningEnabled())
		        .setStartTime(theQueryInfo.getStartTime())
		        .setEndTime(theQueryInfo.getEndTime())
		        .setTimeout(theQueryInfo.getTimeout())
		        .setStatus(theQueryInfo.getStatus().name());

		// DB and user are set only when non-null, since protobuf builders throw
		// NullPointerException on a null string; decodeQueryInfo has no presence check, so an
		// unset field does not come back as null.
		if (theQueryInfo.getDB() != null) {
			aBuilder.setDb(theQueryInfo.getDB());
		}

		if (theQueryInfo.getUser() != null) {
			aBuilder.setUser(theQueryInfo.getUser());
		}

		return aBuilder.build();
	}

	/**
	 * Encodes each entry with encodeQueryInfo, keeping iteration order, which decodeQueryInfoList
	 * preserves on the way back.
	 */
	private static AdminProtocol.QueryInfoList encodeQueryInfoList(Collection<QueryInfo> theQueryInfoList) {
		AdminProtocol.QueryInfoList.Builder aBuilder = AdminProtocol.QueryInfoList.newBuilder();

		for (QueryInfo aInfo : theQueryInfoList) {
			aBuilder.addQueries(encodeQueryInfo(aInfo));
		}

		return aBuilder.build();
	}

	private static AdminProtocol.NameAndLong encodeNameAndLong(NameAndLong theNameAndLong) {
		return AdminProtocol.NameAndLong.newBuilder()
		                                .setName(theNameAndLong.getName())
		                                .setLongValue(theNameAndLong.longValue()).build();
	}

	/**
	 * The pair's first and second names map to nameFirst and nameSecond, and decodeNamePair
	 * rebuilds the pair in the same order.
	 */
	private static AdminProtocol.NamePair encodeNamePair(Pair<String, String> thePair) {
		return AdminProtocol.NamePair.newBuilder().setNameFirst(thePair.first).setNameSecond(thePair.second).build();
	}

	private static AdminProtocol.NameAndFlag encodeNameAndFlag(NameAndFlag theObject) {
		return AdminProtocol.NameAndFlag.newBuilder().setName(theObject.getName()).setFlag(theObject.booleanValue()).build();
	}

	/**
	 * The password is converted to a ByteString with Cores.toByteString; decodeCreateUser reads it
	 * back with Cores.toCharArray.
	 */
	private static AdminProtocol.CreateUser encodeCreateUser(final CreateUser theCreateUser) {
			       return AdminProtocol.CreateUser.newBuilder()
			                      .setUsername(theCreateUser.getUsername())
			                      .setSuperuser(theCreateUser.isSuperuser())
			                      .setPassword(Cores.toByteString(theCreateUser.getPassword()))
			                      .build();
	}

	/**
	 * The resource type is serialized to bytes with ByteStreams2 and the resource names as a
	 * string list; decodePermission reads the bytes back with enumFromByteArray against
	 * SecurityResourceType.
	 */
	private static AdminProtocol.Permission encodePermission(final Permission thePermission) {
		try {
			return AdminProtocol.Permission.newBuilder().setName(thePermission.getSubject())
			                                            .setAction(thePermission.getActionType().name())
			                                            .setResource(ByteString.copyFrom(ByteStreams2.toByteArray(thePermission.getResourceType())))
			                                            .setResourceName(Cores.toStringList(thePermission.getResourceNames())).build();
		}
		catch (IOException e) {
			// An IOException from serializing the resource type becomes an AssertionError, so it
			// escapes encode as an Error instead of an EncodingException.
			throw new AssertionError("The resource type must be serializable.");
		}
	}

	private static AdminProtocol.NameAndStrings encodeNameAndStrings(final NameAndStrings theNameAndStrings) {
		return AdminProtocol.NameAndStrings.newBuilder().setName(theNameAndStrings.getName()).addAllStrings(theNameAndStrings.getStringList()).build();
	}

	private static AdminProtocol.CreateInfo encodeCreateInfo(final CreateInfo theCreateInfo) throws EncodingException {
		final AdminProtocol.CreateInfo.Builder aBuilder = AdminProtocol.CreateInfo.newBuilder();
		aBuilder.setName(theCreateInfo.getName());
		for (Map.Entry<Path, Resource> aEntry : theCreateInfo.getFiles().entrySet()) {
			// Each file path is made absolute before sending, so a relative path is resolved
			// against this process's default directory.
			final AdminProtocol.FileToContext.Builder aFileToContext = AdminProtocol.FileToContext.newBuilder().setFile(aEntry.getKey().toAbsolutePath().toString());
			// A file whose context is null gets no context field, and decodeCreateInfo maps such
			// entries back to a null value.
			if (theCreateInfo.getFiles().get(aEntry.getKey()) != null) {
				aFileToContext.setContext(aEntry.getValue().toString());
			}
			aBuilder.addFiles(aFileToContext.build());
		}

		final MemoryByteWriter aWriter = new MemoryByteWriter();

		try {
			// Options are written with MetadataIO into an in-memory buffer whose bytes become the
			// options field; toOptions reads them back with MetadataIO.readBytes.
			MetadataIO.writeBytes(theCreateInfo.getOptions(), aWriter);
		}
		catch (IOException e) {
			throw new EncodingException(e);
		}

		aBuilder.setOptions(ByteString.copyFrom(aWriter.toArray()));
		aBuilder.setCopyToServer(theCreateInfo.isCopyToServer());

		return aBuilder.build();
	}

	/**
	 * Rebuilds the message header from the packet: the id via Cores.uuid, the message and data
	 * types via valueOf on their codes, and the context via SNARLConnectionContextCodec; the
	 * object comes from the single-argument decode.
	 */
	public Message<SPECMessageContext, ?> decode(final Protocol.BigPacket thePacket, final MessageStreamGroupHandler theGroup) throws DecodingException {
		return Message.create(Cores.uuid(thePacket.getId()), AdminPacketType.valueOf(thePacket.getMessageType()), AdminDatatype.valueOf(thePacket.getType()), SNARLConnectionContextCodec.decode(thePacket.getContext()), decode(thePacket));
	}

	/**
	 * Dispatches first on the packet's type code; codes 242 through 258 each select one payload
	 * decoder, and any other code falls through to a second switch on the message type.
	 */
	public Object decode(Protocol.BigPacket thePacket) throws DecodingException {
		try {
			switch (thePacket.getType()) {
				case 242:
					return ((AdminProtocol.Name) SNARLAdminPayloadDecoders.NAME.decode(thePacket)).getName();
				case 243:
					return decodeNamePair(thePacket);
				case 244:
					return decodeCreateInfo(thePacket);
				case 245:
					return decodeNameAndLong(thePacket);
				case 246:
					return decodeNameAndStrings(thePacket);
				case 247:
					return decodeQueryInfo(thePacket);
				case 248:
					return decodeQueryInfoList(thePacket);
				case 249:
					return decodeCreateUser(thePacket);
				case 250:
					return decodeNameAndFlag(thePacket);
				case 251:
					return decodePermission(thePacket);
				case 252:
					return decodeAuthToken(thePacket);
				case 253:
					// Each map entry is matched to a known property by name; names with no
					// property, and values whose text parses to null, are dropped, so the result
					// may hold fewer entries than were sent.
					final Core.StringMap aMap = PacketUtils.decode(thePacket, Core.StringMap.PARSER);
					final Metadata aMeta = Metadata.create();

					for (Core.StringMapEntry aEntry : aMap.getValuesList()) {
						final MetaProperty aProp = MetaProperties.get(aEntry.getKey());
						if (aProp != null) {
							final Object aVal = aProp.getTextIO().read(aEntry.getValue());
							if (aVal != null) {
								aMeta.set(aProp, aVal);
							}
						}
					}

					return aMeta;
				case 254:
					final AdminProtocol.Restore aRestore = PacketUtils.decode(thePacket, AdminProtocol.Restore.PARSER);
					// An absent name comes back as null, matching encode, which omits a null name.
					return new Restore(new File(aRestore.getFile()), aRestore.getOverwrite(), aRestore.hasName() ? aRestore.getName() : null);
				case 255:
					// Reads the raw payload as a string list; decodeStringList gives an empty list
					// when the parse yields null.
					return decodeStringList(thePacket.getPayload());
				case 256:
					return decodePermissionList(thePacket);
				case 257:
					return decodeStoredQuery(thePacket);
				case 258:
					return decodeStoredQueryList(thePacket);
				default:
					// not an admin datatype, so the payload is chosen by the message type
					switch (thePacket.getMessageType()) {
						case 201:
							return decodeCreateInfo(thePacket);
						case 202:
						case 206:
						case 229:
						case 246:
							return ((AdminProtocol.Name)PacketUtils.decode(thePacket, AdminProtocol.Name.PARSER)).getName();
						case 203:
						case 239:
						case 240:
							return decodeNamePair(thePacket);
						case 205:
							// For these message types the payload is not read and the message
							// object is null.
							return null;
						case 207:
							return decodeCreateUser(thePacket);
						case 208:
						case 211:
						case 213:
						case 214:
						case 216:
						case 219:
						case 224:
						case 225:
						case 226:
							// Uses the shared NAME decoder, whereas some cases above parse
							// AdminProtocol.Name directly with PacketUtils; both return only the
							// name string.
							return SNARLAdminPayloadDecoders.NAME.decode(thePacket).getName();
						case 209:
						case 218:
							return null;
						case 210:
							return decodeAuthToken(thePacket);
						case 212:
							return decodeNameAndStrings(thePacket);
						case 215:
						case 217:
							return decodeNameAndFlag(thePacket);
						case 220:
						case 221:
						case 222:
						case 223:
							return decodePermission(thePacket);
						case 230:
							return decodeNameAndLong(thePacket);
						case 231:
						case 232:
							return decodeNameAndStrings(thePacket);
						case 234:
							return null;
						case 236:
							return ((AdminProtocol.Name)PacketUtils.decode(thePacket, AdminProtocol.Name.PARSER)).getName();
						case 238:
							final AdminProtocol.Name aKernelName = (AdminProtocol.Name)PacketUtils.decode(thePacket, AdminProtocol.Name.PARSER);
							final String aName = aKernelName.getName();
							return aName;
						case 247:
							return null;
						default:
							// Thrown when neither the type code nor the message type has a case.
							throw new DecodingException("Unknown or unsupported packet type");
					}
			}
		}
		catch (final IOException e) {
			// Parse failures from PacketUtils.decode surface as DecodingException, the only
			// checked exception this method throws.
			throw new DecodingException(e);
		}
	}

	private AuthToken decodeAuthToken(Protocol.BigPacket thePayload) throws DecodingException {
		final Protocol.AuthToken aToken = SNARLPayloadDecoders.AUTH_TOKEN_DECODER.decode(thePayload);
		// The password bytes become a char array again with Cores.toCharArray, reversing the
		// encoding in the AuthToken case.
		return AuthToken.create(aToken.getUsername(), Cores.toCharArray(aToken.getPassword()));
	}

	private Pair<String, String> decodeNamePair(Protocol.BigPacket thePayload) throws DecodingException {
		final AdminProtocol.NamePair aToken = SNARLAdminPayloadDecoders.NAME_PAIR.decode(thePayload);
		return Pair.create(aToken.getNameFirst(), aToken.getNameSecond());
	}

	private NameAndFlag decodeNameAndFlag(Protocol.BigPacket thePayload) throws DecodingException {
		final AdminProtocol.NameAndFlag aObj = SNARLAdminPayloadDecoders.NAME_AND_FLAG.decode(thePayload);
		return new NameAndFlag(aObj.getName(), aObj.getFlag());
	}

	private NameAndLong decodeNameAndLong(Protocol.BigPacket thePayload) throws DecodingException {
		final AdminProtocol.NameAndLong aObj = SNARLAdminPayloadDecoders.NAME_AND_LONG.decode(thePayload);
		return new NameAndLong(aObj.getName(), aObj.getLongValue());
	}

	private Permission decodePermission(final Protocol.BigPacket thePayload) throws DecodingException {
		// Parses the payload with the shared PERMISSION decoder, then converts it with the
		// overload below, which decodePermissionList also uses for each list entry.
		return decodePermission(SNARLAdminPayloadDecoders.PERMISSION.decode(thePayload));
	}

	private Permission decodePermission(final AdminProtocol.Permission thePermission) throws DecodingException {
		try {
			// ActionType.valueOf and enumFromByteArray can throw on a name or bytes they do not
			// recognise; catching Exception turns any such failure into a DecodingException.
			return Permissions.create(thePermission.getName(), ActionType.valueOf(thePermission.getAction()),
																			  ByteStreams2.enumFromByteArray(thePermission.getResource().toByteArray(), SecurityResourceType.class),
																			  thePermission.getResourceName().getStringsList());
		}
		catch (Exception e) {
			throw new DecodingException(e);
		}
	}

	private CreateUser decodeCreateUser(final Protocol.BigPacket thePayload) throws DecodingException {
        final AdminProtocol.CreateUser aObj = SNARLAdminPayloadDecoders.CREATE_USER.decode(thePayload);
        return new CreateUser(aObj.getUsername(), Cores.toCharArray(aObj.getPassword()), aObj.getSuperuser());
	}

	private CreateInfo decodeCreateInfo(final Protocol.BigPacket thePayload) throws DecodingException {
		final AdminProtocol.CreateInfo aInfo = SNARLAdminPayloadDecoders.CREATE_INFO.decode(thePayload);

		final Map<Path, Resource> aFiles = Maps.newHashMap();

		for (AdminProtocol.FileToContext aEntry : aInfo.getFilesList()) {
			final Path aFile = Paths.get(aEntry.getFile());
			// A context beginning with _: becomes a blank node whose id is the rest of the string,
			// so _:b1 gives a node with id b1; any other context becomes a URI, and a missing
			// context maps the file to null.
			aFiles.put(aFile, aEntry.hasContext() ? (aEntry.getContext().startsWith("_:") ? DrasatorValueFactory.instance().createBNode(aEntry.getContext().substring(2)) : DrasatorValueFactory.instance().createURI(aEntry.getContext())) : null);
		}

		// Options bytes are parsed back into Metadata by toOptions.
		return new CreateInfo(aInfo.getName(), toOptions(aInfo.getOptions()), aFiles, aInfo.getCopyToServer());
	}

	private NameAndStrings decodeNameAndStrings(Protocol.BigPacket thePayload) throws DecodingException {
		final AdminProtocol.NameAndStrings aObj = SNARLAdminPayloadDecoders.NAME_AND_STRINGS.decode(thePayload);
		return new NameAndStrings(aObj.getName(), aObj.getStringsList());
	}

	private QueryInfo decodeQueryInfo(Protocol.BigPacket thePayload) throws DecodingException {
		return decodeQueryInfo(SNARLAdminPayloadDecoders.QUERY_INFO.decode(thePayload));
	}

	private QueryInfo decodeQueryInfo(AdminProtocol.QueryInfo theQueryInfo) throws DecodingException {
		// The status arrives as a name string and is passed to DefaultQueryInfo as that string.
		return new DefaultQueryInfo(theQueryInfo.getKernelId(),
		                            theQueryInfo.getId(),
		                            theQueryInfo.getQuery(),
		                            theQueryInfo.getDb(),
		                            theQueryInfo.getUser(),
		                            theQueryInfo.getReasoning(),
		                            theQueryInfo.getStartTime(),
		                            theQueryInfo.getEndTime(),
		                            theQueryInfo.getTimeout(),
		                            theQueryInfo.getStatus());

	}


	/**
	 * Each encoded query becomes one DefaultQueryInfo through the single-message overload, in the
	 * order the list was sent.
	 */
	private Collection<QueryInfo> decodeQueryInfoList(Protocol.BigPacket thePayload) throws DecodingException {
		AdminProtocol.QueryInfoList aQueryInfoList = SNARLAdminPayloadDecoders.QUERY_INFO_LIST.decode(thePayload);

		List<QueryInfo> aList = Lists.newArrayListWithExpectedSize(aQueryInfoList.getQueriesCount());

		for (AdminProtocol.QueryInfo aInfo : aQueryInfoList.getQueriesList()) {
			aList.add(decodeQueryInfo(aInfo));
		}

		return aList;
	}

  private StoredQuery decodeStoredQuery(Protocol.BigPacket thePacket) throws DecodingException {
    // Decodes the payload as a string list and reads its first five entries as one query.
    return decodeStoredQuery(this.decodeStringList(thePacket.getPayload()));
  }

  private StoredQuery decodeStoredQuery(List<String> strings) throws DecodingException {

    // Takes positions 0 through 4 in the order encodeStoredQuery writes them: name, query,
    // database, creator, shared; entries past the fifth are ignored. The shared flag is parsed
    // with Boolean.valueOf, so only the text true, in any case, yields true.
    return ImmutableStoredQuery.builder()
        .name(strings.get(0))
        .query(strings.get(1))
        .database(strings.get(2))
        .creator(strings.get(3))
        .shared(Boolean.valueOf(strings.get(4)))
        .build();
  }

  private List<StoredQuery> decodeStoredQueryList(Protocol.BigPacket thePacket) throws DecodingException {
    List<StoredQuery> queries = Lists.newArrayList();
    List<String> strings = decodeStringList(thePacket.getPayload());

    // each stored query takes five consecutive strings
    while (!strings.isEmpty()) {
      queries.add(decodeStoredQuery(strings));
      // Drops the five strings just read as a subList view; for two queries, 10 strings become 5
      // after the first pass and 0 after the second, ending the loop.
      strings = strings.subList(5, strings.size());
    }

    return queries;
  }

  private List<String> encodeStoredQuery(StoredQuery query) {
    // The shared flag is written as the boolean's text so the decoder's Boolean.valueOf reads it
    // back.
    return ImmutableList.of(
        query.getName(),
        query.getQuery(),
        query.getDatabase(),
        query.getCreator(),
        String.valueOf(query.isShared()));
  }

  /**
   * Concatenates each query's five strings in iteration order, so decodeStoredQueryList can cut
   * the list back into queries by position.
   */
  private List<String> encodeStoredQueryList(Iterable<StoredQuery> queries) {
    List<String> strings = Lists.newArrayList();

    for (StoredQuery query : queries) {
      strings.addAll(encodeStoredQuery(query));
    }

    return strings;
  }

  private List<String> decodeStringList(final ByteString thePayload) throws DecodingException {
        try {
            final Core.ListOfStrings aPayload = PacketUtils.decode(thePayload, Core.ListOfStrings.PARSER);
            // A null parse result becomes an empty mutable list instead of null, so callers can
            // test it with isEmpty.
            if (aPayload == null) {
                return Lists.newArrayList();
            }
            return aPayload.getStringsList();
        }
        catch (IOException e) {
            throw new DecodingException(e);
        }
    }

	/**
	 * Reads the bytes produced by MetadataIO.writeBytes in encodeCreateInfo; a read failure is
	 * wrapped as DecodingException.
	 */
	private Metadata toOptions(ByteString theOptions) throws DecodingException {
		try {
			MemoryByteReader aReader = new MemoryByteReader(theOptions.toByteArray());
			return MetadataIO.readBytes(aReader);
		}
		catch (IOException e) {
			throw new DecodingException(e);
		}
	}
}
