/*
 * Pairs an RSSI reading with the time it was scanned. The fields are package-private, and the
 * no-argument constructor leaves both at zero.
 */
package abs.la.dao;

public class TagProperty {
	long scanTimestamp;

	int valueRSSI;

	public TagProperty() {
	}

	public TagProperty(int valueRSSI, long scanTimestamp) {
		this.valueRSSI = valueRSSI;
		this.scanTimestamp = scanTimestamp;
	}

	public long getScanTimestamp() {
		return scanTimestamp;
	}

	public int getValueRSSI() {
		return valueRSSI;
	}

	public void setScanTimestamp(long scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public void setValueRSSI(int valueRSSI) {
		this.valueRSSI = valueRSSI;
	}
}
