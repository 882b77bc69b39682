/*
 * Defines two protocol-buffer message types, Namespace (two required strings) and Export (a
 * required contexts list and format string plus optional flags and strings), and nine extensions
 * that attach values to Protocol.ConnectionContext. Each message is an immutable object produced
 * either by its PARSER reading the wire format or by its mutable Builder. Both track which fields
 * are present in a bitField0_ word. The static initializer at the bottom of SNARL builds the file
 * descriptor from serialized data, then fills in the per-message descriptors and accessor tables
 * that the nested classes read for reflection. It also binds each extension to its descriptor by
 * position, so that block must finish before any reflective access or extension use.
 */
package com.selrobex.drasator.protocols.snarl;

import com.selrobex.barc.Protocol;
import com.selrobex.common.protobuf.core.Core;
import com.google.protobuf.GeneratedMessage;

import java.util.List;

/**
 * A holder for static members only; the private constructor means no instance can be created.
 */
public final class SNARL {
	private SNARL() {}

	/**
	 * Adds each of the nine extensions to the registry. When that registry is passed to a parse
	 * call, extension fields on a ConnectionContext are decoded as typed values instead of being
	 * kept as unknown fields.
	 */
	public static void registerAllExtensions(final com.google.protobuf.ExtensionRegistry registry) {
		registry.add(SNARL.reasoningAllowed);
		registry.add(SNARL.tx);
		registry.add(SNARL.index);
		registry.add(SNARL.searchable);
		registry.add(SNARL.reasoningEnabled);
		registry.add(SNARL.strictParsing);
		registry.add(SNARL.preserveBnodeIds);
		registry.add(SNARL.fileName);
		registry.add(SNARL.namespaces);
	}

	/**
	 * Immutable message with a required prefix and a required namespace string. Instances come
	 * from the parsing constructor, from Builder.buildPartial, or from the shared default instance
	 * created in the static block at the end of the class.
	 */
	public static final class Namespace extends
			com.google.protobuf.GeneratedMessage
			implements NamespaceOrBuilder {
		// Use Namespace.newBuilder() to construct.
		private Namespace(final com.google.protobuf.GeneratedMessage.Builder<?> builder) {
			// Takes over the builder's unknown fields; buildPartial copies the field values and
			// presence bits into the new object right after this constructor returns.
			super(builder);
			this.unknownFields = builder.getUnknownFields();
		}
		/**
		 * Used only to create the default instance; its string fields are set to empty strings by
		 * initFields in the static block, and no presence bits are set.
		 */
		private Namespace(final boolean noInit) { this.unknownFields = com.google.protobuf.UnknownFieldSet.getDefaultInstance(); }

		/**
		 * The one shared empty instance. Builder.mergeFrom compares against it by identity to skip
		 * merging a message that cannot carry any set fields.
		 */
		private static final Namespace defaultInstance;
		public static Namespace getDefaultInstance() {
			return defaultInstance;
		}

		public Namespace getDefaultInstanceForType() {
			return defaultInstance;
		}

		/**
		 * Holds every field whose tag the parsing switch does not recognise. writeTo emits them
		 * again, so a message re-serialized by this class keeps fields it does not know.
		 */
		private final com.google.protobuf.UnknownFieldSet unknownFields;
		@Override
		public final com.google.protobuf.UnknownFieldSet
		getUnknownFields() {
			return this.unknownFields;
		}
		/**
		 * Reads tags until readTag returns 0 at end of input, or until parseUnknownField returns
		 * false on an end-group tag. A tag is the field number shifted left by 3, ORed with the
		 * wire type: 10 is field 1 with wire type 2 (length-delimited) and 18 is field 2 with wire
		 * type 2. A field that appears twice keeps its last value.
		 */
		private Namespace(
				final com.google.protobuf.CodedInputStream input,
				final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
				throws com.google.protobuf.InvalidProtocolBufferException {
			// Sets the defaults first, so a field missing from the input reads as "" and keeps its
			// presence bit clear.
			initFields();
			int mutable_bitField0_ = 0;
			final com.google.protobuf.UnknownFieldSet.Builder unknownFields =
					com.google.protobuf.UnknownFieldSet.newBuilder();
			try {
				boolean done = false;
				while (!done) {
					final int tag = input.readTag();
					switch (tag) {
						case 0:
							done = true;
							break;
						default: {
							// Unrecognised tags are copied into the unknown-field set. The
							// position of this default label ahead of the numbered cases has no
							// effect on which case Java selects.
							if (!parseUnknownField(input, unknownFields,
									extensionRegistry, tag)) {
								done = true;
							}
							break;
						}
						case 10: {
							// The raw bytes are stored without checking UTF-8. Decoding is
							// deferred to getPrefix, which keeps the bytes as they are if they are
							// not valid UTF-8.
							final com.google.protobuf.ByteString bs = input.readBytes();
							this.bitField0_ |= 0x00000001;
							this.prefix_ = bs;
							break;
						}
						case 18: {
							final com.google.protobuf.ByteString bs = input.readBytes();
							this.bitField0_ |= 0x00000002;
							this.namespace_ = bs;
							break;
						}
					}
				}
			} catch (com.google.protobuf.InvalidProtocolBufferException e) {
				// Attaches the partly filled message to the exception, so Builder.mergeFrom can
				// still merge the fields read before the failure.
				throw e.setUnfinishedMessage(this);
			} catch (java.io.IOException e) {
				// Any other I/O error is wrapped the same way, so callers only ever see
				// InvalidProtocolBufferException from this constructor.
				throw new com.google.protobuf.InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
			} finally {
				// Runs even when parsing fails, so the unfinished message attached to the
				// exception still has its unknown fields in place.
				this.unknownFields = unknownFields.build();
				makeExtensionsImmutable();
			}
		}
		/**
		 * Returns the descriptor that the SNARL static initializer fills in; it is only usable
		 * after that initializer has run.
		 */
		public static final com.google.protobuf.Descriptors.Descriptor
		getDescriptor() {
			return SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Namespace_descriptor;
		}

		@Override
		protected FieldAccessorTable
		internalGetFieldAccessorTable() {
			// The table's accessors are resolved against the message and builder classes on first
			// use; later calls reuse them.
			return SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Namespace_fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							Namespace.class,
							com.selrobex.drasator.protocols.snarl.SNARL.Namespace.Builder.class);
		}

		/**
		 * Every static parseFrom and parseDelimitedFrom overload delegates here. parsePartialFrom
		 * itself does not check required fields; the AbstractParser parse methods that call it do,
		 * and throw if prefix or namespace is missing.
		 */
		public static com.google.protobuf.Parser<Namespace> PARSER =
				new com.google.protobuf.AbstractParser<Namespace>() {
					@Override
					public Namespace parsePartialFrom(
							final com.google.protobuf.CodedInputStream input,
							final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
							throws com.google.protobuf.InvalidProtocolBufferException {
						return new Namespace(input, extensionRegistry);
					}
				};

		@Override
		public com.google.protobuf.Parser<Namespace> getParserForType() {
			return PARSER;
		}

		/**
		 * Presence bits: 0x1 means prefix was set and 0x2 means namespace was set. writeTo,
		 * getSerializedSize and isInitialized read only these bits, never the field values.
		 */
		private int bitField0_;
		// required string prefix = 1;
		public static final int PREFIX_FIELD_NUMBER = 1;
		/**
		 * Holds either a String or a ByteString. The two getters below swap in whichever form was
		 * last requested, so the conversion is not repeated on back-to-back calls of the same
		 * getter.
		 */
		private Object prefix_;
		public boolean hasPrefix() {
			return ((this.bitField0_ & 0x00000001) == 0x00000001);
		}
		/**
		 * Decodes a ByteString as UTF-8 and caches the String only when the bytes are valid UTF-8.
		 * Invalid bytes therefore stay stored as received, getPrefixBytes returns them unchanged,
		 * and each getPrefix call decodes them again.
		 */
		public String getPrefix() {
			final Object ref = this.prefix_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				final com.google.protobuf.ByteString bs =
						(com.google.protobuf.ByteString) ref;
				final String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					this.prefix_ = s;
				}
				return s;
			}
		}
		/**
		 * Encodes a String to UTF-8 and caches the ByteString in its place. Calling getPrefix and
		 * getPrefixBytes alternately converts the value on every call.
		 */
		public com.google.protobuf.ByteString
		getPrefixBytes() {
			final Object ref = this.prefix_;
			if (ref instanceof String) {
				final com.google.protobuf.ByteString b =
						com.google.protobuf.ByteString.copyFromUtf8(
								(String) ref);
				this.prefix_ = b;
				return b;
			} else {
				return (com.google.protobuf.ByteString) ref;
			}
		}

