package com.getcapacitor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lazy stream: the handler runs only on the first read, skip or available call.
 */
public abstract class u_2 extends InputStream {

  public InputStream c = null;
  public final WebViewLocalServer.PathHandler b;

  public u_2(WebViewLocalServer.PathHandler handler) {
    this.b = handler;
  }

  // Opens the handler's stream on first use
  public final InputStream a() {
    if (this.c == null) {
      // Assumes every subclass is v_2, since any other subclass throws ClassCastException here. If
      // handle returns null, c stays null and the handler runs again on the next call.
      v_2 requestStream = (v_2) this;
      this.c = requestStream.b.handle(requestStream.d);
    }
    return this.c;
  }

  @Override
  public final int available() throws IOException {
    InputStream result = this.a();
    // With no stream, reads and available return -1 and skip returns 0.
    return result != null ? result.available() : -1;
  }

  @Override
  public final int read() throws IOException {
    InputStream result = this.a();
    return result != null ? result.read() : -1;
  }

  @Override
  public final long skip(long num) throws IOException {
    InputStream result = this.a();
    return result != null ? result.skip(num) : 0L;
  }

  @Override
  public final int read(byte[] buffer) throws IOException {
    InputStream result = this.a();
    return result != null ? result.read(buffer) : -1;
  }

  @Override
  public final int read(byte[] buffer, int offset, int length) throws IOException {
    InputStream result = this.a();
    return result != null ? result.read(buffer, offset, length) : -1;
  }

  // Closes the handler's stream if it was opened
  @Override
  public final void close() throws IOException {
    if (this.c != null) {
      this.c.close();
    }
  }
}
