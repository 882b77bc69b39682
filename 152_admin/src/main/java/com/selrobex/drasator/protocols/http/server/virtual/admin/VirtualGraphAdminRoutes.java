/*
 * Declares the REST routes for administering virtual graphs and the decoders that turn their
 * request bodies into message payloads. Each route maps an HTTP method and a path under
 * admin/virtual_graphs to a VirtualGraphPacketType, and the admin response encoder then shapes the
 * reply. Add and update bodies are JSON options, decoded into a three-element list of name, stored
 * properties text and mappings. Remove, options and mappings requests take only the graph name,
 * through the shared name decoder.
 */
package com.selrobex.drasator.protocols.http.server.virtual.admin;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.protocols.http.server.io.AbstractRequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.io.HttpStream;
import com.selrobex.drasator.protocols.http.server.io.HttpStreams;
import com.selrobex.drasator.protocols.http.server.io.RequestBodyDecoders;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.selrobex.drasator.protocols.http.shared.virtual.AddOptions;
import com.selrobex.drasator.protocols.http.shared.virtual.UpdateOptions;
import com.selrobex.drasator.protocols.http.shared.virtual.VirtualAdminProtocolConsts;
import com.selrobex.drasator.protocols.virtual.VirtualGraphPacketType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.StringWriter;

public class VirtualGraphAdminRoutes extends RouteModule implements VirtualAdminProtocolConsts, HTTPProtocolConsts {

    /**
     * Shared by the update decoder and by the remove, options and mappings routes. It is built
     * with the key "name", matching the var("name") path segment.
     */
    private static RequestBodyDecoders.StringRequestBodyDecoder graphNameDecoder = new RequestBodyDecoders.StringRequestBodyDecoder("name");
    
    @Override
    protected Iterable<HttpRoute> routes() {
        // Listing has type None and no decoder because it needs no input. Update, delete, options
        // and mappings address the graph by the name path variable, while add takes the name from
        // its JSON body. Only mappings produces RDF, which matches the statement-source encoding
        // of Mappings replies.
        return ImmutableSet.<HttpRoute>builder()
                .add(HttpRoute.get(path("admin", "virtual_graphs"))
                        .message(VirtualGraphPacketType.List)
                        .type(PrimitiveTypes.None)
                        .producesJSON()
                        .build()
                )
                .add(HttpRoute.post(path("admin", "virtual_graphs"))
			                    .message(VirtualGraphPacketType.Add)
			                    .type(VirtualGraphPacketType.Add)
			                    .decoder(new VirtualGraphAddRequestDecoder())
			                    .build()
		     )
		     
		     .add(HttpRoute.put(path("admin", "virtual_graphs", var("name")))          
			                    .message(VirtualGraphPacketType.Update)
			                    .type(VirtualGraphPacketType.Update)
			                    .decoder(new VirtualGraphUpdateRequestDecoder())
			                    .build()
			 )
			 
			 .add(HttpRoute.delete(path("admin", "virtual_graphs", var("name")))          
			                    .message(VirtualGraphPacketType.Remove)
			                    .type(VirtualGraphPacketType.Remove)
			                    .decoder(graphNameDecoder)
			                    .build()
			  )
			  
			  .add(HttpRoute.get(path("admin", "virtual_graphs", var("name"), "options"))
			                    .message(VirtualGraphPacketType.Options)
			                    .type(VirtualGraphPacketType.Options)
			                    .decoder(graphNameDecoder)
			                    .producesJSON()
			                    .build()
              )
               
              .add(HttpRoute.get(path("admin", "virtual_graphs", var("name"), "mappings"))
                            .message(VirtualGraphPacketType.Mappings)
                            .type(VirtualGraphPacketType.Mappings)
                            .decoder(graphNameDecoder)
                            .producesRDF()
                            .build())
                 
              .build();
    }
    
    /**
     * Builds the Update payload: the JSON body gives the properties and mappings, while the name
     * comes from graphNameDecoder rather than from the body.
     */
    private static final class VirtualGraphUpdateRequestDecoder extends AbstractRequestBodyDecoder {
    	@Override
    	protected Object _decode(SPECMessageContext theContext,
    			HttpStream theStream) throws DecodingException {
    		try {
    			String name, options, mappings;
    			
    			// The body must be JSON that maps onto UpdateOptions.
    			JsonSerializableOptions<UpdateOptions> optionsBox = new JsonSerializableOptions<UpdateOptions>(HttpStreams.readString(theStream), UpdateOptions.class);
    			UpdateOptions updateOptions = optionsBox.getObject();
    			
    			name = graphNameDecoder.decode(theContext, theStream).toString();
    			
    			StringWriter writer = new StringWriter();
    			// Properties.store writes key=value lines, and the empty comment argument still
    			// adds a comment line, so options holds properties-file text, not JSON.
    			updateOptions.getProperties().store(writer, "");
    			options = writer.toString();
    			
    			mappings = updateOptions.getMappings();
    			
    			// The order is name, options, mappings, the same as in the add decoder.
    			// ImmutableList rejects nulls, so a missing name or missing mappings throws a
    			// NullPointerException here.
    			return ImmutableList.builder().add(name).add(options).add(mappings).build();
    		} catch (IOException ioe) {
    			// I/O failures while reading the body or storing the properties surface as a
    			// DecodingException.
    			throw new DecodingException(ioe);
    		}
    	}
    }
    
    /**
     * Produces the same payload as the update decoder, but reads the graph name from the JSON
     * body, since the POST path has no name variable.
     */
    private static final class VirtualGraphAddRequestDecoder extends AbstractRequestBodyDecoder {
    	@Override
    	protected Object _decode(SPECMessageContext theContext, HttpStream theStream)
    			throws DecodingException {
    		try {
    			
    			JsonSerializableOptions<AddOptions> optionsBox = new JsonSerializableOptions<AddOptions>(HttpStreams.readString(theStream), AddOptions.class);
    			AddOptions addOptions = optionsBox.getObject();
    			
    			String name = addOptions.getName();
    			String options, mappings;
    			
    			StringWriter writer = new StringWriter();
    			// Uses the same properties-file text as update, so both payloads can be read the
    			// same way.
    			addOptions.getProperties().store(writer, "");
    			options = writer.toString();
    			
    			mappings = addOptions.getMappings();
    			
    			return ImmutableList.builder().add(name).add(options).add(mappings).build();
    		} catch (IOException ioe) {
    			throw new DecodingException(ioe);
    		}
    	}
    }
}
