package com.selrobex.common.protocols.rpc;

import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * <p>This are the types that are supported over a RDF interface</p>
 *
 */
public enum RDFTypes implements Datatype, MessageType {
	/**
	 * A graph data result
	 */
	Graph(Consts.GRAPH),
	/**
	 * A graph that was retrieved from the server
	 */
	GraphResult(Consts.GraphResult),
	/**
	 * A compressed graph
	 */
	CompressedGraph(Consts.COMPRESSED_GRAPH),
	/**
	 * A tuple query result
	 */
	Tuples(Consts.Tuples),
	/**
	 * An ask query result
	 */
	AskResult(Consts.ASK_RESULT),
	/**
	 * the result of a select query
	 */
	SelectResult(Consts.SelectResult),
	/**
	 * a dictionary for node encoding
	 */
	Dictionary(Consts.Dictionary),
	/**
	 * a tuple query result compressed
	 */
	CompressedTuples(Consts.CompressedTuples),
	/**
	 * a graph result that was retreived from the server, coded to integers
	 */
	CompressedGraphResult(Consts.CompressedGraphResult),
	/**
	 * a dataset for encoding graphs
	 */
	GraphStream(Consts.GraphStream),
	/**
	 * An RDF resource
	 */
	Resource(Consts.RESOURCE),
	/**
	 * A file reference
	 */
	FileReference(Consts.FileReference),
	/**
	 * A blob of binary data
	 */
	Binary(Consts.BINARY);

	/**
	 * the value of the type
	 */
	private final int mValue;

	/**
	 * A set of the RDF types
	 */
	public static EnumSet<RDFTypes> TYPES = EnumSet.allOf(RDFTypes.class);

	/**
	 * The range of valid RDF types
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE, Consts.BINARY);

	RDFTypes(final int theValue) {
		mValue = theValue;
	}

	@Override
	public int value() {
		return mValue;
	}

	/**
	 * <p>Check if the given message type is RDF</p>
	 *
	 *
	 * @param theType the type to check
	 * @return true if the message type is RDF; otherwise false
	 */
	public static boolean contains(MessageType theType) {
		// EnumSet membership: false for null and for any PrimitiveTypes value, including
		// PrimitiveTypes.Binary.
		return TYPES.contains(theType);
	}

	/**
	 * <p>Check if the given data type is RDF</p>
	 *
	 *
	 * @param theType the type to check
	 * @return true if the data type is RDF; otherwise false
	 */
	public static boolean contains(Datatype theType) {
		return TYPES.contains(theType);
	}

	/**
	 * Codes 56 and 57, and PRED_DICTIONARY, QPRED_DICTIONARY and QNP_GRAPH (61 to 63), have no
	 * enum constant, so they reach the default and throw even though VALUE_RANGE (50 to 67)
	 * includes them.
	 */
	public static RDFTypes valueOf(int theValue) {
		switch (theValue) {
			case Consts.GRAPH:
				return Graph;
			case Consts.GraphResult:
				return GraphResult;
			case Consts.COMPRESSED_GRAPH:
				return CompressedGraph;
			case Consts.Tuples:
				return Tuples;
			case Consts.ASK_RESULT:
				return AskResult;
			case Consts.SelectResult:
				return SelectResult;
			case Consts.Dictionary:
				return Dictionary;
			case Consts.CompressedTuples:
				return CompressedTuples;
			case Consts.CompressedGraphResult:
				return CompressedGraphResult;
			case Consts.GraphStream:
				return GraphStream;
			case Consts.RESOURCE:
				return Resource;
			case Consts.FileReference:
				return FileReference;
			case Consts.BINARY:
				return Binary;
			default:
				// Unlike PrimitiveTypes.valueOf, the message names the rejected code.
				throw new IllegalArgumentException(theValue + " is not valid RDF message or data type");
		}
	}

	/**
	 * Codes start at BASE, 50, above the primitive codes 0 to 13, so the two enums' codes never
	 * collide; Binary is 13 in one and 67 in the other.
	 */
	public interface Consts {
		int BASE = 50;

		int GRAPH = BASE;

		int GraphResult = 51;

		int COMPRESSED_GRAPH = 52;

		int Tuples = 53;

		int ASK_RESULT = 54;

		int SelectResult = 55;

		int Dictionary = 58;

		int CompressedTuples = 59;

		int CompressedGraphResult = 60;

		int PRED_DICTIONARY = 61;

		int QPRED_DICTIONARY = 62;

		int QNP_GRAPH = 63;

		int GraphStream = 64;

		int RESOURCE = 65;

		int FileReference = 66;

		int BINARY = 67;
	}
}
