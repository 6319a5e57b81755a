// Stand-in for the absent Linux USB host library: a bulk endpoint and its byte stream.
package usb.core;

import java.io.InputStream;
import java.io.OutputStream;

public class Endpoint {
	private final InputStream in;
	private final OutputStream out;

	/** An IN endpoint when in is given, else an OUT endpoint. */
	public Endpoint(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public boolean isInput() { return in != null; }
	public String getType() { return "bulk"; }
	public InputStream getInputStream() { return in; }
	public OutputStream getOutputStream() { return out; }
}
