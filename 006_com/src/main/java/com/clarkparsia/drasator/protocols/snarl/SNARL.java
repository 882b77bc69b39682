/*
 * Defines five protobuf extension fields on ConnectionContext: props holding a StringMap, tx
 * holding a UID, index holding a String, and searchable and reasoning holding Booleans. The static
 * initializer builds the FileDescriptor from serialized data together with the Core and Protocol
 * descriptors it depends on. A callback then stores that descriptor and binds each extension to
 * its entry by position. registerAllExtensions hands all five extensions to a registry so that
 * parsing a ConnectionContext can fill them in.
 */
package com.clarkparsia.drasator.protocols.snarl;

public final class SNARL {
  private SNARL() {}
  /**
   * Once these are added, a parse done with this registry reads the extensions as typed values
   * rather than keeping them as unknown fields.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registry.add(props);
    registry.add(tx);
    registry.add(index);
    registry.add(searchable);
    registry.add(reasoning);
  }
  /**
   * This is the number under which props travels on the wire; the constants for tx, index,
   * searchable and reasoning follow as 3 through 6.
   */
  public static final int PROPS_FIELD_NUMBER = 2;
  /**
   * <code>extend .com.clarkparsia.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * connection properties
   * </pre>
   */
  public static final
    com.google.protobuf.GeneratedMessage.GeneratedExtension<
      com.clarkparsia.barc.Protocol.ConnectionContext,
      com.selrobex.common.protobuf.core.Core.StringMap> props = com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        com.selrobex.common.protobuf.core.Core.StringMap.class,
        com.selrobex.common.protobuf.core.Core.StringMap.getDefaultInstance());
  public static final int TX_FIELD_NUMBER = 3;
  /**
   * <code>extend .com.clarkparsia.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * Transaction ID, if this is part of a tx
   * </pre>
   */
  public static final
    com.google.protobuf.GeneratedMessage.GeneratedExtension<
      com.clarkparsia.barc.Protocol.ConnectionContext,
      com.selrobex.common.protobuf.core.Core.UID> tx = com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        com.selrobex.common.protobuf.core.Core.UID.class,
        com.selrobex.common.protobuf.core.Core.UID.getDefaultInstance());
  /**
   * Scalar extensions such as this one pass null where a default instance goes, while the
   * message-typed props and tx pass the default StringMap and UID.
   */
  public static final int INDEX_FIELD_NUMBER = 4;
  /**
   * <code>extend .com.clarkparsia.barc.ConnectionContext { ... }</code>
   */
  public static final
    com.google.protobuf.GeneratedMessage.GeneratedExtension<
      com.clarkparsia.barc.Protocol.ConnectionContext,
      java.lang.String> index = com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        java.lang.String.class,
        null);
  public static final int SEARCHABLE_FIELD_NUMBER = 5;
  /**
   * <code>extend .com.clarkparsia.barc.ConnectionContext { ... }</code>
   */
  public static final
    com.google.protobuf.GeneratedMessage.GeneratedExtension<
      com.clarkparsia.barc.Protocol.ConnectionContext,
      java.lang.Boolean> searchable = com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        java.lang.Boolean.class,
        null);
  public static final int REASONING_FIELD_NUMBER = 6;
  /**
   * <code>extend .com.clarkparsia.barc.ConnectionContext { ... }</code>
   */
  public static final
    com.google.protobuf.GeneratedMessage.GeneratedExtension<
      com.clarkparsia.barc.Protocol.ConnectionContext,
      java.lang.Boolean> reasoning = com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        java.lang.Boolean.class,
        null);

  /**
   * The value is set only by the assigner callback in the static block, which runs when the class
   * is initialized.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    java.lang.String[] descriptorData = {
      "\n\013snarl.proto\022\'com.clarkparsia.drasator.pr" +
      "otocols.snarl\032\ncore.proto\032\017bigpacket.prot" +
      "o:g\n\005props\022\'.com.clarkparsia.barc.Connect" +
      "ionContext\030\002 \002(\0132/.com.selrobex.common" +
      ".protobuf.core.StringMap:^\n\002tx\022\'.com.clar" +
      "kparsia.barc.ConnectionContext\030\003 \001(\0132).co" +
      "m.selrobex.common.protobuf.core.UID:6\n" +
      "\005index\022\'.com.clarkparsia.barc.ConnectionC" +
      "ontext\030\004 \001(\t:B\n\nsearchable\022\'.com.clarkpa" +
      "rsia.barc.ConnectionContext\030\005 \001(\010:\005false" +
      ":A\n\treasoning\022\'.com.clarkparsia.barc.Conn" +
      "ectionContext\030\006 \001(\010:\005falseB\tB\005SNARLH\001"
    };
    // The callback binds extensions by list index 0 to 4. That order has to match the order in
    // which descriptorData declares them, or an extension would pick up another field's number and
    // type.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public com.google.protobuf.ExtensionRegistry assignDescriptors(
            com.google.protobuf.Descriptors.FileDescriptor root) {
          descriptor = root;
          props.internalInit(
              descriptor.getExtensions().get(0));
          tx.internalInit(
              descriptor.getExtensions().get(1));
          index.internalInit(
              descriptor.getExtensions().get(2));
          searchable.internalInit(
              descriptor.getExtensions().get(3));
          reasoning.internalInit(
              descriptor.getExtensions().get(4));
          // Returning null means no extension registry is offered for reparsing the descriptor.
          return null;
        }
      };
    // Passing Core and Protocol descriptors first ensures the types this file refers to,
    // StringMap, UID and ConnectionContext, resolve while it is built.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.selrobex.common.protobuf.core.Core.getDescriptor(),
          com.clarkparsia.barc.Protocol.getDescriptor(),
        }, assigner);
  }
}
