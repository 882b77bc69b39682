/*
 * Defines four protocol-buffer messages on the protobuf Java runtime. A list message holds proof
 * nodes. A node is recursive: child nodes, an optional alternate node, an optional expression, a
 * required status and graph resources. The expression wraps one required graph, and a request
 * message carries a required kind, limits, flags and graph resources. Each message is parsed by a
 * private constructor reading tags from a CodedInputStream, keeps field presence in bit masks,
 * caches its size and initialization check, and is created or edited through a nested Builder. The
 * static block at the end builds the descriptor that every getDescriptor and reflection accessor
 * reads.
 */
package com.selrobex.drasator.protocols.snarl.reasoning;

import com.selrobex.barc.rdf.BARC;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

/**
 * Holds only static members: the message classes, their read-only interfaces and the descriptor
 * slots they share. The private constructor blocks instances, so the class serves purely as the
 * outer scope for the nested types.
 */
public final class ProofProtocol {

    private ProofProtocol() {
	}
	
	/**
	 * Adds nothing to the registry, as none of the classes here declares an extension field.
	 * Callers can still pass a registry to it and get the same result as not calling it.
	 */
	public static void registerAllExtensions(ExtensionRegistry registry) {
	}

	/**
	 * An ordered, possibly empty list of proof nodes stored as field 1. It has no required field
	 * of its own, so it counts as initialized exactly when every contained proof does.
	 */
	public static final class ProofList extends GeneratedMessage implements ProofListOrBuilder {
	    // Use ProofList.newBuilder() to construct.
	    private ProofList(GeneratedMessage.Builder<?> builder) {
	      super(builder);
	      // Takes the builder's unknown fields, so tags this class does not recognise survive a
	      // parse, rebuild and write cycle instead of being dropped.
	      this.unknownFields = builder.getUnknownFields();
	    }
	    /**
	     * Used only by the static block to create the default instance. It leaves proofs_ unset,
	     * so initFields must run straight after this constructor before the instance is read.
	     */
	    private ProofList(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }
	    
	    private static final ProofList defaultInstance;
	    /**
	     * The shared empty instance. Merge methods compare against it by identity to skip work,
	     * and unset message-typed fields elsewhere point at a default instance like this one
	     * instead of holding null.
	     */
	    public static ProofList getDefaultInstance() {
	      return defaultInstance;
	    }
	    
	    public ProofList getDefaultInstanceForType() {
	      return defaultInstance;
	    }
	    
	    private final UnknownFieldSet unknownFields;
	    @Override
	    public final UnknownFieldSet getUnknownFields() {
	      return this.unknownFields;
	    }
	    /**
	     * Reads tags until readTag returns 0 at the end of input, or until parseUnknownField
	     * reports an end-group tag. A tag packs field number and wire type as number*8+type, so
	     * case 10 is field 1 sent length-delimited (1*8+2). Every other tag is stored in the
	     * unknown-field set rather than rejected.
	     */
	    private ProofList(
	        CodedInputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws InvalidProtocolBufferException {
	      initFields();
	      // Local flag 0x01 records that proofs_ has been swapped from the shared empty list to
	      // this parse's own ArrayList. The flag tells the finally block whether there is a list
	      // to freeze.
	      int mutable_bitField0_ = 0;
	      UnknownFieldSet.Builder unknownFields =
	          UnknownFieldSet.newBuilder();
	      try {
	        boolean done = false;
	        while (!done) {
	          int tag = input.readTag();
	          switch (tag) {
	            case 0:
	              done = true;
	              break;
	            default: {
	              if (!parseUnknownField(input, unknownFields,
	                                     extensionRegistry, tag)) {
	                done = true;
	              }
	              break;
	            }
	            case 10: {
	              // The list is allocated on the first element only. A message with no proofs
	              // therefore keeps the shared empty list that initFields stored.
	              if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
	                proofs_ = new java.util.ArrayList<Proof>();
	                mutable_bitField0_ |= 0x00000001;
	              }
	              // readMessage reads a length prefix, limits Proof.PARSER to that many bytes, and
	              // counts the nesting level against the input's recursion limit. Deep proof trees
	              // therefore stop at that limit instead of exhausting the stack.
	              proofs_.add(input.readMessage(Proof.PARSER, extensionRegistry));
	              break;
	            }
	          }
	        }
	      } catch (InvalidProtocolBufferException e) {
	        // Attaches the half-built message to the exception. Builder.mergeFrom can then still
	        // merge the proofs read before the fault.
	        throw e.setUnfinishedMessage(this);
	      } catch (java.io.IOException e) {
	        // Plain I/O errors are rewrapped, so this constructor only ever fails with
	        // InvalidProtocolBufferException carrying the partial message.
	        throw new InvalidProtocolBufferException(
	            e.getMessage()).setUnfinishedMessage(this);
	      } finally {
	        // Runs on success and on failure alike. It freezes the list and builds the unknown
	        // fields, so even the partial message handed out with an exception cannot be changed
	        // afterwards.
	        if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
	          proofs_ = java.util.Collections.unmodifiableList(proofs_);
	        }
	        this.unknownFields = unknownFields.build();
	        makeExtensionsImmutable();
	      }
	    }
	    public static final com.google.protobuf.Descriptors.Descriptor
	        getDescriptor() {
	      // Reading this field of the outer class triggers its static initializer. That
	      // initializer fills the slot from the built file descriptor before the value is
	      // returned.
	      return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ProofList_descriptor;
	    }

	    protected FieldAccessorTable internalGetFieldAccessorTable() {
	      // Binds the reflection accessors on first use. The camel-case name given in the static
	      // block ("Proofs") is what lets the table find getProofsList and the builder's methods.
	      return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ProofList_fieldAccessorTable
	          .ensureFieldAccessorsInitialized(
	              ProofList.class, Builder.class);
	    }
	    
	    /**
	     * Every parseFrom overload below goes through this parser. parsePartialFrom only runs the
	     * parsing constructor; the library's parseFrom then rejects any result whose isInitialized
	     * returns false.
	     */
	    public static Parser<ProofList> PARSER =
	        new AbstractParser<ProofList>() {
	      public ProofList parsePartialFrom(
	          CodedInputStream input,
	          ExtensionRegistryLite extensionRegistry)
	          throws InvalidProtocolBufferException {
	        return new ProofList(input, extensionRegistry);
	      }
	    };
	    
	    @Override
	    public Parser<ProofList> getParserForType() {
	      return PARSER;
	    }
	    
	    // repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof proofs = 1;
	    public static final int PROOFS_FIELD_NUMBER = 1;
	    /**
	     * Never null after construction. initFields, parsing and building each leave either the
	     * shared empty list or an unmodifiable list here, so the getters below return it without
	     * copying.
	     */
	    private java.util.List<Proof> proofs_;
	    /**
	     * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof proofs = 1;</code>
	     */
	    public java.util.List<Proof> getProofsList() {
	      // Returns the stored list itself rather than a copy. It cannot be used to change this
	      // message, because parsing and buildPartial both wrap it unmodifiable.
	      return proofs_;
	    }
	    /**
	     * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof proofs = 1;</code>
	     */
	    public java.util.List<? extends ProofOrBuilder>
	        getProofsOrBuilderList() {
	      return proofs_;
	    }
	    /**
	     * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof proofs = 1;</code>
	     */
	    public int getProofsCount() {
	      return proofs_.size();
	    }
	    /**
	     * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof proofs = 1;</code>
	     */
	    public Proof getProofs(int index) {
	      // Throws IndexOutOfBoundsException for any index outside 0..getProofsCount()-1. No
	      // default value is returned for a missing entry.
	      return proofs_.get(index);
	    }
	    /**
	     * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof proofs = 1;</code>
	     */
	    public ProofOrBuilder getProofsOrBuilder(
	        int index) {
	      return proofs_.get(index);
	    }
	    
	    private void initFields() {
	      proofs_ = java.util.Collections.emptyList();
	    }
	    /**
	     * Caches the isInitialized result: -1 means not yet computed, 0 false, 1 true. Caching is
	     * sound because the message cannot change after it is constructed.
	     */
	    private byte memoizedIsInitialized = -1;
	    public final boolean isInitialized() {
	      byte isInitialized = memoizedIsInitialized;
	      if (isInitialized != -1) return isInitialized == 1;
	      
	      // Since ProofList has no required field, the result is false only when some nested
	      // proof, or something below it, lacks a required value. An empty list gives true.
	      for (int i = 0; i < getProofsCount(); i++) {
	        if (!getProofs(i).isInitialized()) {
	          memoizedIsInitialized = 0;
	          return false;
	        }
	      }
	      memoizedIsInitialized = 1;
	      return true;
	    }
	    
	    public void writeTo(CodedOutputStream output)
	                        throws java.io.IOException {
	      // Called first so that this message's size, and through computeMessageSize each nested
	      // proof's size, is cached. writeMessage then reuses those cached sizes for the length
	      // prefixes instead of recomputing whole subtrees while writing.
	      getSerializedSize();
	      for (int i = 0; i < proofs_.size(); i++) {
	        // Proofs are written as field 1 in list order, so parsing the bytes back yields the
	        // same order.
	        output.writeMessage(1, proofs_.get(i));
	      }
	      // Unknown fields are written after the known ones, so values kept from an earlier parse
	      // are passed on unchanged.
	      getUnknownFields().writeTo(output);
	    }
	    
	    private int memoizedSerializedSize = -1;
	    public int getSerializedSize() {
	      int size = memoizedSerializedSize;
	      if (size != -1) return size;
	    
	      size = 0;
	      // Each element costs one tag byte, a varint length and its body. Example: proofs of 10
	      // and 200 bytes give (1+1+10) + (1+2+200) = 215, because 200 needs a two-byte length
	      // varint. The unknown fields then add their own size.
	      for (int i = 0; i < proofs_.size(); i++) {
	        size += CodedOutputStream.computeMessageSize(1, proofs_.get(i));
	      }
	      size += getUnknownFields().getSerializedSize();
	      // Stored without any invalidation, since no field of this message changes after
	      // construction.
	      memoizedSerializedSize = size;
	      return size;
	    }
	    
	    private static final long serialVersionUID = 0L;
	    @Override
	    protected Object writeReplace() throws java.io.ObjectStreamException {
	      // Java serialization is handed to the base class's replacement object rather than to
	      // these fields. serialVersionUID stays 0 for that reason.
	      return super.writeReplace();
	    }
	    
