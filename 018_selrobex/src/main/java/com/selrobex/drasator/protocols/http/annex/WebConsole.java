/*
 * Serves the web console page for a database. It claims the single message code 150, checks that
 * the requested database exists, and answers by writing the console's HTML file back on the
 * channel as a File payload. The file path is fixed relative to DrasatorConfiguration.LOCATION.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.io.File;

/**
 * <p>Handles requests for this server's web console.
 */
public final class WebConsole extends KernelServerFunction {

	/**
	 * The path of the web console index, relative to the Drasator location
	 */
	/* package */ static final String WEB_CONSOLE_INDEX_PATH = "webconsole/stardogweb" + File.separator + "webconsole.html";

	/* package */ interface Consts {

		int WEB_CONSOLE = 150;

	}

	/* package */ enum Type implements MessageType {

		WebConsole(Consts.WEB_CONSOLE);

		/**
		 * The type value
		 */
		private final int mValue;

		Type(final int theValue) {
			mValue = theValue;
		}

		@Override
		public int value() {
			return mValue;
		}
	}

	@Inject
	protected WebConsole(final Provider<Kernel> theKernel) {
		super(theKernel);
	}

	@Override
	public Range<Integer> getMessageRange() {
		// The range holds only 150, matching the single Type constant.
		return Range.singleton(Type.WebConsole.value());
	}

	@Override
	public boolean canHandle(final MessageType theType) {
		// Identity check against the one constant of Type.
		return theType == Type.WebConsole;
	}

	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {

		final String aDb = thePacket.getContext().getDatabase();

		// Checks the database named in the message context against the kernel's database list
		// before touching the file system; an unknown name fails with UnknownDatabaseException.
		if (!mKernel.get().list().contains(aDb)) {
			throw UnknownDatabaseException.create(aDb);
		}

		// Resolved under DrasatorConfiguration.LOCATION, e.g.
		// <location>/webconsole/stardogweb/webconsole.html on a system whose separator is "/".
		final File aIndexFile = new File(new File(DrasatorConfiguration.LOCATION), WEB_CONSOLE_INDEX_PATH);
		// Fails with DrasatorException when the page is missing, instead of replying with a file
		// that does not exist.
		if (!aIndexFile.exists()) {
			throw new DrasatorException("Cannot find web console");
		}

		// The reply keeps the request's message type and context; only the payload type becomes
		// PrimitiveTypes.File, with the index file as the object.
		theChannel.write(Message.<SPECMessageContext, File>create(
			thePacket.getMessageType(),
			PrimitiveTypes.File,
			thePacket.getContext(), aIndexFile));
	}
}
