/*
 * Translates admin messages to and from binary packets. encode wraps a message's id, message type,
 * datatype, connection context and a protobuf payload into one packet, choosing the payload
 * builder by the message's AdminDatatype. decode rebuilds the message, picking a payload parser
 * first by the packet's numeric datatype code and, when that code has no branch, by the numeric
 * message type code. The private helper pairs mirror each other, so a field left unset when
 * encoding (optional db, user, restore name, file context) comes back as null when decoding.
 * Protobuf and I/O failures surface as EncodingException or DecodingException.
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
import com.selrobex.drasator.QueryInfo;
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
import com.selrobex.drasator.protocols.admin.Permission;
import com.selrobex.drasator.protocols.admin.Restore;
import com.selrobex.drasator.protocols.snarl.SNARLConnectionContextCodec;
import com.selrobex.drasator.protocols.snarl.SNARLPayloadDecoders;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Resource;

/**
 * <p>Codec for encoding/decoding message payloads to/from binary packets.</p>
 */
public final class AdminPacketCodec implements PacketDatatypeCodec<SPECMessageContext> {

	@Override
	public boolean canDecode(final Protocol.BigPacket thePacket) {
		// Only the packet's datatype code is checked here, so a packet in range can still fail in
		// decode if neither its datatype nor its message type code has a branch.
		return AdminDatatype.VALUE_RANGE.contains(thePacket.getType());
	}

	@Override
	public boolean canEncode(final Message<SPECMessageContext, ?> thePacket) {
		// Encoding selects on the message's datatype rather than its message type, and encode
		// casts it to AdminDatatype, which this check guards.
		return AdminDatatype.contains(thePacket.getDatatype());
	}

