/*
 * Holds one customer-and-product pairing for a single size and finishing method. ORMLite stores
 * the annotated fields in the CustomerProduct table. The unannotated flags, quantities and
 * timestamps exist only in memory and start at false or 0 whenever an instance is created or
 * loaded. getDTOFromSoap builds new instances from a SOAP object, and copyCustomerProduct clones
 * the stored fields into a marked copy. equals and hashCode depend only on customerProductId, so
 * hash-based collections treat any two instances with the same id as one entry.
 */
package abs.la.dao;

import abs.la.db.CustomerProductDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import unnamed.CommonUtils;

/**
 * ORMLite creates the DAO for this table as a CustomerProductDBManager, so DAO lookups for this
 * class return that type.
 */
@DatabaseTable(daoClass = CustomerProductDBManager.class, tableName = "CustomerProduct")
public class CustomerProduct implements Serializable {

	private boolean added;
	private boolean alreadyCopied;
	private boolean copy;
	private long countTimestamp;
	private boolean counted;
	private boolean currentlyCounted;
	private boolean currentlyScanned;
	/**
	 * Only the customer id is stored, in the customer_id column. foreignAutoRefresh makes ORMLite
	 * load the full Customer when a row is read. The column definition declares ON DELETE CASCADE
	 * against Customer(customerId).
	 */
	@DatabaseField(canBeNull = false, columnName = "customer_id", columnDefinition = "long references Customer(customerId) on delete cascade", foreign = true, foreignAutoRefresh = true)
	private Customer customer;
	private boolean extralessYN;
	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	private String finMethodCode;
	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	private String finMethodDescription;
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long finishingMethodId;
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long importedTimestamp;
	/**
	 * Stored as a String rather than a boolean, and returned as a String by isUniquelyCodedYN(),
	 * so callers must compare text.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	private String isUniquelyCodedYN;
	private int normStockQty;
	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	private String onSiteInventory;

	private int orderingMethod;
	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	private String productCode;

	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	private String productDescription;
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long productId;
	private long quantity;
	private boolean scanned;
	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	private String sizeCode;
	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	private String sizeDescription;
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long sizeId;
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long sizeSequenceNr;

	private int standardDeliveryQty;
	/**
	 * Must stay equal to the columnName on the customer field, because queries that filter by
	 * customer use this constant.
	 */
	public static final String COLUMN_NAME_CUSTOMER = "customer_id";
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long typeOfMerchandise;
	/**
	 * This is the primary key and is assigned by the caller, not generated. The id read from the
	 * SOAP object becomes the row key directly, and an instance from the no-argument constructor
	 * carries -1 until it is set.
	 */
	@DatabaseField(id = true, canBeNull = false, dataType = DataType.LONG)
	private long customerProductId;

	public static final String KEY_CUSTOMER_PRODUCT = "customerProduct";
	public static final int STOCK_COUNT = 1;
	public static final int ORDER = 2;

	/**
	 * ORMLite builds rows through a no-argument constructor. It gets -1 here as a placeholder id,
	 * which loaded data then overwrites.
	 */
	public CustomerProduct() {
		this(-1L);
	}

	public CustomerProduct(long customerProductId) {
		this.customerProductId = customerProductId;
	}

