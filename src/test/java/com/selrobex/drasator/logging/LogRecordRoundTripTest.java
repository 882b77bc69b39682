/*
 * Builds log text the way the JSON print output lays it out, one object per line with field names
 * as keys and formatted field values as values, then reads it back through JsonLogReader and
 * compares the events. A second test checks that a configuration whose audit log no provider can
 * build fails with a message that names only the audit properties.
 */
package com.selrobex.drasator.logging;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventLogging;
import com.selrobex.drasator.KernelEventType;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The log records that {@code log print --json} writes (one object per event, keyed by field name) read back by
 * {@link JsonLogReader}, the reader {@code log print} uses by default.
 */
public class LogRecordRoundTripTest {

	/**
	 * The fields written for each record; the round trip expects these alone to carry enough for
	 * the reader to rebuild equal events.
	 */
	private static final KernelEventLogging.Field[] FIELDS = {
		KernelEventLogging.Field.TIME, KernelEventLogging.Field.EVENT, KernelEventLogging.Field.DATABASE,
		KernelEventLogging.Field.USER, KernelEventLogging.Field.IP, KernelEventLogging.Field.VALUE,
		KernelEventLogging.Field.FLAGS
	};

	@Test
	public void printedEventsReadBackAsTheSameEvents() throws Exception {
		// One event has every flag set and the other has none, so flag formatting and parsing are
		// tested at both ends.
		List<KernelEvent<?>> aEvents = ImmutableList.of(
			KernelEvent.builder(KernelEventType.CreateDatabase, "myDb created")
			           .db("myDb").user("alice").ip("10.0.0.7").timestamp(1418600000123L)
			           .flags(EnumSet.allOf(KernelEvent.Flags.class)).create(),
			KernelEvent.builder(KernelEventType.DropDatabase, "myDb dropped")
			           .db("myDb").user("admin").ip("127.0.0.1").timestamp(1418600999000L)
			           .flags(EnumSet.noneOf(KernelEvent.Flags.class)).create());

		JsonMapper aMapper = new JsonMapper();
		StringBuilder aLog = new StringBuilder();
		for (KernelEvent<?> aEvent : aEvents) {
			ObjectNode aRecord = aMapper.createObjectNode();
			for (KernelEventLogging.Field aField : FIELDS) {
				// Keys are the enum constant names such as TIME and EVENT; each value is the field
				// as the printer formats it.
				aRecord.put(aField.name(), KernelEventLogging.getFormattedFieldValue(aEvent, aField));
			}
			// One object per line, newline separated, which the reader iterates over.
			aLog.append(aMapper.writeValueAsString(aRecord)).append('\n');
		}

		List<KernelEvent<?>> aRead = Lists.newArrayList();
		try (CloseableIterator<KernelEvent<?>> aIter = new JsonLogReader().read(new ByteArrayInputStream(aLog.toString().getBytes(StandardCharsets.UTF_8)))) {
			aIter.forEachRemaining(aRead::add);
		}

		assertEquals(aEvents, aRead);
		// Timestamps are compared on their own as well; the first event's 123 ms part checks that
		// millisecond precision survives the formatted TIME field.
		for (int i = 0; i < aEvents.size(); i++) {
			assertEquals(aEvents.get(i).getTimestamp(), aRead.get(i).getTimestamp());
		}
	}

	@Test
	public void unbuildableLogNamesOnlyItsOwnProperties() {
		// Three properties: one about failure handling, one enabling an audit log, and an
		// unrelated cluster password that must not appear in the error.
		EnhancedProperties aConfig = new EnhancedProperties();
		aConfig.setProperty("logging.create.failure.fatal", "true");
		aConfig.setProperty("logging.audit.enabled", "true");
		aConfig.setProperty("pack.cluster.password", "secret");
		try {
			// Creation is expected to throw here; reaching the next line fails the test.
			LogListener.createLoggersFromConfig(aConfig, Collections.emptySet());
			fail("no provider builds the audit log");
		}
		catch (RuntimeException e) {
			// The message lists the audit property with its "logging." prefix removed and leaves
			// out every other property, so the password value never appears in it.
			assertEquals("Could not create a logger for the audit configuration: No suitable LogProvider was found for properties: audit.enabled=true", e.getMessage());
		}
	}
}
