/*
 * Wraps a Metadata value as a JSON options object, delegating equality, hashing and text form to
 * it.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Objects;

public final class MetadataOptions extends JsonOptionsObject {

	private Metadata mMetaContainer;

	public MetadataOptions(Metadata theMetadata) {
		mMetaContainer = theMetadata;
	}

	public Metadata getMetadata() {
		return mMetaContainer;
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		if (theObj instanceof MetadataOptions) {
			return mMetaContainer.equals(((MetadataOptions) theObj).getMetadata());
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Objects.hashCode of one value is 31 plus that value's hash, which stays consistent with
		// equals because both depend only on the wrapped Metadata.
		return Objects.hashCode(mMetaContainer);
	}

	@Override
	public String toString() {
		return mMetaContainer.toString();
	}
}