		// required string namespace = 2;
		public static final int NAMESPACE_FIELD_NUMBER = 2;
		private Object namespace_;
		public boolean hasNamespace() {
			return ((this.bitField0_ & 0x00000002) == 0x00000002);
		}
		/**
		 * Same lazy String/ByteString caching as getPrefix, applied to namespace_.
		 */
		public String getNamespace() {
			final Object ref = this.namespace_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				final com.google.protobuf.ByteString bs =
						(com.google.protobuf.ByteString) ref;
				final String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					this.namespace_ = s;
				}
				return s;
			}
		}
		/**
		 * Same caching as getPrefixBytes; writeTo and getSerializedSize use this form.
		 */
		public com.google.protobuf.ByteString
		getNamespaceBytes() {
			final Object ref = this.namespace_;
			if (ref instanceof String) {
				final com.google.protobuf.ByteString b =
						com.google.protobuf.ByteString.copyFromUtf8(
								(String) ref);
				this.namespace_ = b;
				return b;
			} else {
				return (com.google.protobuf.ByteString) ref;
			}
		}

		/**
		 * Both defaults are empty strings, so an absent field reads as "" and never as null.
		 */
		private void initFields() {
			this.prefix_ = "";
			this.namespace_ = "";
		}
        /**
         * Cache for isInitialized: -1 means not yet computed, 0 means false and 1 means true. The
         * result can be cached because fields do not change after construction.
         */
        private byte memoizedIsInitialized = -1;
		/**
		 * Only the presence bits are checked. A field explicitly set to "" counts as present; a
		 * message parsed from input that lacked tag 18 is not initialized.
		 */
		public final boolean isInitialized() {
			final byte isInitialized = this.memoizedIsInitialized;
			if (isInitialized == 1) {
				return true;
			} else if (isInitialized == 0) {
				return false;
			}

			if (!hasPrefix()) {
				this.memoizedIsInitialized = 0;
				return false;
			}
			if (!hasNamespace()) {
				this.memoizedIsInitialized = 0;
				return false;
			}
			this.memoizedIsInitialized = 1;
			return true;
		}

		@Override
		public void writeTo(final com.google.protobuf.CodedOutputStream output)
				throws java.io.IOException {
			// Called for its side effect of filling memoizedSerializedSize before any bytes are
			// written; the returned value is not used here.
			getSerializedSize();
			// Fields are written in field-number order and only when their presence bit is set, so
			// defaults that were never set take no space.
			if (((this.bitField0_ & 0x00000001) == 0x00000001)) {
				output.writeBytes(1, getPrefixBytes());
			}
			if (((this.bitField0_ & 0x00000002) == 0x00000002)) {
				output.writeBytes(2, getNamespaceBytes());
			}
			// Unknown fields kept from parsing are appended after the known ones.
			getUnknownFields().writeTo(output);
		}

		/**
		 * -1 means the size has not been computed. Once computed it is kept, because the message's
		 * fields do not change.
		 */
		private int memoizedSerializedSize = -1;
		@Override
		public int getSerializedSize() {
			int size = this.memoizedSerializedSize;
			if (size != -1) {
				return size;
			}

			// Example: with only prefix "ex" present, computeBytesSize(1, 2 bytes) gives 1 tag
			// byte + 1 length byte + 2 data bytes = 4, plus the unknown fields' size.
			size = 0;
			if (((this.bitField0_ & 0x00000001) == 0x00000001)) {
				size += com.google.protobuf.CodedOutputStream
						.computeBytesSize(1, getPrefixBytes());
			}
			if (((this.bitField0_ & 0x00000002) == 0x00000002)) {
				size += com.google.protobuf.CodedOutputStream
						.computeBytesSize(2, getNamespaceBytes());
			}
			size += getUnknownFields().getSerializedSize();
			this.memoizedSerializedSize = size;
			return size;
		}

		private static final long serialVersionUID = 0L;
		/**
		 * Delegates to the GeneratedMessage replacement, so Java serialization stores the message
		 * in its protocol-buffer form rather than its Java fields.
		 */
		@Override
		protected Object writeReplace()
				throws java.io.ObjectStreamException {
			return super.writeReplace();
		}

		/**
		 * The overloads differ only in input type and in whether an extension registry is
		 * supplied. All of them parse through PARSER, which rejects a message missing a required
		 * field.
		 */
		public static Namespace parseFrom(
				final com.google.protobuf.ByteString data)
				throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static Namespace parseFrom(
				final com.google.protobuf.ByteString data,
				final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
				throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static Namespace parseFrom(final byte[] data)
				throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static Namespace parseFrom(
				final byte[] data,
				final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
				throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static Namespace parseFrom(final java.io.InputStream input)
				throws java.io.IOException {
			return PARSER.parseFrom(input);
		}
		public static Namespace parseFrom(
				final java.io.InputStream input,
				final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
				throws java.io.IOException {
			return PARSER.parseFrom(input, extensionRegistry);
		}
		/**
		 * Reads a varint length prefix first and then exactly that many bytes, which lets several
		 * messages be written back to back on one stream.
		 */
		public static Namespace parseDelimitedFrom(final java.io.InputStream input)
				throws java.io.IOException {
			return PARSER.parseDelimitedFrom(input);
		}
		public static Namespace parseDelimitedFrom(
				final java.io.InputStream input,
				final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
				throws java.io.IOException {
			return PARSER.parseDelimitedFrom(input, extensionRegistry);
		}
		public static Namespace parseFrom(
				final com.google.protobuf.CodedInputStream input)
				throws java.io.IOException {
			return PARSER.parseFrom(input);
		}
		public static Namespace parseFrom(
				final com.google.protobuf.CodedInputStream input,
				final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
				throws java.io.IOException {
			return PARSER.parseFrom(input, extensionRegistry);
		}

		/**
		 * Builders start empty; newBuilder(prototype) and toBuilder copy an existing message's set
		 * fields through mergeFrom.
		 */
		public static Builder newBuilder() { return Builder.create(); }
		@Override
		public Builder newBuilderForType() { return newBuilder(); }
		public static Builder newBuilder(final Namespace prototype) {
			return newBuilder().mergeFrom(prototype);
		}
		@Override
		public Builder toBuilder() { return newBuilder(this); }

		/**
		 * Used when this message is built as part of another builder; the parent passed in is told
		 * about changes made through the child.
		 */
		@Override
		protected Builder newBuilderForType(
				final com.google.protobuf.GeneratedMessage.BuilderParent parent) {
			final Builder builder = new Builder(parent);
			return builder;
		}
		/**
		 * Mutable counterpart with its own presence bits and fields. build or buildPartial copies
		 * the current values into a new immutable Namespace, and the builder can keep being
		 * changed afterwards.
		 */
		public static final class Builder extends
				com.google.protobuf.GeneratedMessage.Builder<Builder>
				implements NamespaceOrBuilder {
			public static final com.google.protobuf.Descriptors.Descriptor
			getDescriptor() {
				return SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Namespace_descriptor;
			}

			@Override
            protected FieldAccessorTable
			internalGetFieldAccessorTable() {
				return SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Namespace_fieldAccessorTable
						.ensureFieldAccessorsInitialized(
								Namespace.class,
								com.selrobex.drasator.protocols.snarl.SNARL.Namespace.Builder.class);
			}

			// Construct using com.selrobex.drasator.protocols.snarl.SNARL.Namespace.newBuilder()
			private Builder() {
				maybeForceBuilderInitialization();
			}

			private Builder(
					final com.google.protobuf.GeneratedMessage.BuilderParent parent) {
				super(parent);
				maybeForceBuilderInitialization();
			}
			private void maybeForceBuilderInitialization() {
				if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
				}
			}
			private static Builder create() {
				return new Builder();
			}

			@Override
            public Builder clear() {
				// The base clear drops the unknown fields; then both strings go back to "" and
				// both presence bits are cleared.
				super.clear();
				this.prefix_ = "";
				this.bitField0_ = (this.bitField0_ & ~0x00000001);
				this.namespace_ = "";
				this.bitField0_ = (this.bitField0_ & ~0x00000002);
				return this;
			}

			@Override
            public Builder clone() {
				// Goes through buildPartial so that cloning a builder with a missing required
				// field does not throw.
				return create().mergeFrom(buildPartial());
			}

			@Override
            public com.google.protobuf.Descriptors.Descriptor
			getDescriptorForType() {
				return SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Namespace_descriptor;
			}

			@Override
			public Namespace getDefaultInstanceForType() {
				return Namespace.getDefaultInstance();
			}

			/**
			 * Throws UninitializedMessageException when prefix or namespace is unset; use
			 * buildPartial to obtain an incomplete message.
			 */
			@Override
			public Namespace build() {
				final Namespace result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			/**
			 * Values are always copied, but presence bits only where set. Example: with only
			 * setPrefix("a") called, the result has bitField0_ 0x1, prefix "a" and namespace "",
			 * so its isInitialized is false.
			 */
			@Override
			public Namespace buildPartial() {
				final Namespace result = new Namespace(this);
				final int from_bitField0_ = this.bitField0_;
				int to_bitField0_ = 0;
				if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
					to_bitField0_ |= 0x00000001;
				}
				result.prefix_ = this.prefix_;
				if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
					to_bitField0_ |= 0x00000002;
				}
				result.namespace_ = this.namespace_;
				result.bitField0_ = to_bitField0_;
				// Notifies the base builder that a message was built, which resets its change
				// tracking towards a parent builder.
				onBuilt();
				return result;
			}

			@Override
            public Builder mergeFrom(final com.google.protobuf.Message other) {
				if (other instanceof Namespace) {
					return mergeFrom((Namespace)other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			/**
			 * Each field set in other overwrites this builder's value; fields unset in other are
			 * left alone. Example: a builder with prefix "a" merged with a message holding only
			 * prefix "b" ends with prefix "b" and its namespace unchanged.
			 */
			public Builder mergeFrom(final Namespace other) {
				if (other == Namespace.getDefaultInstance()) return this;
				if (other.hasPrefix()) {
					this.bitField0_ |= 0x00000001;
					this.prefix_ = other.prefix_;
					onChanged();
				}
				if (other.hasNamespace()) {
					this.bitField0_ |= 0x00000002;
					this.namespace_ = other.namespace_;
					onChanged();
				}
				this.mergeUnknownFields(other.getUnknownFields());
				return this;
			}

			@Override
			public final boolean isInitialized() {
				if (!hasPrefix()) {
					return false;
				}
				if (!hasNamespace()) {
					return false;
				}
				return true;
			}

			/**
			 * Parses a complete message first and merges it in the finally block. If parsing
			 * fails, the fields read before the error are still merged and the exception is then
			 * rethrown, so the builder can hold partial data afterwards.
			 */
			@Override
			public Builder mergeFrom(
					final com.google.protobuf.CodedInputStream input,
					final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
					throws java.io.IOException {
				Namespace parsedMessage = null;
				try {
					parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (com.google.protobuf.InvalidProtocolBufferException e) {
					parsedMessage = (Namespace) e.getUnfinishedMessage();
					throw e;
				} finally {
					if (parsedMessage != null) {
						mergeFrom(parsedMessage);
					}
				}
				return this;
			}
			/**
			 * Same bit layout as the message: 0x1 for prefix and 0x2 for namespace.
			 */
			private int bitField0_;

			// required string prefix = 1;
			private Object prefix_ = "";
			public boolean hasPrefix() {
				return ((this.bitField0_ & 0x00000001) == 0x00000001);
			}
			public String getPrefix() {
				final Object ref = this.prefix_;
				if (!(ref instanceof String)) {
					final com.google.protobuf.ByteString bs =
							(com.google.protobuf.ByteString) ref;
					final String s = bs.toStringUtf8();
					if (bs.isValidUtf8()) {
						this.prefix_ = s;
					}
					return s;
				} else {
					return (String) ref;
				}
			}
			public com.google.protobuf.ByteString
			getPrefixBytes() {
				final Object ref = this.prefix_;
				if (ref instanceof String) {
					final com.google.protobuf.ByteString b =
							com.google.protobuf.ByteString.copyFromUtf8(
									(String) ref);
					this.prefix_ = b;
					return b;
				} else {
					return (com.google.protobuf.ByteString) ref;
				}
			}
			/**
			 * Rejects null, sets the presence bit, and calls onChanged so a parent builder, if
			 * any, learns of the change.
			 */
			public Builder setPrefix(final String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				this.bitField0_ |= 0x00000001;
				this.prefix_ = value;
				onChanged();
				return this;
			}
			/**
			 * Restores the default instance's value, which is "", and clears the presence bit.
			 */
			public Builder clearPrefix() {
				this.bitField0_ = (this.bitField0_ & ~0x00000001);
				this.prefix_ = getDefaultInstance().getPrefix();
				onChanged();
				return this;
			}
			/**
			 * Stores the bytes without validating UTF-8; getPrefix decodes them later.
			 */
			public Builder setPrefixBytes(
					final com.google.protobuf.ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				this.bitField0_ |= 0x00000001;
				this.prefix_ = value;
				onChanged();
				return this;
			}

			// required string namespace = 2;
			private Object namespace_ = "";
			public boolean hasNamespace() {
				return ((this.bitField0_ & 0x00000002) == 0x00000002);
			}
			public String getNamespace() {
				final Object ref = this.namespace_;
				if (!(ref instanceof String)) {
					final com.google.protobuf.ByteString bs =
							(com.google.protobuf.ByteString) ref;
					final String s = bs.toStringUtf8();
					if (bs.isValidUtf8()) {
						this.namespace_ = s;
					}
					return s;
				} else {
					return (String) ref;
				}
			}
			public com.google.protobuf.ByteString
			getNamespaceBytes() {
				final Object ref = this.namespace_;
				if (ref instanceof String) {
					final com.google.protobuf.ByteString b =
							com.google.protobuf.ByteString.copyFromUtf8(
									(String) ref);
					this.namespace_ = b;
					return b;
				} else {
					return (com.google.protobuf.ByteString) ref;
				}
			}
			/**
			 * Same rules as setPrefix, applied to namespace with bit 0x2.
			 */
			public Builder setNamespace(final String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				this.bitField0_ |= 0x00000002;
				this.namespace_ = value;
				onChanged();
				return this;
			}
			/**
			 * Restores "" from the default instance and clears bit 0x2.
			 */
			public Builder clearNamespace() {
				this.bitField0_ = (this.bitField0_ & ~0x00000002);
				this.namespace_ = getDefaultInstance().getNamespace();
				onChanged();
				return this;
			}
			public Builder setNamespaceBytes(
					final com.google.protobuf.ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				this.bitField0_ |= 0x00000002;
				this.namespace_ = value;
				onChanged();
				return this;
			}
		}

		static {
			// Builds the shared default instance without a builder and then gives it empty-string
			// fields; its presence bits stay zero.
			defaultInstance = new Namespace(true);
			defaultInstance.initFields();
		}
	}
	
	public static final class Export extends
			com.google.protobuf.GeneratedMessage
			implements ExportOrBuilder {
		// Use Export.newBuilder() to construct.
		private Export(final com.google.protobuf.GeneratedMessage.Builder<?> builder) {
			super(builder);
			// Takes the builder's unknown fields; buildPartial copies the rest right after.
			this.unknownFields = builder.getUnknownFields();
		}
		/**
		 * Only for the default instance, whose fields initFields sets in the static block.
		 */
		private Export(final boolean noInit) { this.unknownFields = com.google.protobuf.UnknownFieldSet.getDefaultInstance(); }

		private static final Export defaultInstance;
		public static Export getDefaultInstance() {
			return defaultInstance;
		}

		public Export getDefaultInstanceForType() {
			return defaultInstance;
		}

		private final com.google.protobuf.UnknownFieldSet unknownFields;
		@Override
		public final com.google.protobuf.UnknownFieldSet
		getUnknownFields() {
			return this.unknownFields;
		}
		/**
		 * Tags combine field number and wire type: 10, 18, 42 and 50 are fields 1, 2, 5 and 6 with
		 * length-delimited data. 24 is 3 << 3 | 0 and 32 is 4 << 3 | 0, the two varint booleans.
		 */
		private Export(
				final com.google.protobuf.CodedInputStream input,
				final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
				throws com.google.protobuf.InvalidProtocolBufferException {
			// Applies the defaults first: the empty ListOfStrings default instance, "" for the
			// strings and false for the booleans.
			initFields();
			int mutable_bitField0_ = 0;
			final com.google.protobuf.UnknownFieldSet.Builder unknownFields =
					com.google.protobuf.UnknownFieldSet.newBuilder();
			try {
				boolean done = false;
				while (!done) {
					final int tag = input.readTag();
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
							// A second contexts entry in the same input is merged into the first
							// through a ListOfStrings builder instead of replacing it. The
							// presence bit tells whether an earlier entry exists.
							Core.ListOfStrings.Builder subBuilder = null;
							if (((this.bitField0_ & 0x00000001) == 0x00000001)) {
								subBuilder = this.contexts_.toBuilder();
							}
							this.contexts_ = input.readMessage(Core.ListOfStrings.PARSER, extensionRegistry);
							if (subBuilder != null) {
								subBuilder.mergeFrom(this.contexts_);
								this.contexts_ = subBuilder.buildPartial();
							}
							this.bitField0_ |= 0x00000001;
							break;
						}
						case 18: {
							final com.google.protobuf.ByteString bs = input.readBytes();
							this.bitField0_ |= 0x00000002;
							this.format_ = bs;
							break;
						}
						case 24: {
							this.bitField0_ |= 0x00000004;
							// readBool reads a varint; any nonzero value reads as true.
							this.server_ = input.readBool();
							break;
						}
						case 32: {
							this.bitField0_ |= 0x00000008;
							this.obfuscate_ = input.readBool();
							break;
						}
						case 42: {
							final com.google.protobuf.ByteString bs = input.readBytes();
							this.bitField0_ |= 0x00000010;
							this.obfConfig_ = bs;
							break;
						}
						case 50: {
							final com.google.protobuf.ByteString bs = input.readBytes();
							this.bitField0_ |= 0x00000020;
							this.compression_ = bs;
							break;
						}
					}
				}
			} catch (com.google.protobuf.InvalidProtocolBufferException e) {
				// Attaches the partly filled message so Builder.mergeFrom can still merge what was
				// read.
				throw e.setUnfinishedMessage(this);
			} catch (java.io.IOException e) {
				throw new com.google.protobuf.InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
			} finally {
				// Runs on failure too, so the unfinished message carries its unknown fields.
				this.unknownFields = unknownFields.build();
				makeExtensionsImmutable();
			}
		}
		public static final com.google.protobuf.Descriptors.Descriptor
		getDescriptor() {
			return SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Export_descriptor;
		}

		@Override
		protected FieldAccessorTable
		internalGetFieldAccessorTable() {
			return SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Export_fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							Export.class,
							Export.Builder.class);
		}

		/**
		 * All static parse overloads delegate here. Parse methods that check required fields
		 * reject input lacking contexts or format.
		 */
		public static com.google.protobuf.Parser<Export> PARSER =
				new com.google.protobuf.AbstractParser<Export>() {
					@Override
					public Export parsePartialFrom(
							final com.google.protobuf.CodedInputStream input,
							final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
							throws com.google.protobuf.InvalidProtocolBufferException {
						return new Export(input, extensionRegistry);
					}
				};

		@Override
		public com.google.protobuf.Parser<Export> getParserForType() {
			return PARSER;
		}

		private int bitField0_;
		// required .com.selrobex.common.protobuf.core.ListOfStrings contexts = 1;
		public static final int CONTEXTS_FIELD_NUMBER = 1;
		private Core.ListOfStrings contexts_;
		public boolean hasContexts() {
			return ((this.bitField0_ & 0x00000001) == 0x00000001);
		}
		/**
		 * Returns the empty ListOfStrings default instance, never null, when contexts was absent;
		 * use hasContexts to tell the two apart.
		 */
		public Core.ListOfStrings getContexts() {
			return this.contexts_;
		}
		public Core.ListOfStringsOrBuilder getContextsOrBuilder() {
			return this.contexts_;
		}

		// required string format = 2;
		public static final int FORMAT_FIELD_NUMBER = 2;
		private Object format_;
		public boolean hasFormat() {
			return ((this.bitField0_ & 0x00000002) == 0x00000002);
		}
		/**
		 * Lazily decodes UTF-8 and caches the String only when the bytes are valid, as in
		 * Namespace.getPrefix.
		 */
		public String getFormat() {
			final Object ref = this.format_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				final com.google.protobuf.ByteString bs =
						(com.google.protobuf.ByteString) ref;
				final String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					this.format_ = s;
				}
				return s;
			}
		}
		public com.google.protobuf.ByteString
		getFormatBytes() {
			final Object ref = this.format_;
			if (ref instanceof String) {
				final com.google.protobuf.ByteString b =
						com.google.protobuf.ByteString.copyFromUtf8(
								(String) ref);
				this.format_ = b;
				return b;
			} else {
				return (com.google.protobuf.ByteString) ref;
			}
		}
		
		// optional bool server = 3 [default = false];
		public static final int SERVER_FIELD_NUMBER = 3;
		private boolean server_;
		public boolean hasServer() {
			return ((this.bitField0_ & 0x00000004) == 0x00000004);
		}
		/**
		 * Returns false when unset, so only hasServer distinguishes "not sent" from "sent as
		 * false".
		 */
		public boolean getServer() {
			return this.server_;
		}

		// optional bool obfuscate = 4 [default = false];
		public static final int OBFUSCATE_FIELD_NUMBER = 4;
		private boolean obfuscate_;
		public boolean hasObfuscate() {
			return ((this.bitField0_ & 0x00000008) == 0x00000008);
		}
		public boolean getObfuscate() {
			return this.obfuscate_;
		}

		// optional string obfConfig = 5;
		public static final int OBFCONFIG_FIELD_NUMBER = 5;
		private Object obfConfig_;
		public boolean hasObfConfig() {
			return ((this.bitField0_ & 0x00000010) == 0x00000010);
		}
		/**
		 * Same lazy String/ByteString caching as getFormat, for the obfConfig field.
		 */
		public String getObfConfig() {
			final Object ref = this.obfConfig_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				final com.google.protobuf.ByteString bs =
						(com.google.protobuf.ByteString) ref;
				final String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					this.obfConfig_ = s;
				}
				return s;
			}
		}
		public com.google.protobuf.ByteString
		getObfConfigBytes() {
			final Object ref = this.obfConfig_;
			if (ref instanceof String) {
				final com.google.protobuf.ByteString b =
						com.google.protobuf.ByteString.copyFromUtf8(
								(String) ref);
				this.obfConfig_ = b;
				return b;
			} else {
				return (com.google.protobuf.ByteString) ref;
			}
		}

		// optional string compression = 6;
		public static final int COMPRESSION_FIELD_NUMBER = 6;
		private Object compression_;
		public boolean hasCompression() {
			return ((this.bitField0_ & 0x00000020) == 0x00000020);
		}
		/**
		 * Same caching again, for the compression field.
		 */
		public String getCompression() {
			final Object ref = this.compression_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				final com.google.protobuf.ByteString bs =
						(com.google.protobuf.ByteString) ref;
				final String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					this.compression_ = s;
				}
				return s;
			}
		}
		public com.google.protobuf.ByteString
		getCompressionBytes() {
			final Object ref = this.compression_;
			if (ref instanceof String) {
				final com.google.protobuf.ByteString b =
						com.google.protobuf.ByteString.copyFromUtf8(
								(String) ref);
				this.compression_ = b;
				return b;
			} else {
				return (com.google.protobuf.ByteString) ref;
			}
		}

		/**
		 * The defaults that each getter returns while the matching presence bit is clear.
		 */
		private void initFields() {
			this.contexts_ = Core.ListOfStrings.getDefaultInstance();
			this.format_ = "";
			this.server_ = false;
			this.obfuscate_ = false;
			this.obfConfig_ = "";
			this.compression_ = "";
		}
        private byte memoizedIsInitialized = -1;
		/**
		 * Checks presence of the two required fields, contexts and format. The four optional
		 * fields never make a message uninitialized.
		 */
		public final boolean isInitialized() {
			final byte isInitialized = this.memoizedIsInitialized;
			if (isInitialized == 1) {
				return true;
			} else if (isInitialized == 0) {
				return false;
			}

			if (!hasContexts()) {
				this.memoizedIsInitialized = 0;
				return false;
			}
			if (!hasFormat()) {
				this.memoizedIsInitialized = 0;
				return false;
			}
			this.memoizedIsInitialized = 1;
			return true;
		}

		@Override
		public void writeTo(final com.google.protobuf.CodedOutputStream output)
				throws java.io.IOException {
			// Fills the size cache before writing; the nested contexts size is computed along the
			// way.
			getSerializedSize();
			if (((this.bitField0_ & 0x00000001) == 0x00000001)) {
				// writeMessage writes the tag, a length prefix and then the nested ListOfStrings.
				output.writeMessage(1, this.contexts_);
			}
			if (((this.bitField0_ & 0x00000002) == 0x00000002)) {
				output.writeBytes(2, getFormatBytes());
			}
			if (((this.bitField0_ & 0x00000004) == 0x00000004)) {
				output.writeBool(3, this.server_);
			}
			if (((this.bitField0_ & 0x00000008) == 0x00000008)) {
				output.writeBool(4, this.obfuscate_);
			}
			if (((this.bitField0_ & 0x00000010) == 0x00000010)) {
				output.writeBytes(5, getObfConfigBytes());
			}
			if (((this.bitField0_ & 0x00000020) == 0x00000020)) {
				output.writeBytes(6, getCompressionBytes());
			}
			getUnknownFields().writeTo(output);
		}

		private int memoizedSerializedSize = -1;
		/**
		 * Example: with only format "nt" and server true present, the size is 4 (1 tag byte, 1
		 * length byte, 2 data bytes) plus 2 (1 tag byte, 1 bool byte) = 6, plus any unknown
		 * fields.
		 */
		@Override
		public int getSerializedSize() {
			int size = this.memoizedSerializedSize;
			if (size != -1) {
				return size;
			}

			size = 0;
			if (((this.bitField0_ & 0x00000001) == 0x00000001)) {
				size += com.google.protobuf.CodedOutputStream
						.computeMessageSize(1, this.contexts_);
			}
			if (((this.bitField0_ & 0x00000002) == 0x00000002)) {
				size += com.google.protobuf.CodedOutputStream
						.computeBytesSize(2, getFormatBytes());
			}
			if (((this.bitField0_ & 0x00000004) == 0x00000004)) {
				size += com.google.protobuf.CodedOutputStream
						.computeBoolSize(3, this.server_);
			}
			if (((this.bitField0_ & 0x00000008) == 0x00000008)) {
				size += com.google.protobuf.CodedOutputStream
						.computeBoolSize(4, this.obfuscate_);
			}
			if (((this.bitField0_ & 0x00000010) == 0x00000010)) {
				size += com.google.protobuf.CodedOutputStream
						.computeBytesSize(5, getObfConfigBytes());
			}
			if (((this.bitField0_ & 0x00000020) == 0x00000020)) {
				size += com.google.protobuf.CodedOutputStream
						.computeBytesSize(6, getCompressionBytes());
			}
			size += getUnknownFields().getSerializedSize();
			this.memoizedSerializedSize = size;
			return size;
		}

		private static final long serialVersionUID = 0L;
		/**
		 * Java serialization goes through the base class's replacement, which stores the message
		 * in protocol-buffer form.
		 */
		@Override
		protected Object writeReplace()
				throws java.io.ObjectStreamException {
			return super.writeReplace();
		}

		/**
		 * All overloads parse through PARSER; those taking a registry can resolve extension
		 * fields.
		 */
		public static Export parseFrom(
				final com.google.protobuf.ByteString data)
				throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static Export parseFrom(
				final com.google.protobuf.ByteString data,
				final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
				throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static Export parseFrom(final byte[] data)
				throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static Export parseFrom(
				final byte[] data,
				final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
				throws com.google.protobuf.InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static Export parseFrom(final java.io.InputStream input)
				throws java.io.IOException {
			return PARSER.parseFrom(input);
		}
		public static Export parseFrom(
				final java.io.InputStream input,
				final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
				throws java.io.IOException {
			return PARSER.parseFrom(input, extensionRegistry);
		}
		/**
		 * Expects a varint length before the message bytes, so several Export messages can share
		 * one stream.
		 */
		public static Export parseDelimitedFrom(final java.io.InputStream input)
				throws java.io.IOException {
			return PARSER.parseDelimitedFrom(input);
		}
		public static Export parseDelimitedFrom(
				final java.io.InputStream input,
				final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
				throws java.io.IOException {
			return PARSER.parseDelimitedFrom(input, extensionRegistry);
		}
		public static Export parseFrom(
				final com.google.protobuf.CodedInputStream input)
				throws java.io.IOException {
			return PARSER.parseFrom(input);
		}
		public static Export parseFrom(
				final com.google.protobuf.CodedInputStream input,
				final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
				throws java.io.IOException {
			return PARSER.parseFrom(input, extensionRegistry);
		}

		/**
		 * newBuilder(prototype) and toBuilder copy a message's set fields into a fresh builder
		 * through mergeFrom.
		 */
		public static Builder newBuilder() { return Builder.create(); }
		@Override
		public Builder newBuilderForType() { return newBuilder(); }
		public static Builder newBuilder(final Export prototype) {
			return newBuilder().mergeFrom(prototype);
		}
		@Override
		public Builder toBuilder() { return newBuilder(this); }

		@Override
		protected Builder newBuilderForType(
				final com.google.protobuf.GeneratedMessage.BuilderParent parent) {
			final Builder builder = new Builder(parent);
			return builder;
		}
		/**
		 * Mutable counterpart of Export. The contexts value lives either in contexts_ or, once
		 * getContextsFieldBuilder has run, in contextsBuilder_, in which case contexts_ is null.
		 * Every contexts accessor checks contextsBuilder_ first.
		 */
		public static final class Builder extends
				com.google.protobuf.GeneratedMessage.Builder<Builder>
				implements ExportOrBuilder {
			public static final com.google.protobuf.Descriptors.Descriptor
			getDescriptor() {
				return SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Export_descriptor;
			}

			@Override
			protected FieldAccessorTable
			internalGetFieldAccessorTable() {
				return SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Export_fieldAccessorTable
						.ensureFieldAccessorsInitialized(
								Export.class,
								Export.Builder.class);
			}

			// Construct using com.selrobex.drasator.protocols.snarl.SNARL.Export.newBuilder()
			private Builder() {
				maybeForceBuilderInitialization();
			}

			private Builder(
					final com.google.protobuf.GeneratedMessage.BuilderParent parent) {
				super(parent);
				maybeForceBuilderInitialization();
			}
			private void maybeForceBuilderInitialization() {
				// When the library's alwaysUseFieldBuilders flag is set, contexts is switched to
				// builder form right away instead of on first getContextsBuilder call.
				if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
					getContextsFieldBuilder();
				}
			}
			private static Builder create() {
				return new Builder();
			}

			@Override
			public Builder clear() {
				super.clear();
				// An existing nested builder is cleared in place rather than replaced, so a handle
				// previously returned by getContextsBuilder stays attached to this builder.
				if (this.contextsBuilder_ == null) {
					this.contexts_ = Core.ListOfStrings.getDefaultInstance();
				} else {
					this.contextsBuilder_.clear();
				}
				// Each field is reset to its default and its presence bit cleared; the base clear
				// drops unknown fields.
				this.bitField0_ = (this.bitField0_ & ~0x00000001);
				this.format_ = "";
				this.bitField0_ = (this.bitField0_ & ~0x00000002);
				this.server_ = false;
				this.bitField0_ = (this.bitField0_ & ~0x00000004);
				this.obfuscate_ = false;
				this.bitField0_ = (this.bitField0_ & ~0x00000008);
				this.obfConfig_ = "";
				this.bitField0_ = (this.bitField0_ & ~0x00000010);
				this.compression_ = "";
				this.bitField0_ = (this.bitField0_ & ~0x00000020);
				return this;
			}

			@Override
			public Builder clone() {
				// Uses buildPartial so a builder lacking contexts or format can still be cloned.
				return create().mergeFrom(buildPartial());
			}

			@Override
			public com.google.protobuf.Descriptors.Descriptor
			getDescriptorForType() {
				return SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Export_descriptor;
			}

			@Override
			public Export getDefaultInstanceForType() {
				return Export.getDefaultInstance();
			}

			@Override
			public Export build() {
				// Throws UninitializedMessageException when contexts or format is unset.
				final Export result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			@Override
			public Export buildPartial() {
				// Values are copied whether or not set, but presence bits only where set. Example:
				// a builder where only setServer(false) was called yields bitField0_ 0x4 and an
				// empty ListOfStrings for contexts.
				final Export result = new Export(this);
				final int from_bitField0_ = this.bitField0_;
				int to_bitField0_ = 0;
				if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
					to_bitField0_ |= 0x00000001;
				}
				if (this.contextsBuilder_ == null) {
					result.contexts_ = this.contexts_;
				} else {
					// In builder mode the nested message is built from the live field builder.
					result.contexts_ = this.contextsBuilder_.build();
				}
				if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
					to_bitField0_ |= 0x00000002;
				}
				result.format_ = this.format_;
				if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
					to_bitField0_ |= 0x00000004;
				}
				result.server_ = this.server_;
				if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
					to_bitField0_ |= 0x00000008;
				}
				result.obfuscate_ = this.obfuscate_;
				if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
					to_bitField0_ |= 0x00000010;
				}
				result.obfConfig_ = this.obfConfig_;
				if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
					to_bitField0_ |= 0x00000020;
				}
				result.compression_ = this.compression_;
				result.bitField0_ = to_bitField0_;
				onBuilt();
				return result;
			}

			@Override
			public Builder mergeFrom(final com.google.protobuf.Message other) {
				if (other instanceof Export) {
					return mergeFrom((Export)other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			/**
			 * contexts is merged field by field through mergeContexts, while set strings and
			 * booleans overwrite. Example: a builder with server true merged with a message
			 * lacking server keeps true; one with server false set turns it false.
			 */
			public Builder mergeFrom(final Export other) {
				if (other == Export.getDefaultInstance()) return this;
				if (other.hasContexts()) {
					mergeContexts(other.getContexts());
				}
				if (other.hasFormat()) {
					this.bitField0_ |= 0x00000002;
					this.format_ = other.format_;
					onChanged();
				}
				if (other.hasServer()) {
					setServer(other.getServer());
				}
				if (other.hasObfuscate()) {
					setObfuscate(other.getObfuscate());
				}
				if (other.hasObfConfig()) {
					this.bitField0_ |= 0x00000010;
					this.obfConfig_ = other.obfConfig_;
					onChanged();
				}
				if (other.hasCompression()) {
					this.bitField0_ |= 0x00000020;
					this.compression_ = other.compression_;
					onChanged();
				}
				this.mergeUnknownFields(other.getUnknownFields());
				return this;
			}

			@Override
			public final boolean isInitialized() {
				if (!hasContexts()) {
					return false;
				}
				if (!hasFormat()) {
					return false;
				}
				return true;
			}

			/**
			 * Parses a whole message, then merges it in finally. On a parse error the partial
			 * fields are merged before the exception is rethrown, leaving the builder partly
			 * updated.
			 */
			@Override
			public Builder mergeFrom(
					final com.google.protobuf.CodedInputStream input,
					final com.google.protobuf.ExtensionRegistryLite extensionRegistry)
					throws java.io.IOException {
				Export parsedMessage = null;
				try {
					parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (com.google.protobuf.InvalidProtocolBufferException e) {
					parsedMessage = (Export) e.getUnfinishedMessage();
					throw e;
				} finally {
					if (parsedMessage != null) {
						mergeFrom(parsedMessage);
					}
				}
				return this;
			}
			/**
			 * Same bit layout as Export's own bitField0_.
			 */
			private int bitField0_;

			// required .com.selrobex.common.protobuf.core.ListOfStrings contexts = 1;
			private Core.ListOfStrings contexts_ = Core.ListOfStrings.getDefaultInstance();
			/**
			 * Null until getContextsFieldBuilder creates it. From then on it, not contexts_, owns
			 * the contexts value.
			 */
			private com.google.protobuf.SingleFieldBuilder<
					Core.ListOfStrings, Core.ListOfStrings.Builder, Core.ListOfStringsOrBuilder> contextsBuilder_;
			public boolean hasContexts() {
				return ((this.bitField0_ & 0x00000001) == 0x00000001);
			}
			/**
			 * In builder mode, returns the message the field builder currently holds.
			 */
			public Core.ListOfStrings getContexts() {
				if (this.contextsBuilder_ == null) {
					return this.contexts_;
				} else {
					return this.contextsBuilder_.getMessage();
				}
			}
			/**
			 * Replaces contexts outright and sets presence bit 0x1. In builder mode the value is
			 * handed to the field builder instead of being stored in contexts_.
			 */
			public Builder setContexts(final Core.ListOfStrings value) {
				if (this.contextsBuilder_ == null) {
					if (value == null) {
						throw new NullPointerException();
					}
					this.contexts_ = value;
					onChanged();
				} else {
					this.contextsBuilder_.setMessage(value);
				}
				this.bitField0_ |= 0x00000001;
				return this;
			}
			/**
			 * Builds the given builder immediately, so later changes to that builder are not seen
			 * here.
			 */
			public Builder setContexts(
					final Core.ListOfStrings.Builder builderForValue) {
				if (this.contextsBuilder_ == null) {
					this.contexts_ = builderForValue.build();
					onChanged();
				} else {
					this.contextsBuilder_.setMessage(builderForValue.build());
				}
				this.bitField0_ |= 0x00000001;
				return this;
			}
			/**
			 * If contexts is already set to something other than the empty default instance, it is
			 * combined with value through a ListOfStrings builder; otherwise value is stored as
			 * is. Example: when unset, value becomes contexts directly; when set to L1, the result
			 * is L1 merged with value.
			 */
			public Builder mergeContexts(final Core.ListOfStrings value) {
				if (this.contextsBuilder_ == null) {
					if (((this.bitField0_ & 0x00000001) == 0x00000001) &&
							this.contexts_ != Core.ListOfStrings.getDefaultInstance()) {
						this.contexts_ =
								Core.ListOfStrings.newBuilder(this.contexts_).mergeFrom(value).buildPartial();
					} else {
						this.contexts_ = value;
					}
					onChanged();
				} else {
					this.contextsBuilder_.mergeFrom(value);
				}
				this.bitField0_ |= 0x00000001;
				return this;
			}
			/**
			 * Resets contexts to the empty default instance, or clears the field builder in place,
			 * and drops the presence bit.
			 */
			public Builder clearContexts() {
				if (this.contextsBuilder_ == null) {
					this.contexts_ = Core.ListOfStrings.getDefaultInstance();
					onChanged();
				} else {
					this.contextsBuilder_.clear();
				}
				this.bitField0_ = (this.bitField0_ & ~0x00000001);
				return this;
			}
			/**
			 * Sets the presence bit before any edit, so simply asking for the nested builder marks
			 * contexts as present. It also switches the field to builder mode.
			 */
			public Core.ListOfStrings.Builder getContextsBuilder() {
				this.bitField0_ |= 0x00000001;
				onChanged();
				return getContextsFieldBuilder().getBuilder();
			}
			/**
			 * Returns the live builder in builder mode, otherwise the stored message.
			 */
			public Core.ListOfStringsOrBuilder getContextsOrBuilder() {
				if (this.contextsBuilder_ != null) {
					return this.contextsBuilder_.getMessageOrBuilder();
				} else {
					return this.contexts_;
				}
			}
			/**
			 * Created lazily and seeded with the current contexts value, this builder's parent
			 * hook and its clean state. contexts_ is then set to null so the field builder is the
			 * only place the value lives.
			 */
			private com.google.protobuf.SingleFieldBuilder<
					Core.ListOfStrings, Core.ListOfStrings.Builder, Core.ListOfStringsOrBuilder>
			getContextsFieldBuilder() {
				if (this.contextsBuilder_ == null) {
					this.contextsBuilder_ = new com.google.protobuf.SingleFieldBuilder<
						Core.ListOfStrings, Core.ListOfStrings.Builder, Core.ListOfStringsOrBuilder>(
							getContexts(),
							getParentForChildren(),
							isClean());
					this.contexts_ = null;
				}
				return this.contextsBuilder_;
			}

			// required string format = 2;
			private Object format_ = "";
			public boolean hasFormat() {
				return ((this.bitField0_ & 0x00000002) == 0x00000002);
			}
			/**
			 * Decodes stored bytes to a String, caching it only when the bytes are valid UTF-8.
			 */
			public String getFormat() {
				final Object ref = this.format_;
				if (!(ref instanceof String)) {
					final com.google.protobuf.ByteString bs =
							(com.google.protobuf.ByteString) ref;
					final String s = bs.toStringUtf8();
					if (bs.isValidUtf8()) {
						this.format_ = s;
					}
					return s;
				} else {
					return (String) ref;
				}
			}
			/**
			 * Encodes a String to UTF-8 and caches the bytes in its place.
			 */
			public com.google.protobuf.ByteString
			getFormatBytes() {
				final Object ref = this.format_;
				if (ref instanceof String) {
					final com.google.protobuf.ByteString b =
							com.google.protobuf.ByteString.copyFromUtf8(
									(String) ref);
					this.format_ = b;
					return b;
				} else {
					return (com.google.protobuf.ByteString) ref;
				}
			}
			/**
			 * Rejects null, marks format present and notifies any parent builder.
			 */
			public Builder setFormat(final String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				this.bitField0_ |= 0x00000002;
				this.format_ = value;
				onChanged();
				return this;
			}
			/**
			 * Resets format to the default instance's "" and clears bit 0x2.
			 */
			public Builder clearFormat() {
				this.bitField0_ = (this.bitField0_ & ~0x00000002);
				this.format_ = getDefaultInstance().getFormat();
				onChanged();
				return this;
			}
			/**
			 * Stores bytes without UTF-8 validation; getFormat decodes them later.
			 */
			public Builder setFormatBytes(
					final com.google.protobuf.ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				this.bitField0_ |= 0x00000002;
				this.format_ = value;
				onChanged();
				return this;
			}

			// optional bool server = 3 [default = false];
			private boolean server_ ;
			public boolean hasServer() {
				return ((this.bitField0_ & 0x00000004) == 0x00000004);
			}
			public boolean getServer() {
				return this.server_;
			}
			/**
			 * Sets bit 0x4 even for false, so an explicit false is written by writeTo.
			 */
			public Builder setServer(final boolean value) {
				this.bitField0_ |= 0x00000004;
				this.server_ = value;
				onChanged();
				return this;
			}
			/**
			 * Clears bit 0x4, so writeTo omits the field and getServer reads false.
			 */
			public Builder clearServer() {
				this.bitField0_ = (this.bitField0_ & ~0x00000004);
				this.server_ = false;
				onChanged();
				return this;
			}

			// optional bool obfuscate = 4 [default = false];
			private boolean obfuscate_;
			public boolean hasObfuscate() {
				return ((this.bitField0_ & 0x00000008) == 0x00000008);
			}
			public boolean getObfuscate() {
				return this.obfuscate_;
			}
			/**
			 * Sets bit 0x8 for either value, so an explicit false is still serialized.
			 */
			public Builder setObfuscate(final boolean value) {
				this.bitField0_ |= 0x00000008;
				this.obfuscate_ = value;
				onChanged();
				return this;
			}
			/**
			 * Clears bit 0x8 and resets the value to false.
			 */
			public Builder clearObfuscate() {
				this.bitField0_ = (this.bitField0_ & ~0x00000008);
				this.obfuscate_ = false;
				onChanged();
				return this;
			}
			
			// optional string obfConfig = 5;
			private Object obfConfig_ = "";
			public boolean hasObfConfig() {
				return ((this.bitField0_ & 0x00000010) == 0x00000010);
			}
			public String getObfConfig() {
				final Object ref = this.obfConfig_;
				if (!(ref instanceof String)) {
					final com.google.protobuf.ByteString bs =
							(com.google.protobuf.ByteString) ref;
					final String s = bs.toStringUtf8();
					if (bs.isValidUtf8()) {
						this.obfConfig_ = s;
					}
					return s;
				} else {
					return (String) ref;
				}
			}
			public com.google.protobuf.ByteString
			getObfConfigBytes() {
				final Object ref = this.obfConfig_;
				if (ref instanceof String) {
					final com.google.protobuf.ByteString b =
							com.google.protobuf.ByteString.copyFromUtf8(
									(String) ref);
					this.obfConfig_ = b;
					return b;
				} else {
					return (com.google.protobuf.ByteString) ref;
				}
			}
			/**
			 * Rejects null, marks obfConfig present with bit 0x10 and notifies any parent.
			 */
			public Builder setObfConfig(final String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				this.bitField0_ |= 0x00000010;
				this.obfConfig_ = value;
				onChanged();
				return this;
			}
			/**
			 * Restores "" from the default instance and clears bit 0x10.
			 */
			public Builder clearObfConfig() {
				this.bitField0_ = (this.bitField0_ & ~0x00000010);
				this.obfConfig_ = getDefaultInstance().getObfConfig();
				onChanged();
				return this;
			}
			public Builder setObfConfigBytes(
					final com.google.protobuf.ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				this.bitField0_ |= 0x00000010;
				this.obfConfig_ = value;
				onChanged();
				return this;
			}

			// optional string compression = 6;
			private Object compression_ = "";
			public boolean hasCompression() {
				return ((this.bitField0_ & 0x00000020) == 0x00000020);
			}
			public String getCompression() {
				final Object ref = this.compression_;
				if (!(ref instanceof String)) {
					final com.google.protobuf.ByteString bs =
							(com.google.protobuf.ByteString) ref;
					final String s = bs.toStringUtf8();
					if (bs.isValidUtf8()) {
						this.compression_ = s;
					}
					return s;
				} else {
					return (String) ref;
				}
			}
			public com.google.protobuf.ByteString
			getCompressionBytes() {
				final Object ref = this.compression_;
				if (ref instanceof String) {
					final com.google.protobuf.ByteString b =
							com.google.protobuf.ByteString.copyFromUtf8(
									(String) ref);
					this.compression_ = b;
					return b;
				} else {
					return (com.google.protobuf.ByteString) ref;
				}
			}
			/**
			 * Rejects null, marks compression present with bit 0x20 and notifies any parent.
			 */
			public Builder setCompression(final String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				this.bitField0_ |= 0x00000020;
				this.compression_ = value;
				onChanged();
				return this;
			}
			/**
			 * Restores "" from the default instance and clears bit 0x20.
			 */
			public Builder clearCompression() {
				this.bitField0_ = (this.bitField0_ & ~0x00000020);
				this.compression_ = getDefaultInstance().getCompression();
				onChanged();
				return this;
			}
			public Builder setCompressionBytes(
					final com.google.protobuf.ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				this.bitField0_ |= 0x00000020;
				this.compression_ = value;
				onChanged();
				return this;
			}
		}

		static {
			// Creates the shared empty Export whose contexts is the ListOfStrings default instance
			// and whose presence bits are all clear.
			defaultInstance = new Export(true);
			defaultInstance.initFields();
		}
	}

	/**
	 * Read-only view implemented by both Export and Export.Builder, so code that only reads fields
	 * can accept either.
	 */
	public interface ExportOrBuilder
			// @@protoc_insertion_point(interface_extends:com.selrobex.drasator.protocols.snarl.Export)
			extends com.google.protobuf.MessageOrBuilder {

		// required .com.selrobex.common.protobuf.core.ListOfStrings contexts = 1;
		/**
		 * <code>required .com.selrobex.common.protobuf.core.ListOfStrings contexts = 1;</code>
		 */
		boolean hasContexts();
		/**
		 * <code>required .com.selrobex.common.protobuf.core.ListOfStrings contexts = 1;</code>
		 */
		Core.ListOfStrings getContexts();
		/**
		 * <code>required .com.selrobex.common.protobuf.core.ListOfStrings contexts = 1;</code>
		 */
		Core.ListOfStringsOrBuilder getContextsOrBuilder();

		// required string format = 2;
		/**
		 * <code>required string format = 2;</code>
		 */
		boolean hasFormat();
		/**
		 * <code>required string format = 2;</code>
		 */
		String getFormat();
		/**
		 * <code>required string format = 2;</code>
		 */
		com.google.protobuf.ByteString
		getFormatBytes();
		
		// optional bool server = 3 [default = false];
		boolean hasServer();
		/**
		 * Reads false when unset; hasServer tells unset apart from an explicit false.
		 */
		boolean getServer();

		// optional bool obfuscate = 4 [default = false];
		boolean hasObfuscate();
		boolean getObfuscate();

		// optional string obfConfig = 5;
		boolean hasObfConfig();
		String getObfConfig();
		com.google.protobuf.ByteString getObfConfigBytes();

		// optional string compression = 6;
		boolean hasCompression();
		String getCompression();
		com.google.protobuf.ByteString getCompressionBytes();
	}

	/**
	 * Read-only view shared by Namespace and Namespace.Builder.
	 */
	public interface NamespaceOrBuilder
			// @@protoc_insertion_point(interface_extends:com.selrobex.drasator.protocols.snarl.Namespace)
			extends com.google.protobuf.MessageOrBuilder {

		// required string prefix = 1;
		boolean hasPrefix();
		String getPrefix();
		com.google.protobuf.ByteString getPrefixBytes();

		// required string namespace = 2;
		boolean hasNamespace();
		String getNamespace();
		com.google.protobuf.ByteString getNamespaceBytes();
	}

	/**
	 * Extensions of Protocol.ConnectionContext use field numbers 5 to 13. Each GeneratedExtension
	 * is created unbound here and only tied to its descriptor by internalInit in the static block
	 * below.
	 */
	public static final int REASONING_ALLOWED_FIELD_NUMBER = 5;
	public static final com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.selrobex.barc.Protocol.ConnectionContext, Boolean>reasoningAllowed =
					GeneratedMessage.newFileScopedGeneratedExtension(
							Boolean.class,
							null);
	public static final int TX_FIELD_NUMBER = 6;
	/**
	 * Extension with field number 6 whose value type is Core.UID; Core.UID's default instance is
	 * its default value.
	 */
	public static final com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.selrobex.barc.Protocol.ConnectionContext, Core.UID>tx =
					GeneratedMessage.newFileScopedGeneratedExtension(
							Core.UID.class,
							Core.UID.getDefaultInstance());
	public static final int INDEX_FIELD_NUMBER = 7;
	/**
	 * String-valued extension at field number 7.
	 */
	public static final com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.selrobex.barc.Protocol.ConnectionContext, String>index =
					GeneratedMessage.newFileScopedGeneratedExtension(
							String.class,
							null);
	public static final int SEARCHABLE_FIELD_NUMBER = 8;
	public static final com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.selrobex.barc.Protocol.ConnectionContext, Boolean>searchable =
					GeneratedMessage.newFileScopedGeneratedExtension(
							Boolean.class,
							null);
	public static final int REASONING_ENABLED_FIELD_NUMBER = 9;
	public static final com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.selrobex.barc.Protocol.ConnectionContext, Boolean>reasoningEnabled =
					GeneratedMessage.newFileScopedGeneratedExtension(
							Boolean.class,
							null);
	public static final int STRICT_PARSING_FIELD_NUMBER = 10;
	/**
	 * Boolean extension at field number 10, set up the same way as the other boolean extensions.
	 */
	public static final com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.selrobex.barc.Protocol.ConnectionContext, Boolean>strictParsing =
					GeneratedMessage.newFileScopedGeneratedExtension(
							Boolean.class,
							null);
	public static final int PRESERVE_BNODE_IDS_FIELD_NUMBER = 11;
	public static final com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.selrobex.barc.Protocol.ConnectionContext, Boolean>preserveBnodeIds =
					GeneratedMessage.newFileScopedGeneratedExtension(
							Boolean.class,
							null);
	public static final int FILE_NAME_FIELD_NUMBER = 12;
	/**
	 * String-valued extension at field number 12.
	 */
	public static final com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.selrobex.barc.Protocol.ConnectionContext, String>fileName =
					GeneratedMessage.newFileScopedGeneratedExtension(
							String.class,
							null);
	public static final int NAMESPACES_FIELD_NUMBER = 13;
	/**
	 * Typed as a List of Namespace messages, with Namespace as the element class and its default
	 * instance supplied as the element default.
	 */
	public static final com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.selrobex.barc.Protocol.ConnectionContext, List<Namespace>>namespaces =
					GeneratedMessage.newFileScopedGeneratedExtension(
							Namespace.class,
							Namespace.getDefaultInstance());
	/**
	 * Filled by the static block with the file descriptor's first message type; Namespace's
	 * getDescriptor returns it.
	 */
	private static final com.google.protobuf.Descriptors.Descriptor
			internal_static_com_selrobex_drasator_protocols_snarl_Namespace_descriptor;
	/**
	 * Maps Namespace's fields to reflective accessors; Namespace and its builder finish resolving
	 * it on first use.
	 */
	private static
	com.google.protobuf.GeneratedMessage.FieldAccessorTable
			internal_static_com_selrobex_drasator_protocols_snarl_Namespace_fieldAccessorTable;
	/**
	 * Filled with the file descriptor's second message type; Export's getDescriptor returns it.
	 */
	private static final com.google.protobuf.Descriptors.Descriptor
			internal_static_com_selrobex_drasator_protocols_snarl_Export_descriptor;
	private static
	com.google.protobuf.GeneratedMessage.FieldAccessorTable
			internal_static_com_selrobex_drasator_protocols_snarl_Export_fieldAccessorTable;

	/**
	 * Returns the file descriptor stored by the assigner during the static block; it is null until
	 * that block has run.
	 */
	public static com.google.protobuf.Descriptors.FileDescriptor
	getDescriptor() {
		return descriptor;
	}
	private static com.google.protobuf.Descriptors.FileDescriptor
			descriptor;
	static {
		// Serialized descriptor of the whole file, split into string chunks that
		// internalBuildGeneratedFileFrom joins and parses. The lookups below fetch message types
		// and extensions by index, so their positions in this data must match the order used
		// there.
		final String[] descriptorData = {
			"\n\013snarl.proto\022%com.selrobex.drasator.pro" +
			"tocols.snarl\032\ncore.proto\032\017bigpacket.prot" +
			"o\".\n\tNamespace\022\016\n\006prefix\030\001 \002(\t\022\021\n\tnamesp" +
			"ace\030\002 \002(\t\"\265\001\n\006Export\022B\n\010contexts\030\001 \002(\01320" +
			".com.selrobex.common.protobuf.core.ListO" +
			"fStrings\022\016\n\006format\030\002 \002(\t\022\025\n\006server\030\003 \001(\010" +
			":\005false\022\030\n\tobfuscate\030\004 \001(\010:\005false\022\021\n\tobf" +
			"Config\030\005 \001(\t\022\023\n\013compression\030\006 \001(\t:E\n\021rea" +
			"soning_allowed\022$.com.selrobex.barc.Conne" +
			"ctionContext\030\005 \001(\010:\004true:X\n\002tx\022$.com.sel",
			"robex.barc.ConnectionContext\030\006 \001(\0132&.com" +
			".selrobex.common.protobuf.core.UID:3\n\005in" +
			"dex\022$.com.selrobex.barc.ConnectionContex" +
			"t\030\007 \001(\t:?\n\nsearchable\022$.com.selrobex.bar" +
			"c.ConnectionContext\030\010 \001(\010:\005false:F\n\021reas" +
			"oning_enabled\022$.com.selrobex.barc.Connec" +
			"tionContext\030\t \001(\010:\005false:B\n\016strict_parsi" +
			"ng\022$.com.selrobex.barc.ConnectionContext" +
			"\030\n \001(\010:\004true:F\n\022preserve_bnode_ids\022$.com" +
			".selrobex.barc.ConnectionContext\030\013 \001(\010:\004",
			"true:7\n\tfile_name\022$.com.selrobex.barc.Co" +
			"nnectionContext\030\014 \001(\t:j\n\nnamespaces\022$.co" +
			"m.selrobex.barc.ConnectionContext\030\r \003(\0132" +
			"0.com.selrobex.drasator.protocols.snarl." +
			"NamespaceB\tB\005SNARLH\001"
		};
		// Receives the built descriptor and stores it in SNARL.descriptor. Returning null means no
		// extension registry is used to re-read the descriptor's options.
		final com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = 
				new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
					@Override
					public com.google.protobuf.ExtensionRegistry assignDescriptors(final com.google.protobuf.Descriptors.FileDescriptor root) {
						SNARL.descriptor = root;
						return null;
					}
				};
		// Builds the descriptor against its two dependencies. Calling Core.getDescriptor and
		// Protocol.getDescriptor here makes those classes initialize first, so ListOfStrings, UID
		// and ConnectionContext can be resolved by name.
		com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
				descriptorData, new com.google.protobuf.Descriptors.FileDescriptor[] {
						Core.getDescriptor(),
						Protocol.getDescriptor(),
				}, assigner);
		// Index 0 of the message types is taken as Namespace; a different order in the descriptor
		// data would give Namespace the wrong descriptor.
		internal_static_com_selrobex_drasator_protocols_snarl_Namespace_descriptor =
				getDescriptor().getMessageTypes().get(0);
		// The names are matched to accessor methods by prefix, so "Prefix" resolves to getPrefix,
		// hasPrefix, setPrefix and clearPrefix. The array follows field order, so its first entry
		// belongs to field 1.
		SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Namespace_fieldAccessorTable = 
				new com.google.protobuf.GeneratedMessage.FieldAccessorTable(
						SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Namespace_descriptor,
						new String[]
						{
							"Prefix",
							"Namespace",
						});
		internal_static_com_selrobex_drasator_protocols_snarl_Export_descriptor =
				getDescriptor().getMessageTypes().get(1);
		// Six names in field order, one for each field from contexts to compression, resolved the
		// same way against Export and Export.Builder.
		SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Export_fieldAccessorTable = 
				new com.google.protobuf.GeneratedMessage.FieldAccessorTable(
						SNARL.internal_static_com_selrobex_drasator_protocols_snarl_Export_descriptor,
						new String[]
						{
							"Contexts",
							"Format",
							"Server",
							"Obfuscate",
							"ObfConfig",
							"Compression",
						});
		// Binds each extension to the descriptor extension at the same position: reasoningAllowed
		// at 0 through namespaces at 8. This order must match both the descriptor data and
		// registerAllExtensions.
		reasoningAllowed.internalInit(descriptor.getExtensions().get(0));
		tx.internalInit(descriptor.getExtensions().get(1));
		index.internalInit(descriptor.getExtensions().get(2));
		searchable.internalInit(descriptor.getExtensions().get(3));
		reasoningEnabled.internalInit(descriptor.getExtensions().get(4));
		strictParsing.internalInit(descriptor.getExtensions().get(5));
		preserveBnodeIds.internalInit(descriptor.getExtensions().get(6));
		fileName.internalInit(descriptor.getExtensions().get(7));
		namespaces.internalInit(descriptor.getExtensions().get(8));
		Core.getDescriptor();
		Protocol.getDescriptor();
	}
}
