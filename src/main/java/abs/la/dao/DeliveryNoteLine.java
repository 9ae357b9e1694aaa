/*
 * Holds one line of a delivery note in memory: product, size and finishing-method descriptions for
 * a customerProductId, with expected and scanned counts. No equals is overridden, so two lines are
 * equal only when they are the same object.
 */
package abs.la.dao;

public class DeliveryNoteLine {

	/**
	 * Stored as a plain long rather than a reference, so the matching product record must be
	 * looked up separately.
	 */
	private long customerProductId;
	private int exceptedQty;

	private String finMethodDescription;

	private String productDescription;

	/**
	 * Set independently of exceptedQty, and no check keeps it within that value.
	 */
	private int scannedQty;

	private String sizeDescription;

	public long getCustomerProductId() {
		return customerProductId;
	}

	public int getExceptedQty() {
		return exceptedQty;
	}

	public String getFinMethodDescription() {
		return finMethodDescription;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public int getScannedQty() {
		return scannedQty;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setCustomerProductId(long customerProductId) {
		this.customerProductId = customerProductId;
	}

	public void setExceptedQty(int exceptedQty) {
		this.exceptedQty = exceptedQty;
	}

	public void setFinMethodDescription(String finMethodDescription) {
		this.finMethodDescription = finMethodDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setScannedQty(int scannedQty) {
		this.scannedQty = scannedQty;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}
}
