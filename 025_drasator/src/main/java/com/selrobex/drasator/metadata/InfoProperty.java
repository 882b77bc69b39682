package com.selrobex.drasator.metadata;

/**
 * 
 * <p>Represents an immutable MetaProperty for system/database infos.</p>
 * 
 */
public final class InfoProperty<T> extends MetaProperty<T> {

	/**
	 * Create a new {@link InfoProperty}.
	 */
	InfoProperty(String theName) {
		super(theName);
	}
	
	/**
	 * Always true, which is how MetaProperties.INFO selects these.
	 */
	@Override
	public boolean isInfo() {
		return true;
	}
}
