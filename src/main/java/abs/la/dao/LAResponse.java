/*
 * Turns the SOAP reply of a server call into one LAResponse holding an error code, the logged-in
 * web user and lists of items, products, consumption points, schedules and packing notes.
 * getDTOFromSoap finds the child element named after the call and reads its EC code. For the login
 * call it also checks the server version. It parses the data lists only when the code is OK,
 * building each entry with the static getDTOFromSoap of its own type. Packing note headers get
 * their lines and items attached before they are added. Callers read the result through the
 * getters, and the parser fills it through the setters.
 */
package abs.la.dao;

import abs.la.LinenAssistantApp;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import unnamed.CommonUtils;
import unnamed.SoapTask;

/**
 * Implements Serializable, so writing an instance out through Java serialization also needs
 * WebUser and every list element type to be serializable, or it fails at that point.
 */
public class LAResponse implements Serializable {

    /**
     * Each list stays null unless its element was present in a reply whose code was OK. A present
     * but empty element yields an empty list, so callers must check for null before iterating.
     */
    private ArrayList<ConsPointProduct> consPointProduct;
    private ArrayList<ConsumptionPoint> consumptionPoints;
    private ArrayList<CustomerProduct> customerProducts;
    private String errorCode;
    private ArrayList<PackingNoteHeader> packingNoteHeaders;
    private ArrayList<RepScheduleDist> repSchedDept;
    private ArrayList<ReplenishmentSchedule> replenishmentSchedules;
    private ArrayList<UniqueItem> uniqueItems;
    private WebUser webUser;

