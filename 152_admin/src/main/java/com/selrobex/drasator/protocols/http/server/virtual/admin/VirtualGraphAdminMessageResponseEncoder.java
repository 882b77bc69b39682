/*
 * Turns virtual graph admin result messages into HTTP responses. canEncode accepts only messages
 * whose type is a VirtualGraphPacketType, and encode rejects anything else before switching on
 * that type. Add, Update and Remove set only a status. Mappings is handed to the statement-source
 * encoder. List and Options are wrapped in a JSON options object and written through the JSON API
 * encoder.
 */
package com.selrobex.drasator.protocols.http.server.virtual.admin;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.selrobex.drasator.protocols.http.shared.virtual.VirtualGraphJsonOptions;
import com.selrobex.drasator.protocols.virtual.VirtualGraphPacketType;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class VirtualGraphAdminMessageResponseEncoder implements MessageResponseBodyEncoder {
    @Override
    public boolean canEncode(Message theObject) {
        return VirtualGraphPacketType.contains(theObject.getMessageType());
    }

    @Override
    public void encode(Message theMessage, HttpOutputStream theOutput) throws EncodingException, IOException {
        if (!canEncode(theMessage)) {
            throw new EncodingException("Unsupported message for encoding: " + theMessage);
        }
        
        VirtualGraphPacketType packetType = (VirtualGraphPacketType) theMessage.getMessageType();
        
        JsonOptionsObject jsonObject = null;
        
        switch (packetType) {
        	case Add:
        		theOutput.setStatus(HttpResponseStatus.CREATED);
        		// Returning here skips the JSON write at the end, so these replies carry only a
        		// status.
        		return;
        	case Update:
        	case Remove:
        		theOutput.setStatus(HttpResponseStatus.OK);
        		return;
        	case List:
        		jsonObject = VirtualGraphJsonOptions.list((Collection<String>) theMessage.getObject());
	            break;
        	case Options:
        		// The message object is a flat list of alternating keys and values, which is
        		// turned into Properties first.
        		jsonObject = VirtualGraphJsonOptions.options(getPropertiesFrom((List<String>) theMessage.getObject()));
        		break;
        	case Mappings:
        		// The output format comes from the return type recorded in the message context.
        		ResponseBodyEncoders.STMT_SOURCE.encode(theMessage.getObject(), HTTPConnectionContext.returnType(theMessage.getContext()), theOutput);
        		return;
		default:			
        }
        
        // jsonObject is still null for any packet type without a case, so such types fail here.
        if(jsonObject == null) {
        	throw new EncodingException("Could not encode object.");
        }
        
        ResponseBodyEncoders.JSON_API.encode(jsonObject, MediaTypes.JSON, theOutput);
    }
    
    /**
     * Key-value pairs in a list (testOption -> testValue) to their {@link Properties} representation.
     */
    private Properties getPropertiesFrom(final List<String> thePropertyList) {
    	Properties properties = new Properties();
    	
    	// Steps two at a time, with index i as the key and i + 1 as its value, so [a, 1, b, 2]
    	// gives a=1 and b=2. A repeated key keeps its last value, and the list must have an even
    	// length.
    	for(int i = 0; i < thePropertyList.size(); i += 2) {
    		properties.setProperty(thePropertyList.get(i), thePropertyList.get(i + 1));
    	}
    	
    	return properties;
    }
}
