/*
 * Wraps a Metadata container so it can be passed as a JSON options object, with equals, hashCode
 * and toString delegated to it.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Objects;

/**
 * 
 * JSON option object for managing metadata.
 * 
 */
public final class MetadataOptions extends JsonOptionsObject {
	private Metadata mMetaContainer;

	public MetadataOptions(final Metadata theMetadata) {
		mMetaContainer = theMetadata;
	}

	/**
	 * @return the metaContainer
	 */
	public Metadata getMetadata() {
		return mMetaContainer;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		} else if (theObj == this) {
			return true;
		} else if (theObj instanceof MetadataOptions) {
			// equals and toString dereference the container, so a null passed to the constructor
			// makes them throw. hashCode tolerates null through Objects.hashCode.
			return mMetaContainer.equals(((MetadataOptions) theObj).getMetadata());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mMetaContainer);
	}

	@Override
	public String toString() {
		return mMetaContainer.toString();
	}

}
