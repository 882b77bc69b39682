package com.selrobex.common.base;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages from a resource bundle, formatted with arguments: a message with {@code %} placeholders
 * through {@link String#format}, else through {@link MessageFormat} ({@code {0}}). A key missing
 * from the bundle (or a missing bundle) gives the key itself.
 */
public final class FormattingResourceBundle {

	private final String mBaseName;

	private volatile ResourceBundle mBundle;

	public FormattingResourceBundle(final String theBaseName) {
		mBaseName = theBaseName;
	}

	private ResourceBundle bundle() {
		if (mBundle == null) {
			mBundle = ResourceBundle.getBundle(mBaseName, Locale.getDefault(), FormattingResourceBundle.class.getClassLoader());
		}
		return mBundle;
	}

	/**
	 * The message for the key, formatted with the arguments
	 */
	public String get(final String theKey, final Object... theArgs) {
		String aPattern;
		try {
			aPattern = bundle().getString(theKey);
		}
		catch (MissingResourceException e) {
			aPattern = theKey;
		}
		if (theArgs == null || theArgs.length == 0) {
			return aPattern;
		}
		return aPattern.contains("%") ? String.format(aPattern, theArgs) : MessageFormat.format(aPattern, theArgs);
	}
}
