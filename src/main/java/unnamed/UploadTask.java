/*
 * Builds the SOAP request that uploads pending transactions. Each count, scan, occupation level
 * and product sequence change becomes one child element of a shared rows object, tagged CT, ST, OL
 * or PS, with its values stored as short attribute names. addRow tags every row with its
 * customer's id and returns that customer, so the request can carry a customer id. The name of the
 * web method comes from the constructor and is used as the request's element name.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.dao.CountTransaction;
import abs.la.dao.Customer;
import abs.la.dao.OccupationLevelTransaction;
import abs.la.dao.ProductSeqChangeTransaction;
import abs.la.dao.ScanTransaction;

import android.app.Activity;

import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Sends one kind of pending transactions (uploadCountsLA, uploadScansLA, uploadOccLevelsLA or
 * uploadProdSeqChgsLA) the way CustomerDataTask sends its downloads. The request carries the app
 * version (arg1), the web user (arg2), the customer (arg3), the confirm-orders flag (arg4) and the
 * rows (arg5), one element per transaction with its values as attributes.
 */
public class UploadTask extends CustomerDataTask {

    public UploadTask(Activity activity, String soapMethodName) {
        super(activity, soapMethodName);
    }

    /**
     * Any of the four lists may be null and is then skipped. All rows go into the same rows object
     * in this order: counts, scans, occupation levels, then product sequences.
     */
    public SoapObject createUploadRequest(List<CountTransaction> counts, List<ScanTransaction> scans,
            List<OccupationLevelTransaction> occupationLevels, List<ProductSeqChangeTransaction> productSequences,
            boolean confirmOrders) {
        SoapObject rows = new SoapObject("", "rows");
        // This stays null when no row is written, and the request then sends customer id 0.
        // Otherwise it ends as the customer of the last row written; for example, counts for
        // customer 1001 and no other lists give 1001.
        Customer customer = null;
        if (counts != null) {
            for (CountTransaction ct : counts) {
                SoapObject row = new SoapObject("", "CT");
                row.addAttribute("ID", ct.getId());
                row.addAttribute("CP", ct.getCustomerProductId());
                // CI, RI and OQ are added only when present, so the receiver must read a missing
                // attribute as "no value".
                if (ct.getConsumptionPoint() != null) {
                    row.addAttribute("CI", ct.getConsumptionPoint().getConsumptionPointId());
                }
                if (ct.getReplenishmentSchedule() != null) {
                    row.addAttribute("RI", ct.getReplenishmentSchedule().getReplenishmentScheduleId());
                }
                row.addAttribute("EQ", ct.getEnteredQuantity());
                row.addAttribute("RD", ct.getRequestedDelDate());
                row.addAttribute("SQ", ct.getStandardDelivQty());
                if (ct.getOverruleStandardDelQty() != null) {
                    row.addAttribute("OQ", ct.getOverruleStandardDelQty());
                }
                row.addAttribute("NQ", ct.getNormStockQty());
                row.addAttribute("SC", ct.getScannedQuantity());
                row.addAttribute("FC", ct.getFromConsPointId());
                row.addAttribute("TS", ct.getTransactionTimestamp());
                row.addAttribute("TT", ct.getTransactionType());
                customer = addRow(rows, row, ct.getCustomer());
            }
        }
        if (scans != null) {
            for (ScanTransaction st : scans) {
                SoapObject row = new SoapObject("", "ST");
                row.addAttribute("ID", st.getId());
                row.addAttribute("IC", st.getIdCode());
                row.addAttribute("TS", st.getScanTimestamp());
                if (st.getConsumptionPoint() != null) {
                    row.addAttribute("CI", st.getConsumptionPoint().getConsumptionPointId());
                }
                row.addAttribute("TT", st.getTransactionType());
                row.addAttribute("CP", st.getCustomerProductId());
                // DY is written only when the scan has a day count.
                if (st.getDays() != null) {
                    row.addAttribute("DY", st.getDays());
                }
                customer = addRow(rows, row, st.getCustomer());
            }
        }
        if (occupationLevels != null) {
            for (OccupationLevelTransaction ol : occupationLevels) {
                SoapObject row = new SoapObject("", "OL");
                row.addAttribute("ID", ol.getOccLevelTransactionId());
                row.addAttribute("DI", ol.getDepartmentId());
                row.addAttribute("OL", ol.getOccupationLevel());
                row.addAttribute("TS", ol.getTransactionTimestamp());
                customer = addRow(rows, row, ol.getCustomer());
            }
        }
        if (productSequences != null) {
            for (ProductSeqChangeTransaction ps : productSequences) {
                SoapObject row = new SoapObject("", "PS");
                // These rows read the consumption point and the customer product without checking
                // for null, so every product sequence change must have both.
                row.addAttribute("CI", ps.getConsumptionPoint().getConsumptionPointId());
                row.addAttribute("PI", ps.getCustomerProduct().getProductId());
                row.addAttribute("SI", ps.getCustomerProduct().getSizeId());
                row.addAttribute("FI", ps.getCustomerProduct().getFinishingMethodId());
                row.addAttribute("TS", ps.getTransactionTimestamp());
                customer = addRow(rows, row, ps.getCustomer());
            }
        }

        SoapObject request = new SoapObject("http://ws4mobile.webservices.example/", this.soapMethodName);
        request.addProperty("arg1", LinenAssistantApp.getVersionCode(context));
        request.addProperty("arg2", Long.valueOf(LinenAssistantApp.getCurrentUser().getWebUserId()));
        request.addProperty("arg3", Long.valueOf(customer != null ? customer.getCustomerId() : 0));
        request.addProperty("arg4", Boolean.valueOf(confirmOrders));
        request.addProperty("arg5", rows);
        return request;
    }

    /**
     * Adds the customer id as CU and appends the row under its own element name, so rows of
     * different kinds sit side by side in one object. The customer must not be null.
     */
    private static Customer addRow(SoapObject rows, SoapObject row, Customer customer) {
        row.addAttribute("CU", customer.getCustomerId());
        rows.addProperty(row.getName(), row);
        return customer;
    }
}
