package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.model.StringColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * A text column whose values longer than its width are wrapped onto more lines (at spaces where
 * possible) by the {@link TableExporter}, rather than cut.
 */
public class WordWrapStringColumn extends StringColumn {

	public WordWrapStringColumn(final String theTitle) {
		super(theTitle);
	}

	public WordWrapStringColumn(final String theTitle, final int theWidth) {
		super(theTitle, theWidth);
	}

	/**
	 * The text split into lines no wider than the column
	 */
	public List<String> wrap(final String theText) {
		final int aWidth = Math.max(1, getWidth());
		final List<String> aLines = new ArrayList<>();
		for (String aParagraph : theText.split("\r?\n", -1)) {
			String aRest = aParagraph;
			while (aRest.length() > aWidth) {
				int aBreak = aRest.lastIndexOf(' ', aWidth);
				if (aBreak <= 0) {
					aBreak = aWidth;
				}
				aLines.add(aRest.substring(0, aBreak).trim());
				aRest = aRest.substring(aBreak).trim();
			}
			aLines.add(aRest);
		}
		return aLines;
	}
}
