package abs.la.dao;

import abs.la.db.CustomerDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import unnamed.CommonUtils;

/**
 * The persistent Customer class. For the Customer database table no generated primary key was created, since the customerId
 * is set from the Web and is in fact the id
 */
@DatabaseTable(daoClass = CustomerDBManager.class, tableName = "Customer")
public class Customer implements Serializable {

	/**
	 * These names must match the columnName values in the annotations below, since queries refer
	 * to the columns through them.
	 */
	public static final String COLUMN_NAME_CUSTOMERNUMBER = "customerNumber";

    /**
     * This names the primary key column. customerId comes from web data and is not generated, so
     * creating a second row with the same id fails.
     */
    public static final String COLUMN_NAME_CUSTOMER_ID = "customerId";
    
    /** show loss for poll as constant */
    public static final int LOSS_FOR_POLL_ON_DAYS_NOT_SEEN = 1;
    
    /** in case no loss for pool applies or the pool is already at the laundry */
    public static final int NO_LOSS_POOL_OR_POOL_AT_LAUNDRY = -1;
    
    /** primary key of the customer */
    @DatabaseField(id = true, columnName = COLUMN_NAME_CUSTOMER_ID, canBeNull = false, dataType =  DataType.LONG)
	private long customerId;

    @DatabaseField(columnName = COLUMN_NAME_CUSTOMERNUMBER, canBeNull=false, dataType=DataType.LONG)
	private long customerNumber;

    @DatabaseField (canBeNull=false, dataType = DataType.STRING)
	private String customerName;

    @DatabaseField (canBeNull=false, dataType = DataType.STRING)
	private String customerAddressString;

    /**
     * These YN flags are required columns filled from the SOAP attributes in getDTOFromSoap. A
     * primitive boolean always supplies a value.
     */
    @DatabaseField (canBeNull=false, dataType = DataType.BOOLEAN)
	private boolean inventoryYN;
    
    @DatabaseField (canBeNull=false, dataType = DataType.BOOLEAN)
	private boolean stockCountYN;
    
    @DatabaseField (canBeNull=false, dataType = DataType.BOOLEAN)
	private boolean reallocationYN;
    
    @DatabaseField (canBeNull=false, dataType = DataType.BOOLEAN)
	private boolean orderByDateYN;
    
    @DatabaseField (canBeNull=false, dataType = DataType.BOOLEAN)
	private boolean orderLinenYN;
    
    @DatabaseField (canBeNull=false, dataType = DataType.BOOLEAN)
	private boolean orderGarmentsYN;
    
    @DatabaseField (canBeNull=false, dataType = DataType.BOOLEAN)
	private boolean orderSalesItemsYN;
    
    @DatabaseField (canBeNull=false, dataType = DataType.BOOLEAN)
	private boolean recordOccupancyYN;
    
    @DatabaseField (canBeNull=false, dataType = DataType.BOOLEAN)
	private boolean allowNegStockCountYN;
    
    /**
     * The optional long and int columns in this class are primitives, so an unset value is written
     * as 0, never as null.
     */
    @DatabaseField(canBeNull = true, dataType= DataType.LONG)
    private long timestampLastDownload;

    /**
     * This column is required, and getDTOFromSoap always fills it with the current time.
     */
    @DatabaseField(canBeNull = false, dataType= DataType.LONG)
    /** the time stamp this customer was imported the last time */
    private long importedTimestamp;

    @DatabaseField(canBeNull = true, dataType= DataType.LONG)
    private long timestampLastUpload;
    
    /**
     * The last...No counters start at 0 on a new instance and are not read from SOAP data, so they
     * change only through their setters.
     */
    @DatabaseField(canBeNull = true, dataType=DataType.INTEGER)
    /** the highest scan transaction number of this customer */
    private int lastScanTransactionNo;
    
    @DatabaseField(canBeNull = true, dataType=DataType.INTEGER)
    /** for replenishment schedules it is necessary to keep a record of the last delivered ID code as set from the web*/
    private int lastDeliveredIDCodesNo;
    
    @DatabaseField(canBeNull = true, dataType=DataType.INTEGER)
    /** the highest count transaction number of this customer */
    private int lastCountTransactionNo;
    
    /** whether the last download was performed with days difference between mobile and web timestamp */
    @DatabaseField(canBeNull = false, dataType= DataType.BOOLEAN)
	private boolean lastDownloadWIthDaysYN;

