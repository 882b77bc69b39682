package com.selrobex.collections.impl;

import com.selrobex.collections.LDObject;
import com.selrobex.jsonld.types.JsonIRI;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

/**
 * Makes {@link LDObject}s, each starting with the builder's JSON-LD context (if it has one):
 * {@code builder.newLDObject().withId(id).withType(type).create()}.
 */
public final class LDObjectBuilder {

	private final Map<String, JsonIRI> mContext;

	private LDObjectBuilder(final Map<String, JsonIRI> theContext) {
		mContext = theContext == null ? null : ImmutableMap.copyOf(theContext);
	}

	/**
	 * A builder whose objects have no context
	 */
	public static LDObjectBuilder getInstance() {
		return new LDObjectBuilder(null);
	}

	/**
	 * A builder whose objects start with the given context (prefix -> namespace)
	 */
	public static LDObjectBuilder getInstance(final Map<String, JsonIRI> theContext) {
		return new LDObjectBuilder(theContext);
	}

	public ObjectBuilder newLDObject() {
		return new ObjectBuilder();
	}

	/**
	 * Builds one object
	 */
	public final class ObjectBuilder {

		private final BasicLDObject mObject = new BasicLDObject();

		private ObjectBuilder() {
			if (mContext != null && !mContext.isEmpty()) {
				mObject.setContextMap(mContext);
			}
		}

		public ObjectBuilder withId(final JsonIRI theId) {
			mObject.setId(theId);
			return this;
		}

		public ObjectBuilder withType(final JsonIRI theType) {
			mObject.addType(theType);
			return this;
		}

		public ObjectBuilder withProperty(final String theProperty, final Object theValue) {
			mObject.append(theProperty, theValue);
			return this;
		}

		public ObjectBuilder withoutContext() {
			mObject.withoutContext();
			return this;
		}

		public LDObject create() {
			return mObject;
		}
	}
}
