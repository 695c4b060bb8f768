package com.getcapacitor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lazy stream: the handler runs only on the first read, skip or available call.
 */
public abstract class LazyInputStream extends InputStream {

  public InputStream stream = null;
  public final WebViewLocalServer.PathHandler handler;

  public LazyInputStream(WebViewLocalServer.PathHandler handler) {
    this.handler = handler;
  }

  // Opens the handler's stream on first use
  public final InputStream getStream() {
    if (this.stream == null) {
      // Assumes every subclass is RequestLazyInputStream, since any other subclass throws ClassCastException here. If
      // handle returns null, stream stays null and the handler runs again on the next call.
      RequestLazyInputStream requestStream = (RequestLazyInputStream) this;
      this.stream = requestStream.handler.handle(requestStream.request);
    }
    return this.stream;
  }

  @Override
  public final int available() throws IOException {
    InputStream result = this.getStream();
    // With no stream, reads and available return -1 and skip returns 0.
    return result != null ? result.available() : -1;
  }

  @Override
  public final int read() throws IOException {
    InputStream result = this.getStream();
    return result != null ? result.read() : -1;
  }

  @Override
  public final long skip(long num) throws IOException {
    InputStream result = this.getStream();
    return result != null ? result.skip(num) : 0L;
  }

  @Override
  public final int read(byte[] buffer) throws IOException {
    InputStream result = this.getStream();
    return result != null ? result.read(buffer) : -1;
  }

  @Override
  public final int read(byte[] buffer, int offset, int length) throws IOException {
    InputStream result = this.getStream();
    return result != null ? result.read(buffer, offset, length) : -1;
  }

  // Closes the handler's stream if it was opened
  @Override
  public final void close() throws IOException {
    if (this.stream != null) {
      this.stream.close();
    }
  }
}