	/**
	 * Each attribute is read by its two-letter key through CommonUtils and passed to the matching
	 * setter. Fields without a key, such as quantity or the counted and scanned flags, stay at
	 * their defaults.
	 */
	public static CustomerProduct getDTOFromSoap(SoapObject soapObject) {
		CustomerProduct customerProduct = new CustomerProduct();
		customerProduct
				.setCustomerProductId(CommonUtils.getLongAttribute(soapObject, "CP"));
		// The Customer carries only its id, which is enough for ORMLite to write customer_id. Its
		// other fields stay unset in this object.
		Customer customer = new Customer();
		customer.setCustomerId(CommonUtils.getLongAttribute(soapObject, "CU"));
		customerProduct.setCustomer(customer);
		// The local device clock in milliseconds at parse time, not a value taken from the SOAP
		// object.
		customerProduct.setImportedTimestamp(System.currentTimeMillis());
		customerProduct.setProductId(CommonUtils.getLongAttribute(soapObject, "PI"));
		customerProduct.setSizeId(CommonUtils.getLongAttribute(soapObject, "SI"));
		customerProduct
				.setFinishingMethodId(CommonUtils.getLongAttribute(soapObject, "FI"));
		customerProduct.setProductCode(CommonUtils.getStringAttribute(soapObject, "PC"));
		customerProduct.setSizeCode(CommonUtils.getStringAttribute(soapObject, "SC"));
		customerProduct.setFinMethodCode(CommonUtils.getStringAttribute(soapObject, "FC"));
		customerProduct
				.setProductDescription(CommonUtils.getStringAttribute(soapObject, "PD"));
		customerProduct
				.setSizeDescription(CommonUtils.getStringAttribute(soapObject, "SD"));
		customerProduct
				.setFinMethodDescription(CommonUtils.getStringAttribute(soapObject, "FD"));
		customerProduct
				.setTypeOfMerchandise(CommonUtils.getLongAttribute(soapObject, "TO"));
		customerProduct.setSizeSequenceNr(CommonUtils.getLongAttribute(soapObject, "SS"));
		customerProduct
				.setUniquelyCodedYN(CommonUtils.getStringAttribute(soapObject, "UC"));
		customerProduct
				.setOnSiteInventory(CommonUtils.getStringAttribute(soapObject, "OI"));
		return customerProduct;
	}

	/**
	 * Copies every persisted field plus added. The Customer reference is shared rather than
	 * duplicated, and quantity, countTimestamp and the counted and scanned flags start at their
	 * defaults. The copy keeps the same customerProductId, so it equals the original and a Set or
	 * map key keeps only one of the two.
	 */
	public CustomerProduct copyCustomerProduct() {
		CustomerProduct customerProduct = new CustomerProduct();
		customerProduct.setCustomerProductId(this.getCustomerProductId());
		customerProduct.setCustomer(this.getCustomer());
		customerProduct.setImportedTimestamp(this.getImportedTimestamp());
		customerProduct.setProductId(this.getProductId());
		customerProduct.setSizeId(this.getSizeId());
		customerProduct.setFinishingMethodId(this.getFinishingMethodId());
		customerProduct.setProductCode(this.getProductCode());
		customerProduct.setSizeCode(this.getSizeCode());
		customerProduct.setFinMethodCode(this.getFinMethodCode());
		customerProduct.setProductDescription(this.getProductDescription());
		customerProduct.setSizeDescription(this.getSizeDescription());
		customerProduct.setFinMethodDescription(this.getFinMethodDescription());
		customerProduct.setTypeOfMerchandise(this.getTypeOfMerchandise());
		customerProduct.setSizeSequenceNr(this.getSizeSequenceNr());
		customerProduct.setUniquelyCodedYN(this.isUniquelyCodedYN());
		customerProduct.setOnSiteInventory(this.isOnSiteInventory());
		customerProduct.setAdded(this.isAdded());
		// Marks the new object as a copy and, as a side effect, flags this source object as
		// already copied.
		customerProduct.setCopy(true);
		this.setAlreadyCopied(true);
		return customerProduct;
	}

