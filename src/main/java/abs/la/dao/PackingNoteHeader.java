/*
 * Maps a packing note header between a SOAP response and an ORMLite table keyed by note number.
 * getDTOFromSoap reads the note number, customer id, consumption point id and delivery date from
 * SOAP attributes, and attaches empty item and line lists for the caller to fill. The customer and
 * consumption point are stored as foreign keys, so deleting either referenced row also deletes the
 * header through the cascade in the column definitions. Equality and hashing use only the note
 * number.
 */
package abs.la.dao;

import abs.la.db.PackingNoteHeaderDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import unnamed.CommonUtils;

@DatabaseTable(tableName = "PackingNoteHeader", daoClass = PackingNoteHeaderDBManager.class)
public class PackingNoteHeader implements Serializable {

	public static final String COLUMN_NOTE_NUMBER = "noteNumber";
	public static final String COLUMN_DELIVERY_DATE = "deliveryDate";
	public static final String COLUMN_NAME_CUSTOMER = "customer_id";
	public static final String COLUMN_NAME_CONSPOINT = "consumptionPoint_id";

	/**
	 * Primary key supplied by the caller or the SOAP data rather than generated; the no-argument
	 * constructor sets it to -1 until a real number is set.
	 */
	@DatabaseField(columnName = COLUMN_NOTE_NUMBER, id = true, dataType = DataType.LONG, canBeNull = false)
	private long noteNumber;

	@DatabaseField(columnName = COLUMN_DELIVERY_DATE, dataType = DataType.LONG, canBeNull = false)
	private long deliveryDate;
	
	/**
	 * Stored as the customer id; foreignAutoRefresh makes ORMLite load the full Customer whenever
	 * a header is queried.
	 */
	@DatabaseField(columnName = COLUMN_NAME_CUSTOMER, foreign = true, columnDefinition = "long references Customer(customerId) on delete cascade", canBeNull = false, foreignAutoRefresh = true)
	private Customer customer;
	
	@DatabaseField(columnName = COLUMN_NAME_CONSPOINT, foreign = true, columnDefinition = "long references ConsumptionPoint(consumptionPointId) on delete cascade", canBeNull = false, foreignAutoRefresh = true)
	private ConsumptionPoint consumptionPoint;

	/**
	 * Not annotated, so neither list is persisted; both stay null unless set directly or created
	 * by getDTOFromSoap.
	 */
	private ArrayList<PackingNoteItem> packingNoteItems;
	
	private ArrayList<PackingNoteLine> packingNoteLines;
	
	/**
	 * ORMLite needs a no-argument constructor to build objects from rows; this one starts the note
	 * number at -1.
	 */
	public PackingNoteHeader () {
		this(-1);
	}
	
	public PackingNoteHeader(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PackingNoteHeader) || this.getNoteNumber() != ((PackingNoteHeader) o).getNoteNumber()){
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit note number into 32 bits and agrees with equals, which also compares
		// only the note number; for example 5 gives 5, and -1 gives 0 because its two halves
		// cancel.
		return (int) (noteNumber ^ (noteNumber >>> 32));
	}
	
	public ConsumptionPoint getConsumptionPoint() {
		return consumptionPoint;
	}

	public Customer getCustomer() {
		return customer;
	}

	public long getDeliveryDate() {
		return deliveryDate;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public ArrayList<PackingNoteItem> getPackingNoteItems() {
		return packingNoteItems;
	}

	public ArrayList<PackingNoteLine> getPackingNoteLines() {
		return packingNoteLines;
	}

	public void setConsumptionPoint(ConsumptionPoint consumptionPoint) {
		this.consumptionPoint = consumptionPoint;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setDeliveryDate(long deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public void setPackingNoteItems(ArrayList<PackingNoteItem> packingNoteItems) {
		this.packingNoteItems = packingNoteItems;
	}

	public void setPackingNoteLines(ArrayList<PackingNoteLine> packingNoteLines) {
		this.packingNoteLines = packingNoteLines;
	}

public static PackingNoteHeader getDTOFromSoap(SoapObject elemResult) {
		
		PackingNoteHeader header = new PackingNoteHeader();
		
		header.setNoteNumber(CommonUtils.getLongAttribute(elemResult, "DN"));
		// Customer and consumption point are built from their ids alone, which is all their
		// foreign columns store.
		header.setCustomer(new Customer(CommonUtils.getLongAttribute(elemResult, "CU")));

		header.setConsumptionPoint(new ConsumptionPoint(CommonUtils.getLongAttribute(elemResult, "CI")));
		header.setDeliveryDate(CommonUtils.getLongAttribute(elemResult, "DD"));
		
		// Empty lists rather than null, so callers can add parsed lines and items straight away.
		ArrayList<PackingNoteLine> packingNoteLines = new ArrayList<PackingNoteLine>();
		header.setPackingNoteLines(packingNoteLines);
		ArrayList<PackingNoteItem> packingNoteItems = new ArrayList<PackingNoteItem>();
		header.setPackingNoteItems(packingNoteItems);
		return header;
	}
}
