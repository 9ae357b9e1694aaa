package abs.la.db;

import abs.la.dao.ConsPointStatus;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.LaBaseDaoImpl;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Iterator;

import unnamed.AppLog;
import unnamed.CommonUtils;

/**
 *Database manager for {@link ConsPointStatus}
 */
public class ConsPointStatusDBManager extends LaBaseDaoImpl<ConsPointStatus, Long> {

	public ConsPointStatusDBManager(ConnectionSource connectionSource, Class<ConsPointStatus> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		
	}

	public ConsPointStatusDBManager(Class<ConsPointStatus> dataClass) throws SQLException {
		super(dataClass);
		
	}
	
	/**
	 * Deletes the records of the given customer and transaction type
	 * dated before today.
	 * @param customer the Customer from which this is used
	 * @param txnType the type of transaction 
	 */
	public void deleteConsPointStatus(Customer customer,int txnType){
		
		// Only rows dated before the start of today are removed, so today's rows for the customer
		// and type are kept. Errors are logged, not thrown.
		try{
			QueryBuilder<ConsPointStatus,Long> queryBuilder = queryBuilder();
			
			Where<ConsPointStatus,Long> where = queryBuilder.where();
			where.eq("customer_id", customer).and().lt("transactionDate", Long.valueOf(CommonUtils.startOfToday())).and().eq("transactionType", Integer.valueOf(txnType));
			
			PreparedQuery<ConsPointStatus> queryPrep = where.prepare();
			// The matching rows are first loaded and then deleted by id. Rows added between the
			// two steps are not removed.
			delete(query(queryPrep));
		}catch(SQLException e){
			AppLog.logError("ConsPointStatusDBManager", e.getMessage(), e);
		}
		
	}

	/**
	 * Gets the {@link ConsPointStatus} whose selected date
	 * falls on the same day as the given date.
	 * @param txnType the txnType to get
	 * @return the {@link ConsPointStatus} object corresponding to 
	 * the given consPoint and txnDate in the parameter, or null if none
	 * @throws SQLException 
	 */
	public ConsPointStatus getConsPointStatusByDate(ConsumptionPoint consP, int txnType,long txnDate) throws SQLException{

		// Every row for this point and type is loaded and then filtered in memory. The first row
		// in query order that matches is returned. A null consP throws NullPointerException.
		ConsPointStatus consPStatus = null;
		QueryBuilder<ConsPointStatus, Long> queryBuilder = queryBuilder();
		Where<ConsPointStatus, Long> where = queryBuilder.where();
		where.eq("consPointId",consP.getConsumptionPointId()).and().eq("transactionType",txnType);
		Iterator<ConsPointStatus> iterator = queryBuilder.query().iterator();	
		while (iterator.hasNext()) {
			ConsPointStatus consPoint = iterator.next();
			// This matches on the selected date, while getTodayConsPointStatus matches on the
			// transaction date. The two can return different rows.
			if(CommonUtils.isSameDay(consPoint.getSelectedDate(), txnDate)){
				consPStatus = consPoint;
				break;	
			}
		}
		
		return consPStatus;

	}

	/**
	 * Gets today's {@link ConsPointStatus} record
	 * @param txnType the txnType to get
	 * @return the {@link ConsPointStatus} object corresponding today's date, or null if none
	 * @throws SQLException 
	 */
	public ConsPointStatus getTodayConsPointStatus(ConsumptionPoint consP, int txnType) throws SQLException{
		
		// Every row for this point and type is loaded. The first row in query order whose
		// transaction date is today is returned, or null if none is.
		ConsPointStatus consPStatus = null;
		QueryBuilder<ConsPointStatus, Long> queryBuilder = queryBuilder();
		Where<ConsPointStatus, Long> where = queryBuilder.where();
		where.eq("consPointId",consP.getConsumptionPointId()).and().eq("transactionType",txnType);
		Iterator<ConsPointStatus> iterator = queryBuilder.query().iterator();	
		while (iterator.hasNext()) {
			ConsPointStatus consPoint = iterator.next();
			if(CommonUtils.isToday(consPoint.getTransactionDate())){
				consPStatus = consPoint;
				break;	
			}
		}
		
		return consPStatus;
		
	}
	
}