	/**
	 * Identity is the id alone. Records whose descriptions or flags differ still compare equal
	 * when their ids match, and any non-CustomerProduct argument, including null, gives false.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof CustomerProduct)) {
			return false;
		} else {
			CustomerProduct c = (CustomerProduct) o;
			return c.getCustomerProductId() == getCustomerProductId();
		}
	}

	public long getCountTimestamp() {
		return countTimestamp;
	}

	public Customer getCustomer() {
		return customer;
	}

	public long getCustomerProductId() {
		return customerProductId;
	}

	public String getFinMethodCode() {
		return finMethodCode;
	}

	public String getFinMethodDescription() {
		return finMethodDescription;
	}

	public long getFinishingMethodId() {
		return finishingMethodId;
	}

	public long getImportedTimestamp() {
		return importedTimestamp;
	}

	public int getNormStockQty() {
		return normStockQty;
	}

	public int getOrderingMethod() {
		return this.orderingMethod;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public long getProductId() {
		return productId;
	}

	public long getQuantity() {
		return quantity;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public long getSizeId() {
		return sizeId;
	}

	public long getSizeSequenceNr() {
		return sizeSequenceNr;
	}

	public int getStandardDeliveryQty() {
		return standardDeliveryQty;
	}

	public long getTypeOfMerchandise() {
		return typeOfMerchandise;
	}

	/**
	 * Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, which keeps it
	 * consistent with equals. For example, id 5 gives 5, and id 4294967297 gives 1 XOR 1 = 0.
	 */
	@Override
	public int hashCode() {
		return (int) (customerProductId ^ (customerProductId >>> 32));
	}

	public boolean isAdded() {
		return added;
	}

	public boolean isAlreadyCopied() {
		return alreadyCopied;
	}

	public boolean isCopy() {
		return copy;
	}

	public boolean isCounted() {
		return counted;
	}

	public boolean isCurrentlyCounted() {
		return currentlyCounted;
	}

	public boolean isCurrentlyScanned() {
		return currentlyScanned;
	}

	public boolean isExtralessYN() {
		return extralessYN;
	}

	/**
	 * Returns the stored String despite the boolean-style name.
	 */
	public String isOnSiteInventory() {
		return onSiteInventory;
	}

	public boolean isScanned() {
		return scanned;
	}

	public String isUniquelyCodedYN() {
		return isUniquelyCodedYN;
	}

	public void setAdded(boolean added) {
		this.added = added;
	}

	public void setAlreadyCopied(boolean alreadyCopied) {
		this.alreadyCopied = alreadyCopied;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	public void setCountTimestamp(long countTimestamp) {
		this.countTimestamp = countTimestamp;
	}

	public void setCounted(boolean counted) {
		this.counted = counted;
	}

	public void setCurrentlyCounted(boolean currentlyCounted) {
		this.currentlyCounted = currentlyCounted;
	}

	public void setCurrentlyScanned(boolean currentlyScanned) {
		this.currentlyScanned = currentlyScanned;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setCustomerProductId(long customerProductId) {
		this.customerProductId = customerProductId;
	}

	public void setExtralessYN(boolean extralessYN) {
		this.extralessYN = extralessYN;
	}

	public void setFinMethodCode(String finMethodCode) {
		this.finMethodCode = finMethodCode;
	}

	public void setFinMethodDescription(String finMethodDescription) {
		this.finMethodDescription = finMethodDescription;
	}

	public void setFinishingMethodId(long finishingMethodId) {
		this.finishingMethodId = finishingMethodId;
	}

	public void setImportedTimestamp(long importedTimestamp) {
		this.importedTimestamp = importedTimestamp;
	}

	public void setNormStockQty(int normStockQty) {
		this.normStockQty = normStockQty;
	}

	public void setOnSiteInventory(String onSiteInventory) {
		this.onSiteInventory = onSiteInventory;
	}

	public void setOrderingMethod(int orderingMethod) {

		this.orderingMethod = orderingMethod;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	/**
	 * Stores the quantity in memory only, with no range check, so negative values are kept as
	 * given.
	 */
	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public void setScanned(boolean scanned) {
		this.scanned = scanned;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public void setSizeId(long sizeId) {
		this.sizeId = sizeId;
	}

	public void setSizeSequenceNr(long sizeSequenceNr) {
		this.sizeSequenceNr = sizeSequenceNr;
	}

	public void setStandardDeliveryQty(int standardDeliveryQty) {
		this.standardDeliveryQty = standardDeliveryQty;
	}

	public void setTypeOfMerchandise(long typeOfMerchandise) {
		this.typeOfMerchandise = typeOfMerchandise;
	}

	public void setUniquelyCodedYN(String isUniquelyCodedYN) {
		this.isUniquelyCodedYN = isUniquelyCodedYN;
	}

}
