package unnamed;

import java.util.Vector;

/**
 * Holds one track; history starts empty, while items stays null until it is assigned elsewhere.
 */
public final class Track {
	public String title;
	public int rows;
	public int columns;
	public long timestamp;
	public Vector history = new Vector();
	public Vector items;
	public String subtitle;
	public int count;

	public Track(String title, int time, byte type, int columns, int rows) {
		// The stored timestamp comes from AlertList.timeFor, not from the raw time argument.
		this.timestamp = AlertList.timeFor(time);
		this.title = title;
		this.columns = columns;
		this.rows = rows;
	}
}
