/*
 * Adapts the random statement generator to the RDF stream interface, emitting a fixed number of
 * statements from a seeded generator to a handler. parse and bytesRead share the progress counter,
 * so reported progress is a statement count, not bytes.
 */
package com.selrobex.common.rdf.random;

import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamFactory;
import com.google.common.base.Preconditions;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFHandler;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RandomStream implements RDFStream {
	private final RandomStatementGenerator generator;
	private final long count;
	private long progress = 0L;

	public RandomStream(long seed, long cnt) {
		this.generator = new RandomStatementGenerator(new RandomValueGenerator(seed, 1));
		this.count = cnt;
	}

	@Override
	public void parse(RDFHandler handler) {
		handler.start();
		// Progress is not reset, so a second parse emits only start and end.
		while (progress < count) {
			handler.handle(generator.next());
			progress++;
		}
		handler.end();
	}

	@Override
	public Resource getContext() {
		return null;
	}

	@Override
	public boolean hasContext() {
		return false;
	}

	@Override
	public String getName() {
		return "Random(" + count + ")";
	}

	@Override
	public void close() {
	}

	@Override
	public long bytesRead() {
		return progress;
	}

	@Override
	public long length() {
		return count;
	}

	@Override
	public long estimatedCount() {
		return count;
	}

	public static class Factory implements RDFStreamFactory {
		@Override
		public List<RDFStream> createStreams(Map<String, String> options) {
			long seed = Long.parseLong( options.getOrDefault("seed", "0"));
			// A missing count fails with the given message; a non-numeric seed or count raises
			// NumberFormatException from Long.parseLong.
			long count = Long.parseLong( Preconditions.checkNotNull(options.get("count"), "Count parameter is missing"));
			return Collections.singletonList( new RandomStream( seed, count ));
		}
	}
}
