/*
 * Reads customer products from the local database for the stock and delivery screens, either
 * through the query builder or through raw SQL whose rows are mapped by column position onto new
 * CustomerProduct or StockRotationProduct objects. Most raw queries join the conspointproduct rows
 * of one consumption point with customerproduct and with counttransaction or scantransaction rows
 * of one numeric transaction type. Every argument is bound as a string through queryRaw. Several
 * queries choose a weekday column by replacing a placeholder token in the SQL text before binding.
 * Only getProductsForCustomer and getStockRotationProducts catch failures and log them under TAG,
 * while the other query methods pass SQLException on to the caller.
 */
package abs.la.db;

import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.dao.StockRotationProduct;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;
import unnamed.CommonUtils;

/**
 * DAO for CustomerProduct rows keyed by Long; queryBuilder and queryRaw used below are inherited
 * through LaBaseDaoImpl.
 */
public class CustomerProductDBManager extends LaBaseDaoImpl<CustomerProduct, Long> {

    public CustomerProductDBManager(ConnectionSource connectionSource, Class<CustomerProduct> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Variant without an explicit ConnectionSource; how the connection is obtained is left to
     * LaBaseDaoImpl.
     */
    public CustomerProductDBManager(Class<CustomerProduct> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Returns every CustomerProduct row matching the given customer, built as a single equality
     * condition through the query builder.
     */
    public List<CustomerProduct> getProductsForCustomer(Customer customer) {
        List<CustomerProduct> cps;
        try {
            QueryBuilder<CustomerProduct, Long> qb = queryBuilder();
            Where<CustomerProduct, Long> where = qb.where();
            where.eq("customer_id", customer);
            cps = where.query();
        } catch (Exception e) {
            AppLog.logError(TAG, "", e);
            cps = new ArrayList<CustomerProduct>();
        }
        return cps;
    }

    /**
     * Lists the products of the customer consumption point in count-sequence order, each carrying
     * the summed entered quantity of its transaction type 7 rows from the department point on the
     * requested delivery date.
     */
    public List<CustomerProduct> getProductsForReturned(ConsumptionPoint conspointDept, ConsumptionPoint conspointCust, long requestedDate) throws SQLException {
        // The correlated subquery yields null when no transaction matches, so every listed product
        // still appears exactly once. The date is compared for equality with requesteddeldate.
        String sql = "select cup.productdescription,\n" +
                "       cup.sizedescription,\n" +
                "       cpp.customerproduct_id,\n" +
                "       cup.productid,\n" +
                "       (select sum(ct.enteredquantity)\n" +
                "          from counttransaction ct\n" +
                "         where ct.consumptionpoint_id = cpp.consumptionpoint_id\n" +
                "           and ct.fromconspointid = ?\n" +
                "           and ct.requesteddeldate = ?\n" +
                "           and ct.transactiontype = 7\n" +
                "           and ct.customerproduct_id = cpp.customerproduct_id) returnedqty       \n" +
                "  from conspointproduct cpp,\n" +
                "       customerproduct cup\n" +
                " where cup.customerproductid = cpp.customerproduct_id\n" +
                "   and cpp.consumptionpoint_id = ?\n" +
                "order by cpp.countsequencenumber";
        // Arguments follow placeholder order: department point id for fromconspointid,
        // requestedDate exactly as passed (not reduced to start of day), then the customer point
        // id for the outer filter.
        GenericRawResults<String[]> rawResults = queryRaw(sql
                , String.valueOf(conspointDept.getConsumptionPointId())
                , String.valueOf(requestedDate)
                , String.valueOf(conspointCust.getConsumptionPointId())
        );
        List<String[]> results = rawResults.getResults();

        List<CustomerProduct> cps = new ArrayList<CustomerProduct>();
        // Columns follow select order: description, size, customer product id, product id, summed
        // quantity.
        for (String[] row : results) {
            CustomerProduct cp = new CustomerProduct();
            cp.setProductDescription(row[0]);
            cp.setSizeDescription(row[1]);
            cp.setCustomerProductId(Long.parseLong(row[2]));
            cp.setProductId(Long.parseLong(row[3]));
            // A null sum means no matching transactions and becomes 0; for example entries of 2
            // and 3 give quantity 5, and no entries give 0.
            cp.setQuantity(row[4] != null ? Long.parseLong(row[4]) : 0);
            cps.add(cp);
        }
        return cps;
    }

    /**
     * Builds the allocation list for a customer consumption point under one replenishment
     * schedule: each product's par level for the weekday, plus entered and norm-stock quantities
     * from a matching transaction type 3 row when one exists.
     */
    public List<CustomerProduct> getProductsForAllocation(ConsumptionPoint conspointDept, ConsumptionPoint conspointCust,
                                                          ReplenishmentSchedule rs, int dayOfWeek, long requestedDate)
            throws SQLException {
        // The left join keeps products without a matching transaction, whose stockedqty and
        // countedqty come back null; the filters sit in the ON clause so they do not drop those
        // products. A product matched by several transactions appears once per transaction.
        String sql = "select cup.productdescription,\n" +
                "       cup.sizedescription,\n" +
                "       cpp.customerproduct_id,\n" +
                "       cup.productId,\n" +
                "\t\t### parlevel,\n" +
                "       ct.enteredquantity stockedqty,\n" +
                "       ct.normstockqty countedqty\n" +
                "  from conspointproduct cpp\n" +
                "\tleft join counttransaction ct on \n" +
                "\t(ct.consumptionpoint_id = cpp.consumptionpoint_id\n" +
                "        and ct.fromconspointid = ?\n" +
                "        and ct.replenishmentschedule_id = ?\n" +
                "        and ct.requesteddeldate = ?\n" +
                "        and ct.transactiontype = 3\n" +
                "        and ct.customerproduct_id = cpp.customerproduct_id),\n" +
                "       customerproduct cup\n" +
                "where cup.customerProductId = cpp.customerproduct_id\n" +
                "   and cpp.consumptionpoint_id = ?\n" +
                "order by cpp.countSequenceNumber";
        // ### becomes the par level column for the given day, falling back to day 1
        String dd = dayOfWeek > 0 && dayOfWeek < 8 ? "delStdQty" + dayOfWeek : "delStdQty1";
        // Every ### is replaced; since dayOfWeek is an int checked against 1..7, the column is one
        // of delStdQty1 to delStdQty7, e.g. dayOfWeek 4 gives delStdQty4 while 0 or 9 give
        // delStdQty1.
        sql = sql.replace("###", dd);

        // requestedDate is reduced by CommonUtils.startOfDay before binding, so only transactions
        // whose requesteddeldate equals that day-start value match; order is department id,
        // schedule id, day start, customer point id.
        GenericRawResults<String[]> rawResults = queryRaw(sql
                , String.valueOf(conspointDept.getConsumptionPointId())
                , String.valueOf(rs.getReplenishmentScheduleId())
                , String.valueOf(CommonUtils.startOfDay(requestedDate))
                , String.valueOf(conspointCust.getConsumptionPointId())
        );
        List<String[]> results = rawResults.getResults();

        List<CustomerProduct> cps = new ArrayList<CustomerProduct>();
        for (String[] row : results) {
            CustomerProduct cp = new CustomerProduct();
            cp.setProductDescription(row[0]);
            cp.setSizeDescription(row[1]);
            cp.setCustomerProductId(Long.parseLong(row[2]));
            cp.setProductId(Long.parseLong(row[3]));
            // Columns 4 to 6 are null when the day column or the joined transaction has no value,
            // and each null becomes 0: par level into standard delivery quantity, stockedqty into
            // quantity, countedqty into norm stock quantity.
            cp.setStandardDeliveryQty(row[4] != null ? Integer.parseInt(row[4]) : 0);
            cp.setQuantity(row[5] != null ? Long.parseLong(row[5]) : 0);
            cp.setNormStockQty(row[6] != null ? Integer.parseInt(row[6]) : 0);
            cps.add(cp);
        }
        return cps;
    }

    /**
     * Same result shape as getProductsForAllocation but with no replenishment schedule condition,
     * so type 3 rows from any schedule for that department point and day are joined.
     */
    public List<CustomerProduct> getProductsForAllocationNoSchedule(ConsumptionPoint conspointDept,
                                                                    ConsumptionPoint conspointCust,
                                                                    int dayOfWeek, long requestedDate)
            throws SQLException {
        String sql = "select cup.productdescription,\n" +
                "       cup.sizedescription,\n" +
                "       cpp.customerproduct_id,\n" +
                "       cup.productId,\n" +
                "\t\t### parlevel,\n" +
                "       ct.enteredquantity stockedqty,\n" +
                "       ct.normstockqty countedqty\n" +
                "  from conspointproduct cpp\n" +
                "\tleft join counttransaction ct on \n" +
                "\t(ct.consumptionpoint_id = cpp.consumptionpoint_id\n" +
                "        and ct.fromconspointid = ?\n" +
                "        and ct.requesteddeldate = ?\n" +
                "        and ct.transactiontype = 3\n" +
                "        and ct.customerproduct_id = cpp.customerproduct_id),\n" +
                "       customerproduct cup\n" +
                "where cup.customerProductId = cpp.customerproduct_id\n" +
                "   and cpp.consumptionpoint_id = ?\n" +
                "order by cpp.countSequenceNumber";
        // ### becomes the par level column for the given day, falling back to day 1
        String dd = dayOfWeek > 0 && dayOfWeek < 8 ? "delStdQty" + dayOfWeek : "delStdQty1";
        sql = sql.replace("###", dd);

        // One argument fewer than the scheduled variant: department id, day start, customer point
        // id.
        GenericRawResults<String[]> rawResults = queryRaw(sql
                , String.valueOf(conspointDept.getConsumptionPointId())
                , String.valueOf(CommonUtils.startOfDay(requestedDate))
                , String.valueOf(conspointCust.getConsumptionPointId())
        );
        List<String[]> results = rawResults.getResults();

        List<CustomerProduct> cps = new ArrayList<CustomerProduct>();
        for (String[] row : results) {
            CustomerProduct cp = new CustomerProduct();
            cp.setProductDescription(row[0]);
            cp.setSizeDescription(row[1]);
            cp.setCustomerProductId(Long.parseLong(row[2]));
            cp.setProductId(Long.parseLong(row[3]));
            cp.setStandardDeliveryQty(row[4] != null ? Integer.parseInt(row[4]) : 0);
            cp.setQuantity(row[5] != null ? Long.parseLong(row[5]) : 0);
            cp.setNormStockQty(row[6] != null ? Integer.parseInt(row[6]) : 0);
            cps.add(cp);
        }
        return cps;
    }

    /**
     * Lists products for a department count, merging those counted with transaction type 1 at this
     * consumption point and those listed on it, with quantities summed per product and flags
     * telling which source each came from.
     */
    public List<CustomerProduct> getProductsForDepartment(ConsumptionPoint cp) throws SQLException {
        // The union tags transaction rows with sequence -1, existsinconsprod 0, existstransaction
        // 1, and list rows with their countSequenceNumber, quantity 0 and the opposite flags;
        // grouping then takes sums and maxima. Example: a listed product with sequence 5 and
        // transactions totalling 3 gives qty 3, sequence 5, both flags 1. Products without a
        // transaction survive only when onSiteInventory is 'Y', and listed products sort first.
        String sql = "select cup.productdescription,\n" +
                "\tcup.sizedescription,\n" +
                "\tcup.finmethoddescription,\n" +
                "\ty.qty,\n" +
                "\ty.countsequencenr,\n" +
                "\ty.existsinconsprod,\n" +
                "\tcup.IsUniquelyCodedYN,\n" +
                "\tcup.customerProductId, \n" +
                "\tcup.productId, \n" +
                "\ty.existstransaction, \n" +
                "\ty.existsinconsprod \n" +
                "  from\n" +
                "\t(select x.customerproduct_id,\n" +
                "\t\tsum(x.qty)  qty,\n" +
                "\t\tmax(x.countsequencenr)  countsequencenr,\n" +
                "\t\tmax(existsinconsprod)  existsinconsprod,\n" +
                "\t\tmax(existstransaction)  existstransaction\n" +
                "\t   from\n" +
                "\t\t(\n" +
                "\t\tselect ct.customerproduct_id,\n" +
                "\t\t\tsum(ct.enteredquantity+scannedquantity)  qty,\n" +
                "\t\t\t-1 countsequencenr,\n" +
                "\t\t\t0 existsinconsprod,\n" +
                "\t\t\t1 existstransaction\n" +
                "\t\t  from \tcounttransaction ct\n" +
                "\t \t where ct.consumptionpoint_id= ?\n" +
                "\t\t   and transactiontype=1\n" +
                "\t\t group by ct.customerproduct_id\n" +
                "\n" +
                "\t\tunion all\n" +
                "\n" +
                "\t\tselect cpp.customerproduct_id,\n" +
                "\t\t\t0,\n" +
                "\t\t\tcountSequenceNumber,\n" +
                "\t\t\t1 existsinconsprod,\n" +
                "\t\t\t0 existstransaction\n" +
                "\t\t  from conspointproduct cpp\n" +
                "\t\t where cpp.consumptionpoint_id = ?\n" +
                "\t\t) x\n" +
                "\tgroup by x.customerproduct_id\n" +
                "\t) y,\n" +
                "        customerproduct cup\n" +
                "where cup.customerProductId = y.customerproduct_id\n" +
                "  and (cup.onSiteInventory='Y' or existstransaction>0)   \n" +
                "order by y.existsinconsprod desc,y.countsequencenr\n";
        // The same consumption point id fills both placeholders, once for the transaction branch
        // and once for the list branch.
        GenericRawResults<String[]> rawResults = queryRaw(sql, cp.getConsumptionPointId() + "", cp.getConsumptionPointId() + "");
        List<String[]> results = rawResults.getResults();

        List<CustomerProduct> cps = new ArrayList<CustomerProduct>();
        for (String[] row : results) {
            CustomerProduct cp1 = new CustomerProduct();
            cp1.setProductDescription(row[0]);
            cp1.setSizeDescription(row[1]);
            cp1.setFinMethodDescription(row[2]);
            cp1.setQuantity(Long.parseLong(row[3]));
            // The grouped countsequencenr lands in sizeSequenceNr; it is -1 for products known
            // only from transactions.
            cp1.setSizeSequenceNr(Long.parseLong(row[4]));
            cp1.setUniquelyCodedYN(row[6]);
            cp1.setCustomerProductId(Long.parseLong(row[7]));
            cp1.setProductId(Long.parseLong(row[8]));
            // Counted means at least one type 1 transaction exists; added means counted but not
            // listed on the point, read from the trailing existsinconsprod column.
            cp1.setCounted(Long.parseLong(row[9]) == 1);
            cp1.setAdded(Long.parseLong(row[10]) == 0 && cp1.isCounted());
            cps.add(cp1);
        }
        return cps;
    }

    /**
     * Same shape as getProductsForReturned but sums transaction type 6 rows, giving each listed
     * product of the customer point its quantity for the department point and requested date, or 0
     * when none exist.
     */
    public List<CustomerProduct> getProductsForAddExtra(ConsumptionPoint conspointDept, ConsumptionPoint conspointCust, long requestedDate) throws SQLException {
        String sql = "select cup.productdescription,\n" +
                "       cup.sizedescription,\n" +
                "       cpp.customerproduct_id,\n" +
                "       cup.productid,\n" +
                "       (select sum(ct.enteredquantity)\n" +
                "          from counttransaction ct\n" +
                "         where ct.consumptionpoint_id = cpp.consumptionpoint_id\n" +
                "           and ct.fromconspointid = ?\n" +
                "           and ct.requesteddeldate = ?\n" +
                "           and ct.transactiontype = 6\n" +
                "           and ct.customerproduct_id = cpp.customerproduct_id) returnedqty       \n" +
                "  from conspointproduct cpp,\n" +
                "       customerproduct cup\n" +
                " where cup.customerproductid = cpp.customerproduct_id\n" +
                "   and cpp.consumptionpoint_id = ?\n" +
                "order by cpp.countsequencenumber";
        // requestedDate is bound as passed, without startOfDay, so it must equal the stored
        // requesteddeldate exactly.
        GenericRawResults<String[]> rawResults = queryRaw(sql
                , String.valueOf(conspointDept.getConsumptionPointId())
                , String.valueOf(requestedDate)
                , String.valueOf(conspointCust.getConsumptionPointId())
        );
        List<String[]> results = rawResults.getResults();

        List<CustomerProduct> cps = new ArrayList<CustomerProduct>();
        for (String[] row : results) {
            CustomerProduct cp = new CustomerProduct();
            cp.setProductDescription(row[0]);
            cp.setSizeDescription(row[1]);
            cp.setCustomerProductId(Long.parseLong(row[2]));
            cp.setProductId(Long.parseLong(row[3]));
            cp.setQuantity(row[4] != null ? Long.parseLong(row[4]) : 0);
            cps.add(cp);
        }
        return cps;
    }

    /**
     * Builds the stock count list for one consumption point and day, merging listed products whose
     * normstockqty is not null with products already counted there as transaction type 2 on that
     * date, and adding weekday-specific norm stock and delivery quantities.
     */
    public List<CustomerProduct> getProductsForStockCount(ConsumptionPoint conspoint, int dayOfWeek, long requestedDate, boolean usingOldCount) throws SQLException {
        // The queries differ only when usingOldCount is true: transaction rows then carry sequence
        // 999999999999 instead of -1, so max() gives any counted product that value, sorting it
        // after uncounted products of the same listing group, then by transTimestamp. A 20th
        // column transTimestamp is also returned, -1 for products without transactions. In both
        // queries, max over 'N' and 'Y' yields 'Y' whenever any branch gave 'Y'.
        String sql = !usingOldCount ?
                "select cup.productdescription,\n" +
                        "  \tcup.productcode,\n" +
                        "\tcup.sizedescription,\n" +
                        "   cup.sizecode,\n" +
                        "   cup.finmethoddescription,\n" +
                        "   cup.finMethodCode,\n" +
                        "\ty.qty,\n" +
                        "\ty.countsequencenr,\n" +
                        "\ty.orderingmethod,\n" +
                        "\ty.normstockqty,\n" +
                        "\ty.standardDelivQty,\n" +
                        "\ty.extralessYN,\n" +
                        "\ty.existsinconsprod,\n" +
                        "\tcup.IsUniquelyCodedYN,\n" +
                        "   cup.onSiteInventory,\n" +
                        "\tcup.customerProductId, \n" +
                        "\tcup.productId, \n" +
                        "\ty.existstransaction, \n" +
                        "\ty.existsinconsprod \n" +
                        "  from\n" +
                        "\t(select x.customerproduct_id,\n" +
                        "\t\tsum(x.qty)  qty,\n" +
                        "\t\tmax(x.countsequencenr)  countsequencenr,\n" +
                        "\t\tmax(x.orderingmethod)  orderingmethod,\n" +
                        "\t\tmax(x.normstockqty)  normstockqty,\n" +
                        "\t\tmax(x.standardDelivQty)  standardDelivQty,\n" +
                        "\t\tmax(x.extralessYN)  extralessYN,\n" +
                        "\t\tmax(x.countsequencenr)  countsequencenr,\n" +
                        "\t\tmax(existsinconsprod)  existsinconsprod,\n" +
                        "\t\tmax(existstransaction)  existstransaction\n" +
                        "\t   from\n" +
                        "\t\t(\n" +
                        "\t\tselect ct.customerproduct_id,\n" +
                        "\t\t\tsum(ct.enteredquantity+scannedquantity)  qty,\n" +
                        "\t\t\t-1 countsequencenr,\n" +
                        "\t\t\t 1 orderingmethod,\n" +
                        "\t\t\t 0 normstockqty,\n" +
                        "\t\t\t 0 standardDelivQty,\n" +
                        "\t\t\t case when ct.overruleStandardDelQty='Y'\n" +
                        "\t\t\t then 'N'\n" +
                        "\t\t\t else 'Y'\n" +
                        "\t\t\t end extralessYN,\n" +
                        "\t\t\t0 existsinconsprod,\n" +
                        "\t\t\t1 existstransaction\n" +
                        "\t\t  from \tcounttransaction ct\n" +
                        "\t \t where ct.consumptionpoint_id= ?\n" +
                        "\t\t   and transactiontype=2\n" +
                        "\t\t   and ct.requestedDelDate = ?\n" +
                        "\t\t group by ct.customerproduct_id\n" +
                        "\n" +
                        "\t\tunion all\n" +
                        "\n" +
                        "\t\tselect cpp.customerproduct_id,\n" +
                        "\t\t\t0,\n" +
                        "\t\t\tcountSequenceNumber,\n" +
                        "\t\t\torderingmethod,\n" +
                        "\t\t\t### normstockqty,\n" +
                        "\t\t\t$$$ delStdQty,\n" +
                        "\t\t\t'N' extralessYN,\n" +
                        "\t\t\t1 existsinconsprod,\n" +
                        "\t\t\t0 existstransaction\n" +
                        "\t\t  from conspointproduct cpp\n" +
                        "\t\t where cpp.consumptionpoint_id = ?\n" +
                        "  \t\t\tand normstockqty is not null\n" +
                        " \t\t) x\n" +
                        "\tgroup by x.customerproduct_id\n" +
                        "\t) y,\n" +
                        "        customerproduct cup\n" +
                        "where cup.customerProductId = y.customerproduct_id\n" +
                        " order by y.existsinconsprod desc,y.countsequencenr\n"

                :


                "select cup.productdescription,\n" +
                        "  \tcup.productcode,\n" +
                        "\tcup.sizedescription,\n" +
                        "   cup.sizecode,\n" +
                        "   cup.finmethoddescription,\n" +
                        "   cup.finMethodCode,\n" +
                        "\ty.qty,\n" +
                        "\ty.countsequencenr,\n" +
                        "\ty.orderingmethod,\n" +
                        "\ty.normstockqty,\n" +
                        "\ty.standardDelivQty,\n" +
                        "\ty.extralessYN,\n" +
                        "\ty.existsinconsprod,\n" +
                        "\tcup.IsUniquelyCodedYN,\n" +
                        "   cup.onSiteInventory,\n" +
                        "\tcup.customerProductId, \n" +
                        "\tcup.productId, \n" +
                        "\ty.existstransaction, \n" +
                        "\ty.existsinconsprod, \n" +
                        "\ty.transTimestamp \n" +
                        "  from\n" +
                        "\t(select x.customerproduct_id,\n" +
                        "\t\tsum(x.qty)  qty,\n" +
                        "\t\tmax(x.countsequencenr)  countsequencenr,\n" +
                        "\t\tmax(x.orderingmethod)  orderingmethod,\n" +
                        "\t\tmax(x.normstockqty)  normstockqty,\n" +
                        "\t\tmax(x.standardDelivQty)  standardDelivQty,\n" +
                        "\t\tmax(x.extralessYN)  extralessYN,\n" +
                        "\t\tmax(x.countsequencenr)  countsequencenr,\n" +
                        "\t\tmax(existsinconsprod)  existsinconsprod,\n" +
                        "\t\tmax(existstransaction)  existstransaction,\n" +
                        "\t\tmax(x.transactionTimestamp) transTimestamp\n" +
                        "\t   from\n" +
                        "\t\t(\n" +
                        "\t\tselect ct.customerproduct_id,\n" +
                        "\t\t\tsum(ct.enteredquantity+scannedquantity)  qty,\n" +
                        "\t\t\t999999999999 countsequencenr,\n" +
                        "\t\t\t 1 orderingmethod,\n" +
                        "\t\t\t 0 normstockqty,\n" +
                        "\t\t\t 0 standardDelivQty,\n" +
                        "\t\t\t case when ct.overruleStandardDelQty='Y'\n" +
                        "\t\t\t then 'N'\n" +
                        "\t\t\t else 'Y'\n" +
                        "\t\t\t end extralessYN,\n" +
                        "\t\t\t0 existsinconsprod,\n" +
                        "\t\t\t1 existstransaction,\n" +
                        "\t\t\tct.transactionTimestamp\n" +
                        "\t\t  from \tcounttransaction ct\n" +
                        "\t \t where ct.consumptionpoint_id= ?\n" +
                        "\t\t   and transactiontype=2\n" +
                        "\t\t   and ct.requestedDelDate = ?\n" +
                        "\t\t group by ct.customerproduct_id\n" +
                        "\n" +
                        "\t\tunion all\n" +
                        "\n" +
                        "\t\tselect cpp.customerproduct_id,\n" +
                        "\t\t\t0,\n" +
                        "\t\t\tcountSequenceNumber,\n" +
                        "\t\t\torderingmethod,\n" +
                        "\t\t\t### normstockqty,\n" +
                        "\t\t\t$$$ delStdQty,\n" +
                        "\t\t\t'N' extralessYN,\n" +
                        "\t\t\t1 existsinconsprod,\n" +
                        "\t\t\t0 existstransaction,\n" +
                        "\t\t\t-1 transactionTimestamp\n" +
                        "\t\t  from conspointproduct cpp\n" +
                        "\t\t where cpp.consumptionpoint_id = ?\n" +
                        "  \t\t\tand normstockqty is not null\n" +
                        " \t\t) x\n" +
                        "\tgroup by x.customerproduct_id\n" +
                        "\t) y,\n" +
                        "        customerproduct cup\n" +
                        "where cup.customerProductId = y.customerproduct_id\n" +
                        " order by y.existsinconsprod desc,y.countsequencenr asc, y.transTimestamp asc\n";


        // ### and $$$ become the norm stock and delivery columns for the given day, falling back to day 1
        String dd = "normstockqty1";
        // Defaults cover dayOfWeek outside 1..7; e.g. dayOfWeek 2 selects normstockqty2 and
        // delStdQty2, while 0 selects normstockqty1 and delStdQty1.
        String dd2 = "delStdQty1";
        if (dayOfWeek > 0 && dayOfWeek < 8) {
            dd = "normstockqty" + dayOfWeek;
            dd2 = "delStdQty" + dayOfWeek;
        }

        // Both tokens occur only in the list branch, so transaction rows keep their fixed 0 norm
        // stock and delivery quantities and max() lets the day values win; a null day value leaves
        // 0.
        sql = sql.replace("###", dd).replace("$$$", dd2);
        // The consumption point id fills both the transaction and the list placeholders, with the
        // day start between them for requestedDelDate.
        GenericRawResults<String[]> rawResults = queryRaw(sql
                , String.valueOf(conspoint.getConsumptionPointId())
                , String.valueOf(CommonUtils.startOfDay(requestedDate))
                , String.valueOf(conspoint.getConsumptionPointId())
        );
        List<String[]> results = rawResults.getResults();

        List<CustomerProduct> cps = new ArrayList<CustomerProduct>();
        for (String[] row : results) {
            CustomerProduct cp = new CustomerProduct();
            cp.setProductDescription(row[0]);
            cp.setProductCode(row[1]);
            cp.setSizeDescription(row[2]);
            cp.setSizeCode(row[3]);
            cp.setFinMethodDescription(row[4]);
            cp.setFinMethodCode(row[5]);
            cp.setQuantity(Long.parseLong(row[6]));
            // sizeSequenceNr receives the grouped count sequence, which in old-count mode is
            // 999999999999 for counted products.
            cp.setSizeSequenceNr(Long.parseLong(row[7]));
            cp.setOrderingMethod(Integer.parseInt(row[8]));
            cp.setNormStockQty(row[9] != null ? Integer.parseInt(row[9]) : 0);
            cp.setStandardDeliveryQty(row[10] != null ? Integer.parseInt(row[10]) : 0);
            // True when the transaction branch produced 'Y', i.e. overruleStandardDelQty was not
            // 'Y'; products only listed get false.
            cp.setExtralessYN("Y".equalsIgnoreCase(row[11]));
            cp.setUniquelyCodedYN(row[13]);
            cp.setOnSiteInventory(row[14]);
            cp.setCustomerProductId(Long.parseLong(row[15]));
            cp.setProductId(Long.parseLong(row[16]));
            // Counted when a type 2 transaction exists that day; added when counted but not listed
            // on the point, read from column 18.
            cp.setCounted(Long.parseLong(row[17]) == 1);
            cp.setAdded(Long.parseLong(row[18]) == 0 && cp.isCounted());
            // Column 19 exists only in the old-count query, so it is read only in that mode.
            if(usingOldCount) {
                cp.setCountTimestamp(Long.parseLong(row[19]));
            }
            cps.add(cp);
        }
        return cps;
    }

    /**
     * Returns one entry per transaction type 4 row of the customer, not summed per product, so a
     * product in two transactions appears twice; ordered by description and then size sequence.
     */
    public List<CustomerProduct> getProductsReceivedFromLaundry(long customerId) throws SQLException {
        String sql = "select cup.customerProductId,cup.productdescription,\n" +
                "cup.sizedescription,\n" +
                "cup.finmethoddescription,\n" +
                "ct.scannedQuantity\n" +
                " from counttransaction ct, customerproduct cup\n" +
                "where cup.customerProductId = ct.customerproduct_id\n" +
                "  and ct.customer_ID = ?\n" +
                "  and ct.transactiontype = 4\n" +
                "order by cup.productdescription , cup.sizeSequenceNr;";
        GenericRawResults<String[]> rawResults = queryRaw(sql
                , String.valueOf(customerId)
        );
        List<String[]> results = rawResults.getResults();

        List<CustomerProduct> cps = new ArrayList<CustomerProduct>();
        for (String[] row : results) {
            CustomerProduct cp = new CustomerProduct();
            cp.setCustomerProductId(Long.parseLong(row[0]));
            cp.setProductDescription(row[1]);
            cp.setSizeDescription(row[2]);
            cp.setFinMethodDescription(row[3]);
            // Only the scanned quantity is used as the entry's quantity; entered quantity is not
            // read.
            cp.setQuantity(Long.parseLong(row[4]));
            cps.add(cp);
        }
        return cps;
    }

    /**
     * Same query and mapping as getProductsReceivedFromLaundry but for transaction type 5.
     */
    public List<CustomerProduct> getProductsSentToLaundry(long customerId) throws SQLException {
        String sql = "select cup.customerProductId,cup.productdescription,\n" +
                "cup.sizedescription,\n" +
                "cup.finmethoddescription,\n" +
                "ct.scannedQuantity\n" +
                " from counttransaction ct, customerproduct cup\n" +
                "where cup.customerProductId = ct.customerproduct_id\n" +
                "  and ct.customer_ID = ?\n" +
                "  and ct.transactiontype = 5\n" +
                "order by cup.productdescription , cup.sizeSequenceNr;";
        GenericRawResults<String[]> rawResults = queryRaw(sql
                , String.valueOf(customerId)
        );
        List<String[]> results = rawResults.getResults();

        List<CustomerProduct> cps = new ArrayList<CustomerProduct>();
        for (String[] row : results) {
            CustomerProduct cp = new CustomerProduct();
            cp.setCustomerProductId(Long.parseLong(row[0]));
            cp.setProductDescription(row[1]);
            cp.setSizeDescription(row[2]);
            cp.setFinMethodDescription(row[3]);
            cp.setQuantity(Long.parseLong(row[4]));
            cps.add(cp);
        }
        return cps;
    }

    /**
     * Counts, per product, the type 1 scan transactions at a consumption point whose days value is
     * below the threshold (underqty) or at or above it (overqty), keeping only products with at
     * least one such scan.
     */
    public List<StockRotationProduct> getStockRotationProducts(long consumptionpointId, int days) {
        List<StockRotationProduct> cps = new ArrayList<StockRotationProduct>();
        try {
            // List rows add zero counts but supply the count sequence and existsinconsprod 1, so
            // listed products sort first by sequence and scanned-only products get -1. Example
            // with threshold 30 and scans at 10, 30 and 45 days: underqty 1, overqty 2. The having
            // clause drops listed products without scans.
            String sql =
                    "select cup.productdescription,\n" +
                            " \t\tcup.sizedescription,\n" +
                            " \t\tcup.finmethoddescription,\n" +
                            " \t\ty.underqty,\n" +
                            " \t\ty.overqty,\n" +
                            "\t\t\ty.countsequencenr,\n" +
                            " \t\ty.existsinconsprod,\n" +
                            " \t\tcup.customerProductId,\n" +
                            " \t\tcup.productId\n" +
                            " from(\n" +
                            "     select x.customerproductid,\n" +
                            "           sum(x.underqty) underqty,\n" +
                            "           sum(x.overqty) overqty,\n" +
                            "           max(x.countsequencenumber) countsequencenr,\n" +
                            "           max(existsinconsprod) existsinconsprod          \n" +
                            "      from(\n" +
                            "           select s.customerproductid,\n" +
                            "                  case when s.days < ? then 1 else 0 end underqty,\n" +
                            "                  case when s.days >= ? then 1 else 0 end overqty,\n" +
                            "                  -1 countsequencenumber,\n" +
                            "                   0 existsinconsprod\n" +
                            "            from scantransaction s\n" +
                            "            where s.consumptionpoint_id= ?\n" +
                            "            and s.transactiontype=1\n" +
                            "\n" +
                            "            union all\n" +
                            "\n" +
                            "            select cpp.customerproduct_id,\n" +
                            "                    0,\n" +
                            "                    0,\n" +
                            "                    countsequencenumber,\n" +
                            "                    1 existsinconsprod\n" +
                            "            from conspointproduct cpp\n" +
                            "            where cpp.consumptionpoint_id= ? ) x\n" +
                            "      group by x.customerproductid\n" +
                            " \t having sum(x.underqty) + sum(x.overqty) > 0) y,\n" +
                            " customerproduct cup\n" +
                            " where cup.customerproductid = y.customerproductid\n" +
                            " order by y.existsinconsprod desc, y.countsequencenr asc\n " +
                            "";
            // Placeholder order: the threshold twice, for the under and over cases, then the
            // consumption point id for the scan branch and again for the list branch.
            @SuppressWarnings("unchecked")
            GenericRawResults<String[]> rawResults = queryRaw(sql
                            , String.valueOf(days)
                            , String.valueOf(days)
                            , String.valueOf(consumptionpointId)
                            , String.valueOf(consumptionpointId)
            );
            List<String[]> results = rawResults.getResults();


            for (String[] row : results) {
                StockRotationProduct cp = new StockRotationProduct();
                cp.setProductDescription(row[0]);
                cp.setSizeDescription(row[1]);
                cp.setFinMethodDescription(row[2]);
                // The counts are whole numbers but are parsed as floats for these setters.
                cp.setUnderQty(Float.parseFloat(row[3]));
                cp.setOverQty(Float.parseFloat(row[4]));
                cp.setCountSequenceNr(Long.parseLong(row[5]));
                // existsinconsprod arrives as the text '1' or '0'; only '1' marks the product as
                // listed.
                cp.setExistInConsProd("1".equals(row[6]));
                cp.setCustomerProductId(Long.parseLong(row[7]));
                cp.setProductId(Long.parseLong(row[8]));
                cps.add(cp);
            }
        } catch (Exception e) {
            // Errors are logged, not thrown; because cps was created before the try, the caller
            // gets the rows mapped before the failure, or an empty list.
            AppLog.logError(TAG, "", e);
        }
        return cps;
    }

    /**
     * Log tag for the methods that catch exceptions; being static it is set when the class loads,
     * before any instance method runs.
     */
    private static final String TAG = CustomerProductDBManager.class.getName();
}