    @DatabaseField(canBeNull = true, dataType=DataType.INTEGER)
    /** The last number of PLPD records retrieved*/
    private int lastRetrievedNoPLPD;
    
    @DatabaseField(canBeNull = true, dataType=DataType.INTEGER)
    /** The last number of productposition records retrieved*/
    private int lastProdSeqNo;
    
    @DatabaseField(canBeNull = true, dataType=DataType.INTEGER)
    /** The last number of occupancylevel records retrieved*/
    private int lastOccupLevelNo;
    
    @DatabaseField(canBeNull = true, dataType=DataType.INTEGER)
    /** The last number of ID codes retrieved during the last replenishment download*/
    private int lastRetrievedNoIDCodes;
    
    @DatabaseField(canBeNull = true, dataType=DataType.INTEGER)
    /** The last number of delivery notes retrieved during the last delivery notes download*/
    private int lastDeliveryNotesNo;
        
    @DatabaseField(canBeNull = true, dataType=DataType.INTEGER)
    /** the last number of departments retrieved*/
    private int lastRetrievedNoOfDepartments;
    
    @DatabaseField(canBeNull = true, dataType=DataType.INTEGER)
    /** the last number of products retrieved*/
    private int lastRetrievedNoOfProducts;
    
    @DatabaseField(canBeNull = true, dataType=DataType.INTEGER)
	/** the number of scheduled replenishments for this customer*/
	private int replSchedCount;
    
    @DatabaseField (canBeNull=false, dataType = DataType.BOOLEAN)
	private boolean sendToLaundryYN;
    
    @DatabaseField (canBeNull=false, dataType = DataType.BOOLEAN)
	private boolean receiveFromLaundryYN;

    /** defines how many days of a poll not being seen a loss will be deducted*/
    @DatabaseField(canBeNull = true, dataType=DataType.INTEGER)
	private int lossForPoolDays;

    /** defines how many products have to be missing to trigger a loss*/
    @DatabaseField(canBeNull = true, dataType=DataType.INTEGER)
	private int lossForPoolTrigger;
    
    /** The Web User id, not stored in the database */
    private long webUserID;
    
	/** 
	 * default constructor, needed by the ORMLite library
	 */
	public Customer() {
		
		// The placeholder id -1 stays until ORMLite fills the fields on load or getDTOFromSoap
		// sets the "CU" value. Because equality uses only the id, all instances still holding -1
		// are equal to each other.
		this(-1);
	}
	
	public Customer (long customerId) {
		super();
		this.customerId = customerId;
	}
	
	/**
	 * will set customer data from Soap Object
	 * @param soapCustomerList the Soap object holding the customer data
	 * @return the customer instance
	 */
	public static Customer getDTOFromSoap (SoapObject soapCustomerList) {
		// This starts from the no-arg constructor, so fields not mapped below keep their Java
		// defaults: the last...No counters and timestamps are 0, lastDownloadWIthDaysYN is false
		// and webUserID is 0.
		Customer customer = new Customer();
		
		// mapping technical attributes
		customer.setCustomerId(CommonUtils.getLongAttribute(soapCustomerList, "CU"));
	    // customerName and customerAddressString are not-null columns, so the values read here
	    // must be present before the customer can be saved.
	    customer.setCustomerName (CommonUtils.getStringAttribute(soapCustomerList, "CN"));
		// customerNumber comes from "CNO" and is separate from the primary key customerId, which
		// is read from "CU".
		customer.setCustomerNumber (CommonUtils.getLongAttribute(soapCustomerList, "CNO"));
		customer.setCustomerAddressString (CommonUtils.getStringAttribute(soapCustomerList, "CA"));

		// mapping program flow (feature) related attributes
		customer.setInventoryYN(CommonUtils.getBooleanAttribute(soapCustomerList, "IN"));				
		customer.setStockCountYN(CommonUtils.getBooleanAttribute(soapCustomerList, "SC"));
		customer.setReallocationYN(CommonUtils.getBooleanAttribute(soapCustomerList, "RA"));
		customer.setOrderByDateYN (CommonUtils.getBooleanAttribute(soapCustomerList, "OD"));
		customer.setOrderLinenYN(CommonUtils.getBooleanAttribute(soapCustomerList, "O1"));
		customer.setOrderGarmentsYN(CommonUtils.getBooleanAttribute(soapCustomerList, "O2"));
		customer.setOrderSalesItemsYN (CommonUtils.getBooleanAttribute(soapCustomerList, "O3"));
		customer.setRecordOccupancyYN (CommonUtils.getBooleanAttribute(soapCustomerList, "RO"));
		customer.setAllowNegStockCountYN(CommonUtils.getBooleanAttribute(soapCustomerList, "AN"));
		customer.setSendToLaundryYN (CommonUtils.getBooleanAttribute(soapCustomerList, "SL"));
		customer.setReceiveFromLaundryYN (CommonUtils.getBooleanAttribute(soapCustomerList, "RL"));
		// 0 from the web is stored as -1 (NO_LOSS_POOL_OR_POOL_AT_LAUNDRY)
		customer.setLossForPoolTrigger(CommonUtils.getIntAttribute(soapCustomerList, "LP") == 0 ? -1: CommonUtils.getIntAttribute(soapCustomerList, "LP"));
		// number of days -> lossForPoolDays
		customer.setLossForPoolDays(CommonUtils.getIntAttribute(soapCustomerList, "LD"));
		// The import time is the moment the SOAP data is mapped, not when the row is saved.
		// Setting it here gives the not-null importedTimestamp column a value for every imported
		// customer.
		customer.setImportedTimestamp(System.currentTimeMillis());
		
		// Updating an existing row with this object writes those defaults too, replacing any
		// stored sync counters, upload and download timestamps and the days flag.
		return customer;
	}

