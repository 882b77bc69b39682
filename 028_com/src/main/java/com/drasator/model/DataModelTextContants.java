package com.drasator.model;

public class DataModelTextContants {

	/**
	 * The parser matches keywords ignoring case, and PREFIX only has to start the token.
	 */
	public static final String PREFIX = "PREFIX";
	public static final String CLASS = "Class";
	public static final String EXTENDS = "extends";
	public static final String DATATYPE = "Datatype";

	private DataModelTextContants() {
		throw new AssertionError();
	}
}
