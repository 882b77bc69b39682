/*
 * Turns the results of admin protocol messages into HTTP responses: status picks the code from the
 * message type, and encode writes the body. encode sorts the admin types into three groups. The
 * first writes no body, the second wraps a String result as {"message": ...} through the generic
 * JSON encoder, and the third adapts the result into a JsonOptionsObject that the JSON_API encoder
 * serializes. The cast applied to getObject() in each case assumes that the result carried by that
 * message type has that class.
 */
package com.selrobex.drasator.protocols.http.server.spec.admin;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.admin.AdminPacketType;
import com.selrobex.drasator.protocols.http.admin.DBListingOptions;
import com.selrobex.drasator.protocols.http.admin.EnabledOptions;
import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;
import com.selrobex.drasator.protocols.http.admin.MetadataOptions;
import com.selrobex.drasator.protocols.http.admin.PermissionListingOptions;
import com.selrobex.drasator.protocols.http.admin.QueryInfoOptions;
import com.selrobex.drasator.protocols.http.admin.QueryListingOptions;
import com.selrobex.drasator.protocols.http.admin.RoleListingOptions;
import com.selrobex.drasator.protocols.http.admin.SuperUserOptions;
import com.selrobex.drasator.protocols.http.admin.UserListingOptions;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.google.gson.JsonObject;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

/**
 * <p>Encodes the responses from the {@link AdminPacketType admin messages}</p>
 *
 */
public final class AdminMessageResponseEncoder implements MessageResponseBodyEncoder {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canEncode(final Message theObject) {
		// Membership test delegated to AdminPacketType; encode repeats this check before casting
		// the message type to the enum.
		return AdminPacketType.contains(theObject.getMessageType());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResponseStatus status(final Message theObject) {
		// Guard before the enum cast: a message type from another family gets 200 instead of a
		// ClassCastException.
		if (!(theObject.getMessageType() instanceof AdminPacketType)) {
			return HttpResponseStatus.OK;
		}

		switch ((AdminPacketType)theObject.getMessageType()) {
			case UserAdd:
			case RoleAdd:
			case UserAddRole:
			case PermAddRole:
			case Create:
			case PermAddUser:
				// The add operations and Create answer 201 and Shutdown answers 202; every other
				// admin type answers 200.
				return HttpResponseStatus.CREATED;
			case Shutdown:
				return HttpResponseStatus.ACCEPTED;
			default:
				return HttpResponseStatus.OK;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void encode(final Message theMessage, final HttpHeaders theHeaders, final OutputStream theOutput) throws EncodingException, IOException {
		if (!canEncode(theMessage)) {
			throw new EncodingException("Unsupported message for encoding: " + theMessage);
		}

		AdminPacketType aType = (AdminPacketType)theMessage.getMessageType();

		JsonOptionsObject aObj = null;

		switch (aType) {
			case UserAdd:
			case RoleAdd:
			case UserAddRole:
			case PermAddRole:
			case PermAddUser:
				// These add operations send an empty body and let the 201 status report success.
				// Create shares the 201 status but falls in the next group, so it also writes a
				// message body.
				return; // nothing to do here, 201 CREATED is response
			case Create:
			case Migrate:
			case Online:
			case Offline:
			case SetOption:
			case Optimize:
			case Copy:
			case Delete:
			case Restore:
			case Backup:
				// The result is cast to String and wrapped as {"message": ...}; a result of any
				// other class throws ClassCastException here.
				theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, MediaTypes.JSON.toString());
				ResponseBodyEncoders.JSON.encode(message((String)theMessage.getObject()), MediaTypes.JSON, theHeaders, theOutput);
				return;
			case Shutdown:
				return;
			case RoleListUser:
			case UserList:
				// RoleListUser and UserList both yield user names, so both use the user listing
				// adapter. The unchecked cast assumes a collection of strings.
				aObj = new UserListingOptions(((Collection<String>)theMessage.getObject())); break;
			case UserListRoles:
			case RoleList:
				aObj = new RoleListingOptions(((Collection<String>)theMessage.getObject())); break;
			case List:
				aObj = new DBListingOptions((Collection<String>)theMessage.getObject()); break;
			case UserChangePasswd:
			case UserRemoveRole:
			case UserRemove:
			case UserSetEnabled:
			case UserSetRoles:
			case RoleRemove:
			case PermDeleteRole:
			case PermDeleteUser:
			case QueryKill:
				// These operations need no payload and return an empty body, with the code chosen
				// by status().
				return;

			case GetOption:
			case CurrentStatus:
				aObj = new MetadataOptions((Metadata)theMessage.getObject());
				break;
			case UserIsSuper:
				aObj = new SuperUserOptions(((Boolean)theMessage.getObject()));
				break;
			case UserIsEnabled:
				aObj = new EnabledOptions(((Boolean)theMessage.getObject()));
				break;
			case PermListRole:
			case PermListUsers:
			case PermListUserEff:
				aObj = new PermissionListingOptions((Collection)theMessage.getObject());
				break;
			case QueryList:
				aObj = new QueryListingOptions((Collection<QueryInfo>)theMessage.getObject());
				break;
			case QueryGet:
				aObj = new QueryInfoOptions((QueryInfo)theMessage.getObject());
				break;
			default:
				// Any admin type not named above leaves aObj null and reaches the exception below
				// instead of producing an empty response.
				break;
		}

		if (aObj == null) {
			throw new EncodingException("Could not encode object.");
		}

		// All adapted results share this path and are serialized as JSON by the JSON_API encoder.
		ResponseBodyEncoders.JSON_API.encode(aObj, MediaTypes.JSON, theHeaders, theOutput);
	}

	private JsonObject message(final String theMessage) {
		JsonObject aObj = new JsonObject();
		aObj.addProperty("message", theMessage);
		return aObj;
	}
}
