/*
 * Lists the Pack message kinds, each tied to a fixed integer code from 1000 to 1007. Each constant
 * serves as both MessageType and Datatype, so one value fills both slots of a message. VALUE_RANGE
 * tells callers which codes belong here, and valueOf(int) maps those codes back to constants.
 */
package com.selrobex.drasator.protocols.snarl.pack;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

public enum PackPacketType implements MessageType, Datatype {

	Begin(Consts.BEGIN),
	Prepare(Consts.PREPARE),
	Info(Consts.INFO),
	Sync(Consts.SYNC),
	Backup(Consts.BACKUP),
	QueryList(Consts.QUERY_LIST),
	QueryGet(Consts.QUERY_GET),
	QueryKill(Consts.QUERY_KILL)
	;

	private final int mValue;

	private PackPacketType(final int theValue) {
		mValue = theValue;
	}

	@Override
	public int value() {
		return mValue;
	}

	/**
	 * Maps a wire code back to its constant; for example, 1004 gives Backup. Any code outside 1000
	 * to 1007 throws IllegalArgumentException.
	 */
	public static PackPacketType valueOf(final int theType) {
		switch (theType) {
			case PackPacketType.Consts.BEGIN:
				return Begin;
			case PackPacketType.Consts.PREPARE:
				return Prepare;
			case PackPacketType.Consts.INFO:
				return Info;
			case PackPacketType.Consts.SYNC:
				return Sync;
			case PackPacketType.Consts.BACKUP:
				return Backup;
			case PackPacketType.Consts.QUERY_LIST:
				return QueryList;
			case PackPacketType.Consts.QUERY_GET:
				return QueryGet;
			case PackPacketType.Consts.QUERY_KILL:
				return QueryKill;
		}

		throw new IllegalArgumentException();
	}

	/**
	 * Backs both contains overloads; EnumSet.contains returns false for anything that is not a
	 * PackPacketType, including null.
	 */
	private static final EnumSet<PackPacketType> TYPES = EnumSet.allOf(PackPacketType.class);

	public static boolean contains(final MessageType theMessageType) {
		return TYPES.contains(theMessageType);
	}

	public static boolean contains(final Datatype theDatatype) {
		return TYPES.contains(theDatatype);
	}

	public interface Consts {
		/**
		 * Codes run consecutively from BASE_ID. A new type needs a constant, an enum entry and a
		 * valueOf case, and LAST must move so that VALUE_RANGE covers it.
		 */
		public static final int BASE_ID = 1000;

		public static final int BEGIN = BASE_ID;
		public static final int PREPARE = BASE_ID + 1;
		public static final int INFO = BASE_ID + 2;
		public static final int SYNC = BASE_ID + 3;
		public static final int BACKUP = BASE_ID + 4;
		public static final int QUERY_LIST = BASE_ID + 5;
		public static final int QUERY_GET = BASE_ID + 6;
		public static final int QUERY_KILL = BASE_ID + 7;

		public static final int LAST = QUERY_KILL;
	}

	/**
	 * Closed at both ends, so the range holds 1000 through 1007, eight codes.
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE_ID, Consts.LAST);
}