    /**
     * Builds a response from the child element of the given SOAP object that is named after the SOAP call.
     *
     * @param mainSoapObj the received soap object.
     * @param soapCallName the name of the child element holding the response.
     * @param context the calling context.
     * @return the parsed response, or null if the soap object has no such child element
     */
    public static LAResponse getDTOFromSoap(SoapObject mainSoapObj, String soapCallName, Context context, SoapTask task) {
        // Null is returned only when mainSoapObj has no child named soapCallName; every other path
        // sets an error code on the returned object.
        LAResponse laResponse = null;
        if (mainSoapObj.hasProperty(soapCallName)) {
            // The cast assumes the child is a complex element; a primitive value here throws
            // ClassCastException, which this method does not catch.
            SoapObject soapObj = (SoapObject) mainSoapObj.getProperty(soapCallName);

            laResponse = new LAResponse();

            String errorCode = CommonUtils.getStringAttribute(soapObj, "EC");
            // The server version comes from the ABSV attribute of the reply element if present,
            // otherwise from the AV attribute of the RWU web user child, and keeps this initial
            // value if neither exists.
            String absVersion = "";
            if(soapObj.hasAttribute("ABSV")){
                absVersion = CommonUtils.getStringAttribute(soapObj, "ABSV");
            } else if(soapObj.hasProperty("RWU")){
                SoapObject webUser = (SoapObject) soapObj.getProperty("RWU");
                if(webUser.hasAttribute("AV")){
                    absVersion = CommonUtils.getStringAttribute(webUser, "AV");
                }
            }
            boolean versionIsSupported = true;

            // The server version is only checked when the error code is not one of these
            boolean shouldCheckServerVersion = false;
            // A listed code, for example WU001, sets the flag to true and so skips the version
            // check below, while OK or any unlisted code leaves it false.
            if (errorCode.equals("GENERICERROR") || errorCode.equals("WU005") || errorCode.equals("WU003")
                    || errorCode.equals("WU001") || errorCode.equals("WU002") || errorCode.equals("1002") || errorCode.equals("1003") || errorCode.equals("1001")
                    || errorCode.equals("1000")) {
                shouldCheckServerVersion  = true;
            }

            // Only loginWebUserAndRetrieveData is version-checked. For any other call
            // versionIsSupported stays true, so the reply's own code is stored unchanged.
            if (soapCallName.equals("loginWebUserAndRetrieveData") && !shouldCheckServerVersion) {
                if (!LinenAssistantApp.isVersionSupported(absVersion)) {
                    // An unsupported version discards the whole reply: nothing is parsed, and the
                    // else branch replaces the code with ERR_SRV_VERSION.
                    versionIsSupported = false;
                }
            }

            if (versionIsSupported) {

                // The code is stored before any parsing, so for any code other than OK the
                // response carries just this code, with all lists and the web user left null.
                laResponse.setErrorCode(errorCode);

                if (errorCode.equals("OK")) {

                    // RWU is optional even on OK. Without it getWebUser returns null, while the
                    // top-level lists below are still parsed.
                    if (soapObj.hasProperty("RWU")) {
                        SoapObject webUser = (SoapObject) soapObj.getProperty("RWU");

                        WebUser wu = new WebUser();
                        // Attributes are copied one to one from the RWU element by their short
                        // names, with CommonUtils doing the string, long and boolean conversions.
                        wu.setUsername(CommonUtils.getStringAttribute(webUser, "UN"));
                        wu.setWebUserId(CommonUtils.getLongAttribute(webUser, "WI"));
                        wu.setAccessGarments(CommonUtils.getBooleanAttribute(webUser, "A2"));
                        wu.setAccessNonGarments(CommonUtils.getBooleanAttribute(webUser, "A1"));
                        wu.setAccessSalesItems(CommonUtils.getBooleanAttribute(webUser, "A3"));
                        wu.setLaundryCode(CommonUtils.getStringAttribute(webUser, "LC"));
                        wu.setCustServicePhone(CommonUtils.getStringAttribute(webUser, "CP"));
                        wu.setCustServiceEmail(CommonUtils.getStringAttribute(webUser, "CE"));
                        wu.setOrderAppGraceTime(CommonUtils.getLongAttribute(webUser, "GT"));
                        wu.setAllowRememberCredentials(CommonUtils.getBooleanAttribute(webUser, "RC"));
                        wu.setIdCodeLength(CommonUtils.getStringAttribute(webUser, "IL"));
                        wu.setPlantCode(CommonUtils.getStringAttribute(webUser, "PC"));
                        wu.setPdaSettingsPassword(CommonUtils.getStringAttribute(webUser, "SP"));
                        wu.setShipmentScanCheckModule(CommonUtils.getBooleanAttribute(webUser, "SC"));
                        // The logon time is the device clock at parse time, not a value sent by
                        // the server.
                        wu.setLastLogonTimestamp(System.currentTimeMillis());
                        laResponse.setWebUser(wu);

                        //Web User Customers List

                        if (webUser.hasProperty("customersList")) {
                            SoapObject customersList = (SoapObject) webUser.getProperty("customersList");
                            int numberOfCustomers = customersList.getPropertyCount();
                            // A fresh list is set each time, so the customers come only from this
                            // reply, in the order the server sent them.
                            wu.setCustomers(new ArrayList<Customer>());
                            for (int j = 0; j < numberOfCustomers; j++) {
                                SoapObject customerSO = (SoapObject) customersList.getProperty(j);
                                Customer customer = Customer.getDTOFromSoap(customerSO);
                                wu.getCustomers().add(customer);
                            }
                        }

                        //Web User Departments List
                        if (webUser.hasProperty("departmentList")) {
                            SoapObject blist = (SoapObject) webUser.getProperty("departmentList");
                            int numberOfDepartments = blist.getPropertyCount();
                            wu.setDepartments(new ArrayList<WebUserDepartment>());
                            for (int j = 0; j < numberOfDepartments; j++) {
                                SoapObject departmentSO = (SoapObject) blist.getProperty(j);
                                WebUserDepartment webUserDepartment = WebUserDepartment.getDTOFromSoap(departmentSO);
                                wu.getDepartments().add(webUserDepartment);
                            }
                        }

                        //UHF settings
                        if (webUser.hasProperty("UhfTagReaderConfigurationList")) {
                            SoapObject blist = (SoapObject) webUser.getProperty("UhfTagReaderConfigurationList");
                            int numberOfDepartments = blist.getPropertyCount();
                            wu.setUhfTagFilters(new ArrayList<UHFTagFilter>());
                            for (int j = 0; j < numberOfDepartments; j++) {
                                SoapObject filterSO = (SoapObject) blist.getProperty(j);
                                UHFTagFilter theFilter = UHFTagFilter.getDTOFromSoap(filterSO);
                                wu.getUhfTagFilters().add(theFilter);
                            }
                        }

                    }

                    //UiList
                    if (soapObj.hasProperty("uiList")) {
                        SoapObject blist = (SoapObject) soapObj.getProperty("uiList");
                        int numberOfUi = blist.getPropertyCount();
                        laResponse.setUniqueItems(new ArrayList<UniqueItem>());
                        for (int j = 0; j < numberOfUi; j++) {
                            SoapObject uiSO = (SoapObject) blist.getProperty(j);
                            UniqueItem uniqueItem = UniqueItem.getDTOFromSoap(uiSO);
                            laResponse.getUniqueItems().add(uniqueItem);
                        }
                    }

                    // Products
                    if (soapObj.hasProperty("productsList")) {
                        SoapObject productsList = (SoapObject) soapObj.getProperty("productsList");
                        int numberOfProducts = productsList.getPropertyCount();
                        laResponse.setCustomerProducts(new ArrayList<CustomerProduct>());
                        for (int j = 0; j < numberOfProducts; j++) {
                            SoapObject productSO = (SoapObject) productsList.getProperty(j);
                            CustomerProduct product = CustomerProduct.getDTOFromSoap(productSO);
                            laResponse.getCustomerProducts().add(product);
                        }
                    }

                    //ConsumptionPoints list
                    if (soapObj.hasProperty("cpList")) {
                        SoapObject cpList = (SoapObject) soapObj.getProperty("cpList");
                        int numberOfCP = cpList.getPropertyCount();
                        laResponse.setConsumptionPoints(new ArrayList<ConsumptionPoint>());
                        for (int j = 0; j < numberOfCP; j++) {
                            SoapObject consumptionPointSO = (SoapObject) cpList.getProperty(j);
                            ConsumptionPoint consumptionPoint = ConsumptionPoint.getDTOFromSoap(consumptionPointSO);
                            laResponse.getConsumptionPoints().add(consumptionPoint);
                        }
                    }

                    // plpdList fills the consPointProduct list, with one ConsPointProduct per
                    // child.
                    if (soapObj.hasProperty("plpdList")) {
                        SoapObject cpList = (SoapObject) soapObj.getProperty("plpdList");
                        int numberOfCP = cpList.getPropertyCount();
                        laResponse.setConsPointProduct(new ArrayList<ConsPointProduct>());
                        for (int j = 0; j < numberOfCP; j++) {
                            SoapObject consPointProductSO = (SoapObject) cpList.getProperty(j);
                            ConsPointProduct consPointProduct = ConsPointProduct.getDTOFromSoap(consPointProductSO);
                            laResponse.getConsPointProduct().add(consPointProduct);
                        }
                    }

                    // replSchedList fills replenishmentSchedules, with one ReplenishmentSchedule
                    // per child.
                    if (soapObj.hasProperty("replSchedList")) {
                        SoapObject rplScList = (SoapObject) soapObj.getProperty("replSchedList");
                        int numberOfSch = rplScList.getPropertyCount();
                        laResponse.setReplenishmentSchedules(new ArrayList<ReplenishmentSchedule>());
                        for (int j = 0; j < numberOfSch; j++) {
                            SoapObject rplPointSO = (SoapObject) rplScList.getProperty(j);
                            ReplenishmentSchedule replenishmentSchedule = ReplenishmentSchedule.getDTOFromSoap(rplPointSO);
                            laResponse.getReplenishmentSchedules().add(replenishmentSchedule);
                        }
                    }

                    // replSchedDeptList fills repSchedDept, with each child converted by
                    // RepScheduleDist.getDTOFromSoap.
                    if (soapObj.hasProperty("replSchedDeptList")) {
                        SoapObject replSchedDept = (SoapObject) soapObj.getProperty("replSchedDeptList");
                        int numberOfSchDep = replSchedDept.getPropertyCount();
                        laResponse.setRepSchedDept(new ArrayList<RepScheduleDist>());
                        for (int j = 0; j < numberOfSchDep; j++) {
                            SoapObject schedDepSO = (SoapObject) replSchedDept.getProperty(j);
                            RepScheduleDist schedDept = RepScheduleDist.getDTOFromSoap(schedDepSO);
                            laResponse.getRepSchedDept().add(schedDept);
                        }
                    }

                    if (soapObj.hasProperty("packNoteHeaderList")) {
                        SoapObject packingNoteHeaderList = (SoapObject) soapObj.getProperty("packNoteHeaderList");
                        int numberOfReceivedPackingNoteHeaders = packingNoteHeaderList.getPropertyCount();
                        laResponse.setPackingNoteHeaders(new ArrayList<PackingNoteHeader>());

                        for (int j = 0; j < numberOfReceivedPackingNoteHeaders; j++) {
                            SoapObject packingNoteHeaderSO = (SoapObject) packingNoteHeaderList.getProperty(j);
                            // The header is built first, then its nested lines and items are
                            // appended to the lists the header returns. Only then is it added to
                            // the response, so each header enters the list complete.
                            PackingNoteHeader packingNoteHeader = PackingNoteHeader.getDTOFromSoap(packingNoteHeaderSO);

                            if (packingNoteHeaderSO.hasProperty("packNoteLineList")) {
                                SoapObject packingNoteLineList = (SoapObject) packingNoteHeaderSO.getProperty("packNoteLineList");
                                int numberOfReceivedPackingNoteLines = packingNoteLineList.getPropertyCount();

                                for (int k = 0; k < numberOfReceivedPackingNoteLines; k++) {
                                    SoapObject packingNoteLineSO = (SoapObject) packingNoteLineList.getProperty(k);
                                    PackingNoteLine packingNoteLine = PackingNoteLine.getDTOFromSoap(packingNoteLineSO);
                                    packingNoteHeader.getPackingNoteLines().add(packingNoteLine);
                                }
                            }

                            if (packingNoteHeaderSO.hasProperty("packNoteItemList")) {
                                SoapObject packNoteItemList = (SoapObject) packingNoteHeaderSO.getProperty("packNoteItemList");
                                int numberOfReceivedPackingNoteItems = packNoteItemList.getPropertyCount();

                                for (int k = 0; k < numberOfReceivedPackingNoteItems; k++) {
                                    SoapObject packingNoteItemSO = (SoapObject) packNoteItemList.getProperty(k);
                                    // PackingNoteItem.getDTOFromSoap returns a list for a single
                                    // item element, and addAll flattens these into one list per
                                    // header; two item elements yielding 3 and 2 entries give 5.
                                    List<PackingNoteItem> packingNoteItems = PackingNoteItem.getDTOFromSoap(packingNoteItemSO);
                                    packingNoteHeader.getPackingNoteItems().addAll(packingNoteItems);
                                }
                            }

                            laResponse.getPackingNoteHeaders().add(packingNoteHeader);
                        }
                    }
                }
            } else {
                // Reached only for the login call when isVersionSupported rejects the server
                // version; the server's own code is dropped.
                laResponse.setErrorCode("ERR_SRV_VERSION");
            }
        }
        // Either null or a response whose code is set and whose other fields are filled according
        // to that code.
        return laResponse;

    }

