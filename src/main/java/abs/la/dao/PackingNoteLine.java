/*
 * Stores the expected and scanned quantity of one product on a packing note, and builds such a
 * line from a SOAP element. getDTOFromSoap takes the note number, product id, packing sequence and
 * expected quantity from the DN, CP, PS and EQ attributes. It then looks up the stored line for
 * the same note and product and copies its scanned quantity, so a re-import refreshes the expected
 * values without losing the scanned count already stored.
 */
package abs.la.dao;

import abs.la.db.DatabaseHelper;
import abs.la.db.PackingNoteLineDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import unnamed.CommonUtils;

@DatabaseTable(tableName = "PackingNoteLine", daoClass = PackingNoteLineDBManager.class)
public class PackingNoteLine implements Serializable {

	public static final String COLUMN_NAME_PACKINGNOTE = "noteNumber";
	public static final String COLUMN_NAME_CUSTOMERPRODUCT = "customerProductId";
	public static final String COLUMN_NAME_SCANNEDQTY = "scannedQtyPDA";

	/**
	 * uniqueCombo here and on customerProduct allows only one line per product on each note.
	 */
	@DatabaseField(columnName = COLUMN_NAME_PACKINGNOTE, uniqueCombo = true, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references PackingNoteHeader(noteNumber) on delete cascade", canBeNull = false)
	private PackingNoteHeader noteNumber;

	@DatabaseField(columnName = COLUMN_NAME_CUSTOMERPRODUCT, foreign = true, columnDefinition = "long references CustomerProduct(customerProductId) on delete cascade", canBeNull = false, foreignAutoRefresh = true, uniqueCombo = true)
	private CustomerProduct customerProduct;

	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
	private int packingSequence;

	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
	private int expectedQty;

	/**
	 * The column accepts null, but as an int the field reads 0 when no stored line supplied a
	 * count.
	 */
	@DatabaseField(dataType = DataType.INTEGER)
	private int scannedQtyPDA;

	public static PackingNoteLine getDTOFromSoap(SoapObject elemResult) {

		PackingNoteLine packingNoteLine = new PackingNoteLine();

		// Built from ids only; they serve both as the foreign keys and as the lookup key for the
		// stored line below.
		PackingNoteHeader packingNoteHeader = new PackingNoteHeader(CommonUtils.getLongAttribute(elemResult, "DN"));
		CustomerProduct customerProduct = new CustomerProduct(CommonUtils.getLongAttribute(elemResult, "CP"));
		
		packingNoteLine.setNoteNumber(packingNoteHeader);
		packingNoteLine.setCustomerProduct(customerProduct);
		packingNoteLine.setPackingSequence(CommonUtils.getIntAttribute(elemResult, "PS"));
		packingNoteLine.setExpectedQty(CommonUtils.getIntAttribute(elemResult, "EQ"));
		
		// A null result means no line for this note and product is stored yet, so scannedQtyPDA
		// stays 0.
		PackingNoteLine packingNoteLine2 = DatabaseHelper.getInstance().getPackingNoteLineDBManager().getPackingNoteLine(packingNoteHeader, customerProduct);
		if (packingNoteLine2 != null) {
			packingNoteLine.setScannedQtyPDA((packingNoteLine2.getScannedQtyPDA()));
		}

		return packingNoteLine;
	}

	public CustomerProduct getCustomerProduct() {
		return customerProduct;
	}

	public int getExpectedQty() {
		return expectedQty;
	}

	public PackingNoteHeader getNoteNumber() {
		return noteNumber;
	}

	public int getPackingSequence() {
		return packingSequence;
	}

	public int getScannedQtyPDA() {
		return scannedQtyPDA;
	}

	public void setCustomerProduct(CustomerProduct customerProduct) {
		this.customerProduct = customerProduct;
	}

	public void setExpectedQty(int expectedQty) {
		this.expectedQty = expectedQty;
	}

	public void setNoteNumber(PackingNoteHeader noteNumber) {
		this.noteNumber = noteNumber;
	}

	public void setPackingSequence(int packingSequence) {
		this.packingSequence = packingSequence;
	}

	public void setScannedQtyPDA(int scannedQtyPDA) {
		this.scannedQtyPDA = scannedQtyPDA;
	}
}
