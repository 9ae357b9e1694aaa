/*
 * Keeps transactions that record a product sequence change at a consumption point, per customer
 * and integer exportStatus. Besides counting, listing, bulk status updates and purging rows older
 * than today, getProductChangeSeqTransactions expands each stored transaction into one unsaved
 * object per product assigned to its consumption point. Those objects are ordered by the point's
 * count sequence.
 */
package abs.la.db;

import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.ProductSeqChangeTransaction;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;
import unnamed.CommonUtils;

public class ProductSeqChangeTransactionDBManager extends LaBaseDaoImpl<ProductSeqChangeTransaction, Long> {

    public ProductSeqChangeTransactionDBManager(ConnectionSource connectionSource, Class<ProductSeqChangeTransaction> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public ProductSeqChangeTransactionDBManager(Class<ProductSeqChangeTransaction> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Deletes only matching rows stamped before the start of today. Today's rows survive even when
     * they have the requested status.
     */
    public void deleteProductSeqChangeTransactions(Customer customer, int exportStatus) throws SQLException{
        List<ProductSeqChangeTransaction> transactions = queryBuilder().where().
                eq("customer_id", customer).and().eq("exportStatus", exportStatus).query();

        if(transactions != null) {
            for (ProductSeqChangeTransaction productSeqChangeTransaction : transactions) {
                if(CommonUtils.startOfToday() > productSeqChangeTransaction.getTransactionTimestamp()){
                    delete(productSeqChangeTransaction);
                }
            }
        }
    }

    public List<ProductSeqChangeTransaction> getProdSeqTransactionsForCustomer(Customer customer,
                                                                         int exportStatus) throws SQLException {
        return queryBuilder().where().eq("customer_id", customer).and().
                eq("exportStatus", exportStatus).query();
    }

    /**
     * Returns the first match for the consumption point; ORMLite compares the point's id in the
     * foreign column.
     */
    public ProductSeqChangeTransaction getProdSeqTransactionsForDepartment(Customer customer,
                                                                           ConsumptionPoint consumptionPoint, int exportStatus) throws SQLException{
        return queryBuilder().where().eq("customer_id", customer).and().
                eq("consumptionPointId", consumptionPoint).and().
                eq("exportStatus", exportStatus).queryForFirst();
    }

    public List<ProductSeqChangeTransaction> getProductChangeSeqTransactions(Customer customer, int exportStatus) throws SQLException{
        List<ProductSeqChangeTransaction> result = new ArrayList<>();
        // Each transaction row joins to every conspointproduct of its consumption point, so a
        // point with three products yields three rows with the same timestamp. Rows are ordered by
        // consumption point, then countSequenceNumber. A point without products yields no rows.
        final String SQL =
                "select psct.customer_id, \n" +
                        "\tpsct.consumptionPointId, \n" +
                        "\tcp.productId,\n" +
                        "\tcp.sizeId,\n" +
                        "\tcp.finishingMethodId,\n" +
                        "\tpsct.transactionTimestamp\n" +
                        "  from ProductSeqChangeTransaction psct,\n" +
                        "\tconspointproduct cpp,\n" +
                        "\tcustomerproduct cp\n" +
                        "  where cpp.consumptionpoint_id = psct.consumptionPointId \n" +
                        "    and cp.customerProductId = cpp.customerproduct_id \n" +
                        "    and psct.exportStatus = ? \n" +
                        "    and psct.customer_id = ? \n" +
                        " order by psct.consumptionPointId, cpp.countSequenceNumber\n";

        // The order must follow the placeholders: exportStatus first, then customer id.
        final String[] selectionArgs = { String.valueOf(exportStatus), String.valueOf(customer.getCustomerId())};
        GenericRawResults<String[]> results = queryRaw(SQL, selectionArgs);
        for (String[] resultCustomerId : results.getResults()) {
            // The objects built here are never saved. Only ids are filled in on the
            // ConsumptionPoint and CustomerProduct, and the product carries product, size and
            // finishing method ids rather than its own key. Column 0 is not read, because the
            // customer passed in is set directly.
            ProductSeqChangeTransaction tempPsct = new ProductSeqChangeTransaction();
            tempPsct.setCustomer(customer);
            ConsumptionPoint cp = new ConsumptionPoint();
            cp.setConsumptionPointId(Long.parseLong(resultCustomerId[1]));
            tempPsct.setConsumptionPoint(cp);
            CustomerProduct cpp = new CustomerProduct();
            cpp.setProductId(Long.parseLong(resultCustomerId[2]));
            cpp.setSizeId(Long.parseLong(resultCustomerId[3]));
            cpp.setFinishingMethodId(Long.parseLong(resultCustomerId[4]));
            tempPsct.setCustomerProduct(cpp);
            tempPsct.setTransactionTimestamp(Long.parseLong(resultCustomerId[5]));
            result.add(tempPsct);
        }
        return result;
    }

    /**
     * Counts by loading every matching row. Errors are logged under the entity class name and give
     * 0.
     */
    public int getProductSeqChangeTransactionNo(Customer customer, int exportStatus){
        int ret = 0;
        try{
            ret = queryBuilder().where().eq("customer_id", customer).
                    and().eq("exportStatus", exportStatus).query().size();
        } catch (Exception e){
            AppLog.logError(ProductSeqChangeTransaction.class.getName(), e.getMessage(),e);
        }

        return ret;
    }

    /**
     * Sets the new exportStatus on all rows of the customer, whatever their current status.
     */
    public void updateProductSeqChangeTransactions(Customer customer, int exportStatus) throws SQLException{
        UpdateBuilder<ProductSeqChangeTransaction, Long> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("exportStatus", exportStatus);
        updateBuilder.where().eq("customer_id", customer);
        updateBuilder.update();
    }
}
