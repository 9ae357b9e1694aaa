/*
 * Loads all unique items of a customer together with their id codes. A first raw query returns
 * each item's id, id-code length and product id. For each item, further queries read the id code
 * in fixed-size substrings and join them. Each result item gets its customer, id, id code and
 * product id. Any error is logged, and the items completed so far are returned.
 */
package abs.la.db;

import abs.la.dao.Customer;
import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.UniqueItem;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;

public class UniqueItemDBManager extends LaBaseDaoImpl<UniqueItem, Long> {

	public UniqueItemDBManager(ConnectionSource connectionSource, Class<UniqueItem> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public UniqueItemDBManager(Class<UniqueItem> dataClass) throws SQLException {
		super(dataClass);
	}

	public List<UniqueItem> getUniqueItemsForCustomerBuffered(Customer customer) {
		List<UniqueItem> resultItems = new ArrayList<UniqueItem>();
		try {
			String sql =
					"select ui.id, length(ui.idCode), ui.customerProductId \n" +
							"from UniqueItem ui where ui.customer_id = ?";
			final GenericRawResults<String[]> rawResults = queryRaw(sql, String.valueOf(customer.getCustomerId()));
			for (String[] resultArray : rawResults.getResults()) {
				long id = Long.parseLong(resultArray[0]);
				UniqueItem uniqueItem = new UniqueItem();
				uniqueItem.setCustomer(customer);
				long lenIdCode = Long.parseLong(resultArray[1]);

				// read the idCode in chunks to keep each fetched row small
				StringBuilder word = new StringBuilder();
				// substr positions start at 1 and each read takes 100000 characters. A length of
				// 250000 reads at 1, 100001 and 200001, and the last read returns the remaining
				// 50000. A length of 0 runs no read and leaves an empty code.
				for (int countChar = 1, chunk = 100000; countChar <= lenIdCode; countChar += chunk) {
					sql =
							"SELECT CAST(substr(ui.idCode, ?, ?) AS TEXT)\n" +
									"FROM UniqueItem  ui WHERE ui.customer_id = ? and ui.id = ?";
					final GenericRawResults<String[]> rawResults1 = queryRaw(sql, String.valueOf(countChar),
							String.valueOf(chunk), String.valueOf(customer.getCustomerId()),
							String.valueOf(id));
					for (String[] result1Array : rawResults1.getResults()) {
						word.append(result1Array[0]);
					}
				}

				// getBytes turns the joined text back into bytes using the platform default
				// charset.
				byte[] idCode = word.toString().getBytes();
				uniqueItem.setId(id);
				uniqueItem.setIdCodeAndDays(idCode);
				uniqueItem.setCustomerProductId(Long.parseLong(resultArray[2]));
				resultItems.add(uniqueItem);
			}
		} catch (Exception ex) {
			// An error partway through drops the item being built, and the list returned holds
			// only the items finished before it.
			AppLog.logError("UniqueItemsDBManager", ex.getMessage(), ex);
		}
		return resultItems;
	}
}
