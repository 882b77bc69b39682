// Stand-in for com.brsanthu.dataexporter (DataExporter library, not served by any registry): cell alignment.
package com.brsanthu.dataexporter.model;

/**
 * Where a value stands in its cell.
 */
public enum AlignType {
	TOP_LEFT, TOP_CENTER, TOP_RIGHT, MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

	public boolean isRight() {
		return name().endsWith("RIGHT");
	}

	public boolean isCenter() {
		return name().endsWith("CENTER");
	}
}
