/*
 * Reads and updates consumption point product rows through ORMLite query and update builders
 * inherited from the base DAO. Rows are selected by customer, and their count sequence numbers are
 * copied from customer products. Failures are logged instead of thrown.
 */
package abs.la.db;

import abs.la.dao.ConsPointProduct;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.LaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;

public class ConsPointProductDBManager extends LaBaseDaoImpl<ConsPointProduct, Long> {

	public ConsPointProductDBManager(ConnectionSource connectionSource, Class<ConsPointProduct> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		
	}

	public ConsPointProductDBManager(Class<ConsPointProduct> dataClass) throws SQLException {
		super(dataClass);
		
	}

	/**
	 * Gets all consumption point products under given customer
	 * @param customer
	 */
	public List<ConsPointProduct> getConsPointProductsForCustomer(Customer customer) {
		List<ConsPointProduct> result = null;
		try {
			QueryBuilder<ConsPointProduct, Long> qb = queryBuilder();
			Where<ConsPointProduct, Long> where = qb.where();
			where.eq("customer_id", customer);
			// The query filters on the customer_id column, passing the Customer object itself as
			// the match value.
			result = qb.query();
		} catch (SQLException e) {
			AppLog.logError("ConsPointProductDBManager", e.getMessage(), e);
			// On an SQLException the caller gets an empty list rather than null.
			result = new ArrayList<ConsPointProduct>();
		}
		return result;
	}

	/**
	 * Sets the sequence number found in the list of given customer products
	 * into the cons point product table with given consumption point id
	 * @param customerProducts
	 * @param cpId
	 */
	public void updateSequenceNumbers(List<CustomerProduct> customerProducts, long cpId) {
		try {
			for (CustomerProduct cProduct : customerProducts) {
				// A new UpdateBuilder is made for each product, so each product issues its own
				// UPDATE on rows matching both its customer product id and cpId; an empty list
				// issues none.
				UpdateBuilder<ConsPointProduct, Long> ub = updateBuilder();
				ub.updateColumnValue("countSequenceNumber", cProduct.getSizeSequenceNr());
				
				Where<ConsPointProduct, Long> where = ub.where();
				where.eq("customerproduct_id", cProduct.getCustomerProductId()).and().eq("consumptionpoint_id", cpId);
				ub.update();
			}
			
		} catch (SQLException e) {
			// An exception ends the loop, so later products are skipped while earlier updates stay
			// applied.
			AppLog.logError("ConsPointProductDBManager", e.getMessage(), e);
		}
		
	}

}
