/*
 * Holds one of two message shapes: type 2 with priority, title, code and body, or type 1 with
 * category, sender, recipient, subject, timestamp and size.
 */
package unnamed;

public final class Message {
	public byte type;
	public int timestamp;
	public String sender;
	public String recipient;
	public String subject;
	public byte priority;
	public short size;
	public byte code;
	public String body;
	public byte category;
	public String title;

	public Message(byte kind, byte priority, String title, byte code, String body) {
		// type is fixed by the constructor chosen, not taken from the kind argument.
		this.type = 2;
		this.priority = priority;
		this.title = title;
		this.code = code;
		this.body = body;
	}

	public Message(byte kind, byte category, String sender, String recipient, String subject, int timestamp, short size) {
		this.type = 1;
		this.category = category;
		this.sender = sender;
		this.recipient = recipient;
		this.subject = subject;
		this.timestamp = timestamp;
		this.size = size;
	}
}