	/**
	 * Equality depends on customerId alone, so two copies of the same customer with different
	 * names, flags or counters compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because this compares classes rather than using instanceof, a subclass instance never
		// equals a plain Customer.
		if (getClass() != obj.getClass())
			return false;
		Customer other = (Customer) obj;
		if (this.customerId != other.customerId)
			return false;
		
		return true;
	}

	/**
	 * @return the customerAddressString
	 */
	public String getCustomerAddressString() {
		return customerAddressString;
	}
	/**
	 * @return the customerId
	 */
	public long getCustomerId() {
		return customerId;
	}

	/**
	 * @return the customerName
	 */
	public String getCustomerName() {
		return customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public long getImportedTimestamp() {
		return importedTimestamp;
	}

	/**
	 * @return the lastCountTransactionNo
	 */
	public int getLastCountTransactionNo() {
		return lastCountTransactionNo;
	}

	/**
	 * 
	 * @return Last Delivered ID Codes Serial Number 
	 */
	public int getLastDeliveredIDCodesNo() {
		return lastDeliveredIDCodesNo;
	}

	/**
	 * @return the lastDeliveryNotesNo
	 */
	public int getLastDeliveryNotesNo() {
		return lastDeliveryNotesNo;
	}

	/**
	 * @return the lastOccupLevelNo
	 */
	public int getLastOccupLevelNo() {
		return lastOccupLevelNo;
	}

	/**
	 * @return the lastProdSeqNo
	 */
	public int getLastProdSeqNo() {
		return lastProdSeqNo;
	}

	/**
	 * @return the lastRetrievedNoIDCodes
	 */
	public int getLastRetrievedNoIDCodes() {
		return lastRetrievedNoIDCodes;
	}

	/**
	 * @return the lastRetrieved departments serial number
	 */
	public int getLastRetrievedNoOfDepartments() {
		return lastRetrievedNoOfDepartments;
	}

	/**
	 * @return the lastRetrieved products serial number
	 */
	public int getLastRetrievedNoOfProducts() {
		return lastRetrievedNoOfProducts;
	}
	
	/**
	 * @return the lastRetrievedNoPLPD 
	 */
	public int getLastRetrievedNoPLPD() {
		return lastRetrievedNoPLPD;
	}

	/**
	 * 
	 * @return the last scan transaction number
	 */
	public int getLastScanTransactionNo() {
		return lastScanTransactionNo;
	}

	/**
	 * @return the lossForPoolDays
	 * Defined how many days any poll that was not seen will trigger a loss
	 * @see #LOSS_FOR_POLL_ON_DAYS_NOT_SEEN
	 */
	public int getLossForPoolDays() {
		// This is taken unchanged from "LD", so unlike the trigger a 0 from the web stays 0.
		return lossForPoolDays;
	}

	/**
	 * @return the lossForPoolTrigger
	 * defines how many products have to be missing to trigger a loss
	 * @see #NO_LOSS_POOL_OR_POOL_AT_LAUNDRY
	 */
	public int getLossForPoolTrigger() {
		// This holds -1 (NO_LOSS_POOL_OR_POOL_AT_LAUNDRY) when the web sent 0 for "LP". Any other
		// value, for example 3, is kept as 3.
		return lossForPoolTrigger;
	}

	/**
	 * @return the replSchedCount
	 */
	public int getReplSchedCount() {
		return replSchedCount;
	}

	public long getTimestampLastDownload() {
		return timestampLastDownload;
	}

	public long getTimestampLastUpload() {
		return timestampLastUpload;
	}

	/**
	 * 
	 * @return Web User ID
	 */
	public long getWebUserID() {
		// webUserID has no DatabaseField annotation, so it is never stored. A customer read from
		// the database returns 0 here until setWebUserID is called. Since the field is not
		// transient, it is kept when the object is serialized.
		return webUserID;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// This folds the 64-bit id into an int, consistent with equals. For customerId 5 the
		// result is 31 + 5 = 36. For the placeholder -1 the high and low halves cancel to 0,
		// giving 31.
		result = prime * result + (int) (this.customerId ^ (this.customerId >>> 32));
		
		return result; 
	}

	public boolean isAllowNegStockCountYN() {
		return allowNegStockCountYN;
	}

	public boolean isInventoryYN() {
		return inventoryYN;
	}

	/**
	 * 
	 * @return true if for this customer a download was already performed with days difference between mobile and web timestamp
	 */
	public boolean isLastDownloadWIthDaysYN() {
		return lastDownloadWIthDaysYN;
	}

	public boolean isOrderByDateYN() {
		return orderByDateYN;
	}

	public boolean isOrderGarmentsYN() {
		return orderGarmentsYN;
	}

	public boolean isOrderLinenYN() {
		return orderLinenYN;
	}

	public boolean isOrderSalesItemsYN() {
		return orderSalesItemsYN;
	}

	public boolean isReallocationYN() {
		return reallocationYN;
	}

	public boolean isReceiveFromLaundryYN() {
		return receiveFromLaundryYN;
	}

	public boolean isRecordOccupancyYN() {
		return recordOccupancyYN;
	}

	public boolean isSendToLaundryYN() {
		return sendToLaundryYN;
	}

	public boolean isStockCountYN() {
		return stockCountYN;
	}

	public void setAllowNegStockCountYN(boolean allowNegStockCountYN) {
		this.allowNegStockCountYN = allowNegStockCountYN;
	}

	/**
	 * @param customerAddressString the customerAddressString to set
	 */
	public void setCustomerAddressString(String customerAddressString) {
		this.customerAddressString = customerAddressString;
	}

	/**
	 * equals and hashCode use this id, so changing it on an instance already held in a hash set or
	 * used as a map key leaves it unreachable there.
	 */
	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	/**
	 * @param customerName the customerName to set
	 */
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	/**
	 * @param customerNumber the customerNumber to set
	 */
	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setImportedTimestamp(long importedTimestamp) {
		this.importedTimestamp = importedTimestamp;
	}

	public void setInventoryYN(boolean inventoryYN) {
		this.inventoryYN = inventoryYN;
	}

	/**
	 * @param lastCountTransactionNo the lastCountTransactionNo to set
	 */
	public void setLastCountTransactionNo(int lastCountTransactionNo) {
		this.lastCountTransactionNo = lastCountTransactionNo;
	}

	/**
	 * 
	 * @param lastDeliveredIDCodesNo set the last Delivered ID Codes Serial Number based on what is provided by the server
	 */
	public void setLastDeliveredIDCodesNo(int lastDeliveredIDCodesNo) {
		this.lastDeliveredIDCodesNo = lastDeliveredIDCodesNo;
	}

	/**
	 * @param lastDeliveryNotesNo the lastDeliveryNotesNo to set
	 */
	public void setLastDeliveryNotesNo(int lastDeliveryNotesNo) {
		this.lastDeliveryNotesNo = lastDeliveryNotesNo;
	}

	public void setLastDownloadWIthDaysYN(boolean lastDownloadWIthDaysYN) {
		this.lastDownloadWIthDaysYN = lastDownloadWIthDaysYN;
	}

	/**
	 * @param lastOccupLevelNo the lastOccupLevelNo to set
	 */
	public void setLastOccupLevelNo(int lastOccupLevelNo) {
		this.lastOccupLevelNo = lastOccupLevelNo;
	}

	/**
	 * @param lastProdSeqNo the lastProdSeqNo to set
	 */
	public void setLastProdSeqNo(int lastProdSeqNo) {
		this.lastProdSeqNo = lastProdSeqNo;
	}

	/**
	 * @param lastRetrievedNoIDCodes the lastRetrievedNoIDCodes to set
	 */
	public void setLastRetrievedNoIDCodes(int lastRetrievedNoIDCodes) {
		this.lastRetrievedNoIDCodes = lastRetrievedNoIDCodes;
	}

	/**
	 * @param lastRetrievedNoOfDepartments the highest department Serial No
	 */
	public void setLastRetrievedNoOfDepartments(int lastRetrievedNoOfDepartments) {
		this.lastRetrievedNoOfDepartments = lastRetrievedNoOfDepartments;
	}

	/**
	 * @param lastRetrievedNoOfProducts the highest Product Serial No
	 */
	public void setLastRetrievedNoOfProducts(int lastRetrievedNoOfProducts) {
		this.lastRetrievedNoOfProducts = lastRetrievedNoOfProducts;
	}

	/**
	 * @param lastRetrievedNoPLPD the lastRetrievedNoPLPD to set
	 */
	public void setLastRetrievedNoPLPD(int lastRetrievedNoPLPD) {
		this.lastRetrievedNoPLPD = lastRetrievedNoPLPD;
	}

	/**
	 * 
	 * @param lastScanTransactionNo -  the last scan transaction number
	 */
	public void setLastScanTransactionNo(int lastScanTransactionNo) {
		this.lastScanTransactionNo = lastScanTransactionNo;
	}

	/**
	 * 
	 * @param lossForPoolDays how many days a poll that was not seen will charge a loss
	 */
	public void setLossForPoolDays(int lossForPoolDays) {
		this.lossForPoolDays = lossForPoolDays;
	}

	/**
	 * 
	 * @param lossForPoolTrigger defines how many products have to be missing to charge a loss
	 */
	public void setLossForPoolTrigger(int lossForPoolTrigger) {
		this.lossForPoolTrigger = lossForPoolTrigger;
	}

	public void setOrderByDateYN(boolean orderByDateYN) {
		this.orderByDateYN = orderByDateYN;
	}

	public void setOrderGarmentsYN(boolean orderGarmentsYN) {
		this.orderGarmentsYN = orderGarmentsYN;
	}

	public void setOrderLinenYN(boolean orderLinenYN) {
		this.orderLinenYN = orderLinenYN;
	}

	public void setOrderSalesItemsYN(boolean orderSalesItemsYN) {
		this.orderSalesItemsYN = orderSalesItemsYN;
	}

	public void setReallocationYN(boolean reallocationYN) {
		this.reallocationYN = reallocationYN;
	}

	public void setReceiveFromLaundryYN(boolean receiveFromLaundryYN) {
		this.receiveFromLaundryYN = receiveFromLaundryYN;
	}

	public void setRecordOccupancyYN(boolean recordOccupancyYN) {
		this.recordOccupancyYN = recordOccupancyYN;
	}

	/**
	 * @param replSchedCount the replSchedCount to set
	 */
	public void setReplSchedCount(int replSchedCount) {
		this.replSchedCount = replSchedCount;
	}

	public void setSendToLaundryYN(boolean sendToLaundryYN) {
		this.sendToLaundryYN = sendToLaundryYN;
	}

	public void setStockCountYN(boolean stockCountYN) {
		this.stockCountYN = stockCountYN;
	}

	public void setTimestampLastDownload(long timestampLastDownload) {
		this.timestampLastDownload = timestampLastDownload;
	}

	public void setTimestampLastUpload(long timestampLastUpload) {
		this.timestampLastUpload = timestampLastUpload;
	}

	/**
	 * 
	 * @param webUserID -  set the web user id
	 */
	public void setWebUserID(long webUserID) {
		this.webUserID = webUserID;
	}
}
