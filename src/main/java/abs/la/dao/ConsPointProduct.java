/*
 * Builds and stores the per-product settings of a consumption point from a SOAP response.
 * getDTOFromSoap creates the three referenced objects with only their ids set, which is all the
 * foreign columns store. The fourteen per-day quantities pass through nullableInt, so an absent
 * attribute stays null instead of becoming 0. Each row gets a generated id, so parsing the same
 * product twice and saving both copies yields two rows.
 */
package abs.la.dao;

import abs.la.db.ConsPointProductDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

import unnamed.CommonUtils;

/**
 * A product kept at a consumption point (PLPD), with its count sequence, ordering method and,
 * per day of the week (1 = Monday ... 7 = Sunday), the norm stock and the standard delivery
 * quantity. A day without a value stays null. Stored in table ConsPointProduct.
 */
@DatabaseTable(tableName = "ConsPointProduct", daoClass = ConsPointProductDBManager.class)
public class ConsPointProduct implements Serializable {

	/**
	 * Assigned by the database when the row is created; a parsed object keeps 0 until then.
	 */
	@DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
	private long id;

	/**
	 * The column definition declares on delete cascade, so deleting the referenced consumption
	 * point deletes this row; the customer product and customer columns below declare the same.
	 */
	@DatabaseField(canBeNull = false, columnDefinition = "long references ConsumptionPoint(consumptionPointId) on delete cascade", columnName = "consumptionpoint_id", foreign = true)
	private ConsumptionPoint consumptionPoint;

	@DatabaseField(canBeNull = false, columnDefinition = "long references CustomerProduct(customerProductId) on delete cascade", columnName = "customerproduct_id", foreign = true)
	private CustomerProduct customerProduct;

	@DatabaseField(canBeNull = false, columnDefinition = "long references Customer(customerId) on delete cascade", columnName = "customer_id", foreign = true)
	private Customer customer;

	/**
	 * Filled from the CS attribute.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long countSequenceNumber;

	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
	private int orderingMethod;

	/**
	 * Index 1 is Monday through 7 for Sunday; INTEGER_OBJ lets the column hold null.
	 */
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer normStockQty1;
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer normStockQty2;
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer normStockQty3;
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer normStockQty4;
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer normStockQty5;
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer normStockQty6;
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer normStockQty7;

	/**
	 * The same day numbering as normStockQty1 to normStockQty7.
	 */
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer delStdQty1;
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer delStdQty2;
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer delStdQty3;
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer delStdQty4;
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer delStdQty5;
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer delStdQty6;
	@DatabaseField(dataType = DataType.INTEGER_OBJ)
	private Integer delStdQty7;

	public ConsPointProduct() {
	}

	/**
	 * Converts a nullable long attribute to an Integer, keeping null. intValue keeps only the low
	 * 32 bits, so 5000000000 becomes 705032704.
	 */
	private static Integer nullableInt(SoapObject response, String attrName) {
		Long value = CommonUtils.getNullableLongAttribute(response, attrName);
		return value == null ? null : value.intValue();
	}

	/**
	 * Only the ids of the consumption point, customer product and customer are set on the
	 * referenced objects; their other fields stay at their defaults.
	 */
	public static ConsPointProduct getDTOFromSoap(SoapObject response) {
		ConsPointProduct cpp = new ConsPointProduct();
		// Uses the id-only constructor of ConsumptionPoint.
		cpp.consumptionPoint = new ConsumptionPoint(CommonUtils.getLongAttribute(response, "CI"));
		cpp.customerProduct = new CustomerProduct();
		cpp.customerProduct.setCustomerProductId(CommonUtils.getLongAttribute(response, "CP"));
		cpp.customer = new Customer();
		cpp.customer.setCustomerId(CommonUtils.getLongAttribute(response, "CU"));
		cpp.countSequenceNumber = CommonUtils.getLongAttribute(response, "CS");
		cpp.orderingMethod = CommonUtils.getIntAttribute(response, "OM");
		// N1 to N7 fill normStockQty1 to normStockQty7 and D1 to D7 fill delStdQty1 to delStdQty7,
		// in day order.
		cpp.normStockQty1 = nullableInt(response, "N1");
		cpp.normStockQty2 = nullableInt(response, "N2");
		cpp.normStockQty3 = nullableInt(response, "N3");
		cpp.normStockQty4 = nullableInt(response, "N4");
		cpp.normStockQty5 = nullableInt(response, "N5");
		cpp.normStockQty6 = nullableInt(response, "N6");
		cpp.normStockQty7 = nullableInt(response, "N7");
		cpp.delStdQty1 = nullableInt(response, "D1");
		cpp.delStdQty2 = nullableInt(response, "D2");
		cpp.delStdQty3 = nullableInt(response, "D3");
		cpp.delStdQty4 = nullableInt(response, "D4");
		cpp.delStdQty5 = nullableInt(response, "D5");
		cpp.delStdQty6 = nullableInt(response, "D6");
		cpp.delStdQty7 = nullableInt(response, "D7");
		return cpp;
	}
}
