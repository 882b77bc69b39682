package com.selrobex.drasator.protocols.snarl;

import com.selrobex.barc.ProtocolConstants;

import io.netty.channel.local.LocalAddress;

/**
 * Constants for SNARL
 */
public interface SNARLProtocolConstants extends ProtocolConstants {
	/**
	 * The address where the server process is listening when run in embedded mode.
	 */
	LocalAddress EMBEDDED_ADDRESS = new LocalAddress("drasator");

	/**
	 *  The bytes which start all SNARL packets to be sent by the client.
	 */
	byte MAGIC_BYTE = 0x24;

	/**
	 * The header the client sends to the server to initiate communication
	 */
	byte[] HEADER = { MAGIC_BYTE, 0x07 };

	/**
	 * Whether a delimiter is always added to packets
	 */
	boolean ALWAYS_DELIMIT = true;

}
