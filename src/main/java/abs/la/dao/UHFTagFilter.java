/*
 * Stores a scan prefix filter, with an optional replacement prefix and replacement text, as an
 * ORMLite row keyed by the server's filter id. getDTOFromSoap fills all four fields from a SOAP
 * response. The class only holds these strings and does not apply them.
 */
package abs.la.dao;

import abs.la.db.UHFTagFilterDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import unnamed.CommonUtils;

@DatabaseTable(tableName = "UHFTagFilter", daoClass = UHFTagFilterDBManager.class)
public class UHFTagFilter implements Serializable {
	public static final String COLUMN_UHF_TAG_READER_ID = "UHFTagFilerId";

	/**
	 * The id comes from the FI attribute rather than being generated, and the column-name constant
	 * matches the field name exactly as spelled.
	 */
	@DatabaseField(id = true, dataType = DataType.LONG, canBeNull = false, columnName = COLUMN_UHF_TAG_READER_ID)
	private long UHFTagFilerId;

	@DatabaseField(dataType = DataType.STRING, canBeNull = false)
	private String scanPrefixFilter;

	/**
	 * Both replacement columns may be null while scanPrefixFilter may not, so a filter row can
	 * exist with no replacement set.
	 */
	@DatabaseField(dataType = DataType.STRING, canBeNull = true)
	private String replacePrefix;

	@DatabaseField(dataType = DataType.STRING, canBeNull = true)
	private String replaceWith;

	/**
	 * Returns an unsaved object that maps FI, PF, RP and RW onto the four fields; no other link is
	 * set.
	 */
	public static UHFTagFilter getDTOFromSoap(SoapObject response) {
		UHFTagFilter filter = new UHFTagFilter();
		filter.setUHFTagFilerId(CommonUtils.getLongAttribute(response, "FI"));
		filter.setScanPrefixFilter(CommonUtils.getStringAttribute(response, "PF"));
		filter.setReplacePrefix(CommonUtils.getStringAttribute(response, "RP"));
		filter.setReplaceWith(CommonUtils.getStringAttribute(response, "RW"));
		return filter;
	}

	public String getReplacePrefix() {
		return replacePrefix;
	}

	public String getReplaceWith() {
		return replaceWith;
	}

	public String getScanPrefixFilter() {
		return scanPrefixFilter;
	}

	public long getUHFTagFilerId() {
		return UHFTagFilerId;
	}

	public void setReplacePrefix(String replacePrefix) {
		this.replacePrefix = replacePrefix;
	}

	public void setReplaceWith(String replaceWith) {
		this.replaceWith = replaceWith;
	}

	public void setScanPrefixFilter(String scanPrefixFilter) {
		this.scanPrefixFilter = scanPrefixFilter;
	}

	public void setUHFTagFilerId(long uHFTagFilerId) {
		UHFTagFilerId = uHFTagFilerId;
	}
}
