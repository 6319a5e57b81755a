// Stand-in for the absent Linux USB host library: the setup fields and data of a control transfer.
package usb.core;

public class ControlMessage {
	private int requestType, request, value, index, length;
	private byte[] buffer = new byte[0];

	public void setRequestType(byte requestType) { this.requestType = requestType & 0xFF; }
	public void setRequest(byte request) { this.request = request & 0xFF; }
	public void setValue(short value) { this.value = value & 0xFFFF; }
	public void setIndex(short index) { this.index = index & 0xFFFF; }
	/** Also sets the length to the buffer's length. */
	public void setBuffer(byte[] buffer) { this.buffer = buffer; this.length = buffer.length; }
	public void setLength(int length) { this.length = length; }

	public int getRequestType() { return requestType; }
	public int getRequest() { return request; }
	public int getValue() { return value; }
	public int getIndex() { return index; }
	public byte[] getBuffer() { return buffer; }
	public int getLength() { return length; }
}