	    public static ProofList parseFrom(
	        ByteString data)
	        throws InvalidProtocolBufferException {
	      // The byte-based overloads throw InvalidProtocolBufferException on malformed input, or
	      // when a proof anywhere in the tree lacks its required status. The stream-based
	      // overloads can also throw IOException.
	      return PARSER.parseFrom(data);
	    }
	    public static ProofList parseFrom(
	        ByteString data,
	        ExtensionRegistryLite extensionRegistry)
	        throws InvalidProtocolBufferException {
	      return PARSER.parseFrom(data, extensionRegistry);
	    }
	    public static ProofList parseFrom(byte[] data)
	        throws InvalidProtocolBufferException {
	      return PARSER.parseFrom(data);
	    }
	    public static ProofList parseFrom(
	        byte[] data,
	        ExtensionRegistryLite extensionRegistry)
	        throws InvalidProtocolBufferException {
	      return PARSER.parseFrom(data, extensionRegistry);
	    }
	    public static ProofList parseFrom(java.io.InputStream input)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input);
	    }
	    public static ProofList parseFrom(
	        java.io.InputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input, extensionRegistry);
	    }
	    public static ProofList parseDelimitedFrom(java.io.InputStream input)
	        throws java.io.IOException {
	      // Reads a varint length first and then exactly that many bytes, so several messages can
	      // be read one after another from one stream. At a clean end of stream it returns null
	      // rather than throwing.
	      return PARSER.parseDelimitedFrom(input);
	    }
	    public static ProofList parseDelimitedFrom(
	        java.io.InputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws java.io.IOException {
	      return PARSER.parseDelimitedFrom(input, extensionRegistry);
	    }
	    public static ProofList parseFrom(
	        CodedInputStream input)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input);
	    }
	    public static ProofList parseFrom(
	        CodedInputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input, extensionRegistry);
	    }
	    
	    public static Builder newBuilder() { return Builder.create(); }
	    public Builder newBuilderForType() { return newBuilder(); }
	    public static Builder newBuilder(ProofList prototype) {
	      // Merges the prototype into an empty builder. Its proof list is shared with the
	      // prototype by reference until the builder first edits it.
	      return newBuilder().mergeFrom(prototype);
	    }
	    public Builder toBuilder() { return newBuilder(this); }
	    
	    @Override
	    protected Builder newBuilderForType(
	        BuilderParent parent) {
	      // Used when this message is edited as a nested field of another builder. The parent link
	      // lets this builder's onChanged tell the parent it needs rebuilding.
	      Builder builder = new Builder(parent);
	      return builder;
	    }
	    /**
	     * Holds the proofs either as a plain list (proofs_) or, once a nested builder has been
	     * requested, inside proofsBuilder_. Only one of the two is in use at a time, and every
	     * accessor checks proofsBuilder_ first to decide which.
	     */
	    public static final class Builder extends
	        GeneratedMessage.Builder<Builder>
	       implements ProofListOrBuilder {
	      public static final com.google.protobuf.Descriptors.Descriptor
	          getDescriptor() {
	        return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ProofList_descriptor;
	      }
	      
	      protected FieldAccessorTable internalGetFieldAccessorTable() {
	        return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ProofList_fieldAccessorTable
	            .ensureFieldAccessorsInitialized(
	                ProofList.class, Builder.class);
	      }
	      
	      // Construct using ProofProtocol.ProofList.newBuilder()
	      private Builder() {
	        maybeForceBuilderInitialization();
	      }
	      
	      private Builder(
	          BuilderParent parent) {
	        super(parent);
	        maybeForceBuilderInitialization();
	      }
	      /**
	       * With the library's alwaysUseFieldBuilders switch on, the field builder is created at
	       * once. Otherwise it appears only when getProofsBuilder, addProofsBuilder or
	       * getProofsBuilderList is first called.
	       */
	      private void maybeForceBuilderInitialization() {
	        if (GeneratedMessage.alwaysUseFieldBuilders) {
	          getProofsFieldBuilder();
	        }
	      }
	      private static Builder create() {
	        return new Builder();
	      }
	      
	      /**
	       * Resets to an empty list. A field builder that is already in place is emptied but kept
	       * rather than swapped back to a plain list.
	       */
	      public Builder clear() {
	        super.clear();
	        if (proofsBuilder_ == null) {
	          proofs_ = java.util.Collections.emptyList();
	          bitField0_ = (bitField0_ & ~0x00000001);
	        } else {
	          proofsBuilder_.clear();
	        }
	        return this;
	      }
	      
	      public Builder clone() {
	        // Goes through buildPartial, so a clone can be made even when proofs below lack
	        // required fields. buildPartial also wraps this builder's list and clears its mutable
	        // bit, so the next edit here copies the list instead of changing the clone's.
	        return create().mergeFrom(buildPartial());
	      }
	      
	      public com.google.protobuf.Descriptors.Descriptor
	          getDescriptorForType() {
	        return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ProofList_descriptor;
	      }
	      
	      public ProofList getDefaultInstanceForType() {
	        return ProofList.getDefaultInstance();
	      }
	      
	      public ProofList build() {
	        ProofList result = buildPartial();
	        // Unlike buildPartial, refuses a result in which any nested proof lacks a required
	        // value. It throws the library's UninitializedMessageException.
	        if (!result.isInitialized()) {
	          throw newUninitializedMessageException(result);
	        }
	        return result;
	      }
	      
	      public ProofList buildPartial() {
	        ProofList result = new ProofList(this);
	        int from_bitField0_ = bitField0_;
	        if (proofsBuilder_ == null) {
	          // Hands the list to the message without copying it. The list is wrapped unmodifiable
	          // and the mutable bit cleared, so a later add on this builder goes through
	          // ensureProofsIsMutable and copies first, leaving the built message untouched.
	          if (((bitField0_ & 0x00000001) == 0x00000001)) {
	            proofs_ = java.util.Collections.unmodifiableList(proofs_);
	            bitField0_ = (bitField0_ & ~0x00000001);
	          }
	          result.proofs_ = proofs_;
	        } else {
	          result.proofs_ = proofsBuilder_.build();
	        }
	        // Records that the current state has been built, so the next edit notifies a parent
	        // builder again.
	        onBuilt();
	        return result;
	      }
	      
	      public Builder mergeFrom(com.google.protobuf.Message other) {
	        // Uses the typed merge when the argument is a ProofList. Any other message type goes
	        // to the base class's reflection-based merge, which requires a matching descriptor.
	        if (other instanceof ProofList) {
	          return mergeFrom((ProofList)other);
	        } else {
	          super.mergeFrom(other);
	          return this;
	        }
	      }
	      
	      public Builder mergeFrom(ProofList other) {
	        // Merging the shared default instance changes nothing, so the method returns at once.
	        // The test is by identity; an equal but separate empty message still runs through the
	        // steps below.
	        if (other == ProofList.getDefaultInstance()) return this;
	        if (proofsBuilder_ == null) {
	          if (!other.proofs_.isEmpty()) {
	            // When this builder holds no proofs, it adopts the other message's list by
	            // reference and clears the mutable bit. Example: merging a 3-proof message into an
	            // empty builder stores that same list; merging 2 more then copies into a new
	            // ArrayList of 5.
	            if (proofs_.isEmpty()) {
	              proofs_ = other.proofs_;
	              bitField0_ = (bitField0_ & ~0x00000001);
	            } else {
	              ensureProofsIsMutable();
	              proofs_.addAll(other.proofs_);
	            }
	            onChanged();
	          }
	        } else {
	          if (!other.proofs_.isEmpty()) {
	            // An empty field builder is disposed of, so the other list can be adopted by
	            // reference as on the plain path. The field builder is recreated straight away
	            // only when alwaysUseFieldBuilders is on.
	            if (proofsBuilder_.isEmpty()) {
	              proofsBuilder_.dispose();
	              proofsBuilder_ = null;
	              proofs_ = other.proofs_;
	              bitField0_ = (bitField0_ & ~0x00000001);
	              proofsBuilder_ = 
	                GeneratedMessage.alwaysUseFieldBuilders ?
	                   getProofsFieldBuilder() : null;
	            } else {
	              // Otherwise the incoming proofs are appended after the existing ones, in their
	              // order.
	              proofsBuilder_.addAllMessages(other.proofs_);
	            }
	          }
	        }
	        // Unknown fields are merged as well, so retained fields from either side reach the
	        // next build.
	        this.mergeUnknownFields(other.getUnknownFields());
	        return this;
	      }
	      
	      public final boolean isInitialized() {
	        // Computed afresh on every call with no cache, because the builder can change between
	        // calls.
	        for (int i = 0; i < getProofsCount(); i++) {
	          if (!getProofs(i).isInitialized()) {
	            
	            return false;
	          }
	        }
	        return true;
	      }
	      
	      public Builder mergeFrom(
	          CodedInputStream input,
	          ExtensionRegistryLite extensionRegistry)
	          throws java.io.IOException {
	        ProofList parsedMessage = null;
	        try {
	          // Parses a complete message first and merges it in the finally block. On a parse
	          // error, the fields read before the fault are still merged before the exception is
	          // rethrown. parsePartialFrom skips the required-field check; build applies it later.
	          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
	        } catch (InvalidProtocolBufferException e) {
	          parsedMessage = (ProofList) e.getUnfinishedMessage();
	          throw e;
	        } finally {
	          if (parsedMessage != null) {
	            mergeFrom(parsedMessage);
	          }
	        }
	        return this;
	      }
	      /**
	       * Only bit 0x01 is used. It says proofs_ is this builder's own ArrayList and may be
	       * changed in place.
	       */
	      private int bitField0_;
	      
	      // repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof proofs = 1;
	      private java.util.List<Proof> proofs_ =
	        java.util.Collections.emptyList();
	      /**
	       * Copy-on-write guard. While the bit is clear, proofs_ may be the shared empty list or a
	       * list owned by a built or merged message, so it is copied into a fresh ArrayList before
	       * any in-place change.
	       */
	      private void ensureProofsIsMutable() {
	        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
	          proofs_ = new java.util.ArrayList<Proof>(proofs_);
	          bitField0_ |= 0x00000001;
	         }
	      }
	      
	      /**
	       * Null until first requested. Once created, it owns the elements and proofs_ is set to
	       * null.
	       */
	      private RepeatedFieldBuilder<
	          Proof, Proof.Builder, ProofOrBuilder> proofsBuilder_;
	      
	      @Override
	      public java.util.List<Proof> getProofsList() {
	        if (proofsBuilder_ == null) {
	          // Wraps the list on each call so callers cannot edit it directly. The view follows
	          // later in-place edits until ensureProofsIsMutable swaps in a new list.
	          return java.util.Collections.unmodifiableList(proofs_);
	        } else {
	          return proofsBuilder_.getMessageList();
	        }
	      }
	      @Override
	      public int getProofsCount() {
	        if (proofsBuilder_ == null) {
	          return proofs_.size();
	        } else {
	          return proofsBuilder_.getCount();
	        }
	      }
	      @Override
	      public Proof getProofs(int index) {
	        if (proofsBuilder_ == null) {
	          return proofs_.get(index);
	        } else {
	          return proofsBuilder_.getMessage(index);
	        }
	      }
	      public Builder setProofs(
	          int index, Proof value) {
	        if (proofsBuilder_ == null) {
	          // Null is refused on the plain-list path before anything is copied or changed.
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          ensureProofsIsMutable();
	          // list.set throws IndexOutOfBoundsException outside 0..count-1. A set never grows
	          // the list.
	          proofs_.set(index, value);
	          onChanged();
	        } else {
	          proofsBuilder_.setMessage(index, value);
	        }
	        return this;
	      }
	      public Builder setProofs(
	          int index, Proof.Builder builderForValue) {
	        if (proofsBuilder_ == null) {
	          ensureProofsIsMutable();
	          // The given Proof.Builder is built immediately, so later edits to it do not reach
	          // this list. Building also throws if that proof has no status.
	          proofs_.set(index, builderForValue.build());
	          onChanged();
	        } else {
	          proofsBuilder_.setMessage(index, builderForValue.build());
	        }
	        return this;
	      }
	      public Builder addProofs(Proof value) {
	        if (proofsBuilder_ == null) {
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          ensureProofsIsMutable();
	          // Appends at the end. List order is kept on the wire and when parsed back.
	          proofs_.add(value);
	          onChanged();
	        } else {
	          proofsBuilder_.addMessage(value);
	        }
	        return this;
	      }
	      public Builder addProofs(
	          int index, Proof value) {
	        if (proofsBuilder_ == null) {
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          ensureProofsIsMutable();
	          // Inserts at index and shifts later proofs to the right. An index equal to the
	          // current count appends.
	          proofs_.add(index, value);
	          onChanged();
	        } else {
	          proofsBuilder_.addMessage(index, value);
	        }
	        return this;
	      }
	      public Builder addProofs(
	          Proof.Builder builderForValue) {
	        if (proofsBuilder_ == null) {
	          ensureProofsIsMutable();
	          proofs_.add(builderForValue.build());
	          onChanged();
	        } else {
	          proofsBuilder_.addMessage(builderForValue.build());
	        }
	        return this;
	      }
	      public Builder addProofs(
	          int index, Proof.Builder builderForValue) {
	        if (proofsBuilder_ == null) {
	          ensureProofsIsMutable();
	          proofs_.add(index, builderForValue.build());
	          onChanged();
	        } else {
	          proofsBuilder_.addMessage(index, builderForValue.build());
	        }
	        return this;
	      }
	      public Builder addAllProofs(
	          Iterable<? extends Proof> values) {
	        if (proofsBuilder_ == null) {
	          ensureProofsIsMutable();
	          // Uses the library helper that appends each value to proofs_ in iteration order. The
	          // list was made privately owned just before, so the helper may change it in place.
	          super.addAll(values, proofs_);
	          onChanged();
	        } else {
	          proofsBuilder_.addAllMessages(values);
	        }
	        return this;
	      }
	      public Builder clearProofs() {
	        if (proofsBuilder_ == null) {
	          // Switches back to the shared empty list instead of clearing in place, because the
	          // current list may belong to a built message.
	          proofs_ = java.util.Collections.emptyList();
	          bitField0_ = (bitField0_ & ~0x00000001);
	          onChanged();
	        } else {
	          proofsBuilder_.clear();
	        }
	        return this;
	      }
	      public Builder removeProofs(int index) {
	        if (proofsBuilder_ == null) {
	          ensureProofsIsMutable();
	          // Removes one proof and shifts later ones to the left. Any index outside 0..count-1
	          // throws.
	          proofs_.remove(index);
	          onChanged();
	        } else {
	          proofsBuilder_.remove(index);
	        }
	        return this;
	      }
	      public Proof.Builder getProofsBuilder(
	          int index) {
	        // Switches this builder to field-builder mode for good, then returns a nested builder.
	        // That nested builder's edits appear in the next build of this list.
	        return getProofsFieldBuilder().getBuilder(index);
	      }
	      @Override
	      public ProofOrBuilder getProofsOrBuilder(
	          int index) {
	        if (proofsBuilder_ == null) {
	          return proofs_.get(index);  } else {
	          return proofsBuilder_.getMessageOrBuilder(index);
	        }
	      }
	      @Override
	      public java.util.List<? extends ProofOrBuilder>
	           getProofsOrBuilderList() {
	        if (proofsBuilder_ != null) {
	          return proofsBuilder_.getMessageOrBuilderList();
	        } else {
	          return java.util.Collections.unmodifiableList(proofs_);
	        }
	      }
	      public Proof.Builder addProofsBuilder() {
	        // Appends a default proof and returns its builder. The new entry has no status yet, so
	        // build fails until the caller sets one.
	        return getProofsFieldBuilder().addBuilder(
	            Proof.getDefaultInstance());
	      }
	      public Proof.Builder addProofsBuilder(
	          int index) {
	        return getProofsFieldBuilder().addBuilder(
	            index, Proof.getDefaultInstance());
	      }
	      public java.util.List<Proof.Builder>
	           getProofsBuilderList() {
	        return getProofsFieldBuilder().getBuilderList();
	      }
	      private RepeatedFieldBuilder<
	          Proof, Proof.Builder, ProofOrBuilder>
	          getProofsFieldBuilder() {
	        if (proofsBuilder_ == null) {
	          // Moves the current list into a new RepeatedFieldBuilder and passes whether the list
	          // is privately owned, so the field builder knows if it may change it in place or
	          // must copy it first.
	          proofsBuilder_ = new RepeatedFieldBuilder<
	              Proof, Proof.Builder, ProofOrBuilder>(
	                  proofs_,
	                  ((bitField0_ & 0x00000001) == 0x00000001),
	                  getParentForChildren(),
	                  isClean());
	          // Nulls the plain list so the elements live in exactly one store. Every accessor
	          // then takes the field-builder branch.
	          proofs_ = null;
	        }
	        return proofsBuilder_;
	      }
	    }
	    
	    static {
	      // Order matters here. The instance is stored first and initFields runs second, so
	      // anything initFields reads through getDefaultInstance already sees the stored object.
	      defaultInstance = new ProofList(true);
	      defaultInstance.initFields();
	    }
	}
	
	/**
	 * One node of a proof tree: child nodes, an optional alternate node of the same type, an
	 * optional expression, a required status and any number of graph resources. Because children
	 * and alternate are themselves Proof messages, parsing, sizing, writing and the initialization
	 * check all recurse through the whole tree.
	 */
	public static final class Proof extends GeneratedMessage implements ProofOrBuilder {
	    // Use Proof.newBuilder() to construct.
	    private Proof(GeneratedMessage.Builder<?> builder) {
	      super(builder);
	      this.unknownFields = builder.getUnknownFields();
	    }
	    private Proof(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }
	    
	    private static final Proof defaultInstance;
	    public static Proof getDefaultInstance() {
	      return defaultInstance;
	    }
	    
	    public Proof getDefaultInstanceForType() {
	      return defaultInstance;
	    }
	    
	    private final UnknownFieldSet unknownFields;
	    @Override
	    public final UnknownFieldSet getUnknownFields() {
	      return this.unknownFields;
	    }
	    /**
	     * Tags map to fields as number*8+wire type. 10 (children), 18 (expression), 34
	     * (namedGraphs) and 42 (alternate) are length-delimited, while 24 is status sent as a
	     * varint (3*8+0). Local bits 0x01 and 0x08 track ownership of the children_ and
	     * namedGraphs_ lists during this parse.
	     */
	    private Proof(
	        CodedInputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws InvalidProtocolBufferException {
	      initFields();
	      int mutable_bitField0_ = 0;
	      UnknownFieldSet.Builder unknownFields =
	          UnknownFieldSet.newBuilder();
	      try {
	        boolean done = false;
	        while (!done) {
	          int tag = input.readTag();
	          switch (tag) {
	            case 0:
	              done = true;
	              break;
	            default: {
	              if (!parseUnknownField(input, unknownFields,
	                                     extensionRegistry, tag)) {
	                done = true;
	              }
	              break;
	            }
	            case 10: {
	              if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
	                children_ = new java.util.ArrayList<Proof>();
	                mutable_bitField0_ |= 0x00000001;
	              }
	              // Each child is parsed with this class's own PARSER, so a tree recurses once per
	              // level, bounded by the input's recursion limit.
	              children_.add(input.readMessage(PARSER, extensionRegistry));
	              break;
	            }
	            case 18: {
	              Expression.Builder subBuilder = null;
	              // A repeated occurrence of field 2 in the same input is merged into the earlier
	              // value rather than replacing it. The earlier expression is turned into a
	              // builder, and the new one is merged on top.
	              if (((bitField0_ & 0x00000001) == 0x00000001)) {
	                subBuilder = expression_.toBuilder();
	              }
	              expression_ = input.readMessage(Expression.PARSER, extensionRegistry);
	              if (subBuilder != null) {
	                subBuilder.mergeFrom(expression_);
	                expression_ = subBuilder.buildPartial();
	              }
	              // In the message, bit 0x01 marks expression present, 0x02 status and 0x04
	              // alternate. The Builder numbers its bits differently.
	              bitField0_ |= 0x00000001;
	              break;
	            }
	            case 24: {
	              int rawValue = input.readEnum();
	              // valueOf returns null for any number outside 1..5. Such a value is kept as an
	              // unknown varint field 3 and status stays unset. Example: a raw 9 leaves
	              // hasStatus false and is written back unchanged among the unknown fields.
	              ProofNodeStatus value = ProofNodeStatus.valueOf(rawValue);
	              if (value == null) {
	                unknownFields.mergeVarintField(3, rawValue);
	              } else {
	                bitField0_ |= 0x00000002;
	                status_ = value;
	              }
	              break;
	            }
	            case 34: {
	              if (!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
	                namedGraphs_ = new java.util.ArrayList<BARC.Resource>();
	                mutable_bitField0_ |= 0x00000008;
	              }
	              namedGraphs_.add(input.readMessage(BARC.Resource.PARSER, extensionRegistry));
	              break;
	            }
	            case 42: {
	              Proof.Builder subBuilder = null;
	              // Uses the same merge-on-repeat rule as expression, with bit 0x04. The alternate
	              // is a full Proof with its own children and status.
	              if (((bitField0_ & 0x00000004) == 0x00000004)) {
	                subBuilder = alternate_.toBuilder();
	              }
	              alternate_ = input.readMessage(PARSER, extensionRegistry);
	              if (subBuilder != null) {
	                subBuilder.mergeFrom(alternate_);
	                alternate_ = subBuilder.buildPartial();
	              }
	              bitField0_ |= 0x00000004;
	              break;
	            }
	          }
	        }
	      } catch (InvalidProtocolBufferException e) {
	        throw e.setUnfinishedMessage(this);
	      } catch (java.io.IOException e) {
	        throw new InvalidProtocolBufferException(
	            e.getMessage()).setUnfinishedMessage(this);
	      } finally {
	        // Freezes both lists only if this parse created them. Otherwise they stay the shared
	        // empty lists from initFields.
	        if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
	          children_ = java.util.Collections.unmodifiableList(children_);
	        }
	        if (((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
	          namedGraphs_ = java.util.Collections.unmodifiableList(namedGraphs_);
	        }
	        this.unknownFields = unknownFields.build();
	        makeExtensionsImmutable();
	      }
	    }
	    public static final com.google.protobuf.Descriptors.Descriptor
	        getDescriptor() {
	      return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Proof_descriptor;
	    }

	    protected FieldAccessorTable internalGetFieldAccessorTable() {
	      return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Proof_fieldAccessorTable
	          .ensureFieldAccessorsInitialized(
	              Proof.class, Builder.class);
	    }
	    
	    public static Parser<Proof> PARSER =
	        new AbstractParser<Proof>() {
	      public Proof parsePartialFrom(
	          CodedInputStream input,
	          ExtensionRegistryLite extensionRegistry)
	          throws InvalidProtocolBufferException {
	        return new Proof(input, extensionRegistry);
	      }
	    };
	    
	    @Override
	    public Parser<Proof> getParserForType() {
	      return PARSER;
	    }
	    
	    /**
	     * Protobuf enum {@code com.selrobex.drasator.protocols.snarl.reasoning.Proof.ProofNodeStatus}
	     */
	    public enum ProofNodeStatus
	        implements ProtocolMessageEnum {
	      /**
	       * <code>ASSERTED = 1;</code>
	       */
	      ASSERTED(0, 1),
	      /**
	       * <code>NOT_ASSERTED = 2;</code>
	       */
	      NOT_ASSERTED(1, 2),
	      /**
	       * <code>INFERRED = 3;</code>
	       */
	      INFERRED(2, 3),
	      /**
	       * <code>NOT_INFERRED = 4;</code>
	       */
	      NOT_INFERRED(3, 4),
	      /**
	       * <code>VIOLATED = 5;</code>
	       */
	      VIOLATED(4, 5),
	      /**
	       * Each constant carries two numbers: its position in the descriptor's value list (0..4)
	       * and its wire number (1..5). The two differ by one, so code must not use the ordinal or
	       * index where the wire number is meant.
	       */
	      ;
	      
	      /**
	       * <code>ASSERTED = 1;</code>
	       */
	      public static final int ASSERTED_VALUE = 1;
	      /**
	       * <code>NOT_ASSERTED = 2;</code>
	       */
	      public static final int NOT_ASSERTED_VALUE = 2;
	      /**
	       * <code>INFERRED = 3;</code>
	       */
	      public static final int INFERRED_VALUE = 3;
	      /**
	       * <code>NOT_INFERRED = 4;</code>
	       */
	      public static final int NOT_INFERRED_VALUE = 4;
	      /**
	       * <code>VIOLATED = 5;</code>
	       */
	      public static final int VIOLATED_VALUE = 5;
	      
	      
	      /**
	       * Returns the wire number that writeEnum sends, e.g. 3 for INFERRED rather than its
	       * index 2.
	       */
	      public final int getNumber() { return value; }
	      
	      /**
	       * Maps a wire number back to a constant. Any undeclared number, 0 included, yields null,
	       * which the parser treats as an unrecognised value.
	       */
	      public static ProofNodeStatus valueOf(int value) {
	        switch (value) {
	          case 1: return ASSERTED;
	          case 2: return NOT_ASSERTED;
	          case 3: return INFERRED;
	          case 4: return NOT_INFERRED;
	          case 5: return VIOLATED;
	          default: return null;
	        }
	      }
	      
	      public static Internal.EnumLiteMap<ProofNodeStatus>
	          internalGetValueMap() {
	        return internalValueMap;
	      }
	      /**
	       * The number-to-constant lookup handed to the runtime. It defers to valueOf, so an
	       * unknown number gives null here too.
	       */
	      private static Internal.EnumLiteMap<ProofNodeStatus>
	          internalValueMap =
	            new Internal.EnumLiteMap<ProofNodeStatus>() {
	              public ProofNodeStatus findValueByNumber(int number) {
	                return ProofNodeStatus.valueOf(number);
	              }
	            };
	      
	      public final com.google.protobuf.Descriptors.EnumValueDescriptor
	          getValueDescriptor() {
	        // Picks the descriptor value by index, not by wire number. For VIOLATED that is entry
	        // 4, whose wire number is 5.
	        return getDescriptor().getValues().get(index);
	      }
	      public final com.google.protobuf.Descriptors.EnumDescriptor
	          getDescriptorForType() {
	        return getDescriptor();
	      }
	      public static final com.google.protobuf.Descriptors.EnumDescriptor
	          getDescriptor() {
	        // The enum descriptor is the first enum type nested in Proof's descriptor, so looking
	        // it up needs Proof's descriptor to be set.
	        return Proof.getDescriptor().getEnumTypes().get(0);
	      }
	      
	      /**
	       * Cached once because values() returns a fresh array on each call.
	       */
	      private static final ProofNodeStatus[] VALUES = values();
	      
	      public static ProofNodeStatus valueOf(
	          com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
	        // Rejects a descriptor from any other enum type, then maps by position. Example: a
	        // descriptor with index 2 returns VALUES[2], INFERRED.
	        if (desc.getType() != getDescriptor()) {
	          throw new java.lang.IllegalArgumentException(
	            "EnumValueDescriptor is not for this type.");
	        }
	        return VALUES[desc.getIndex()];
	      }
	      private final int index;
	      private final int value;
	      private ProofNodeStatus(int index, int value) {
	        this.index = index;
	        this.value = value;
	      }
	    }
	    
	    /**
	     * Presence bits for the singular fields only. The repeated fields have none: an empty list
	     * is how absence shows.
	     */
	    private int bitField0_;
	    // repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;
	    public static final int CHILDREN_FIELD_NUMBER = 1;
	    private java.util.List<Proof> children_;
	    /**
	     * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	     */
	    public java.util.List<Proof> getChildrenList() {
	      return children_;
	    }
	    /**
	     * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	     */
	    public java.util.List<? extends ProofOrBuilder>
	        getChildrenOrBuilderList() {
	      return children_;
	    }
	    /**
	     * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	     */
	    public int getChildrenCount() {
	      return children_.size();
	    }
	    /**
	     * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	     */
	    public Proof getChildren(int index) {
	      return children_.get(index);
	    }
	    /**
	     * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	     */
	    public ProofOrBuilder getChildrenOrBuilder(
	        int index) {
	      return children_.get(index);
	    }
	    
	    // optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;
	    public static final int EXPRESSION_FIELD_NUMBER = 2;
	    /**
	     * Holds Expression's default instance when unset, never null. Use hasExpression to tell an
	     * unset expression from one that was explicitly set.
	     */
	    private Expression expression_;
	    /**
	     * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	     */
	    public boolean hasExpression() {
	      return ((bitField0_ & 0x00000001) == 0x00000001);
	    }
	    /**
	     * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	     */
	    public Expression getExpression() {
	      return expression_;
	    }
	    /**
	     * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	     */
	    public ExpressionOrBuilder getExpressionOrBuilder() {
	      return expression_;
	    }
	    
	    // required .com.selrobex.drasator.protocols.snarl.reasoning.Proof.ProofNodeStatus status = 3;
	    public static final int STATUS_FIELD_NUMBER = 3;
	    /**
	     * Reads ASSERTED when unset, so getStatus alone cannot tell a missing status from an
	     * explicit ASSERTED; check hasStatus.
	     */
	    private ProofNodeStatus status_;
	    /**
	     * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.Proof.ProofNodeStatus status = 3;</code>
	     */
	    public boolean hasStatus() {
	      return ((bitField0_ & 0x00000002) == 0x00000002);
	    }
	    /**
	     * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.Proof.ProofNodeStatus status = 3;</code>
	     */
	    public ProofNodeStatus getStatus() {
	      return status_;
	    }
	    
	    // repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;
	    public static final int NAMEDGRAPHS_FIELD_NUMBER = 4;
	    /**
	     * Graph resources attached to this node, in wire order. Like children_, it is empty or
	     * unmodifiable once the message exists.
	     */
	    private java.util.List<BARC.Resource> namedGraphs_;
	    /**
	     * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	     */
	    public java.util.List<BARC.Resource> getNamedGraphsList() {
	      return namedGraphs_;
	    }
	    /**
	     * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	     */
	    public java.util.List<? extends BARC.ResourceOrBuilder>
	        getNamedGraphsOrBuilderList() {
	      return namedGraphs_;
	    }
	    /**
	     * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	     */
	    public int getNamedGraphsCount() {
	      return namedGraphs_.size();
	    }
	    /**
	     * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	     */
	    public BARC.Resource getNamedGraphs(int index) {
	      return namedGraphs_.get(index);
	    }
	    /**
	     * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	     */
	    public BARC.ResourceOrBuilder getNamedGraphsOrBuilder(
	        int index) {
	      return namedGraphs_.get(index);
	    }
	    
	    // optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;
	    public static final int ALTERNATE_FIELD_NUMBER = 5;
	    /**
	     * Holds Proof's default instance when unset. On the default instance itself this field
	     * points back at the same object, because the static block stores defaultInstance before
	     * initFields reads it.
	     */
	    private Proof alternate_;
	    /**
	     * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	     */
	    public boolean hasAlternate() {
	      return ((bitField0_ & 0x00000004) == 0x00000004);
	    }
	    /**
	     * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	     */
	    public Proof getAlternate() {
	      return alternate_;
	    }
	    /**
	     * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	     */
	    public ProofOrBuilder getAlternateOrBuilder() {
	      return alternate_;
	    }
	    
	    private void initFields() {
	      children_ = java.util.Collections.emptyList();
	      expression_ = Expression.getDefaultInstance();
	      status_ = ProofNodeStatus.ASSERTED;
	      namedGraphs_ = java.util.Collections.emptyList();
	      alternate_ = Proof.getDefaultInstance();
	    }
	    private byte memoizedIsInitialized = -1;
	    /**
	     * Status is the only required field at this level and is checked first. Then each child,
	     * the expression if set, each named graph and the alternate if set must pass their own
	     * checks. Example: a root with a status whose second child lacks one caches 0 and returns
	     * false.
	     */
	    public final boolean isInitialized() {
	      byte isInitialized = memoizedIsInitialized;
	      if (isInitialized != -1) return isInitialized == 1;
	      
	      if (!hasStatus()) {
	        memoizedIsInitialized = 0;
	        return false;
	      }
	      for (int i = 0; i < getChildrenCount(); i++) {
	        if (!getChildren(i).isInitialized()) {
	          memoizedIsInitialized = 0;
	          return false;
	        }
	      }
	      if (hasExpression()) {
	        if (!getExpression().isInitialized()) {
	          memoizedIsInitialized = 0;
	          return false;
	        }
	      }
	      for (int i = 0; i < getNamedGraphsCount(); i++) {
	        if (!getNamedGraphs(i).isInitialized()) {
	          memoizedIsInitialized = 0;
	          return false;
	        }
	      }
	      // The alternate is checked only when its bit is set. The self-referencing default
	      // instance therefore never sends this check into endless recursion.
	      if (hasAlternate()) {
	        if (!getAlternate().isInitialized()) {
	          memoizedIsInitialized = 0;
	          return false;
	        }
	      }
	      memoizedIsInitialized = 1;
	      return true;
	    }
	    
	    public void writeTo(CodedOutputStream output)
	                        throws java.io.IOException {
	      // Fields are written in number order 1 to 5, each singular field only when its presence
	      // bit is set. A missing status is simply left out, so writing a partial message does not
	      // throw here.
	      getSerializedSize();
	      for (int i = 0; i < children_.size(); i++) {
	        output.writeMessage(1, children_.get(i));
	      }
	      if (((bitField0_ & 0x00000001) == 0x00000001)) {
	        output.writeMessage(2, expression_);
	      }
	      if (((bitField0_ & 0x00000002) == 0x00000002)) {
	        // Sent as the constant's wire number, e.g. NOT_INFERRED goes out as varint 4.
	        output.writeEnum(3, status_.getNumber());
	      }
	      for (int i = 0; i < namedGraphs_.size(); i++) {
	        output.writeMessage(4, namedGraphs_.get(i));
	      }
	      if (((bitField0_ & 0x00000004) == 0x00000004)) {
	        output.writeMessage(5, alternate_);
	      }
	      getUnknownFields().writeTo(output);
	    }
	    
	    private int memoizedSerializedSize = -1;
	    /**
	     * Example: a leaf holding only status INFERRED costs computeEnumSize(3, 3) = 1 tag byte +
	     * 1 value byte = 2. A parent with that leaf as its one child adds 1 tag byte, 1 length
	     * byte and the leaf's 2 bytes, plus its own 2-byte status, for 6 in all.
	     */
	    public int getSerializedSize() {
	      int size = memoizedSerializedSize;
	      if (size != -1) return size;
	    
	      size = 0;
	      for (int i = 0; i < children_.size(); i++) {
	        size += CodedOutputStream.computeMessageSize(1, children_.get(i));
	      }
	      if (((bitField0_ & 0x00000001) == 0x00000001)) {
	        size += CodedOutputStream.computeMessageSize(2, expression_);
	      }
	      if (((bitField0_ & 0x00000002) == 0x00000002)) {
	        size += CodedOutputStream.computeEnumSize(3, status_.getNumber());
	      }
	      for (int i = 0; i < namedGraphs_.size(); i++) {
	        size += CodedOutputStream.computeMessageSize(4, namedGraphs_.get(i));
	      }
	      if (((bitField0_ & 0x00000004) == 0x00000004)) {
	        size += CodedOutputStream.computeMessageSize(5, alternate_);
	      }
	      size += getUnknownFields().getSerializedSize();
	      memoizedSerializedSize = size;
	      return size;
	    }
	    
	    private static final long serialVersionUID = 0L;
	    @Override
	    protected Object writeReplace() throws java.io.ObjectStreamException {
	      return super.writeReplace();
	    }
	    
	    public static Proof parseFrom(
	        ByteString data)
	        throws InvalidProtocolBufferException {
	      // The required-status check covers every node in the tree. One child without a status
	      // makes the whole parse fail with InvalidProtocolBufferException.
	      return PARSER.parseFrom(data);
	    }
	    public static Proof parseFrom(
	        ByteString data,
	        ExtensionRegistryLite extensionRegistry)
	        throws InvalidProtocolBufferException {
	      return PARSER.parseFrom(data, extensionRegistry);
	    }
	    public static Proof parseFrom(byte[] data)
	        throws InvalidProtocolBufferException {
	      return PARSER.parseFrom(data);
	    }
	    public static Proof parseFrom(
	        byte[] data,
	        ExtensionRegistryLite extensionRegistry)
	        throws InvalidProtocolBufferException {
	      return PARSER.parseFrom(data, extensionRegistry);
	    }
	    public static Proof parseFrom(java.io.InputStream input)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input);
	    }
	    public static Proof parseFrom(
	        java.io.InputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input, extensionRegistry);
	    }
	    public static Proof parseDelimitedFrom(java.io.InputStream input)
	        throws java.io.IOException {
	      return PARSER.parseDelimitedFrom(input);
	    }
	    public static Proof parseDelimitedFrom(
	        java.io.InputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws java.io.IOException {
	      return PARSER.parseDelimitedFrom(input, extensionRegistry);
	    }
	    public static Proof parseFrom(
	        CodedInputStream input)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input);
	    }
	    public static Proof parseFrom(
	        CodedInputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input, extensionRegistry);
	    }
	    
	    public static Builder newBuilder() { return Builder.create(); }
	    public Builder newBuilderForType() { return newBuilder(); }
	    public static Builder newBuilder(Proof prototype) {
	      // Copies the prototype through mergeFrom, so both of its lists are shared by reference
	      // until this builder edits them.
	      return newBuilder().mergeFrom(prototype);
	    }
	    public Builder toBuilder() { return newBuilder(this); }
	    
	    @Override
	    protected Builder newBuilderForType(
	        BuilderParent parent) {
	      Builder builder = new Builder(parent);
	      return builder;
	    }
	    /**
	     * The builder's bit layout differs from the message's: 0x01 children_ owned, 0x02
	     * expression set, 0x04 status set, 0x08 namedGraphs_ owned, 0x10 alternate set.
	     * buildPartial translates the three presence bits into the message's 0x01, 0x02 and 0x04.
	     */
	    public static final class Builder extends
	        GeneratedMessage.Builder<Builder>
	       implements ProofOrBuilder {
	      public static final com.google.protobuf.Descriptors.Descriptor
	          getDescriptor() {
	        return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Proof_descriptor;
	      }
	      
	      protected FieldAccessorTable internalGetFieldAccessorTable() {
	        return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Proof_fieldAccessorTable
	            .ensureFieldAccessorsInitialized(
	                Proof.class, Builder.class);
	      }
	      
	      // Construct using ProofProtocol.Proof.newBuilder()
	      private Builder() {
	        maybeForceBuilderInitialization();
	      }
	      
	      private Builder(
	          BuilderParent parent) {
	        super(parent);
	        maybeForceBuilderInitialization();
	      }
	      private void maybeForceBuilderInitialization() {
	        // Creates all four field builders up front when the switch is on. Otherwise each one
	        // is made on the first call that needs it.
	        if (GeneratedMessage.alwaysUseFieldBuilders) {
	          getChildrenFieldBuilder();
	          getExpressionFieldBuilder();
	          getNamedGraphsFieldBuilder();
	          getAlternateFieldBuilder();
	        }
	      }
	      private static Builder create() {
	        return new Builder();
	      }
	      
	      public Builder clear() {
	        // Returns every field to its default and clears its bit. Fields that already have a
	        // field builder keep it and only empty its contents.
	        super.clear();
	        if (childrenBuilder_ == null) {
	          children_ = java.util.Collections.emptyList();
	          bitField0_ = (bitField0_ & ~0x00000001);
	        } else {
	          childrenBuilder_.clear();
	        }
	        if (expressionBuilder_ == null) {
	          expression_ = Expression.getDefaultInstance();
	        } else {
	          expressionBuilder_.clear();
	        }
	        bitField0_ = (bitField0_ & ~0x00000002);
	        status_ = ProofNodeStatus.ASSERTED;
	        bitField0_ = (bitField0_ & ~0x00000004);
	        if (namedGraphsBuilder_ == null) {
	          namedGraphs_ = java.util.Collections.emptyList();
	          bitField0_ = (bitField0_ & ~0x00000008);
	        } else {
	          namedGraphsBuilder_.clear();
	        }
	        if (alternateBuilder_ == null) {
	          alternate_ = Proof.getDefaultInstance();
	        } else {
	          alternateBuilder_.clear();
	        }
	        bitField0_ = (bitField0_ & ~0x00000010);
	        return this;
	      }
	      
	      public Builder clone() {
	        return create().mergeFrom(buildPartial());
	      }
	      
	      public com.google.protobuf.Descriptors.Descriptor
	          getDescriptorForType() {
	        return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Proof_descriptor;
	      }
	      
	      public Proof getDefaultInstanceForType() {
	        return Proof.getDefaultInstance();
	      }
	      
	      public Proof build() {
	        Proof result = buildPartial();
	        if (!result.isInitialized()) {
	          throw newUninitializedMessageException(result);
	        }
	        return result;
	      }
	      
	      public Proof buildPartial() {
	        Proof result = new Proof(this);
	        // Example of the translation: a builder with bits 0x01|0x04|0x10 (owned children,
	        // status set, alternate set) yields a message with 0x02|0x04, meaning status and
	        // alternate present and no expression. Ownership bits are not carried over.
	        int from_bitField0_ = bitField0_;
	        int to_bitField0_ = 0;
	        if (childrenBuilder_ == null) {
	          if (((bitField0_ & 0x00000001) == 0x00000001)) {
	            children_ = java.util.Collections.unmodifiableList(children_);
	            bitField0_ = (bitField0_ & ~0x00000001);
	          }
	          result.children_ = children_;
	        } else {
	          result.children_ = childrenBuilder_.build();
	        }
	        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
	          to_bitField0_ |= 0x00000001;
	        }
	        if (expressionBuilder_ == null) {
	          result.expression_ = expression_;
	        } else {
	          result.expression_ = expressionBuilder_.build();
	        }
	        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
	          to_bitField0_ |= 0x00000002;
	        }
	        // Copied even when unset, so the message holds ASSERTED with its presence bit clear.
	        result.status_ = status_;
	        if (namedGraphsBuilder_ == null) {
	          if (((bitField0_ & 0x00000008) == 0x00000008)) {
	            namedGraphs_ = java.util.Collections.unmodifiableList(namedGraphs_);
	            bitField0_ = (bitField0_ & ~0x00000008);
	          }
	          result.namedGraphs_ = namedGraphs_;
	        } else {
	          result.namedGraphs_ = namedGraphsBuilder_.build();
	        }
	        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
	          to_bitField0_ |= 0x00000004;
	        }
	        if (alternateBuilder_ == null) {
	          result.alternate_ = alternate_;
	        } else {
	          result.alternate_ = alternateBuilder_.build();
	        }
	        result.bitField0_ = to_bitField0_;
	        onBuilt();
	        return result;
	      }
	      
	      public Builder mergeFrom(com.google.protobuf.Message other) {
	        if (other instanceof Proof) {
	          return mergeFrom((Proof)other);
	        } else {
	          super.mergeFrom(other);
	          return this;
	        }
	      }
	      
	      /**
	       * Appends the repeated fields (children and named graphs), merges the singular message
	       * fields recursively through mergeExpression and mergeAlternate, and overwrites status
	       * when the other node has one. Example: merging a VIOLATED node with one child into a
	       * builder holding INFERRED and two children gives VIOLATED with three children.
	       */
	      public Builder mergeFrom(Proof other) {
	        if (other == Proof.getDefaultInstance()) return this;
	        if (childrenBuilder_ == null) {
	          if (!other.children_.isEmpty()) {
	            if (children_.isEmpty()) {
	              children_ = other.children_;
	              bitField0_ = (bitField0_ & ~0x00000001);
	            } else {
	              ensureChildrenIsMutable();
	              children_.addAll(other.children_);
	            }
	            onChanged();
	          }
	        } else {
	          if (!other.children_.isEmpty()) {
	            if (childrenBuilder_.isEmpty()) {
	              childrenBuilder_.dispose();
	              childrenBuilder_ = null;
	              children_ = other.children_;
	              bitField0_ = (bitField0_ & ~0x00000001);
	              childrenBuilder_ = 
	                GeneratedMessage.alwaysUseFieldBuilders ?
	                   getChildrenFieldBuilder() : null;
	            } else {
	              childrenBuilder_.addAllMessages(other.children_);
	            }
	          }
	        }
	        if (other.hasExpression()) {
	          mergeExpression(other.getExpression());
	        }
	        if (other.hasStatus()) {
	          setStatus(other.getStatus());
	        }
	        if (namedGraphsBuilder_ == null) {
	          if (!other.namedGraphs_.isEmpty()) {
	            if (namedGraphs_.isEmpty()) {
	              namedGraphs_ = other.namedGraphs_;
	              bitField0_ = (bitField0_ & ~0x00000008);
	            } else {
	              ensureNamedGraphsIsMutable();
	              namedGraphs_.addAll(other.namedGraphs_);
	            }
	            onChanged();
	          }
	        } else {
	          if (!other.namedGraphs_.isEmpty()) {
	            if (namedGraphsBuilder_.isEmpty()) {
	              namedGraphsBuilder_.dispose();
	              namedGraphsBuilder_ = null;
	              namedGraphs_ = other.namedGraphs_;
	              bitField0_ = (bitField0_ & ~0x00000008);
	              namedGraphsBuilder_ = 
	                GeneratedMessage.alwaysUseFieldBuilders ?
	                   getNamedGraphsFieldBuilder() : null;
	            } else {
	              namedGraphsBuilder_.addAllMessages(other.namedGraphs_);
	            }
	          }
	        }
	        if (other.hasAlternate()) {
	          // mergeAlternate recurses through Proof.Builder.mergeFrom, so merging two alternates
	          // also appends their children and merges their own alternates.
	          mergeAlternate(other.getAlternate());
	        }
	        this.mergeUnknownFields(other.getUnknownFields());
	        return this;
	      }
	      
	      public final boolean isInitialized() {
	        // Repeats the message's checks against the builder's current state. Where a field
	        // builder is in use, the getters return freshly built entries to check.
	        if (!hasStatus()) {
	          
	          return false;
	        }
	        for (int i = 0; i < getChildrenCount(); i++) {
	          if (!getChildren(i).isInitialized()) {
	            
	            return false;
	          }
	        }
	        if (hasExpression()) {
	          if (!getExpression().isInitialized()) {
	            
	            return false;
	          }
	        }
	        for (int i = 0; i < getNamedGraphsCount(); i++) {
	          if (!getNamedGraphs(i).isInitialized()) {
	            
	            return false;
	          }
	        }
	        if (hasAlternate()) {
	          if (!getAlternate().isInitialized()) {
	            
	            return false;
	          }
	        }
	        return true;
	      }
	      
	      public Builder mergeFrom(
	          CodedInputStream input,
	          ExtensionRegistryLite extensionRegistry)
	          throws java.io.IOException {
	        Proof parsedMessage = null;
	        try {
	          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
	        } catch (InvalidProtocolBufferException e) {
	          parsedMessage = (Proof) e.getUnfinishedMessage();
	          throw e;
	        } finally {
	          if (parsedMessage != null) {
	            mergeFrom(parsedMessage);
	          }
	        }
	        return this;
	      }
	      private int bitField0_;
	      
	      // repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;
	      private java.util.List<Proof> children_ =
	        java.util.Collections.emptyList();
	      /**
	       * Same copy-on-write guard as in the list builder above, using builder bit 0x01 for
	       * children_.
	       */
	      private void ensureChildrenIsMutable() {
	        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
	          children_ = new java.util.ArrayList<Proof>(children_);
	          bitField0_ |= 0x00000001;
	         }
	      }
	      
	      /**
	       * Null until a child builder is requested. Afterwards children_ is null and every child
	       * accessor reads through this field builder.
	       */
	      private RepeatedFieldBuilder<
	          Proof, Proof.Builder, ProofOrBuilder> childrenBuilder_;
	      
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public java.util.List<Proof> getChildrenList() {
	        if (childrenBuilder_ == null) {
	          return java.util.Collections.unmodifiableList(children_);
	        } else {
	          return childrenBuilder_.getMessageList();
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public int getChildrenCount() {
	        if (childrenBuilder_ == null) {
	          return children_.size();
	        } else {
	          return childrenBuilder_.getCount();
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public Proof getChildren(int index) {
	        if (childrenBuilder_ == null) {
	          return children_.get(index);
	        } else {
	          return childrenBuilder_.getMessage(index);
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public Builder setChildren(
	          int index, Proof value) {
	        if (childrenBuilder_ == null) {
	          // Null is refused on the plain path. Replacing a child keeps the list's length and
	          // the other children's positions.
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          ensureChildrenIsMutable();
	          children_.set(index, value);
	          onChanged();
	        } else {
	          childrenBuilder_.setMessage(index, value);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public Builder setChildren(
	          int index, Proof.Builder builderForValue) {
	        if (childrenBuilder_ == null) {
	          ensureChildrenIsMutable();
	          // Builds the given child at once, so a child without status throws here and later
	          // edits to that builder are not seen.
	          children_.set(index, builderForValue.build());
	          onChanged();
	        } else {
	          childrenBuilder_.setMessage(index, builderForValue.build());
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public Builder addChildren(Proof value) {
	        if (childrenBuilder_ == null) {
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          ensureChildrenIsMutable();
	          // Appends the child at the end, behind any children already adopted from merges.
	          children_.add(value);
	          onChanged();
	        } else {
	          childrenBuilder_.addMessage(value);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public Builder addChildren(
	          int index, Proof value) {
	        if (childrenBuilder_ == null) {
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          ensureChildrenIsMutable();
	          children_.add(index, value);
	          onChanged();
	        } else {
	          childrenBuilder_.addMessage(index, value);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public Builder addChildren(
	          Proof.Builder builderForValue) {
	        if (childrenBuilder_ == null) {
	          ensureChildrenIsMutable();
	          children_.add(builderForValue.build());
	          onChanged();
	        } else {
	          childrenBuilder_.addMessage(builderForValue.build());
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public Builder addChildren(
	          int index, Proof.Builder builderForValue) {
	        if (childrenBuilder_ == null) {
	          ensureChildrenIsMutable();
	          children_.add(index, builderForValue.build());
	          onChanged();
	        } else {
	          childrenBuilder_.addMessage(index, builderForValue.build());
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public Builder addAllChildren(
	          Iterable<? extends Proof> values) {
	        if (childrenBuilder_ == null) {
	          ensureChildrenIsMutable();
	          // Makes the list privately owned first, then lets the library helper append each
	          // value in iteration order.
	          super.addAll(values, children_);
	          onChanged();
	        } else {
	          childrenBuilder_.addAllMessages(values);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public Builder clearChildren() {
	        if (childrenBuilder_ == null) {
	          // Switches back to the shared empty list rather than clearing in place, since the
	          // list may be shared with a built node.
	          children_ = java.util.Collections.emptyList();
	          bitField0_ = (bitField0_ & ~0x00000001);
	          onChanged();
	        } else {
	          childrenBuilder_.clear();
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public Builder removeChildren(int index) {
	        if (childrenBuilder_ == null) {
	          ensureChildrenIsMutable();
	          children_.remove(index);
	          onChanged();
	        } else {
	          childrenBuilder_.remove(index);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public Proof.Builder getChildrenBuilder(
	          int index) {
	        // Moves the children into the field builder for good. Edits through the returned
	        // builder appear in the next buildPartial of this node.
	        return getChildrenFieldBuilder().getBuilder(index);
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public ProofOrBuilder getChildrenOrBuilder(
	          int index) {
	        if (childrenBuilder_ == null) {
	          return children_.get(index);  } else {
	          return childrenBuilder_.getMessageOrBuilder(index);
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public java.util.List<? extends ProofOrBuilder>
	           getChildrenOrBuilderList() {
	        if (childrenBuilder_ != null) {
	          return childrenBuilder_.getMessageOrBuilderList();
	        } else {
	          return java.util.Collections.unmodifiableList(children_);
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public Proof.Builder addChildrenBuilder() {
	        // The new child starts as a default proof without status, so build on this node fails
	        // until that child's status is set.
	        return getChildrenFieldBuilder().addBuilder(
	            Proof.getDefaultInstance());
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public Proof.Builder addChildrenBuilder(
	          int index) {
	        return getChildrenFieldBuilder().addBuilder(
	            index, Proof.getDefaultInstance());
	      }
	      /**
	       * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	       */
	      public java.util.List<Proof.Builder>
	           getChildrenBuilderList() {
	        return getChildrenFieldBuilder().getBuilderList();
	      }
	      private RepeatedFieldBuilder<
	          Proof, Proof.Builder, ProofOrBuilder>
	          getChildrenFieldBuilder() {
	        if (childrenBuilder_ == null) {
	          // Passes the ownership bit so the field builder knows whether it must copy children_
	          // before changing it. children_ is then nulled.
	          childrenBuilder_ = new RepeatedFieldBuilder<
	              Proof, Proof.Builder, ProofOrBuilder>(
	                  children_,
	                  ((bitField0_ & 0x00000001) == 0x00000001),
	                  getParentForChildren(),
	                  isClean());
	          children_ = null;
	        }
	        return childrenBuilder_;
	      }
	      
	      // optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;
	      private Expression expression_ = Expression.getDefaultInstance();
	      /**
	       * Takes over expression_ once getExpressionBuilder is called. From then on expression_
	       * stays null and the expression accessors read this field builder.
	       */
	      private SingleFieldBuilder<
	          Expression, Expression.Builder, ExpressionOrBuilder> expressionBuilder_;
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public boolean hasExpression() {
	        // Builder bit 0x02 is expression presence; it becomes bit 0x01 in the built message.
	        return ((bitField0_ & 0x00000002) == 0x00000002);
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public Expression getExpression() {
	        if (expressionBuilder_ == null) {
	          return expression_;
	        } else {
	          return expressionBuilder_.getMessage();
	        }
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public Builder setExpression(Expression value) {
	        // Replaces the whole expression and marks it present. mergeExpression instead combines
	        // field by field.
	        if (expressionBuilder_ == null) {
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          expression_ = value;
	          onChanged();
	        } else {
	          expressionBuilder_.setMessage(value);
	        }
	        bitField0_ |= 0x00000002;
	        return this;
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public Builder setExpression(
	          Expression.Builder builderForValue) {
	        if (expressionBuilder_ == null) {
	          // Calls build on the given builder, so an expression missing its graph throws here
	          // rather than at this node's build.
	          expression_ = builderForValue.build();
	          onChanged();
	        } else {
	          expressionBuilder_.setMessage(builderForValue.build());
	        }
	        bitField0_ |= 0x00000002;
	        return this;
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public Builder mergeExpression(Expression value) {
	        if (expressionBuilder_ == null) {
	          // Merges only when an expression is already present and is not the shared default;
	          // otherwise the incoming value is stored as it is. Example: with nothing set,
	          // merging E stores E itself; with E1 set, E's graph is merged into E1's through
	          // Expression.Builder.
	          if (((bitField0_ & 0x00000002) == 0x00000002) &&
	              expression_ != Expression.getDefaultInstance()) {
	            expression_ =
	              Expression.newBuilder(expression_).mergeFrom(value).buildPartial();
	          } else {
	            expression_ = value;
	          }
	          onChanged();
	        } else {
	          expressionBuilder_.mergeFrom(value);
	        }
	        bitField0_ |= 0x00000002;
	        return this;
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public Builder clearExpression() {
	        if (expressionBuilder_ == null) {
	          // Puts back the shared default and clears presence, so the node no longer writes
	          // field 2.
	          expression_ = Expression.getDefaultInstance();
	          onChanged();
	        } else {
	          expressionBuilder_.clear();
	        }
	        bitField0_ = (bitField0_ & ~0x00000002);
	        return this;
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public Expression.Builder getExpressionBuilder() {
	        // Marks the expression present before any edit. Even an untouched nested builder makes
	        // hasExpression true and writes field 2, and since its graph is unset this node then
	        // fails isInitialized.
	        bitField0_ |= 0x00000002;
	        onChanged();
	        return getExpressionFieldBuilder().getBuilder();
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public ExpressionOrBuilder getExpressionOrBuilder() {
	        if (expressionBuilder_ != null) {
	          return expressionBuilder_.getMessageOrBuilder();
	        } else {
	          return expression_;
	        }
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      private SingleFieldBuilder<
	          Expression, Expression.Builder, ExpressionOrBuilder>
	          getExpressionFieldBuilder() {
	        if (expressionBuilder_ == null) {
	          expressionBuilder_ = new SingleFieldBuilder<
	              Expression, Expression.Builder, ExpressionOrBuilder>(
	                  expression_,
	                  getParentForChildren(),
	                  isClean());
	          // Nulled after the handover so the expression has one home; getExpression then reads
	          // it from the field builder.
	          expression_ = null;
	        }
	        return expressionBuilder_;
	      }
	      
	      // required .com.selrobex.drasator.protocols.snarl.reasoning.Proof.ProofNodeStatus status = 3;
	      private ProofNodeStatus status_ = ProofNodeStatus.ASSERTED;
	      /**
	       * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.Proof.ProofNodeStatus status = 3;</code>
	       */
	      public boolean hasStatus() {
	        // Builder bit 0x04 is status presence; it becomes bit 0x02 in the built message.
	        return ((bitField0_ & 0x00000004) == 0x00000004);
	      }
	      /**
	       * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.Proof.ProofNodeStatus status = 3;</code>
	       */
	      public ProofNodeStatus getStatus() {
	        return status_;
	      }
	      /**
	       * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.Proof.ProofNodeStatus status = 3;</code>
	       */
	      public Builder setStatus(ProofNodeStatus value) {
	        // Null is refused, so a set status is always one of the five declared constants.
	        if (value == null) {
	          throw new NullPointerException();
	        }
	        bitField0_ |= 0x00000004;
	        status_ = value;
	        onChanged();
	        return this;
	      }
	      /**
	       * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.Proof.ProofNodeStatus status = 3;</code>
	       */
	      public Builder clearStatus() {
	        // Restores ASSERTED and clears presence, leaving the builder uninitialized until a
	        // status is set again.
	        bitField0_ = (bitField0_ & ~0x00000004);
	        status_ = ProofNodeStatus.ASSERTED;
	        onChanged();
	        return this;
	      }
	      
	      // repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;
	      private java.util.List<BARC.Resource> namedGraphs_ =
	        java.util.Collections.emptyList();
	      /**
	       * Copy-on-write guard for namedGraphs_, using builder bit 0x08.
	       */
	      private void ensureNamedGraphsIsMutable() {
	        if (!((bitField0_ & 0x00000008) == 0x00000008)) {
	          namedGraphs_ = new java.util.ArrayList<BARC.Resource>(namedGraphs_);
	          bitField0_ |= 0x00000008;
	         }
	      }
	      
	      /**
	       * Null until a resource builder is requested. Once created, it holds the named graphs
	       * and namedGraphs_ is null.
	       */
	      private RepeatedFieldBuilder<
	          BARC.Resource, BARC.Resource.Builder, BARC.ResourceOrBuilder> namedGraphsBuilder_;

	      public java.util.List<BARC.Resource> getNamedGraphsList() {
	        if (namedGraphsBuilder_ == null) {
	          // Wraps the plain list as a read-only view, so the caller cannot add graphs without
	          // going through this builder.
	          return java.util.Collections.unmodifiableList(namedGraphs_);
	        } else {
	          return namedGraphsBuilder_.getMessageList();
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public int getNamedGraphsCount() {
	        if (namedGraphsBuilder_ == null) {
	          return namedGraphs_.size();
	        } else {
	          return namedGraphsBuilder_.getCount();
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public BARC.Resource getNamedGraphs(int index) {
	        if (namedGraphsBuilder_ == null) {
	          return namedGraphs_.get(index);
	        } else {
	          return namedGraphsBuilder_.getMessage(index);
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public Builder setNamedGraphs(
	          int index, BARC.Resource value) {
	        if (namedGraphsBuilder_ == null) {
	          // Null is refused on the plain path before the list is copied.
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          ensureNamedGraphsIsMutable();
	          namedGraphs_.set(index, value);
	          onChanged();
	        } else {
	          namedGraphsBuilder_.setMessage(index, value);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public Builder setNamedGraphs(
	          int index, BARC.Resource.Builder builderForValue) {
	        if (namedGraphsBuilder_ == null) {
	          ensureNamedGraphsIsMutable();
	          // Builds the resource immediately, so later edits to that builder have no effect on
	          // this list.
	          namedGraphs_.set(index, builderForValue.build());
	          onChanged();
	        } else {
	          namedGraphsBuilder_.setMessage(index, builderForValue.build());
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public Builder addNamedGraphs(BARC.Resource value) {
	        if (namedGraphsBuilder_ == null) {
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          ensureNamedGraphsIsMutable();
	          namedGraphs_.add(value);
	          onChanged();
	        } else {
	          namedGraphsBuilder_.addMessage(value);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public Builder addNamedGraphs(
	          int index, BARC.Resource value) {
	        if (namedGraphsBuilder_ == null) {
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          ensureNamedGraphsIsMutable();
	          namedGraphs_.add(index, value);
	          onChanged();
	        } else {
	          namedGraphsBuilder_.addMessage(index, value);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public Builder addNamedGraphs(
	          BARC.Resource.Builder builderForValue) {
	        if (namedGraphsBuilder_ == null) {
	          ensureNamedGraphsIsMutable();
	          namedGraphs_.add(builderForValue.build());
	          onChanged();
	        } else {
	          namedGraphsBuilder_.addMessage(builderForValue.build());
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public Builder addNamedGraphs(
	          int index, BARC.Resource.Builder builderForValue) {
	        if (namedGraphsBuilder_ == null) {
	          ensureNamedGraphsIsMutable();
	          namedGraphs_.add(index, builderForValue.build());
	          onChanged();
	        } else {
	          namedGraphsBuilder_.addMessage(index, builderForValue.build());
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public Builder addAllNamedGraphs(
	          Iterable<? extends BARC.Resource> values) {
	        if (namedGraphsBuilder_ == null) {
	          ensureNamedGraphsIsMutable();
	          // Makes the list privately owned, then appends each value through the library helper
	          // in iteration order.
	          super.addAll(values, namedGraphs_);
	          onChanged();
	        } else {
	          namedGraphsBuilder_.addAllMessages(values);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public Builder clearNamedGraphs() {
	        if (namedGraphsBuilder_ == null) {
	          // Drops back to the shared empty list, leaving any list shared with a built node
	          // untouched.
	          namedGraphs_ = java.util.Collections.emptyList();
	          bitField0_ = (bitField0_ & ~0x00000008);
	          onChanged();
	        } else {
	          namedGraphsBuilder_.clear();
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public Builder removeNamedGraphs(int index) {
	        if (namedGraphsBuilder_ == null) {
	          ensureNamedGraphsIsMutable();
	          namedGraphs_.remove(index);
	          onChanged();
	        } else {
	          namedGraphsBuilder_.remove(index);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public BARC.Resource.Builder getNamedGraphsBuilder(
	          int index) {
	        // Moves the named graphs to the field builder for good and returns a live builder for
	        // one entry.
	        return getNamedGraphsFieldBuilder().getBuilder(index);
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public BARC.ResourceOrBuilder getNamedGraphsOrBuilder(
	          int index) {
	        if (namedGraphsBuilder_ == null) {
	          return namedGraphs_.get(index);  } else {
	          return namedGraphsBuilder_.getMessageOrBuilder(index);
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public java.util.List<? extends BARC.ResourceOrBuilder>
	           getNamedGraphsOrBuilderList() {
	        if (namedGraphsBuilder_ != null) {
	          return namedGraphsBuilder_.getMessageOrBuilderList();
	        } else {
	          return java.util.Collections.unmodifiableList(namedGraphs_);
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public BARC.Resource.Builder addNamedGraphsBuilder() {
	        // Appends a resource in its default state and returns its builder for the caller to
	        // fill in.
	        return getNamedGraphsFieldBuilder().addBuilder(
	            BARC.Resource.getDefaultInstance());
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public BARC.Resource.Builder addNamedGraphsBuilder(
	          int index) {
	        return getNamedGraphsFieldBuilder().addBuilder(
	            index, BARC.Resource.getDefaultInstance());
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	       */
	      public java.util.List<BARC.Resource.Builder>
	           getNamedGraphsBuilderList() {
	        return getNamedGraphsFieldBuilder().getBuilderList();
	      }
	      private RepeatedFieldBuilder<
	          BARC.Resource, BARC.Resource.Builder, BARC.ResourceOrBuilder>
	          getNamedGraphsFieldBuilder() {
	        if (namedGraphsBuilder_ == null) {
	          // Passes the ownership bit 0x08 so the field builder copies namedGraphs_ before
	          // editing it when the list is shared.
	          namedGraphsBuilder_ = new RepeatedFieldBuilder<
	              BARC.Resource, BARC.Resource.Builder, BARC.ResourceOrBuilder>(
	                  namedGraphs_,
	                  ((bitField0_ & 0x00000008) == 0x00000008),
	                  getParentForChildren(),
	                  isClean());
	          namedGraphs_ = null;
	        }
	        return namedGraphsBuilder_;
	      }
	      
	      // optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;
	      private Proof alternate_ = Proof.getDefaultInstance();
	      /**
	       * Builder here is Proof.Builder, so the alternate is edited with the same builder class
	       * as this node, recursively.
	       */
	      private SingleFieldBuilder<
	          Proof, Builder, ProofOrBuilder> alternateBuilder_;
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	       */
	      public boolean hasAlternate() {
	        // Builder bit 0x10 is alternate presence; it becomes bit 0x04 in the built message.
	        return ((bitField0_ & 0x00000010) == 0x00000010);
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	       */
	      public Proof getAlternate() {
	        if (alternateBuilder_ == null) {
	          return alternate_;
	        } else {
	          return alternateBuilder_.getMessage();
	        }
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	       */
	      public Builder setAlternate(Proof value) {
	        if (alternateBuilder_ == null) {
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          alternate_ = value;
	          onChanged();
	        } else {
	          alternateBuilder_.setMessage(value);
	        }
	        bitField0_ |= 0x00000010;
	        return this;
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	       */
	      public Builder setAlternate(
	          Builder builderForValue) {
	        if (alternateBuilder_ == null) {
	          // Builds the given alternate at once, so an alternate without status throws here.
	          alternate_ = builderForValue.build();
	          onChanged();
	        } else {
	          alternateBuilder_.setMessage(builderForValue.build());
	        }
	        bitField0_ |= 0x00000010;
	        return this;
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	       */
	      public Builder mergeAlternate(Proof value) {
	        if (alternateBuilder_ == null) {
	          // Merges into the current alternate only when one is present and not the shared
	          // default; otherwise the incoming value is stored. Merging recurses through
	          // Proof.Builder.mergeFrom, so the alternate's own children are appended too.
	          if (((bitField0_ & 0x00000010) == 0x00000010) &&
	              alternate_ != Proof.getDefaultInstance()) {
	            alternate_ =
	              Proof.newBuilder(alternate_).mergeFrom(value).buildPartial();
	          } else {
	            alternate_ = value;
	          }
	          onChanged();
	        } else {
	          alternateBuilder_.mergeFrom(value);
	        }
	        bitField0_ |= 0x00000010;
	        return this;
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	       */
	      public Builder clearAlternate() {
	        if (alternateBuilder_ == null) {
	          // Puts back the shared default and clears bit 0x10, so the node stops writing field
	          // 5.
	          alternate_ = Proof.getDefaultInstance();
	          onChanged();
	        } else {
	          alternateBuilder_.clear();
	        }
	        bitField0_ = (bitField0_ & ~0x00000010);
	        return this;
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	       */
	      public Builder getAlternateBuilder() {
	        // Marks the alternate present up front. An untouched alternate builder has no status,
	        // so this node fails isInitialized until the alternate gets one.
	        bitField0_ |= 0x00000010;
	        onChanged();
	        return getAlternateFieldBuilder().getBuilder();
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	       */
	      public ProofOrBuilder getAlternateOrBuilder() {
	        if (alternateBuilder_ != null) {
	          return alternateBuilder_.getMessageOrBuilder();
	        } else {
	          return alternate_;
	        }
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	       */
	      private SingleFieldBuilder<
	          Proof, Builder, ProofOrBuilder>
	          getAlternateFieldBuilder() {
	        if (alternateBuilder_ == null) {
	          // Hands the current alternate to a SingleFieldBuilder and nulls alternate_, so it is
	          // read from one place only.
	          alternateBuilder_ = new SingleFieldBuilder<
	              Proof, Builder, ProofOrBuilder>(
	                  alternate_,
	                  getParentForChildren(),
	                  isClean());
	          alternate_ = null;
	        }
	        return alternateBuilder_;
	      }
	    }
	    
	    static {
	      // The instance is stored before initFields runs, which is what makes the default's
	      // alternate_ refer to the default itself.
	      defaultInstance = new Proof(true);
	      defaultInstance.initFields();
	    }
	}
	
	/**
	 * A one-field wrapper around a required graph stored as field 1. Both Proof and
	 * ExplanationRequest embed it as their field 2.
	 */
	public static final class Expression extends GeneratedMessage implements ExpressionOrBuilder {
	    // Use Expression.newBuilder() to construct.
	    private Expression(GeneratedMessage.Builder<?> builder) {
	      super(builder);
	      this.unknownFields = builder.getUnknownFields();
	    }
	    private Expression(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }
	    
	    private static final Expression defaultInstance;
	    public static Expression getDefaultInstance() {
	      return defaultInstance;
	    }
	    
	    public Expression getDefaultInstanceForType() {
	      return defaultInstance;
	    }
	    
	    private final UnknownFieldSet unknownFields;
	    @Override
	    public final UnknownFieldSet getUnknownFields() {
	      return this.unknownFields;
	    }
	    /**
	     * Only tag 10 (field 1, length-delimited) is recognised. Every other tag goes to the
	     * unknown fields, so an Expression never fails on fields it does not know.
	     */
	    private Expression(
	        CodedInputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws InvalidProtocolBufferException {
	      initFields();
	      int mutable_bitField0_ = 0;
	      UnknownFieldSet.Builder unknownFields =
	          UnknownFieldSet.newBuilder();
	      try {
	        boolean done = false;
	        while (!done) {
	          int tag = input.readTag();
	          switch (tag) {
	            case 0:
	              done = true;
	              break;
	            default: {
	              if (!parseUnknownField(input, unknownFields,
	                                     extensionRegistry, tag)) {
	                done = true;
	              }
	              break;
	            }
	            case 10: {
	              BARC.Graph.Builder subBuilder = null;
	              // A second graph in the same input is merged into the first rather than
	              // replacing it.
	              if (((bitField0_ & 0x00000001) == 0x00000001)) {
	                subBuilder = graph_.toBuilder();
	              }
	              graph_ = input.readMessage(BARC.Graph.PARSER, extensionRegistry);
	              if (subBuilder != null) {
	                subBuilder.mergeFrom(graph_);
	                graph_ = subBuilder.buildPartial();
	              }
	              bitField0_ |= 0x00000001;
	              break;
	            }
	          }
	        }
	      } catch (InvalidProtocolBufferException e) {
	        throw e.setUnfinishedMessage(this);
	      } catch (java.io.IOException e) {
	        throw new InvalidProtocolBufferException(
	            e.getMessage()).setUnfinishedMessage(this);
	      } finally {
	        this.unknownFields = unknownFields.build();
	        makeExtensionsImmutable();
	      }
	    }
	    public static final com.google.protobuf.Descriptors.Descriptor
	        getDescriptor() {
	      return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Expression_descriptor;
	    }

	    protected FieldAccessorTable internalGetFieldAccessorTable() {
	      return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Expression_fieldAccessorTable
	          .ensureFieldAccessorsInitialized(
	              Expression.class, Builder.class);
	    }
	    
	    public static Parser<Expression> PARSER =
	        new AbstractParser<Expression>() {
	      public Expression parsePartialFrom(
	          CodedInputStream input,
	          ExtensionRegistryLite extensionRegistry)
	          throws InvalidProtocolBufferException {
	        return new Expression(input, extensionRegistry);
	      }
	    };
	    
	    @Override
	    public Parser<Expression> getParserForType() {
	      return PARSER;
	    }
	    
	    private int bitField0_;
	    // required .com.selrobex.barc.rdf.Graph graph = 1;
	    public static final int GRAPH_FIELD_NUMBER = 1;
	    /**
	     * Holds Graph's default instance when unset. hasGraph separates that from an explicitly
	     * set graph.
	     */
	    private BARC.Graph graph_;
	    /**
	     * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	     */
	    public boolean hasGraph() {
	      return ((bitField0_ & 0x00000001) == 0x00000001);
	    }
	    /**
	     * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	     */
	    public BARC.Graph getGraph() {
	      return graph_;
	    }
	    /**
	     * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	     */
	    public com.selrobex.barc.rdf.BARC.GraphOrBuilder getGraphOrBuilder() {
	      return graph_;
	    }
	    
	    private void initFields() {
	      graph_ = BARC.Graph.getDefaultInstance();
	    }
	    private byte memoizedIsInitialized = -1;
	    /**
	     * The graph must be present and must itself pass isInitialized. A present but incomplete
	     * graph fails as well.
	     */
	    public final boolean isInitialized() {
	      byte isInitialized = memoizedIsInitialized;
	      if (isInitialized != -1) return isInitialized == 1;
	      
	      if (!hasGraph()) {
	        memoizedIsInitialized = 0;
	        return false;
	      }
	      if (!getGraph().isInitialized()) {
	        memoizedIsInitialized = 0;
	        return false;
	      }
	      memoizedIsInitialized = 1;
	      return true;
	    }
	    
	    public void writeTo(CodedOutputStream output)
	                        throws java.io.IOException {
	      getSerializedSize();
	      // An unset graph is left out of the output, so writing a partial expression does not
	      // throw here.
	      if (((bitField0_ & 0x00000001) == 0x00000001)) {
	        output.writeMessage(1, graph_);
	      }
	      getUnknownFields().writeTo(output);
	    }
	    
	    private int memoizedSerializedSize = -1;
	    /**
	     * Example: a graph whose body is 150 bytes costs 1 tag byte + 2 length bytes + 150 = 153
	     * bytes.
	     */
	    public int getSerializedSize() {
	      int size = memoizedSerializedSize;
	      if (size != -1) return size;
	    
	      size = 0;
	      if (((bitField0_ & 0x00000001) == 0x00000001)) {
	        size += CodedOutputStream.computeMessageSize(1, graph_);
	      }
	      size += getUnknownFields().getSerializedSize();
	      memoizedSerializedSize = size;
	      return size;
	    }
	    
	    private static final long serialVersionUID = 0L;
	    @Override
	    protected Object writeReplace() throws java.io.ObjectStreamException {
	      return super.writeReplace();
	    }
	    
	    public static Expression parseFrom(
	        ByteString data)
	        throws InvalidProtocolBufferException {
	      // Fails whenever field 1 is missing, so empty input never yields an Expression through
	      // these methods; Builder.mergeFrom accepts partial data.
	      return PARSER.parseFrom(data);
	    }
	    public static Expression parseFrom(
	        ByteString data,
	        ExtensionRegistryLite extensionRegistry)
	        throws InvalidProtocolBufferException {
	      return PARSER.parseFrom(data, extensionRegistry);
	    }
	    public static Expression parseFrom(byte[] data)
	        throws InvalidProtocolBufferException {
	      return PARSER.parseFrom(data);
	    }
	    public static Expression parseFrom(
	        byte[] data,
	        ExtensionRegistryLite extensionRegistry)
	        throws InvalidProtocolBufferException {
	      return PARSER.parseFrom(data, extensionRegistry);
	    }
	    public static Expression parseFrom(java.io.InputStream input)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input);
	    }
	    public static Expression parseFrom(
	        java.io.InputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input, extensionRegistry);
	    }
	    public static Expression parseDelimitedFrom(java.io.InputStream input)
	        throws java.io.IOException {
	      return PARSER.parseDelimitedFrom(input);
	    }
	    public static Expression parseDelimitedFrom(
	        java.io.InputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws java.io.IOException {
	      return PARSER.parseDelimitedFrom(input, extensionRegistry);
	    }
	    public static Expression parseFrom(
	        CodedInputStream input)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input);
	    }
	    public static Expression parseFrom(
	        CodedInputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input, extensionRegistry);
	    }
	    
	    public static Builder newBuilder() { return Builder.create(); }
	    public Builder newBuilderForType() { return newBuilder(); }
	    public static Builder newBuilder(Expression prototype) {
	      // The prototype's graph is merged into an empty builder, so the builder starts with the
	      // same graph object.
	      return newBuilder().mergeFrom(prototype);
	    }
	    public Builder toBuilder() { return newBuilder(this); }
	    
	    @Override
	    protected Builder newBuilderForType(
	        BuilderParent parent) {
	      Builder builder = new Builder(parent);
	      return builder;
	    }
	    /**
	     * Uses bit 0x01 for graph presence in the same position as the message, so buildPartial
	     * copies that bit unchanged.
	     */
	    public static final class Builder extends
	        GeneratedMessage.Builder<Builder>
	       implements ExpressionOrBuilder {
	      public static final com.google.protobuf.Descriptors.Descriptor
	          getDescriptor() {
	        return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Expression_descriptor;
	      }
	      
	      protected FieldAccessorTable internalGetFieldAccessorTable() {
	        return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Expression_fieldAccessorTable
	            .ensureFieldAccessorsInitialized(
	                Expression.class, Builder.class);
	      }
	      
	      // Construct using ProofProtocol.Expression.newBuilder()
	      private Builder() {
	        maybeForceBuilderInitialization();
	      }
	      
	      private Builder(
	          BuilderParent parent) {
	        super(parent);
	        maybeForceBuilderInitialization();
	      }
	      private void maybeForceBuilderInitialization() {
	        if (GeneratedMessage.alwaysUseFieldBuilders) {
	          getGraphFieldBuilder();
	        }
	      }
	      private static Builder create() {
	        return new Builder();
	      }
	      
	      public Builder clear() {
	        // Resets the graph to its default and clears presence, leaving the builder
	        // uninitialized until a graph is set.
	        super.clear();
	        if (graphBuilder_ == null) {
	          graph_ = BARC.Graph.getDefaultInstance();
	        } else {
	          graphBuilder_.clear();
	        }
	        bitField0_ = (bitField0_ & ~0x00000001);
	        return this;
	      }
	      
	      public Builder clone() {
	        return create().mergeFrom(buildPartial());
	      }
	      
	      public com.google.protobuf.Descriptors.Descriptor
	          getDescriptorForType() {
	        return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Expression_descriptor;
	      }
	      
	      public Expression getDefaultInstanceForType() {
	        return Expression.getDefaultInstance();
	      }
	      
	      public Expression build() {
	        Expression result = buildPartial();
	        if (!result.isInitialized()) {
	          throw newUninitializedMessageException(result);
	        }
	        return result;
	      }
	      
	      public Expression buildPartial() {
	        Expression result = new Expression(this);
	        int from_bitField0_ = bitField0_;
	        int to_bitField0_ = 0;
	        // The presence bit is copied across one to one; the graph value is copied whether or
	        // not it is set.
	        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
	          to_bitField0_ |= 0x00000001;
	        }
	        if (graphBuilder_ == null) {
	          result.graph_ = graph_;
	        } else {
	          result.graph_ = graphBuilder_.build();
	        }
	        result.bitField0_ = to_bitField0_;
	        onBuilt();
	        return result;
	      }
	      
	      public Builder mergeFrom(com.google.protobuf.Message other) {
	        if (other instanceof Expression) {
	          return mergeFrom((Expression)other);
	        } else {
	          super.mergeFrom(other);
	          return this;
	        }
	      }
	      
	      public Builder mergeFrom(Expression other) {
	        // Skips the shared default by identity. Otherwise the graph is merged only when the
	        // other side has one, then unknown fields are merged too.
	        if (other == Expression.getDefaultInstance()) return this;
	        if (other.hasGraph()) {
	          mergeGraph(other.getGraph());
	        }
	        this.mergeUnknownFields(other.getUnknownFields());
	        return this;
	      }
	      
	      public final boolean isInitialized() {
	        if (!hasGraph()) {
	          
	          return false;
	        }
	        if (!getGraph().isInitialized()) {
	          
	          return false;
	        }
	        return true;
	      }
	      
	      public Builder mergeFrom(
	          CodedInputStream input,
	          ExtensionRegistryLite extensionRegistry)
	          throws java.io.IOException {
	        Expression parsedMessage = null;
	        try {
	          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
	        } catch (InvalidProtocolBufferException e) {
	          parsedMessage = (Expression) e.getUnfinishedMessage();
	          throw e;
	        } finally {
	          if (parsedMessage != null) {
	            mergeFrom(parsedMessage);
	          }
	        }
	        return this;
	      }
	      private int bitField0_;
	      
	      // required .com.selrobex.barc.rdf.Graph graph = 1;
	      private BARC.Graph graph_ = BARC.Graph.getDefaultInstance();
	      private SingleFieldBuilder<
	          BARC.Graph, BARC.Graph.Builder, BARC.GraphOrBuilder> graphBuilder_;
	      /**
	       * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	       */
	      public boolean hasGraph() {
	        return ((bitField0_ & 0x00000001) == 0x00000001);
	      }
	      /**
	       * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	       */
	      public BARC.Graph getGraph() {
	        if (graphBuilder_ == null) {
	          return graph_;
	        } else {
	          return graphBuilder_.getMessage();
	        }
	      }
	      /**
	       * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	       */
	      public Builder setGraph(BARC.Graph value) {
	        // Null is refused when no field builder exists, so a set graph is never null.
	        if (graphBuilder_ == null) {
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          graph_ = value;
	          onChanged();
	        } else {
	          graphBuilder_.setMessage(value);
	        }
	        bitField0_ |= 0x00000001;
	        return this;
	      }
	      /**
	       * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	       */
	      public Builder setGraph(
	          BARC.Graph.Builder builderForValue) {
	        if (graphBuilder_ == null) {
	          // Builds the given graph builder at once, so a graph failing its own checks throws
	          // here.
	          graph_ = builderForValue.build();
	          onChanged();
	        } else {
	          graphBuilder_.setMessage(builderForValue.build());
	        }
	        bitField0_ |= 0x00000001;
	        return this;
	      }
	      /**
	       * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	       */
	      public Builder mergeGraph(BARC.Graph value) {
	        if (graphBuilder_ == null) {
	          // Merges into the existing graph only when one is present and not the shared
	          // default; otherwise the incoming graph is stored as it is.
	          if (((bitField0_ & 0x00000001) == 0x00000001) &&
	              graph_ != BARC.Graph.getDefaultInstance()) {
	            graph_ =
	              BARC.Graph.newBuilder(graph_).mergeFrom(value).buildPartial();
	          } else {
	            graph_ = value;
	          }
	          onChanged();
	        } else {
	          graphBuilder_.mergeFrom(value);
	        }
	        bitField0_ |= 0x00000001;
	        return this;
	      }
	      /**
	       * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	       */
	      public Builder clearGraph() {
	        if (graphBuilder_ == null) {
	          graph_ = BARC.Graph.getDefaultInstance();
	          onChanged();
	        } else {
	          graphBuilder_.clear();
	        }
	        bitField0_ = (bitField0_ & ~0x00000001);
	        return this;
	      }
	      /**
	       * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	       */
	      public BARC.Graph.Builder getGraphBuilder() {
	        // Marks the graph present before returning the nested builder, so hasGraph is true
	        // even if the caller never edits it.
	        bitField0_ |= 0x00000001;
	        onChanged();
	        return getGraphFieldBuilder().getBuilder();
	      }
	      /**
	       * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	       */
	      public BARC.GraphOrBuilder getGraphOrBuilder() {
	        if (graphBuilder_ != null) {
	          return graphBuilder_.getMessageOrBuilder();
	        } else {
	          return graph_;
	        }
	      }
	      /**
	       * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	       */
	      private SingleFieldBuilder<
	          BARC.Graph, BARC.Graph.Builder, BARC.GraphOrBuilder>
	          getGraphFieldBuilder() {
	        if (graphBuilder_ == null) {
	          // Hands the graph to a SingleFieldBuilder and nulls graph_, so later reads go
	          // through the field builder.
	          graphBuilder_ = new SingleFieldBuilder<
	              BARC.Graph, BARC.Graph.Builder, BARC.GraphOrBuilder>(
	                  graph_,
	                  getParentForChildren(),
	                  isClean());
	          graph_ = null;
	        }
	        return graphBuilder_;
	      }
	    }
	    
	    static {
	      // Stores the instance first, then fills its fields, matching the other classes.
	      defaultInstance = new Expression(true);
	      defaultInstance.initFields();
	    }
	}
	
	/**
	 * One request: a required kind with two values, an optional expression, optional count and
	 * time limits, two optional flags and a list of graph resources. Nothing in this class checks
	 * the limits' ranges; an unset limit reads as 0 and a negative one is carried as it is.
	 */
	public static final class ExplanationRequest extends GeneratedMessage implements ExplanationRequestOrBuilder {
	    // Use ExplanationRequest.newBuilder() to construct.
	    private ExplanationRequest(GeneratedMessage.Builder<?> builder) {
	      super(builder);
	      this.unknownFields = builder.getUnknownFields();
	    }
	    private ExplanationRequest(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }
	    
	    private static final ExplanationRequest defaultInstance;
	    public static ExplanationRequest getDefaultInstance() {
	      return defaultInstance;
	    }
	    
	    public ExplanationRequest getDefaultInstanceForType() {
	      return defaultInstance;
	    }
	    
	    private final UnknownFieldSet unknownFields;
	    @Override
	    public final UnknownFieldSet getUnknownFields() {
	      return this.unknownFields;
	    }
	    /**
	     * Tags: 8 type, 24 countLimit, 32 timeLimit, 40 computeGraphs and 48 mergeProofs are
	     * varints; 18 expression and 58 activeGraphs are length-delimited. For scalar fields a
	     * later occurrence overwrites an earlier one.
	     */
	    private ExplanationRequest(
	        CodedInputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws InvalidProtocolBufferException {
	      initFields();
	      int mutable_bitField0_ = 0;
	      UnknownFieldSet.Builder unknownFields =
	          UnknownFieldSet.newBuilder();
	      try {
	        boolean done = false;
	        while (!done) {
	          int tag = input.readTag();
	          switch (tag) {
	            case 0:
	              done = true;
	              break;
	            default: {
	              if (!parseUnknownField(input, unknownFields,
	                                     extensionRegistry, tag)) {
	                done = true;
	              }
	              break;
	            }
	            case 8: {
	              // An unrecognised kind, e.g. raw 3, is kept as unknown field 1 and leaves
	              // hasType false, so a full parse then fails the required-field check.
	              int rawValue = input.readEnum();
	              Type value = Type.valueOf(rawValue);
	              if (value == null) {
	                unknownFields.mergeVarintField(1, rawValue);
	              } else {
	                bitField0_ |= 0x00000001;
	                type_ = value;
	              }
	              break;
	            }
	            case 18: {
	              Expression.Builder subBuilder = null;
	              if (((bitField0_ & 0x00000002) == 0x00000002)) {
	                subBuilder = expression_.toBuilder();
	              }
	              expression_ = input.readMessage(Expression.PARSER, extensionRegistry);
	              if (subBuilder != null) {
	                subBuilder.mergeFrom(expression_);
	                expression_ = subBuilder.buildPartial();
	              }
	              bitField0_ |= 0x00000002;
	              break;
	            }
	            case 24: {
	              // Presence follows the field's appearance, not its value: an explicit 0 on the
	              // wire still sets hasCountLimit.
	              bitField0_ |= 0x00000004;
	              // Negative values arrive as ten-byte varints and are cut back to 32 bits by
	              // readInt32.
	              countLimit_ = input.readInt32();
	              break;
	            }
	            case 32: {
	              bitField0_ |= 0x00000008;
	              timeLimit_ = input.readInt64();
	              break;
	            }
	            case 40: {
	              bitField0_ |= 0x00000010;
	              // Any nonzero varint reads as true, and the field counts as present even when it
	              // reads false.
	              computeGraphs_ = input.readBool();
	              break;
	            }
	            case 48: {
	              bitField0_ |= 0x00000020;
	              mergeProofs_ = input.readBool();
	              break;
	            }
	            case 58: {
	              if (!((mutable_bitField0_ & 0x00000040) == 0x00000040)) {
	                activeGraphs_ = new java.util.ArrayList<BARC.Resource>();
	                mutable_bitField0_ |= 0x00000040;
	              }
	              activeGraphs_.add(input.readMessage(BARC.Resource.PARSER, extensionRegistry));
	              break;
	            }
	          }
	        }
	      } catch (InvalidProtocolBufferException e) {
	        throw e.setUnfinishedMessage(this);
	      } catch (java.io.IOException e) {
	        throw new InvalidProtocolBufferException(
	            e.getMessage()).setUnfinishedMessage(this);
	      } finally {
	        // Freezes activeGraphs_ only if this parse created it; otherwise the shared empty list
	        // remains.
	        if (((mutable_bitField0_ & 0x00000040) == 0x00000040)) {
	          activeGraphs_ = java.util.Collections.unmodifiableList(activeGraphs_);
	        }
	        this.unknownFields = unknownFields.build();
	        makeExtensionsImmutable();
	      }
	    }
	    public static final com.google.protobuf.Descriptors.Descriptor
	        getDescriptor() {
	      return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ExplanationRequest_descriptor;
	    }

	    protected FieldAccessorTable internalGetFieldAccessorTable() {
	      return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ExplanationRequest_fieldAccessorTable
	          .ensureFieldAccessorsInitialized(
	              ExplanationRequest.class, Builder.class);
	    }
	    
	    public static Parser<ExplanationRequest> PARSER =
	        new AbstractParser<ExplanationRequest>() {
	      public ExplanationRequest parsePartialFrom(
	          CodedInputStream input,
	          ExtensionRegistryLite extensionRegistry)
	          throws InvalidProtocolBufferException {
	        return new ExplanationRequest(input, extensionRegistry);
	      }
	    };
	    
	    @Override
	    public Parser<ExplanationRequest> getParserForType() {
	      return PARSER;
	    }
	    
	    /**
	     * Protobuf enum {@code com.selrobex.drasator.protocols.snarl.reasoning.ExplanationRequest.Type}
	     */
	    public enum Type
	        implements ProtocolMessageEnum {
	      /**
	       * <code>INCONSISTENCY = 1;</code>
	       */
	      INCONSISTENCY(0, 1),
	      /**
	       * <code>INFERENCE = 2;</code>
	       */
	      INFERENCE(1, 2),
	      /**
	       * INCONSISTENCY has index 0 and wire number 1, INFERENCE index 1 and wire number 2. No
	       * constant uses wire value 0.
	       */
	      ;
	      
	      /**
	       * <code>INCONSISTENCY = 1;</code>
	       */
	      public static final int INCONSISTENCY_VALUE = 1;
	      /**
	       * <code>INFERENCE = 2;</code>
	       */
	      public static final int INFERENCE_VALUE = 2;
	      
	      
	      public final int getNumber() { return value; }
	      
	      /**
	       * Any number other than 1 or 2 gives null, which the parser turns into an unknown field.
	       */
	      public static Type valueOf(int value) {
	        switch (value) {
	          case 1: return INCONSISTENCY;
	          case 2: return INFERENCE;
	          default: return null;
	        }
	      }
	      
	      public static Internal.EnumLiteMap<Type>
	          internalGetValueMap() {
	        return internalValueMap;
	      }
	      private static Internal.EnumLiteMap<Type>
	          internalValueMap =
	            new Internal.EnumLiteMap<Type>() {
	              public Type findValueByNumber(int number) {
	                return Type.valueOf(number);
	              }
	            };
	      
	      public final com.google.protobuf.Descriptors.EnumValueDescriptor
	          getValueDescriptor() {
	        // Looks up the descriptor value by index, so INFERENCE maps to entry 1.
	        return getDescriptor().getValues().get(index);
	      }
	      public final com.google.protobuf.Descriptors.EnumDescriptor
	          getDescriptorForType() {
	        return getDescriptor();
	      }
	      public static final com.google.protobuf.Descriptors.EnumDescriptor
	          getDescriptor() {
	        // The first enum type nested in ExplanationRequest's descriptor.
	        return ExplanationRequest.getDescriptor().getEnumTypes().get(0);
	      }
	      
	      private static final Type[] VALUES = values();
	      
	      public static Type valueOf(
	          com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
	        if (desc.getType() != getDescriptor()) {
	          throw new java.lang.IllegalArgumentException(
	            "EnumValueDescriptor is not for this type.");
	        }
	        // Rejects another enum's descriptor, then returns the constant at the descriptor's
	        // position.
	        return VALUES[desc.getIndex()];
	      }
	      private final int index;
	      private final int value;
	      private Type(int index, int value) {
	        this.index = index;
	        this.value = value;
	      }
	    }
	    
	    /**
	     * Presence bits in field order: 0x01 type, 0x02 expression, 0x04 countLimit, 0x08
	     * timeLimit, 0x10 computeGraphs, 0x20 mergeProofs. The Builder uses the same positions
	     * plus 0x40 for owning activeGraphs_.
	     */
	    private int bitField0_;
	    // required .com.selrobex.drasator.protocols.snarl.reasoning.ExplanationRequest.Type type = 1;
	    public static final int TYPE_FIELD_NUMBER = 1;
	    /**
	     * Reads INCONSISTENCY when unset, so hasType is the only way to know whether a kind was
	     * actually given.
	     */
	    private Type type_;
	    /**
	     * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.ExplanationRequest.Type type = 1;</code>
	     */
	    public boolean hasType() {
	      return ((bitField0_ & 0x00000001) == 0x00000001);
	    }
	    /**
	     * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.ExplanationRequest.Type type = 1;</code>
	     */
	    public Type getType() {
	      return type_;
	    }
	    
	    // optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;
	    public static final int EXPRESSION_FIELD_NUMBER = 2;
	    private Expression expression_;
	    /**
	     * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	     */
	    public boolean hasExpression() {
	      return ((bitField0_ & 0x00000002) == 0x00000002);
	    }
	    /**
	     * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	     */
	    public Expression getExpression() {
	      return expression_;
	    }
	    /**
	     * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	     */
	    public ExpressionOrBuilder getExpressionOrBuilder() {
	      return expression_;
	    }
	    
	    // optional int32 countLimit = 3;
	    public static final int COUNTLIMIT_FIELD_NUMBER = 3;
	    /**
	     * Reads 0 when unset; hasCountLimit tells an explicit 0 from an absent limit.
	     */
	    private int countLimit_;
	    /**
	     * <code>optional int32 countLimit = 3;</code>
	     */
	    public boolean hasCountLimit() {
	      return ((bitField0_ & 0x00000004) == 0x00000004);
	    }
	    /**
	     * <code>optional int32 countLimit = 3;</code>
	     */
	    public int getCountLimit() {
	      return countLimit_;
	    }
	    
	    // optional int64 timeLimit = 4;
	    public static final int TIMELIMIT_FIELD_NUMBER = 4;
	    /**
	     * Reads 0L when unset. It is carried as a signed 64-bit value with no unit attached in
	     * this class.
	     */
	    private long timeLimit_;
	    /**
	     * <code>optional int64 timeLimit = 4;</code>
	     */
	    public boolean hasTimeLimit() {
	      return ((bitField0_ & 0x00000008) == 0x00000008);
	    }
	    /**
	     * <code>optional int64 timeLimit = 4;</code>
	     */
	    public long getTimeLimit() {
	      return timeLimit_;
	    }
	    
	    // optional bool computeGraphs = 5;
	    public static final int COMPUTEGRAPHS_FIELD_NUMBER = 5;
	    /**
	     * Reads false when unset; hasComputeGraphs shows whether false was actually sent.
	     */
	    private boolean computeGraphs_;
	    /**
	     * <code>optional bool computeGraphs = 5;</code>
	     */
	    public boolean hasComputeGraphs() {
	      return ((bitField0_ & 0x00000010) == 0x00000010);
	    }
	    /**
	     * <code>optional bool computeGraphs = 5;</code>
	     */
	    public boolean getComputeGraphs() {
	      return computeGraphs_;
	    }
	    
	    // optional bool mergeProofs = 6;
	    public static final int MERGEPROOFS_FIELD_NUMBER = 6;
	    /**
	     * Reads false when unset, with its own presence bit 0x20.
	     */
	    private boolean mergeProofs_;
	    /**
	     * <code>optional bool mergeProofs = 6;</code>
	     */
	    public boolean hasMergeProofs() {
	      return ((bitField0_ & 0x00000020) == 0x00000020);
	    }
	    /**
	     * <code>optional bool mergeProofs = 6;</code>
	     */
	    public boolean getMergeProofs() {
	      return mergeProofs_;
	    }
	    
	    // repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;
	    public static final int ACTIVEGRAPHS_FIELD_NUMBER = 7;
	    /**
	     * Graph resources listed on the request, in wire order; empty when none were sent.
	     */
	    private java.util.List<BARC.Resource> activeGraphs_;
	    /**
	     * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	     */
	    public java.util.List<BARC.Resource> getActiveGraphsList() {
	      return activeGraphs_;
	    }
	    /**
	     * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	     */
	    public java.util.List<? extends BARC.ResourceOrBuilder>
	        getActiveGraphsOrBuilderList() {
	      return activeGraphs_;
	    }
	    /**
	     * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	     */
	    public int getActiveGraphsCount() {
	      return activeGraphs_.size();
	    }
	    /**
	     * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	     */
	    public BARC.Resource getActiveGraphs(int index) {
	      return activeGraphs_.get(index);
	    }
	    /**
	     * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	     */
	    public BARC.ResourceOrBuilder getActiveGraphsOrBuilder(
	        int index) {
	      return activeGraphs_.get(index);
	    }
	    
	    private void initFields() {
	      type_ = Type.INCONSISTENCY;
	      expression_ = Expression.getDefaultInstance();
	      countLimit_ = 0;
	      timeLimit_ = 0L;
	      computeGraphs_ = false;
	      mergeProofs_ = false;
	      activeGraphs_ = java.util.Collections.emptyList();
	    }
	    private byte memoizedIsInitialized = -1;
	    /**
	     * Type is required. The expression is checked only when present, and each active graph
	     * must pass its own check; limits and flags never affect the result.
	     */
	    public final boolean isInitialized() {
	      byte isInitialized = memoizedIsInitialized;
	      if (isInitialized != -1) return isInitialized == 1;
	      
	      if (!hasType()) {
	        memoizedIsInitialized = 0;
	        return false;
	      }
	      if (hasExpression()) {
	        if (!getExpression().isInitialized()) {
	          memoizedIsInitialized = 0;
	          return false;
	        }
	      }
	      for (int i = 0; i < getActiveGraphsCount(); i++) {
	        if (!getActiveGraphs(i).isInitialized()) {
	          memoizedIsInitialized = 0;
	          return false;
	        }
	      }
	      memoizedIsInitialized = 1;
	      return true;
	    }
	    
	    public void writeTo(CodedOutputStream output)
	                        throws java.io.IOException {
	      // Each field is written in number order only when its presence bit is set, so an unset
	      // limit is never sent as 0.
	      getSerializedSize();
	      if (((bitField0_ & 0x00000001) == 0x00000001)) {
	        output.writeEnum(1, type_.getNumber());
	      }
	      if (((bitField0_ & 0x00000002) == 0x00000002)) {
	        output.writeMessage(2, expression_);
	      }
	      if (((bitField0_ & 0x00000004) == 0x00000004)) {
	        output.writeInt32(3, countLimit_);
	      }
	      if (((bitField0_ & 0x00000008) == 0x00000008)) {
	        output.writeInt64(4, timeLimit_);
	      }
	      if (((bitField0_ & 0x00000010) == 0x00000010)) {
	        output.writeBool(5, computeGraphs_);
	      }
	      if (((bitField0_ & 0x00000020) == 0x00000020)) {
	        output.writeBool(6, mergeProofs_);
	      }
	      for (int i = 0; i < activeGraphs_.size(); i++) {
	        output.writeMessage(7, activeGraphs_.get(i));
	      }
	      getUnknownFields().writeTo(output);
	    }
	    
	    private int memoizedSerializedSize = -1;
	    /**
	     * Example: type INFERENCE, countLimit 5 and computeGraphs true cost 2 + 2 + 2 = 6 bytes,
	     * each one tag byte plus one varint byte. A timeLimit of 300 would add 3, since 300 needs
	     * a two-byte varint.
	     */
	    public int getSerializedSize() {
	      int size = memoizedSerializedSize;
	      if (size != -1) return size;
	    
	      size = 0;
	      if (((bitField0_ & 0x00000001) == 0x00000001)) {
	        size += CodedOutputStream.computeEnumSize(1, type_.getNumber());
	      }
	      if (((bitField0_ & 0x00000002) == 0x00000002)) {
	        size += CodedOutputStream.computeMessageSize(2, expression_);
	      }
	      if (((bitField0_ & 0x00000004) == 0x00000004)) {
	        size += CodedOutputStream.computeInt32Size(3, countLimit_);
	      }
	      if (((bitField0_ & 0x00000008) == 0x00000008)) {
	        size += CodedOutputStream.computeInt64Size(4, timeLimit_);
	      }
	      if (((bitField0_ & 0x00000010) == 0x00000010)) {
	        size += CodedOutputStream.computeBoolSize(5, computeGraphs_);
	      }
	      if (((bitField0_ & 0x00000020) == 0x00000020)) {
	        size += CodedOutputStream.computeBoolSize(6, mergeProofs_);
	      }
	      for (int i = 0; i < activeGraphs_.size(); i++) {
	        size += CodedOutputStream.computeMessageSize(7, activeGraphs_.get(i));
	      }
	      size += getUnknownFields().getSerializedSize();
	      memoizedSerializedSize = size;
	      return size;
	    }
	    
	    private static final long serialVersionUID = 0L;
	    @Override
	    protected Object writeReplace() throws java.io.ObjectStreamException {
	      return super.writeReplace();
	    }
	    
	    public static ExplanationRequest parseFrom(
	        ByteString data)
	        throws InvalidProtocolBufferException {
	      // Any of these parses fails when field 1 is missing; the limits, flags, expression and
	      // graph list may all be absent.
	      return PARSER.parseFrom(data);
	    }
	    public static ExplanationRequest parseFrom(
	        ByteString data,
	        ExtensionRegistryLite extensionRegistry)
	        throws InvalidProtocolBufferException {
	      return PARSER.parseFrom(data, extensionRegistry);
	    }
	    public static ExplanationRequest parseFrom(byte[] data)
	        throws InvalidProtocolBufferException {
	      return PARSER.parseFrom(data);
	    }
	    public static ExplanationRequest parseFrom(
	        byte[] data,
	        ExtensionRegistryLite extensionRegistry)
	        throws InvalidProtocolBufferException {
	      return PARSER.parseFrom(data, extensionRegistry);
	    }
	    public static ExplanationRequest parseFrom(java.io.InputStream input)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input);
	    }
	    public static ExplanationRequest parseFrom(
	        java.io.InputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input, extensionRegistry);
	    }
	    public static ExplanationRequest parseDelimitedFrom(java.io.InputStream input)
	        throws java.io.IOException {
	      return PARSER.parseDelimitedFrom(input);
	    }
	    public static ExplanationRequest parseDelimitedFrom(
	        java.io.InputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws java.io.IOException {
	      return PARSER.parseDelimitedFrom(input, extensionRegistry);
	    }
	    public static ExplanationRequest parseFrom(
	        CodedInputStream input)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input);
	    }
	    public static ExplanationRequest parseFrom(
	        CodedInputStream input,
	        ExtensionRegistryLite extensionRegistry)
	        throws java.io.IOException {
	      return PARSER.parseFrom(input, extensionRegistry);
	    }
	    
	    public static Builder newBuilder() { return Builder.create(); }
	    public Builder newBuilderForType() { return newBuilder(); }
	    public static Builder newBuilder(ExplanationRequest prototype) {
	      // Merging the prototype copies only the fields it has set, so the builder's presence
	      // bits match the prototype's.
	      return newBuilder().mergeFrom(prototype);
	    }
	    public Builder toBuilder() { return newBuilder(this); }
	    
	    @Override
	    protected Builder newBuilderForType(
	        BuilderParent parent) {
	      Builder builder = new Builder(parent);
	      return builder;
	    }
	    /**
	     * Mutable form of the request. Six scalar or message presence bits sit beside an ownership
	     * bit and optional field builders for the expression and the graph list.
	     */
	    public static final class Builder extends
	        GeneratedMessage.Builder<Builder>
	       implements ExplanationRequestOrBuilder {
	      public static final com.google.protobuf.Descriptors.Descriptor
	          getDescriptor() {
	        return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ExplanationRequest_descriptor;
	      }
	      
	      protected FieldAccessorTable internalGetFieldAccessorTable() {
	        return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ExplanationRequest_fieldAccessorTable
	            .ensureFieldAccessorsInitialized(
	                ExplanationRequest.class, Builder.class);
	      }
	      
	      // Construct using ProofProtocol.ExplanationRequest.newBuilder()
	      private Builder() {
	        maybeForceBuilderInitialization();
	      }
	      
	      private Builder(
	          BuilderParent parent) {
	        super(parent);
	        maybeForceBuilderInitialization();
	      }
	      private void maybeForceBuilderInitialization() {
	        if (GeneratedMessage.alwaysUseFieldBuilders) {
	          getExpressionFieldBuilder();
	          getActiveGraphsFieldBuilder();
	        }
	      }
	      private static Builder create() {
	        return new Builder();
	      }
	      
	      /**
	       * Resets each field to its default and clears its bit, leaving the builder uninitialized
	       * because type is required.
	       */
	      public Builder clear() {
	        super.clear();
	        type_ = Type.INCONSISTENCY;
	        bitField0_ = (bitField0_ & ~0x00000001);
	        if (expressionBuilder_ == null) {
	          expression_ = Expression.getDefaultInstance();
	        } else {
	          expressionBuilder_.clear();
	        }
	        bitField0_ = (bitField0_ & ~0x00000002);
	        countLimit_ = 0;
	        bitField0_ = (bitField0_ & ~0x00000004);
	        timeLimit_ = 0L;
	        bitField0_ = (bitField0_ & ~0x00000008);
	        computeGraphs_ = false;
	        bitField0_ = (bitField0_ & ~0x00000010);
	        mergeProofs_ = false;
	        bitField0_ = (bitField0_ & ~0x00000020);
	        if (activeGraphsBuilder_ == null) {
	          activeGraphs_ = java.util.Collections.emptyList();
	          bitField0_ = (bitField0_ & ~0x00000040);
	        } else {
	          activeGraphsBuilder_.clear();
	        }
	        return this;
	      }
	      
	      public Builder clone() {
	        return create().mergeFrom(buildPartial());
	      }
	      
	      public com.google.protobuf.Descriptors.Descriptor
	          getDescriptorForType() {
	        return ProofProtocol.internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ExplanationRequest_descriptor;
	      }
	      
	      public ExplanationRequest getDefaultInstanceForType() {
	        return ExplanationRequest.getDefaultInstance();
	      }
	      
	      public ExplanationRequest build() {
	        ExplanationRequest result = buildPartial();
	        if (!result.isInitialized()) {
	          throw newUninitializedMessageException(result);
	        }
	        return result;
	      }
	      
	      /**
	       * Presence bits 0x01 to 0x20 copy across unchanged. Bit 0x40 only says whether
	       * activeGraphs_ is the builder's own list and is not carried into the message.
	       */
	      public ExplanationRequest buildPartial() {
	        ExplanationRequest result = new ExplanationRequest(this);
	        int from_bitField0_ = bitField0_;
	        int to_bitField0_ = 0;
	        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
	          to_bitField0_ |= 0x00000001;
	        }
	        result.type_ = type_;
	        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
	          to_bitField0_ |= 0x00000002;
	        }
	        if (expressionBuilder_ == null) {
	          result.expression_ = expression_;
	        } else {
	          result.expression_ = expressionBuilder_.build();
	        }
	        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
	          to_bitField0_ |= 0x00000004;
	        }
	        result.countLimit_ = countLimit_;
	        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
	          to_bitField0_ |= 0x00000008;
	        }
	        result.timeLimit_ = timeLimit_;
	        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
	          to_bitField0_ |= 0x00000010;
	        }
	        result.computeGraphs_ = computeGraphs_;
	        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
	          to_bitField0_ |= 0x00000020;
	        }
	        result.mergeProofs_ = mergeProofs_;
	        if (activeGraphsBuilder_ == null) {
	          if (((bitField0_ & 0x00000040) == 0x00000040)) {
	            activeGraphs_ = java.util.Collections.unmodifiableList(activeGraphs_);
	            bitField0_ = (bitField0_ & ~0x00000040);
	          }
	          result.activeGraphs_ = activeGraphs_;
	        } else {
	          result.activeGraphs_ = activeGraphsBuilder_.build();
	        }
	        result.bitField0_ = to_bitField0_;
	        onBuilt();
	        return result;
	      }
	      
	      public Builder mergeFrom(com.google.protobuf.Message other) {
	        if (other instanceof ExplanationRequest) {
	          return mergeFrom((ExplanationRequest)other);
	        } else {
	          super.mergeFrom(other);
	          return this;
	        }
	      }
	      
	      /**
	       * Overwrites type and the scalars only where the other request has them set, merges the
	       * expression and appends active graphs. Example: merging a request holding only
	       * timeLimit 1000 into one with countLimit 5 and timeLimit 50 gives countLimit 5 and
	       * timeLimit 1000.
	       */
	      public Builder mergeFrom(ExplanationRequest other) {
	        if (other == ExplanationRequest.getDefaultInstance()) return this;
	        if (other.hasType()) {
	          setType(other.getType());
	        }
	        if (other.hasExpression()) {
	          mergeExpression(other.getExpression());
	        }
	        if (other.hasCountLimit()) {
	          setCountLimit(other.getCountLimit());
	        }
	        if (other.hasTimeLimit()) {
	          setTimeLimit(other.getTimeLimit());
	        }
	        if (other.hasComputeGraphs()) {
	          setComputeGraphs(other.getComputeGraphs());
	        }
	        if (other.hasMergeProofs()) {
	          setMergeProofs(other.getMergeProofs());
	        }
	        if (activeGraphsBuilder_ == null) {
	          if (!other.activeGraphs_.isEmpty()) {
	            if (activeGraphs_.isEmpty()) {
	              activeGraphs_ = other.activeGraphs_;
	              bitField0_ = (bitField0_ & ~0x00000040);
	            } else {
	              ensureActiveGraphsIsMutable();
	              activeGraphs_.addAll(other.activeGraphs_);
	            }
	            onChanged();
	          }
	        } else {
	          if (!other.activeGraphs_.isEmpty()) {
	            if (activeGraphsBuilder_.isEmpty()) {
	              activeGraphsBuilder_.dispose();
	              activeGraphsBuilder_ = null;
	              activeGraphs_ = other.activeGraphs_;
	              bitField0_ = (bitField0_ & ~0x00000040);
	              activeGraphsBuilder_ = 
	                GeneratedMessage.alwaysUseFieldBuilders ?
	                   getActiveGraphsFieldBuilder() : null;
	            } else {
	              activeGraphsBuilder_.addAllMessages(other.activeGraphs_);
	            }
	          }
	        }
	        this.mergeUnknownFields(other.getUnknownFields());
	        return this;
	      }
	      
	      public final boolean isInitialized() {
	        if (!hasType()) {
	          
	          return false;
	        }
	        if (hasExpression()) {
	          if (!getExpression().isInitialized()) {
	            
	            return false;
	          }
	        }
	        for (int i = 0; i < getActiveGraphsCount(); i++) {
	          if (!getActiveGraphs(i).isInitialized()) {
	            
	            return false;
	          }
	        }
	        return true;
	      }
	      
	      public Builder mergeFrom(
	          CodedInputStream input,
	          ExtensionRegistryLite extensionRegistry)
	          throws java.io.IOException {
	        ExplanationRequest parsedMessage = null;
	        try {
	          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
	        } catch (InvalidProtocolBufferException e) {
	          parsedMessage = (ExplanationRequest) e.getUnfinishedMessage();
	          throw e;
	        } finally {
	          if (parsedMessage != null) {
	            mergeFrom(parsedMessage);
	          }
	        }
	        return this;
	      }
	      private int bitField0_;
	      
	      // required .com.selrobex.drasator.protocols.snarl.reasoning.ExplanationRequest.Type type = 1;
	      private Type type_ = Type.INCONSISTENCY;
	      /**
	       * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.ExplanationRequest.Type type = 1;</code>
	       */
	      public boolean hasType() {
	        return ((bitField0_ & 0x00000001) == 0x00000001);
	      }
	      /**
	       * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.ExplanationRequest.Type type = 1;</code>
	       */
	      public Type getType() {
	        return type_;
	      }
	      /**
	       * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.ExplanationRequest.Type type = 1;</code>
	       */
	      public Builder setType(Type value) {
	        // Null is refused, so a set kind is always one of the two declared constants.
	        if (value == null) {
	          throw new NullPointerException();
	        }
	        bitField0_ |= 0x00000001;
	        type_ = value;
	        onChanged();
	        return this;
	      }
	      /**
	       * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.ExplanationRequest.Type type = 1;</code>
	       */
	      public Builder clearType() {
	        // Restores INCONSISTENCY and clears presence, so build fails until a kind is set
	        // again.
	        bitField0_ = (bitField0_ & ~0x00000001);
	        type_ = Type.INCONSISTENCY;
	        onChanged();
	        return this;
	      }
	      
	      // optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;
	      private Expression expression_ = Expression.getDefaultInstance();
	      private SingleFieldBuilder<
	          Expression, Expression.Builder, ExpressionOrBuilder> expressionBuilder_;
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public boolean hasExpression() {
	        return ((bitField0_ & 0x00000002) == 0x00000002);
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public Expression getExpression() {
	        if (expressionBuilder_ == null) {
	          return expression_;
	        } else {
	          return expressionBuilder_.getMessage();
	        }
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public Builder setExpression(Expression value) {
	        if (expressionBuilder_ == null) {
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          expression_ = value;
	          onChanged();
	        } else {
	          expressionBuilder_.setMessage(value);
	        }
	        bitField0_ |= 0x00000002;
	        return this;
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public Builder setExpression(
	          Expression.Builder builderForValue) {
	        if (expressionBuilder_ == null) {
	          expression_ = builderForValue.build();
	          onChanged();
	        } else {
	          expressionBuilder_.setMessage(builderForValue.build());
	        }
	        bitField0_ |= 0x00000002;
	        return this;
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public Builder mergeExpression(Expression value) {
	        if (expressionBuilder_ == null) {
	          // Merges into the existing expression only when one is present and not the shared
	          // default; otherwise the incoming value is stored as it is.
	          if (((bitField0_ & 0x00000002) == 0x00000002) &&
	              expression_ != Expression.getDefaultInstance()) {
	            expression_ =
	              Expression.newBuilder(expression_).mergeFrom(value).buildPartial();
	          } else {
	            expression_ = value;
	          }
	          onChanged();
	        } else {
	          expressionBuilder_.mergeFrom(value);
	        }
	        bitField0_ |= 0x00000002;
	        return this;
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public Builder clearExpression() {
	        if (expressionBuilder_ == null) {
	          expression_ = Expression.getDefaultInstance();
	          onChanged();
	        } else {
	          expressionBuilder_.clear();
	        }
	        bitField0_ = (bitField0_ & ~0x00000002);
	        return this;
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public Expression.Builder getExpressionBuilder() {
	        // Marks the expression present before returning the nested builder. An untouched
	        // builder has no graph, so build on this request then fails.
	        bitField0_ |= 0x00000002;
	        onChanged();
	        return getExpressionFieldBuilder().getBuilder();
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      public ExpressionOrBuilder getExpressionOrBuilder() {
	        if (expressionBuilder_ != null) {
	          return expressionBuilder_.getMessageOrBuilder();
	        } else {
	          return expression_;
	        }
	      }
	      /**
	       * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	       */
	      private SingleFieldBuilder<
	          Expression, Expression.Builder, ExpressionOrBuilder>
	          getExpressionFieldBuilder() {
	        if (expressionBuilder_ == null) {
	          expressionBuilder_ = new SingleFieldBuilder<
	              Expression, Expression.Builder, ExpressionOrBuilder>(
	                  expression_,
	                  getParentForChildren(),
	                  isClean());
	          expression_ = null;
	        }
	        return expressionBuilder_;
	      }
	      
	      // optional int32 countLimit = 3;
	      private int countLimit_ ;
	      /**
	       * <code>optional int32 countLimit = 3;</code>
	       */
	      public boolean hasCountLimit() {
	        return ((bitField0_ & 0x00000004) == 0x00000004);
	      }
	      /**
	       * <code>optional int32 countLimit = 3;</code>
	       */
	      public int getCountLimit() {
	        return countLimit_;
	      }
	      /**
	       * <code>optional int32 countLimit = 3;</code>
	       */
	      public Builder setCountLimit(int value) {
	        // Any int is accepted, negatives included, since no range check is made here.
	        bitField0_ |= 0x00000004;
	        countLimit_ = value;
	        onChanged();
	        return this;
	      }
	      /**
	       * <code>optional int32 countLimit = 3;</code>
	       */
	      public Builder clearCountLimit() {
	        // Clears presence and restores 0, so the limit is no longer written.
	        bitField0_ = (bitField0_ & ~0x00000004);
	        countLimit_ = 0;
	        onChanged();
	        return this;
	      }
	      
	      // optional int64 timeLimit = 4;
	      private long timeLimit_ ;
	      /**
	       * <code>optional int64 timeLimit = 4;</code>
	       */
	      public boolean hasTimeLimit() {
	        return ((bitField0_ & 0x00000008) == 0x00000008);
	      }
	      /**
	       * <code>optional int64 timeLimit = 4;</code>
	       */
	      public long getTimeLimit() {
	        return timeLimit_;
	      }
	      /**
	       * <code>optional int64 timeLimit = 4;</code>
	       */
	      public Builder setTimeLimit(long value) {
	        // Stores the value as given and marks it present. It goes out as a signed 64-bit
	        // varint.
	        bitField0_ |= 0x00000008;
	        timeLimit_ = value;
	        onChanged();
	        return this;
	      }
	      /**
	       * <code>optional int64 timeLimit = 4;</code>
	       */
	      public Builder clearTimeLimit() {
	        bitField0_ = (bitField0_ & ~0x00000008);
	        timeLimit_ = 0L;
	        onChanged();
	        return this;
	      }
	      
	      // optional bool computeGraphs = 5;
	      private boolean computeGraphs_ ;
	      /**
	       * <code>optional bool computeGraphs = 5;</code>
	       */
	      public boolean hasComputeGraphs() {
	        return ((bitField0_ & 0x00000010) == 0x00000010);
	      }
	      /**
	       * <code>optional bool computeGraphs = 5;</code>
	       */
	      public boolean getComputeGraphs() {
	        return computeGraphs_;
	      }
	      /**
	       * <code>optional bool computeGraphs = 5;</code>
	       */
	      public Builder setComputeGraphs(boolean value) {
	        // Setting false still marks the field present, so false is then written on the wire;
	        // clearComputeGraphs removes the field instead.
	        bitField0_ |= 0x00000010;
	        computeGraphs_ = value;
	        onChanged();
	        return this;
	      }
	      /**
	       * <code>optional bool computeGraphs = 5;</code>
	       */
	      public Builder clearComputeGraphs() {
	        bitField0_ = (bitField0_ & ~0x00000010);
	        computeGraphs_ = false;
	        onChanged();
	        return this;
	      }
	      
	      // optional bool mergeProofs = 6;
	      private boolean mergeProofs_ ;
	      /**
	       * <code>optional bool mergeProofs = 6;</code>
	       */
	      public boolean hasMergeProofs() {
	        return ((bitField0_ & 0x00000020) == 0x00000020);
	      }
	      /**
	       * <code>optional bool mergeProofs = 6;</code>
	       */
	      public boolean getMergeProofs() {
	        return mergeProofs_;
	      }
	      /**
	       * <code>optional bool mergeProofs = 6;</code>
	       */
	      public Builder setMergeProofs(boolean value) {
	        // Like computeGraphs, an explicit false is sent; only clearMergeProofs makes the field
	        // absent.
	        bitField0_ |= 0x00000020;
	        mergeProofs_ = value;
	        onChanged();
	        return this;
	      }
	      /**
	       * <code>optional bool mergeProofs = 6;</code>
	       */
	      public Builder clearMergeProofs() {
	        bitField0_ = (bitField0_ & ~0x00000020);
	        mergeProofs_ = false;
	        onChanged();
	        return this;
	      }
	      
	      // repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;
	      private java.util.List<BARC.Resource> activeGraphs_ =
	        java.util.Collections.emptyList();
	      /**
	       * Copy-on-write guard for activeGraphs_, using builder bit 0x40.
	       */
	      private void ensureActiveGraphsIsMutable() {
	        if (!((bitField0_ & 0x00000040) == 0x00000040)) {
	          activeGraphs_ = new java.util.ArrayList<BARC.Resource>(activeGraphs_);
	          bitField0_ |= 0x00000040;
	         }
	      }
	      
	      private RepeatedFieldBuilder<
	          BARC.Resource, BARC.Resource.Builder, BARC.ResourceOrBuilder> activeGraphsBuilder_;

	      public java.util.List<BARC.Resource> getActiveGraphsList() {
	        if (activeGraphsBuilder_ == null) {
	          // A read-only view over the builder's current list; edits must go through the
	          // builder methods.
	          return java.util.Collections.unmodifiableList(activeGraphs_);
	        } else {
	          return activeGraphsBuilder_.getMessageList();
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public int getActiveGraphsCount() {
	        if (activeGraphsBuilder_ == null) {
	          return activeGraphs_.size();
	        } else {
	          return activeGraphsBuilder_.getCount();
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public BARC.Resource getActiveGraphs(int index) {
	        if (activeGraphsBuilder_ == null) {
	          return activeGraphs_.get(index);
	        } else {
	          return activeGraphsBuilder_.getMessage(index);
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public Builder setActiveGraphs(
	          int index, BARC.Resource value) {
	        if (activeGraphsBuilder_ == null) {
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          ensureActiveGraphsIsMutable();
	          activeGraphs_.set(index, value);
	          onChanged();
	        } else {
	          activeGraphsBuilder_.setMessage(index, value);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public Builder setActiveGraphs(
	          int index, BARC.Resource.Builder builderForValue) {
	        if (activeGraphsBuilder_ == null) {
	          ensureActiveGraphsIsMutable();
	          activeGraphs_.set(index, builderForValue.build());
	          onChanged();
	        } else {
	          activeGraphsBuilder_.setMessage(index, builderForValue.build());
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public Builder addActiveGraphs(BARC.Resource value) {
	        if (activeGraphsBuilder_ == null) {
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          ensureActiveGraphsIsMutable();
	          activeGraphs_.add(value);
	          onChanged();
	        } else {
	          activeGraphsBuilder_.addMessage(value);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public Builder addActiveGraphs(
	          int index, BARC.Resource value) {
	        if (activeGraphsBuilder_ == null) {
	          if (value == null) {
	            throw new NullPointerException();
	          }
	          ensureActiveGraphsIsMutable();
	          activeGraphs_.add(index, value);
	          onChanged();
	        } else {
	          activeGraphsBuilder_.addMessage(index, value);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public Builder addActiveGraphs(
	          BARC.Resource.Builder builderForValue) {
	        if (activeGraphsBuilder_ == null) {
	          ensureActiveGraphsIsMutable();
	          activeGraphs_.add(builderForValue.build());
	          onChanged();
	        } else {
	          activeGraphsBuilder_.addMessage(builderForValue.build());
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public Builder addActiveGraphs(
	          int index, BARC.Resource.Builder builderForValue) {
	        if (activeGraphsBuilder_ == null) {
	          ensureActiveGraphsIsMutable();
	          activeGraphs_.add(index, builderForValue.build());
	          onChanged();
	        } else {
	          activeGraphsBuilder_.addMessage(index, builderForValue.build());
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public Builder addAllActiveGraphs(
	          Iterable<? extends BARC.Resource> values) {
	        if (activeGraphsBuilder_ == null) {
	          ensureActiveGraphsIsMutable();
	          // Makes the list privately owned, then appends each value through the library helper
	          // in iteration order.
	          super.addAll(values, activeGraphs_);
	          onChanged();
	        } else {
	          activeGraphsBuilder_.addAllMessages(values);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public Builder clearActiveGraphs() {
	        if (activeGraphsBuilder_ == null) {
	          // Switches back to the shared empty list rather than clearing in place, since the
	          // list may be shared with a built request.
	          activeGraphs_ = java.util.Collections.emptyList();
	          bitField0_ = (bitField0_ & ~0x00000040);
	          onChanged();
	        } else {
	          activeGraphsBuilder_.clear();
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public Builder removeActiveGraphs(int index) {
	        if (activeGraphsBuilder_ == null) {
	          ensureActiveGraphsIsMutable();
	          activeGraphs_.remove(index);
	          onChanged();
	        } else {
	          activeGraphsBuilder_.remove(index);
	        }
	        return this;
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public BARC.Resource.Builder getActiveGraphsBuilder(
	          int index) {
	        // Moves the active graphs into the field builder for good and returns a live builder
	        // for one entry.
	        return getActiveGraphsFieldBuilder().getBuilder(index);
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public BARC.ResourceOrBuilder getActiveGraphsOrBuilder(
	          int index) {
	        if (activeGraphsBuilder_ == null) {
	          return activeGraphs_.get(index);  } else {
	          return activeGraphsBuilder_.getMessageOrBuilder(index);
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public java.util.List<? extends BARC.ResourceOrBuilder>
	           getActiveGraphsOrBuilderList() {
	        if (activeGraphsBuilder_ != null) {
	          return activeGraphsBuilder_.getMessageOrBuilderList();
	        } else {
	          return java.util.Collections.unmodifiableList(activeGraphs_);
	        }
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public BARC.Resource.Builder addActiveGraphsBuilder() {
	        return getActiveGraphsFieldBuilder().addBuilder(
	            BARC.Resource.getDefaultInstance());
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public BARC.Resource.Builder addActiveGraphsBuilder(
	          int index) {
	        return getActiveGraphsFieldBuilder().addBuilder(
	            index, BARC.Resource.getDefaultInstance());
	      }
	      /**
	       * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	       */
	      public java.util.List<BARC.Resource.Builder>
	           getActiveGraphsBuilderList() {
	        return getActiveGraphsFieldBuilder().getBuilderList();
	      }
	      private RepeatedFieldBuilder<
	          BARC.Resource, BARC.Resource.Builder, BARC.ResourceOrBuilder>
	          getActiveGraphsFieldBuilder() {
	        if (activeGraphsBuilder_ == null) {
	          // Passes the ownership bit so the field builder copies a shared list before changing
	          // it; activeGraphs_ is nulled afterwards.
	          activeGraphsBuilder_ = new RepeatedFieldBuilder<
	              BARC.Resource, BARC.Resource.Builder, BARC.ResourceOrBuilder>(
	                  activeGraphs_,
	                  ((bitField0_ & 0x00000040) == 0x00000040),
	                  getParentForChildren(),
	                  isClean());
	          activeGraphs_ = null;
	        }
	        return activeGraphsBuilder_;
	      }
	    }
	    
	    static {
	      // Stores the default request first, then sets its field defaults.
	      defaultInstance = new ExplanationRequest(true);
	      defaultInstance.initFields();
	    }
	}

	/**
	 * Read-only view shared by ProofList and its Builder, so code that only reads can take either
	 * without building first.
	 */
	public interface ProofListOrBuilder extends
	            MessageOrBuilder {
	        
	        // repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof proofs = 1;
	        /**
	         * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof proofs = 1;</code>
	         */
	        java.util.List<Proof> 
	            getProofsList();
	        /**
	         * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof proofs = 1;</code>
	         */
	        Proof getProofs(int index);
	        /**
	         * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof proofs = 1;</code>
	         */
	        int getProofsCount();
	        /**
	         * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof proofs = 1;</code>
	         */
	        java.util.List<? extends ProofOrBuilder> 
	            getProofsOrBuilderList();
	        /**
	         * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof proofs = 1;</code>
	         */
	        ProofOrBuilder getProofsOrBuilder(
	            int index);
	  }
	  /**
	   * Read-only view shared by Proof and its Builder; the alternate accessors return the same
	   * view type, which allows walking a tree of either kind.
	   */
	  public interface ProofOrBuilder extends
	            MessageOrBuilder {
	        
	        // repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;
	        /**
	         * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	         */
	        java.util.List<Proof> 
	            getChildrenList();
	        /**
	         * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	         */
	        Proof getChildren(int index);
	        /**
	         * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	         */
	        int getChildrenCount();
	        /**
	         * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	         */
	        java.util.List<? extends ProofOrBuilder> 
	            getChildrenOrBuilderList();
	        /**
	         * <code>repeated .com.selrobex.drasator.protocols.snarl.reasoning.Proof children = 1;</code>
	         */
	        ProofOrBuilder getChildrenOrBuilder(
	            int index);

	        // optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;
	        /**
	         * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	         */
	        boolean hasExpression();
	        /**
	         * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	         */
	        Expression getExpression();
	        /**
	         * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	         */
	        ExpressionOrBuilder getExpressionOrBuilder();

	        // required .com.selrobex.drasator.protocols.snarl.reasoning.Proof.ProofNodeStatus status = 3;
	        /**
	         * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.Proof.ProofNodeStatus status = 3;</code>
	         */
	        boolean hasStatus();
	        /**
	         * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.Proof.ProofNodeStatus status = 3;</code>
	         */
	        Proof.ProofNodeStatus getStatus();

	        // repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;
	        /**
	         * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	         */
	        java.util.List<BARC.Resource> 
	            getNamedGraphsList();
	        /**
	         * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	         */
	        BARC.Resource getNamedGraphs(int index);
	        /**
	         * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	         */
	        int getNamedGraphsCount();
	        /**
	         * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	         */
	        java.util.List<? extends BARC.ResourceOrBuilder> 
	            getNamedGraphsOrBuilderList();
	        /**
	         * <code>repeated .com.selrobex.barc.rdf.Resource namedGraphs = 4;</code>
	         */
	        BARC.ResourceOrBuilder getNamedGraphsOrBuilder(
	            int index);

	        // optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;
	        /**
	         * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	         */
	        boolean hasAlternate();
	        /**
	         * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	         */
	        Proof getAlternate();
	        /**
	         * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Proof alternate = 5;</code>
	         */
	        ProofOrBuilder getAlternateOrBuilder();
	  }
	  /**
	   * Read-only view shared by Expression and its Builder.
	   */
	  public interface ExpressionOrBuilder extends
	            MessageOrBuilder {
	        
	        // required .com.selrobex.barc.rdf.Graph graph = 1;
	        /**
	         * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	         */
	        boolean hasGraph();
	        /**
	         * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	         */
	        BARC.Graph getGraph();
	        /**
	         * <code>required .com.selrobex.barc.rdf.Graph graph = 1;</code>
	         */
	        com.selrobex.barc.rdf.BARC.GraphOrBuilder getGraphOrBuilder();
	  }

	  /**
	   * Read-only view shared by ExplanationRequest and its Builder.
	   */
	  public interface ExplanationRequestOrBuilder extends
	            MessageOrBuilder {
	        
	        // required .com.selrobex.drasator.protocols.snarl.reasoning.ExplanationRequest.Type type = 1;
	        /**
	         * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.ExplanationRequest.Type type = 1;</code>
	         */
	        boolean hasType();
	        /**
	         * <code>required .com.selrobex.drasator.protocols.snarl.reasoning.ExplanationRequest.Type type = 1;</code>
	         */
	        ExplanationRequest.Type getType();

	        // optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;
	        /**
	         * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	         */
	        boolean hasExpression();
	        /**
	         * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	         */
	        Expression getExpression();
	        /**
	         * <code>optional .com.selrobex.drasator.protocols.snarl.reasoning.Expression expression = 2;</code>
	         */
	        ExpressionOrBuilder getExpressionOrBuilder();

	        // optional int32 countLimit = 3;
	        /**
	         * <code>optional int32 countLimit = 3;</code>
	         */
	        boolean hasCountLimit();
	        /**
	         * <code>optional int32 countLimit = 3;</code>
	         */
	        int getCountLimit();

	        // optional int64 timeLimit = 4;
	        /**
	         * <code>optional int64 timeLimit = 4;</code>
	         */
	        boolean hasTimeLimit();
	        /**
	         * <code>optional int64 timeLimit = 4;</code>
	         */
	        long getTimeLimit();

	        // optional bool computeGraphs = 5;
	        /**
	         * <code>optional bool computeGraphs = 5;</code>
	         */
	        boolean hasComputeGraphs();
	        /**
	         * <code>optional bool computeGraphs = 5;</code>
	         */
	        boolean getComputeGraphs();

	        // optional bool mergeProofs = 6;
	        /**
	         * <code>optional bool mergeProofs = 6;</code>
	         */
	        boolean hasMergeProofs();
	        /**
	         * <code>optional bool mergeProofs = 6;</code>
	         */
	        boolean getMergeProofs();

	        // repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;
	        /**
	         * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	         */
	        java.util.List<BARC.Resource> 
	            getActiveGraphsList();
	        /**
	         * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	         */
	        BARC.Resource getActiveGraphs(int index);
	        /**
	         * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	         */
	        int getActiveGraphsCount();
	        /**
	         * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	         */
	        java.util.List<? extends BARC.ResourceOrBuilder> 
	            getActiveGraphsOrBuilderList();
	        /**
	         * <code>repeated .com.selrobex.barc.rdf.Resource activeGraphs = 7;</code>
	         */
	        BARC.ResourceOrBuilder getActiveGraphsOrBuilder(
	            int index);
	  }
	    
	  /**
	   * Descriptor and accessor-table pairs, one per message type. The assigner in the static
	   * block writes each pair once, and each class's getDescriptor and
	   * internalGetFieldAccessorTable read it.
	   */
	  private static com.google.protobuf.Descriptors.Descriptor
	    internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ProofList_descriptor;
	  private static 
	    com.google.protobuf.GeneratedMessage.FieldAccessorTable
	      internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ProofList_fieldAccessorTable;
	  private static com.google.protobuf.Descriptors.Descriptor
	    internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Proof_descriptor;
	  private static 
	    com.google.protobuf.GeneratedMessage.FieldAccessorTable
	      internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Proof_fieldAccessorTable;
	  private static com.google.protobuf.Descriptors.Descriptor
	    internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Expression_descriptor;
	  private static 
	    com.google.protobuf.GeneratedMessage.FieldAccessorTable
	      internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Expression_fieldAccessorTable;
	  private static com.google.protobuf.Descriptors.Descriptor
	    internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ExplanationRequest_descriptor;
	  private static 
	    com.google.protobuf.GeneratedMessage.FieldAccessorTable
	      internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ExplanationRequest_fieldAccessorTable;
	  
	  public static com.google.protobuf.Descriptors.FileDescriptor
	      getDescriptor() {
	    // The file-level descriptor; the message descriptors above are taken from it by position.
	    return descriptor;
	  }
	  private static com.google.protobuf.Descriptors.FileDescriptor
	      descriptor;
	  static {
	    // The file's descriptor in serialized form, split into string chunks. The runtime joins
	    // the chunks and parses the result, so changing any byte changes the schema these classes
	    // are bound to.
	    String[] descriptorData = {
	      "\n\013proof.proto\022/com.selrobex.drasator.pro" +
	      "tocols.snarl.reasoning\032\trdf.proto\"S\n\tPro" +
	      "ofList\022F\n\006proofs\030\001 \003(\01326.com.selrobex.dr" +
	      "asator.protocols.snarl.reasoning.Proof\"\334" +
	      "\003\n\005Proof\022H\n\010children\030\001 \003(\01326.com.selrobe" +
	      "x.drasator.protocols.snarl.reasoning.Pro" +
	      "of\022O\n\nexpression\030\002 \001(\0132;.com.selrobex.dr" +
	      "asator.protocols.snarl.reasoning.Express" +
	      "ion\022V\n\006status\030\003 \002(\0162F.com.selrobex.drasa" +
	      "tor.protocols.snarl.reasoning.Proof.Proo",
	      "fNodeStatus\0224\n\013namedGraphs\030\004 \003(\0132\037.com.s" +
	      "elrobex.barc.rdf.Resource\022I\n\talternate\030\005" +
	      " \001(\01326.com.selrobex.drasator.protocols.s" +
	      "narl.reasoning.Proof\"_\n\017ProofNodeStatus\022" +
	      "\014\n\010ASSERTED\020\001\022\020\n\014NOT_ASSERTED\020\002\022\014\n\010INFER" +
	      "RED\020\003\022\020\n\014NOT_INFERRED\020\004\022\014\n\010VIOLATED\020\005\"9\n" +
	      "\nExpression\022+\n\005graph\030\001 \002(\0132\034.com.selrobe" +
	      "x.barc.rdf.Graph\"\361\002\n\022ExplanationRequest\022" +
	      "V\n\004type\030\001 \002(\0162H.com.selrobex.drasator.pr" +
	      "otocols.snarl.reasoning.ExplanationReque",
	      "st.Type\022O\n\nexpression\030\002 \001(\0132;.com.selrob" +
	      "ex.drasator.protocols.snarl.reasoning.Ex" +
	      "pression\022\022\n\ncountLimit\030\003 \001(\005\022\021\n\ttimeLimi" +
	      "t\030\004 \001(\003\022\025\n\rcomputeGraphs\030\005 \001(\010\022\023\n\013mergeP" +
	      "roofs\030\006 \001(\010\0225\n\014activeGraphs\030\007 \003(\0132\037.com." +
	      "selrobex.barc.rdf.Resource\"(\n\004Type\022\021\n\rIN" +
	      "CONSISTENCY\020\001\022\r\n\tINFERENCE\020\002B\021B\rProofPro" +
	      "tocolH\001"
	    };
	    // Runs once the file descriptor has been built and linked with its dependency. It fills
	    // the static slots; the null it returns means no extension registry is needed.
	    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
	      new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
				public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
	          descriptor = root;
	          // Positions 0 to 3 must follow the order of the message types inside the serialized
	          // descriptor; a mismatch would bind a class to another message's fields.
	          internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ProofList_descriptor =
	            getDescriptor().getMessageTypes().get(0);
	          // The strings are camel-case field names that the accessor table uses to find
	          // methods such as getProofsList and addProofs by reflection.
	          internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ProofList_fieldAccessorTable = new
	            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
	              internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ProofList_descriptor,
	              new String[] { "Proofs", });
	          internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Proof_descriptor =
	            getDescriptor().getMessageTypes().get(1);
	          // Five names, one per field of the node in number order. A new field needs a
	          // matching name here and matching accessors in both classes.
	          internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Proof_fieldAccessorTable = new
	            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
	              internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Proof_descriptor,
	              new String[] { "Children", "Expression", "Status", "NamedGraphs", "Alternate", });
	          internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Expression_descriptor =
	            getDescriptor().getMessageTypes().get(2);
	          internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Expression_fieldAccessorTable = new
	            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
	              internal_static_com_selrobex_drasator_protocols_snarl_reasoning_Expression_descriptor,
	              new String[] { "Graph", });
	          internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ExplanationRequest_descriptor =
	            getDescriptor().getMessageTypes().get(3);
	          // Seven names, one per request field in number order, matching the getters and
	          // setters of ExplanationRequest and its Builder.
	          internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ExplanationRequest_fieldAccessorTable = new
	            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
	              internal_static_com_selrobex_drasator_protocols_snarl_reasoning_ExplanationRequest_descriptor,
	              new String[] { "Type", "Expression", "CountLimit", "TimeLimit", "ComputeGraphs", "MergeProofs", "ActiveGraphs", });
	          return null;
	        }
	      };
	    // Builds the file descriptor from the data and resolves references against BARC's
	    // descriptor, whose class is therefore initialized first. The assigner runs before this
	    // call returns.
	    com.google.protobuf.Descriptors.FileDescriptor
	      .internalBuildGeneratedFileFrom(descriptorData,
	        new com.google.protobuf.Descriptors.FileDescriptor[] {
	          BARC.getDescriptor(),
	        }, assigner);
	  }
	  
}