    /**
     * Like the other list getters, returns the stored list itself, or null when the reply had no
     * plpdList or was not OK.
     */
    public ArrayList<ConsPointProduct> getConsPointProduct() {
        return consPointProduct;
    }

    public ArrayList<ConsumptionPoint> getConsumptionPoints() {
        return consumptionPoints;
    }

    public ArrayList<CustomerProduct> getCustomerProducts() {
        return customerProducts;
    }

    /**
     * Set on every non-null result of getDTOFromSoap, either to the EC value or to
     * ERR_SRV_VERSION.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public ArrayList<PackingNoteHeader> getPackingNoteHeaders() {
        return packingNoteHeaders;
    }

    public ArrayList<RepScheduleDist> getRepSchedDept() {
        return repSchedDept;
    }

    public ArrayList<ReplenishmentSchedule> getReplenishmentSchedules() {
        return replenishmentSchedules;
    }

    public ArrayList<UniqueItem> getUniqueItems() {
        return uniqueItems;
    }

    public WebUser getWebUser() {
        return webUser;
    }

    public void setConsPointProduct(ArrayList<ConsPointProduct> consPointProduct) {
        this.consPointProduct = consPointProduct;
    }

    public void setConsumptionPoints(ArrayList<ConsumptionPoint> consumptionPoints) {
        this.consumptionPoints = consumptionPoints;
    }

    public void setCustomerProducts(ArrayList<CustomerProduct> customerProducts) {
        this.customerProducts = customerProducts;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setPackingNoteHeaders(ArrayList<PackingNoteHeader> packingNoteHeaders) {
        this.packingNoteHeaders = packingNoteHeaders;
    }

    public void setRepSchedDept(ArrayList<RepScheduleDist> repSchedDept) {
        this.repSchedDept = repSchedDept;
    }

    public void setReplenishmentSchedules(ArrayList<ReplenishmentSchedule> replenishmentSchedules) {
        this.replenishmentSchedules = replenishmentSchedules;
    }

    public void setUniqueItems(ArrayList<UniqueItem> uniqueItems) {
        this.uniqueItems = uniqueItems;
    }

    /**
     * The parser calls this only when an OK reply contains RWU.
     */
    public void setWebUser(WebUser webUser) {
        this.webUser = webUser;
    }

}
