/*
 * Stores one identified unit of a product on a packing note, and turns a SOAP element into such
 * units. getDTOFromSoap splits the semicolon-separated ID attribute into one item per code, all
 * sharing a single header and product built from the DN and CP ids. For each code it looks up any
 * stored item with the same code and note number and copies its scanned flag, so re-importing a
 * note keeps scans already recorded. Items count as equal when their id codes match.
 */
package abs.la.dao;

import abs.la.db.DatabaseHelper;
import abs.la.db.PackingNoteItemDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import unnamed.CommonUtils;

@DatabaseTable(tableName = "PackingNoteItem", daoClass = PackingNoteItemDBManager.class)
public class PackingNoteItem implements Serializable {

	public static final String COLUMN_NAME_PACKINGNOTE = "noteNumber";
	public static final String COLUMN_NAME_CUSTOMERPRODUCT = "customerProductId";
	public static final String COLUMN_NAME_IDCODE = "idCode";
	public static final String COLUMN_NAME_SCANNEDYN = "scannedYN";

	/**
	 * uniqueCombo together with idCode makes each id code unique within one packing note; the same
	 * code may still appear on another note.
	 */
	@DatabaseField(columnName = COLUMN_NAME_PACKINGNOTE, uniqueCombo = true, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references PackingNoteHeader(noteNumber) on delete cascade", canBeNull = false)
	private PackingNoteHeader noteNumber;

	@DatabaseField(columnName = COLUMN_NAME_CUSTOMERPRODUCT, foreign = true, columnDefinition = "long references CustomerProduct(customerProductId) on delete cascade", canBeNull = false, foreignAutoRefresh = true)
	private CustomerProduct customerProduct;

	@DatabaseField(width = 24, dataType = DataType.STRING, uniqueCombo = true, canBeNull = false)
	private String idCode;

	/**
	 * False for a new item unless getDTOFromSoap copies the flag from a stored item.
	 */
	@DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
	private boolean scannedYN;

	public static List<PackingNoteItem> getDTOFromSoap(SoapObject elemResult) {

		List<PackingNoteItem> packingNoteItems = new ArrayList<PackingNoteItem>();

		PackingNoteHeader packingNoteHeader = new PackingNoteHeader(CommonUtils.getLongAttribute(elemResult, "DN"));
		CustomerProduct customerProduct = new CustomerProduct(CommonUtils.getLongAttribute(elemResult, "CP"));
		
		String idCodes = CommonUtils.getStringAttribute(elemResult, "ID");
		// For example "A1;B2" yields two items, A1 and B2; split drops trailing empty pieces, so
		// "A1;B2;" also yields two.
		String [] idCodesArray = idCodes.split(";");
		for (int i = 0; i < idCodesArray.length; i++) {
			
			PackingNoteItem packingNoteItem = new PackingNoteItem();
			packingNoteItem.setNoteNumber(packingNoteHeader);		
			packingNoteItem.setCustomerProduct(customerProduct);
			packingNoteItem.setIdCode(idCodesArray[i]);
			// One database query per code; a null result means the code is not stored yet, so
			// scannedYN stays false.
			PackingNoteItem packingNoteItem2 = DatabaseHelper.getInstance().getPackingNoteItemDBManager().getPackingNoteItem(idCodesArray[i], packingNoteHeader.getNoteNumber());
			if (packingNoteItem2 != null) {
				packingNoteItem.setScannedYN(packingNoteItem2.isScannedYN());
			}
			
			packingNoteItems.add(packingNoteItem);
		}
		return packingNoteItems;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PackingNoteItem))
			return false;
		// Compares only the id code, not the note; idCode must be set, since a null code throws
		// NullPointerException here and in hashCode.
		return ((PackingNoteItem) o).getIdCode().equals(this.getIdCode());
	}

	@Override
	public int hashCode() {
		return getIdCode().hashCode();
	}

	public CustomerProduct getCustomerProduct() {
		return customerProduct;
	}

	public String getIdCode() {
		return idCode;
	}

	public PackingNoteHeader getNoteNumber() {
		return noteNumber;
	}

	public boolean isScannedYN() {
		return scannedYN;
	}

	public void setCustomerProduct(CustomerProduct customerProduct) {
		this.customerProduct = customerProduct;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public void setNoteNumber(PackingNoteHeader noteNumber) {
		this.noteNumber = noteNumber;
	}

	public void setScannedYN(boolean scannedYN) {
		this.scannedYN = scannedYN;
	}

}
