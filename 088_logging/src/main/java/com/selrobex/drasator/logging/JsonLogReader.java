/*
 * Turns a stream of JSON log records into KernelEvent objects, one object at a time as the caller
 * iterates. read wraps Jackson's iterator over the stream's top-level JSON objects in
 * EventIIterator, and each step hands the next object to transform. transform looks up each field
 * under the name of a KernelEventLogging.Field constant and feeds the values to the KernelEvent
 * builder. Closing the iterator closes the Jackson iterator underneath it.
 */
package com.selrobex.drasator.logging;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventLogging;
import com.selrobex.drasator.KernelEventType;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.google.common.collect.AbstractIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.util.Closer;

/**
 * Transform JSON logging records to {@link KernelEvent}s.
 */
public final class JsonLogReader implements LogReader {
	@Override
	public CloseableIterator<KernelEvent<?>> read(InputStream theStream) throws IOException {
		JsonMapper mapper = new JsonMapper();
		// readValues yields a sequence of root-level values, so the stream can hold many records
		// one after another rather than a single JSON array.
		return new EventIIterator(mapper.readerFor(ObjectNode.class)
				.readValues(theStream));
	}

	private static final class EventIIterator extends AbstractIterator<KernelEvent<?>> implements
	                                                                                  CloseableIterator<KernelEvent<?>> {

		private final MappingIterator<ObjectNode> mNodes;

		private EventIIterator(MappingIterator<ObjectNode> nodes) {
			mNodes = nodes;
		}

		@Override
		protected KernelEvent<?> computeNext() {
			try {
				// transform declares IOException, but computeNext cannot throw checked exceptions,
				// so failures surface as UncheckedIOException from hasNext or next.
				return mNodes.hasNext() ? transform(mNodes.next()) : endOfData();
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void close() {
			// closeSilently swallows any exception thrown while closing.
			Closer.closeSilently(mNodes);
		}
	}

	static KernelEvent<?> transform(ObjectNode node) throws IOException {
		// path returns a missing node for an absent field, and its textValue is null, so a missing
		// field yields null here instead of an exception.
		String type = node.path(KernelEventLogging.Field.EVENT.name()).textValue();
		String db = node.path(KernelEventLogging.Field.DATABASE.name()).textValue();
		String ip = node.path(KernelEventLogging.Field.IP.name()).textValue();
		// The time text is parsed by KernelEventLogging and must come back as a Calendar, which is
		// later reduced to epoch milliseconds.
		Calendar time = (Calendar) KernelEventLogging.parseFieldValue(KernelEventLogging.Field.TIME,
		                                                              node.path(KernelEventLogging.Field.TIME.name()).textValue());
		String user = node.path(KernelEventLogging.Field.USER.name()).textValue();
		String value = node.path(KernelEventLogging.Field.VALUE.name()).textValue();
		// Flags are flag names joined by ", "; for example " X, Y " trims to "X, Y" and splits
		// into "X" and "Y". An empty string splits into one blank piece, which the filter drops,
		// giving an empty set. A name that is not a constant makes valueOf throw
		// IllegalArgumentException.
		EnumSet<KernelEvent.Flags> flags = Splitter.on(", ")
		                                           .splitToList(node.path(KernelEventLogging.Field.FLAGS.name())
		                                                            .textValue()
		                                                            .trim())
		                                           .stream()
		                                           .filter(StringUtils::isNotBlank)
		                                           .map(KernelEvent.Flags::valueOf)
		                                           .collect(Collectors.toCollection(() -> EnumSet.noneOf(KernelEvent.Flags.class)));

		// The event type text must match a KernelEventType constant name exactly, or valueOf
		// throws.
		return KernelEvent.builder(KernelEventType.valueOf(type))
		                  .ip(ip)
		                  .user(user)
		                  .db(db)
		                  .timestamp(time.getTimeInMillis())
		                  .value(value)
		                  .flags(flags)
		                  .create();
	}

}
