package com.drasator.model;

public class DataModelTextContants {

	/**
	 * The parser matches keywords ignoring case; the whole token must equal the keyword.
	 */
	public static final String PREFIX = "PREFIX";
	public static final String CLASS = "Class";
	public static final String EXTENDS = "extends";
	public static final String DATATYPE = "Datatype";

	private DataModelTextContants() {
		throw new AssertionError();
	}
}
