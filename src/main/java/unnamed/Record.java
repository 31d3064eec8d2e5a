/*
 * Holds one entry: ids, name and text fields, small byte codes, and two string-keyed tables, one
 * of text attributes and one of numeric ones. setValue routes a value by field code into a named
 * field or, for unknown codes, into the text table; a null value stores a number in the numeric
 * table instead. serialize writes the ids, five strings and the text table to bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Record {
	/**
	 * Both ids use -1 for unset; hasParent tests parentId against it.
	 */
	public int id = -1;
	public int parentId = -1;
	public String name;
	public String title;
	public String description;
	public Hashtable attributes;
	public Hashtable numericAttributes;
	public String tag;
	public byte type;
	public byte state;
	public byte flags;
	public int kind;
	public String label;
	public boolean checked;
	public int counter;
	public String hint;
	public int level;
	public int rank;
	public int index = -1;
	public String footer;
	public String header;

	public Record(String name, int state, int parentId, int mode) {
		// Entries made here are kind 1, those from the label constructor kind 0.
		this.kind = 1;
		this.name = name;
		this.parentId = parentId;
		this.state = (byte)state;
		this.flags = 0;
	}

	public Record(String label, int parentId, boolean checked, int count) {
		this.kind = 0;
		this.label = label;
		this.checked = false;
		this.parentId = parentId;
		this.counter = 0;
	}

	public Record() {
	}

	public final void setProperty(int field, String value) {
		this.setValue(field, value, 0, 0);
	}

	public final Enumeration getAttributeKeys() {
		// The numeric table wins when both exist; with neither, null is returned.
		return this.numericAttributes != null?this.numericAttributes.keys():(this.attributes != null?this.attributes.keys():null);
	}

	public final String getAttribute(String key) {
		String result = null;

		try {
			if(this.attributes != null && this.attributes.get(key) != null) {
				result = this.attributes.get(key).toString();
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Returns -1 for a missing table, a missing key or text that is not an integer, so a stored -1
	 * reads the same as absent.
	 */
	public final int getIntAttribute(String key) {
		int result;
		try {
			if(this.numericAttributes.get(key) == null) {
				return -1;
			}
			
			result = Integer.parseInt(this.numericAttributes.get(key).toString());
		} catch (Exception e) {
			return -1;
		}

		return result;
	}

	// A null value stores numericValue under key; otherwise field selects the target.
	public final void setValue(int field, String value, int key, int numericValue) {
		if(value == null) {
			if(this.numericAttributes == null) {
				this.numericAttributes = new Hashtable();
			}

			// Only 1, 3, 4 and 99 are kept; any other value, such as 2, is stored as 99.
			if(numericValue != 1 && numericValue != 4 && numericValue != 3 && numericValue != 99) {
				numericValue = 99;
			}

			this.numericAttributes.remove(String.valueOf(key));
			this.numericAttributes.put(String.valueOf(key), new Integer(numericValue));
		} else {
			// The numeric cases use Integer.parseInt, so a non-numeric value throws
			// NumberFormatException to the caller.
			switch(field) {
			case 1:
				this.title = value;
				break;
			case 2:
				this.tag = value;
				break;
			case 4:
				this.name = value;
				break;
			case 53:
				this.id = Integer.parseInt(value);
				break;
			case 54:
				this.parentId = Integer.parseInt(value);
				break;
			case 55:
				this.label = value;
				break;
			case 57:
				this.description = value;
				break;
			case 58:
				// The cast keeps the low eight bits: 300 becomes 44.
				this.type = (byte)Integer.parseInt(value);
				break;
			case 69:
				this.state = (byte)Integer.parseInt(value);
				// Same rule as for numeric attributes: 5 becomes 99.
				if(this.state != 1 && this.state != 4 && this.state != 3 && this.state != 99) {
					this.state = 99;
				}
				break;
			case 70:
				this.flags = (byte)Integer.parseInt(value);
				break;
			case 91:
				this.hint = value;
				break;
			case 92:
				this.level = Integer.parseInt(value);
				break;
			case 93:
				this.rank = Integer.parseInt(value);
				break;
			default:
				// Unknown field codes store the text under key, not under field, replacing any
				// earlier value for that key.
				if(this.attributes == null) {
					this.attributes = new Hashtable();
				}

				if(this.attributes != null) {
					this.attributes.remove(String.valueOf(key));
					this.attributes.put(String.valueOf(key), value);
				}
			}

		}
	}

	public final void adjustCounter(int direction, int step) {
		// Direction 0 adds one; any other direction subtracts one.
		if(direction == 0) {
			++this.counter;
		} else {
			--this.counter;
		}

	}

	public final boolean hasAttributes() {
		return this.description != null?true:(this.attributes != null && !this.attributes.isEmpty());
	}

	// Null strings are written as "¤".
	public static final byte[] serialize(Record record) {
		ByteArrayOutputStream buffer = null;
		DataOutputStream out = null;

		try {
			buffer = new ByteArrayOutputStream();
			out = new DataOutputStream(buffer);
			out.writeInt(record.id);
			out.writeInt(record.parentId);
			out.writeUTF(record.name == null?"¤":record.name);
			out.writeUTF(record.title == null?"¤":record.title);
			out.writeUTF(record.description == null?"¤":record.description);
			out.writeUTF(record.hint == null?"¤":record.hint);
			out.writeUTF(record.tag == null?"¤":record.tag);
			Enumeration keys;
			String key;
			String value;
			if(record.attributes != null) {
				out.writeInt(record.attributes.size());

				for(keys = record.attributes.keys(); keys.hasMoreElements(); out.writeUTF(key)) {
					key = (String)keys.nextElement();
					// The cast to String holds for entries stored by setValue.
					value = (String)record.attributes.get(key);
					out.writeUTF(value == null?"¤":value);
				}
			} else {
				out.writeInt(0);
			}

			out.flush();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if(buffer != null) {
					buffer.close();
				}

				if(out != null) {
					out.close();
				}
			} catch (IOException e) {
			}

		}

		// ByteArrayOutputStream keeps its bytes after close, so reading them here still works.
		return buffer.toByteArray();
	}

	public final boolean hasParent() {
		return this.parentId != -1;
	}
}
