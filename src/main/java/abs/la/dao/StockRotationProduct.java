/*
 * Carries data about one product in plain fields: two ids, two description texts, a count sequence
 * number, a method description, over and under quantities as floats, and a flag. It has no ORMLite
 * annotations and does not implement Serializable; callers fill it through the setters.
 */
package abs.la.dao;

public class StockRotationProduct {
	private long customerProductId;
	private long productId;
	private String productDescription;
	private String sizeDescription;
	private long countSequenceNr;
	private String finMethodDescription;
	private float overQty;
	private float underQty;
	/**
	 * A fresh object has this flag false and both quantities at 0 until the setters run.
	 */
	private boolean existInConsProd;

	public long getCountSequenceNr() {
		return countSequenceNr;
	}

	public long getCustomerProductId() {
		return customerProductId;
	}

	public String getFinMethodDescription() {
		return finMethodDescription;
	}

	public float getOverQty() {
		return overQty;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public long getProductId() {
		return productId;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public float getUnderQty() {
		return underQty;
	}

	public boolean isExistInConsProd() {
		return existInConsProd;
	}

	public void setCountSequenceNr(long countSequenceNr) {
		this.countSequenceNr = countSequenceNr;
	}

	public void setCustomerProductId(long customerProductId) {
		this.customerProductId = customerProductId;
	}

	public void setExistInConsProd(boolean existInConsProd) {
		this.existInConsProd = existInConsProd;
	}

	public void setFinMethodDescription(String finMethodDescription) {
		this.finMethodDescription = finMethodDescription;
	}

	public void setOverQty(float overQty) {
		this.overQty = overQty;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public void setUnderQty(float underQty) {
		this.underQty = underQty;
	}

}
