/*
 * Holds one delivery note in memory: its names, number, expected and scanned quantities, and a
 * selection flag, all as public fields with matching accessors. Its identity is noteNumber alone.
 */
package abs.la.dao;

public class DeliveryNote {

	public String consumptionPointName;
	public String departmentName;
	public long noteNumber;

	/**
	 * Nothing here ties qtyScanned to qtyExpected, so it can exceed the expected count or be
	 * negative.
	 */
	public int qtyScanned;

	public int qtyExpected;

	public boolean selected;

	/**
	 * Only noteNumber is compared, so two notes with different names or quantities are equal when
	 * their numbers match. instanceof also returns false for null.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DeliveryNote)) {
			return false;
		} else {
			DeliveryNote d = (DeliveryNote) o;
			if (d.getNoteNumber() != getNoteNumber()) {
				return false;
			}
			return true;
		}
	}

	/**
	 * XOR-folds the 64-bit note number into an int, consistent with equals.
	 */
	@Override
	public int hashCode() {
		return (int) (noteNumber ^ (noteNumber >>> 32));
	}

	public String getConsumptionPointName() {
		return consumptionPointName;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public int getQtyExpected() {
		return qtyExpected;
	}

	public int getQtyScanned() {
		return qtyScanned;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setConsumptionPointName(String consumptionPointName) {
		this.consumptionPointName = consumptionPointName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public void setQtyExpected(int qtyExpected) {
		this.qtyExpected = qtyExpected;
	}

	public void setQtyScanned(int qtyScanned) {
		this.qtyScanned = qtyScanned;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
