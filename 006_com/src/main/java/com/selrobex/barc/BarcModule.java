/*
 * Guice module that wires the BARC codec pieces. It registers the protobuf RDF formats and binds
 * ExtensionRegistry. It adds two packet codecs, two message-type decoders and two payload decoders
 * to Guice set bindings. It also installs an assisted factory that builds MessageStream instances.
 */
package com.selrobex.barc;

import com.selrobex.barc.message.BlockingDequeMessageStream;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.message.MessageStreamFactory;
import com.selrobex.barc.rdf.rio.ProtobufRDFFormat;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.google.protobuf.ExtensionRegistry;

public final class BarcModule extends AbstractModule {

    @Override
    protected void configure() {
        // Runs as a static side effect on every configure call, before any binding is made.
        ProtobufRDFFormat.registerFormats();
        // The provider is unscoped, so each injection point receives a new, empty
        // ExtensionRegistry.
        bind(ExtensionRegistry.class).toProvider(new Provider<ExtensionRegistry>() {
            @Override
            public ExtensionRegistry get() {
                return ExtensionRegistry.newInstance();
            }
        });
        // Each newSetBinder call for the same type adds to one shared Set<PacketDatatypeCodec>;
        // the same holds for the MessageTypeDecoder and PayloadDecoder sets below.
        Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class).addBinding().to(BarcPacketCodec.class);
        Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class).addBinding().to(BigPacketCodec.class);

        Multibinder.newSetBinder(binder(), MessageTypeDecoder.class).addBinding().to(RDFTypesMessageTypeDecoder.class);
        Multibinder.newSetBinder(binder(), MessageTypeDecoder.class).addBinding().to(PrimitiveTypeDecoder.class);

        Multibinder.newSetBinder(binder(), PayloadDecoder.class).addBinding().to(BarcPayloadDecoder.class);
        Multibinder.newSetBinder(binder(), PayloadDecoder.class).addBinding().to(BigPacketPayloadDecoder.class);

        // Guice generates MessageStreamFactory, and every MessageStream it creates is a
        // BlockingDequeMessageStream.
        install(new FactoryModuleBuilder()
                .implement(MessageStream.class, BlockingDequeMessageStream.class)
                .build(MessageStreamFactory.class));

    }

    /**
     * Maps integer message types inside PrimitiveTypes.VALUE_RANGE to PrimitiveTypes values.
     */
    private static final class PrimitiveTypeDecoder implements MessageTypeDecoder {
        @Override
        public boolean canDecode(final int theMessageType) {
            return PrimitiveTypes.VALUE_RANGE.contains(theMessageType);
        }

        @Override
        public MessageType decode(final int theValue) throws DecodingException {
            // The range check is repeated here, so an out-of-range value fails with
            // DecodingException instead of reaching valueOf.
            if (canDecode(theValue)) {
                return PrimitiveTypes.valueOf(theValue);
            } else {
                throw new DecodingException("Unsupported datatype: " + theValue);
            }
        }
    }

}
