/*
 * Turns replies of the admin protocol into HTTP responses. encode sets the status first and then,
 * by packet type, does one of three things: it ends with no body, it wraps a string result as
 * {"message": text} and writes it with the plain JSON encoder, or it wraps the payload in a
 * matching options object and writes that with the JSON API encoder. Shutdown is handled before
 * anything else and only sets 202 Accepted. A type that reaches neither a return nor an options
 * object fails with an EncodingException.
 */
package com.selrobex.drasator.protocols.http.server.spec.admin;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.admin.AdminPacketType;
import com.selrobex.drasator.protocols.http.admin.DBListingOptions;
import com.selrobex.drasator.protocols.http.admin.EnabledOptions;
import com.selrobex.drasator.protocols.http.admin.MetadataOptions;
import com.selrobex.drasator.protocols.http.admin.PermissionListingOptions;
import com.selrobex.drasator.protocols.http.admin.QueryInfoOptions;
import com.selrobex.drasator.protocols.http.admin.QueryListingOptions;
import com.selrobex.drasator.protocols.http.admin.RoleListingOptions;
import com.selrobex.drasator.protocols.http.admin.StoredQueriesOptions;
import com.selrobex.drasator.protocols.http.admin.StoredQueryOptions;
import com.selrobex.drasator.protocols.http.admin.SuperUserOptions;
import com.selrobex.drasator.protocols.http.admin.UserListingOptions;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.google.gson.JsonObject;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.util.Collection;

public final class AdminMessageResponseEncoder implements MessageResponseBodyEncoder {

    /**
     * Accepts only messages whose type is one of the admin packet types. encode repeats this check
     * and throws when it fails.
     */
    @Override
    public boolean canEncode(Message theObject) {
        return AdminPacketType.contains(theObject.getMessageType());
    }

    @Override
    public void encode(Message theMessage,
                       HttpOutputStream theOutput)
            throws EncodingException, IOException {

        if (!canEncode(theMessage)) {
            throw new EncodingException("Unsupported message for encoding: " + theMessage);
        }

        // Shutdown ends here with 202 Accepted and no body, before the cast and the switches
        // below.
        if (theMessage.getMessageType() == AdminPacketType.Shutdown) {
            theOutput.setStatus(HttpResponseStatus.ACCEPTED);
            return;
        }

        AdminPacketType aType = (AdminPacketType) theMessage.getMessageType();

        // Stays null unless a listing or query case below fills it. A null at the end means the
        // type had no encoding.
        Object o = null;
        // Every create-style type gets 201 Created here, and the next switch decides whether a
        // body follows. For example, UserAdd ends with an empty 201, while Create also writes a
        // message body.
        switch (aType) {
            case UserAdd:
            case RoleAdd:
            case UserAddRole:
            case PermAddRole:
            case Create:
            case PermAddUser:
            case StoredQueryAdd:
                theOutput.setStatus(HttpResponseStatus.CREATED);
        }

        switch (aType) {
            case UserAdd:
            case RoleAdd:
            case UserAddRole:
            case PermAddRole:
            case PermAddUser:
                return;
            case Create:
            case Restore:
            case Copy:
            case Online:
            case Offline:
            case Repair:
            case Backup:
            case Optimize:
            case Delete:
            case SetOption:

                // The header is set as a plain string before encoding. The payload must be a
                // String, cast below, and message() turns it into {"message": text}.
                theOutput.getHeaders().set("Content-Type", MediaTypes.JSON.toString());
                ResponseBodyEncoders.JSON.encode(message((String) theMessage.getObject()),
                                                 MediaTypes.JSON,
                                                 theOutput);
                return;

            // Stored query add and remove send no body. Add still carries the 201 set above.
            case StoredQueryRemove:
            case StoredQueryAdd:
                return;
            // Each read type wraps its payload in an options object for the JSON API encoder. The
            // cast assumes the payload fits the type: for example, a collection of strings for
            // List and a Boolean for UserIsEnabled.
            case List:
                o = new DBListingOptions((Collection<String>) theMessage.getObject());
                break;
            case UserList:
                o = new UserListingOptions((Collection) theMessage.getObject());
                break;
            case RoleList:
                o = new RoleListingOptions((Collection) theMessage.getObject());
                break;
            case GetOption:
            case CurrentStatus:
                o = new MetadataOptions((Metadata) theMessage.getObject());
                break;
            // These updates return with no body, and this method sets no status for them.
            case UserChangePasswd:
            case UserRemoveRole:
            case UserRemove:
            case UserSetEnabled:
            case UserSetRoles:
            case RoleRemove:
            case PermDeleteRole:
            case PermDeleteUser:
            case QueryKill:
                return;
            case UserIsEnabled:
                o = new EnabledOptions((Boolean) theMessage.getObject());
                break;
            case UserIsSuper:
                o = new SuperUserOptions((Boolean) theMessage.getObject());
                break;
            case UserListRoles:
                o = new RoleListingOptions((Collection) theMessage.getObject());
                break;
            case RoleListUser:
                o = new UserListingOptions((Collection) theMessage.getObject());
                break;
            case PermListRole:
                o = new PermissionListingOptions((Collection) theMessage.getObject());
                break;
            case PermListUsers:
                o = new PermissionListingOptions((Collection) theMessage.getObject());
                break;
            case PermListUserEff:
                o = new PermissionListingOptions((Collection) theMessage.getObject());
                break;
            case QueryList:
                o = new QueryListingOptions((Collection<QueryInfo>) theMessage.getObject());
                break;
            case QueryGet:
                o = new QueryInfoOptions((QueryInfo) theMessage.getObject());
                break;
            case StoredQueryGet:
                o = new StoredQueryOptions((StoredQuery) theMessage.getObject());
                break;
            case StoredQueryList:
                o = new StoredQueriesOptions((Collection<StoredQuery>) theMessage.getObject());
                break;
        }

        // Reached for admin types that no case above handles.
        if (o == null) {
            throw new EncodingException("Could not encode object.");
        }

        ResponseBodyEncoders.JSON_API.encode(o, MediaTypes.JSON, theOutput);
    }

    /**
     * Builds the one-field object used for string results, the same layout that the module's
     * nested string encoder writes.
     */
    private JsonObject message(String theMessage) {
        JsonObject aObj = new JsonObject();
        aObj.addProperty("message", theMessage);
        return aObj;
    }
}
