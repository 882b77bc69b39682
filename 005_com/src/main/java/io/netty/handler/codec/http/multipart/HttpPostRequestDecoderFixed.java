package io.netty.handler.codec.http.multipart;

import io.netty.handler.codec.http.HttpRequest;

import java.nio.charset.Charset;

/**
 * Netty's decoder of POST bodies (multipart or form-encoded), whose {@link #destroy()} may be called more than
 * once: a stream of the parts can be closed both by its reader and by the request's end, and the decoder is released
 * (its temporary files deleted) only the first time.
 */
public class HttpPostRequestDecoderFixed extends HttpPostRequestDecoder {

	private boolean mDestroyed = false;

	public HttpPostRequestDecoderFixed(final HttpRequest theRequest) {
		super(theRequest);
	}

	public HttpPostRequestDecoderFixed(final HttpDataFactory theFactory, final HttpRequest theRequest) {
		super(theFactory, theRequest);
	}

	public HttpPostRequestDecoderFixed(final HttpDataFactory theFactory, final HttpRequest theRequest, final Charset theCharset) {
		super(theFactory, theRequest, theCharset);
	}

	@Override
	public synchronized void destroy() {
		if (!mDestroyed) {
			mDestroyed = true;
			super.destroy();
		}
	}
}