	@Override
	public DataStream encode(final Message<SPECMessageContext, ?> thePacket) throws EncodingException {
		// The connection context is encoded separately and travels in the packet beside the
		// payload.
		Protocol.ConnectionContext aContext = SNARLConnectionContextCodec.encode(thePacket.getContext());
		// The packet carries the message id as a uid, the numeric message type and datatype, the
		// context and the payload built below, wrapped as a one-element data stream.
		return SingletonDataStream.of(
		PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, encode((AdminDatatype) thePacket.getDatatype(), thePacket.getObject())));
	}

	/**
	 * Picks the protobuf builder by datatype and casts the object to the type that datatype
	 * implies, so an object of the wrong type fails with ClassCastException rather than
	 * EncodingException.
	 */
	private MessageLite encode(final AdminDatatype theAdminDatatype, final Object theObject) throws EncodingException {
		switch (theAdminDatatype) {
			case Metadata:
				// Metadata is flattened to a name-to-text map, with each value written by its
				// property's own text form so decode can read it back through the same property.
				Map<String, String> aMap = Maps.newHashMap();
				Metadata aMeta = (Metadata) theObject;
				for (MetaProperty aProp : aMeta) {
					// Null entries from the metadata iteration are skipped so they never reach the
					// map.
					if (aProp != null) {
						aMap.put(aProp.getName(), aProp.getTextIO().write(aMeta.get(aProp)));
					}
				}
				return Cores.toStringMap(aMap);
			case ListOfStrings:
				//noinspection unchecked
				return Cores.toStringList((Collection<String>) theObject);
			case NameAndLong:
				return nameAndLong((NameAndLong) theObject);
			case NameAndFlag:
				return nameAndFlag((NameAndFlag) theObject);
			case Name:
				return Protocol.StringMessage.newBuilder().setValue((String) theObject).build();
			case CreateUser:
				return createUser((CreateUser) theObject);
			case AuthToken:
				AuthToken aToken = (AuthToken) theObject;
				// The password char array is converted to bytes by Cores, and decodeAuthToken
				// reverses it with Cores.toCharArray.
				return Protocol.AuthToken.newBuilder().setUsername(aToken.getUsername()).setPassword(Cores.toByteString(aToken.getPassword())).build();
			case QueryInfo:
				return queryInfo((QueryInfo) theObject);
			case QueryInfoList:
				return queryInfoList((Collection<QueryInfo>) theObject);
			case Permission:
				return permission((Permission) theObject);
			case NamePair:
				return namePair((Pair<String, String>) theObject);
			case NameAndStrings:
				return nameAndStrings((NameAndStrings) theObject);
			case CreateInfo:
				return createInfo((CreateInfo) theObject);
			case Restore:
				Restore aRestore = (Restore) theObject;
				AdminProtocol.Restore.Builder aBuilder = AdminProtocol.Restore.newBuilder();
				// The name is optional: it is set only when present, and decode turns an absent
				// name back into null.
				if (aRestore.getName() != null) {
					aBuilder.setName(aRestore.getName());
				}
				// The backup location is sent as an absolute path, so a relative location is
				// resolved against the encoding side's working directory.
				return aBuilder.setOverwrite(aRestore.isOverwrite()).setFile(aRestore.getBackupLocation().getAbsolutePath()).build();
			default:
				throw new EncodingException("Unknown admin data type: " + theAdminDatatype + " " + theObject);
		}
	}

	/**
	 * Copies every query field. Reasoning travels as the enum constant's name, so the
	 * ReasoningType.valueOf call in decodeQueryInfo must find the same constant name on the other
	 * end.
	 */
	private static AdminProtocol.QueryInfo queryInfo(final QueryInfo theQueryInfo) {
		AdminProtocol.QueryInfo.Builder aBuilder = AdminProtocol.QueryInfo.newBuilder();
		aBuilder
			.setKernelId(theQueryInfo.getKernelID())
			.setId(theQueryInfo.getID())
			.setQuery(theQueryInfo.getQuery())
			.setReasoning(theQueryInfo.getReasoningType().name())
			.setStartTime(theQueryInfo.getStartTime())
			.setEndTime(theQueryInfo.getEndTime())
			.setTimeout(theQueryInfo.getTimeout());

		// Db and user are optional on the wire. When absent, decoding restores null.
		if (theQueryInfo.getDB() != null) {
			aBuilder.setDb(theQueryInfo.getDB());
		}
		if (theQueryInfo.getUser() != null) {
			aBuilder.setUser(theQueryInfo.getUser());
		}
		return aBuilder.build();
	}

	/**
	 * Each query is encoded with queryInfo in iteration order, and an empty collection gives a
	 * list message with no entries.
	 */
	private static AdminProtocol.QueryInfoList queryInfoList(final Collection<QueryInfo> theQueryInfoList) {
		AdminProtocol.QueryInfoList.Builder aBuilder = AdminProtocol.QueryInfoList.newBuilder();

		for (QueryInfo aInfo : theQueryInfoList) {
			aBuilder.addQueries(queryInfo(aInfo));
		}

		return aBuilder.build();
	}

	private static AdminProtocol.NameAndLong nameAndLong(final NameAndLong theNameAndLong) {
		return AdminProtocol.NameAndLong.newBuilder().setName(theNameAndLong.getName()).setLongValue(theNameAndLong.longValue()).build();
	}

	private static AdminProtocol.NamePair namePair(final Pair<String, String> thePair) {
		return AdminProtocol.NamePair.newBuilder().setNameFirst(thePair.first).setNameSecond(thePair.second).build();
	}

	private static AdminProtocol.NameAndFlag nameAndFlag(final NameAndFlag theObject) {
		return AdminProtocol.NameAndFlag.newBuilder().setName(theObject.getName()).setFlag(theObject.booleanValue()).build();
	}

	private static AdminProtocol.CreateUser createUser(final CreateUser theCreateUser) {
		return AdminProtocol.CreateUser.newBuilder().setUsername(theCreateUser.getUsername()).setSuperuser(theCreateUser.isSuperuser()).setPassword(Cores.toByteString(theCreateUser
			                                                                                                                                                                 .getPassword())).build();
	}

	/**
	 * The action travels as its ordinal, so both ends must share the same ActionType constant
	 * order. The resource type is sent as Java-serialized bytes and read back by readResourceType.
	 */
	private static AdminProtocol.Permission permission(final Permission thePermission) {
		try {
			return AdminProtocol.Permission.newBuilder().setName(thePermission.getUsername()).setAction(thePermission.getActionType().ordinal()).setResource(
			ByteString.copyFrom(ByteStreams2.toByteArray(thePermission.getResourceType()))).setResourceName(thePermission.getResourceName()).build();
		}
		catch (IOException e) {
			// An IOException here can only come from serializing the resource type, which is
			// treated as impossible.
			throw new AssertionError("The resource type must be serializable.");
		}
	}

	private static AdminProtocol.NameAndStrings nameAndStrings(final NameAndStrings theNameAndStrings) {
		return AdminProtocol.NameAndStrings.newBuilder().setName(theNameAndStrings.getName()).addAllStrings(theNameAndStrings.getStringList()).build();
	}

	/**
	 * Files are keyed by absolute path, each with an optional context, and the options are
	 * serialized separately as a byte blob with MetadataIO.
	 */
	private static AdminProtocol.CreateInfo createInfo(final CreateInfo theCreateInfo) throws EncodingException {
		AdminProtocol.CreateInfo.Builder aBuilder = AdminProtocol.CreateInfo.newBuilder();
		aBuilder.setName(theCreateInfo.getName());

		for (Map.Entry<File, Resource> aEntry : theCreateInfo.getFiles().entrySet()) {
			AdminProtocol.FileToContext.Builder aFileToContext = AdminProtocol.FileToContext.newBuilder()
			                                                                .setFile(aEntry.getKey().getAbsolutePath());
			// A file mapped to null gets no context field, which decodeCreateInfo turns back into
			// a null context.
			if (theCreateInfo.getFiles().get(aEntry.getKey()) != null) {
				aFileToContext.setContext(aEntry.getValue().toString());
			}
			aBuilder.addFiles(aFileToContext.build());
		}

		// Options are written into an in-memory buffer and the bytes are copied into the message;
		// toOptions reverses this on decode.
		MemoryByteWriter aWriter = new MemoryByteWriter();
		try {
			MetadataIO.writeBytes(theCreateInfo.getOptions(), aWriter);
		}
		catch (IOException e) {
			throw new EncodingException(e);
		}
		aBuilder.setOptions(ByteString.copyFrom(aWriter.toArray()));
		aBuilder.setCopyToServer(theCreateInfo.isCopyToServer());
		
		return aBuilder.build();
	}


	@Override
	public Message<SPECMessageContext, ?> decode(final Protocol.BigPacket thePacket, final MessageStreamGroupHandler theGroup) throws DecodingException {
		// The message id is rebuilt as a UUID from the packet id, and the message and data types
		// are mapped back to their enums before the overload below decodes the payload.
		return Message.create(Cores.uuid(thePacket.getId()), AdminPacketType.valueOf(thePacket.getMessageType()), AdminDatatype.valueOf(thePacket.getType()), SNARLConnectionContextCodec.decode(thePacket.getContext()), decode(thePacket));
	}

	private Iterable<String> keys(final Core.StringMap theMap) {
		return Iterables.transform(theMap.getValuesList(), new Function<Core.StringMapEntry, String>() {
			@Override
			public String apply(final Core.StringMapEntry theStringMapEntry) {
				return theStringMapEntry.getKey();
			}
		});
	}

	/**
	 * Returns the payload object for a packet, or null for the listed message types that carry
	 * none. An IOException from the protobuf parsers becomes DecodingException, and an unknown
	 * combination of codes also throws it.
	 */
	public Object decode(final Protocol.BigPacket thePacket) throws DecodingException {
		try {
			switch (thePacket.getType()) {
				case 253:
					// Rebuilds Metadata from the name-to-text map that the Metadata branch of
					// encode writes.
					Core.StringMap aMap = PacketUtils.decode(thePacket, Core.StringMap.PARSER);
					Metadata aMeta = Metadata.create();
					for (Core.StringMapEntry aEntry : aMap.getValuesList()) {
						MetaProperty aProp = MetaProperties.NAME_TO_PROP.apply(aEntry.getKey());
						// Names that NAME_TO_PROP maps to null are dropped rather than failing the
						// decode.
						if (aProp != null) {
							aMeta.set(aProp, aProp.getTextIO().read(aEntry.getValue()));
						}
					}
					return aMeta;
				case 245:
					return decodeNameAndLong(thePacket);
				case 250:
					return decodeNameAndFlag(thePacket);
				case 242:
					return SNARLAdminPayloadDecoders.NAME.decode(thePacket).getName();
				case 249:
					return decodeCreateUser(thePacket);
				case 252:
					return decodeAuthToken(thePacket);
				case 247:
					return decodeQueryInfo(thePacket);
				case 248:
					return decodeQueryInfoList(thePacket);
				case 251:
					return decodePermission(thePacket);
				case 243:
					return decodeNamePair(thePacket);
				case 246:
					return decodeNameAndStrings(thePacket);
				case 244:
					return decodeCreateInfo(thePacket);
				case 254:
					AdminProtocol.Restore aRestore = PacketUtils.decode(thePacket, AdminProtocol.Restore.PARSER);
					// An absent name becomes null, matching encode, which sets it only when
					// non-null.
					return new Restore(new File(aRestore.getFile()), aRestore.getOverwrite(), aRestore.hasName() ? aRestore.getName() : null);
				case 255:
					// This branch parses the raw payload bytes rather than the whole packet.
					return decodeStringList(thePacket.getPayload());
				default:
					// This is the fallback when the datatype code has no branch: the message type
					// code alone decides the payload shape.
					switch (thePacket.getMessageType()) {
						case 207:
							return decodeCreateUser(thePacket);
						case 202:
						case 204:
						case 206:
						case 229:
							return PacketUtils.decode(thePacket, AdminProtocol.Name.PARSER).getName();
						case 203:
						case 239:
						case 240:
							return decodeNamePair(thePacket);
						case 201:
							return decodeCreateInfo(thePacket);
						case 210:
							return decodeAuthToken(thePacket);
						case 208:
						case 211:
						case 213:
						case 214:
						case 216:
						case 219:
						case 224:
						case 225:
						case 226:
							return SNARLAdminPayloadDecoders.NAME.decode(thePacket).getName();
						case 209:
						case 218:
							// These message types carry no payload, so null is returned as the
							// object.
							return null;
						case 205:
							return null;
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
						case 233:
							return null;
						case 234:
							return null;
						case 236:
							return PacketUtils.decode(thePacket, AdminProtocol.Name.PARSER).getName();
						case 238:
							final String name = PacketUtils.decode(thePacket, AdminProtocol.Name.PARSER).getName();
							return name;
						default:
							throw new DecodingException("Unknown or unsupported packet type");
					}
			}
		}
		catch (IOException e) {
			throw new DecodingException(e);
		}
	}

	/**
	 * Password bytes are converted back to a char array with Cores, mirroring encode.
	 */
	private AuthToken decodeAuthToken(final Protocol.BigPacket thePayload) throws DecodingException {
		Protocol.AuthToken aToken = SNARLPayloadDecoders.AUTH_TOKEN_DECODER.decode(thePayload);
		return AuthToken.create(aToken.getUsername(), Cores.toCharArray(aToken.getPassword()));
	}

	private Pair<String, String> decodeNamePair(final Protocol.BigPacket thePayload) throws DecodingException {
		AdminProtocol.NamePair aToken = SNARLAdminPayloadDecoders.NAME_PAIR.decode(thePayload);
		return Pair.create(aToken.getNameFirst(), aToken.getNameSecond());
	}

	private NameAndFlag decodeNameAndFlag(final Protocol.BigPacket thePayload) throws DecodingException {
		AdminProtocol.NameAndFlag aObj = SNARLAdminPayloadDecoders.NAME_AND_FLAG.decode(thePayload);
		return new NameAndFlag(aObj.getName(), aObj.getFlag());
	}

	private NameAndLong decodeNameAndLong(final Protocol.BigPacket thePayload) throws DecodingException {
		AdminProtocol.NameAndLong aObj = SNARLAdminPayloadDecoders.NAME_AND_LONG.decode(thePayload);
		return new NameAndLong(aObj.getName(), aObj.getLongValue());
	}

	/**
	 * Any failure is wrapped as DecodingException, including an action index outside
	 * ActionType.values() or a class rejected by readResourceType.
	 */
	private Permission decodePermission(final Protocol.BigPacket thePayload) throws DecodingException {
		try {
			AdminProtocol.Permission aPerm = SNARLAdminPayloadDecoders.PERMISSION.decode(thePayload);
			return new Permission(aPerm.getName(),
			                      ActionType.values()[aPerm.getAction()],
			                      readResourceType(aPerm.getResource().toByteArray()),
			                      aPerm.getResourceName());
		}
		catch (Exception e) {
			throw new DecodingException(e);
		}
	}

	/**
	 * Reads one Java-serialized SecurityResourceType while checking every class the stream
	 * resolves. A class passes if it is assignable to SecurityResourceType or is a supertype of a
	 * class already accepted in this stream, so superclass descriptors pass after their subclass;
	 * any other class throws InvalidClassException. The accepted list lives only for this call.
	 */
	private static SecurityResourceType readResourceType(final byte[] theBytes) throws IOException, ClassNotFoundException {
		final List<Class<?>> aAccepted = Lists.newArrayList();
		ObjectInputStream aIn = new ObjectInputStream(new ByteArrayInputStream(theBytes)) {
			@Override
			protected Class<?> resolveClass(final ObjectStreamClass theDesc) throws IOException, ClassNotFoundException {
				Class<?> aClass = super.resolveClass(theDesc);
				boolean aAllowed = SecurityResourceType.class.isAssignableFrom(aClass);
				for (Class<?> aKnown : aAccepted) {
					// Example: once a SecurityResourceType implementation is accepted, each of its
					// superclasses resolved later passes this test, because the accepted class is
					// assignable to them.
					aAllowed |= aClass.isAssignableFrom(aKnown);
				}
				if (!aAllowed) {
					throw new InvalidClassException(theDesc.getName(), "Not a security resource type");
				}
				// Each passing class is recorded so that its supertypes can pass later in the same
				// stream.
				aAccepted.add(aClass);
				return aClass;
			}
		};
		try {
			return (SecurityResourceType) aIn.readObject();
		}
		finally {
			// The stream is closed even when readObject or the cast fails.
			aIn.close();
		}
	}

	private CreateUser decodeCreateUser(final Protocol.BigPacket thePayload) throws DecodingException {
		AdminProtocol.CreateUser aObj = SNARLAdminPayloadDecoders.CREATE_USER.decode(thePayload);
		return new CreateUser(aObj.getUsername(), Cores.toCharArray(aObj.getPassword()), aObj.getSuperuser());
	}

	/**
	 * Context strings starting with "_:" become blank nodes named by the rest of the string, other
	 * strings become URIs, and a missing context stays null. Example: "_:b1" yields a blank node
	 * with id b1.
	 */
	private CreateInfo decodeCreateInfo(final Protocol.BigPacket thePayload) throws DecodingException {
		AdminProtocol.CreateInfo aInfo = SNARLAdminPayloadDecoders.CREATE_INFO.decode(thePayload);
		Map<File, Resource> aFiles = Maps.newHashMap();
		for (AdminProtocol.FileToContext aEntry : aInfo.getFilesList()) {
			File aFile = new File(aEntry.getFile());
			Resource aCxt = aEntry.hasContext() ? aEntry.getContext().startsWith("_:") ? DrasatorValueFactory.instance().createBNode(aEntry.getContext().substring(2)) : DrasatorValueFactory
			                                                                                                                                                            .instance()
			                                                                                                                                                            .createURI(aEntry
			                                                                                                                                                              .getContext()) : null;
			// Files are keyed by a File built from the sent path, so a duplicate path overwrites
			// the earlier entry.
			aFiles.put(aFile, aCxt);
		}
		return new CreateInfo(aInfo.getName(), toOptions(aInfo.getOptions()), aFiles, aInfo.getCopyToServer());
	}

	private NameAndStrings decodeNameAndStrings(final Protocol.BigPacket thePayload) throws DecodingException {
		AdminProtocol.NameAndStrings aObj = SNARLAdminPayloadDecoders.NAME_AND_STRINGS.decode(thePayload);
		return new NameAndStrings(aObj.getName(), aObj.getStringsList());
	}

	private QueryInfo decodeQueryInfo(final Protocol.BigPacket thePayload) throws DecodingException {
		return decodeQueryInfo(SNARLAdminPayloadDecoders.QUERY_INFO.decode(thePayload));
	}

	/**
	 * Db and user come back as null when not set, matching how queryInfo encodes them.
	 */
	private QueryInfo decodeQueryInfo(final AdminProtocol.QueryInfo theQueryInfo) throws DecodingException {
		return new DefaultQueryInfo(theQueryInfo.getKernelId(),
		                            theQueryInfo.getId(),
		                            theQueryInfo.getQuery(),
		                            theQueryInfo.hasDb() ? theQueryInfo.getDb() : null,
		                            theQueryInfo.hasUser() ? theQueryInfo.getUser() : null,
		                            ReasoningType.valueOf(theQueryInfo.getReasoning()),
		                            theQueryInfo.getStartTime(),
		                            theQueryInfo.getEndTime(),
		                            theQueryInfo.getTimeout());
	}

	private Collection<QueryInfo> decodeQueryInfoList(final Protocol.BigPacket thePayload) throws DecodingException {
		AdminProtocol.QueryInfoList aQueryInfoList = SNARLAdminPayloadDecoders.QUERY_INFO_LIST.decode(thePayload);

		// The list is sized from the query count and filled in wire order.
		List<QueryInfo> aList = Lists.newArrayListWithExpectedSize(aQueryInfoList.getQueriesCount());
		for (AdminProtocol.QueryInfo aInfo : aQueryInfoList.getQueriesList()) {
			aList.add(decodeQueryInfo(aInfo));
		}

		return aList;
	}

	private List<String> decodeStringList(final ByteString thePayload) throws DecodingException {
		try {
			Core.ListOfStrings aPayload = PacketUtils.decode(thePayload, Core.ListOfStrings.PARSER);
			// A null parse result yields a new empty list instead of null.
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
	 * Reverses the MetadataIO byte encoding written by createInfo, turning read errors into
	 * DecodingException.
	 */
	private Metadata toOptions(final ByteString theOptions) throws DecodingException {
		try {
			MemoryByteReader aReader = new MemoryByteReader(theOptions.toByteArray());
			return MetadataIO.readBytes(aReader);
		}
		catch (IOException e) {
			throw new DecodingException(e);
		}
	}

}
