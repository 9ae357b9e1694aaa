/*
 * A mutable holder that carries one customer's downloaded lists from where they are fetched to
 * where they are stored. The lists are customer products, consumption points and their products,
 * replenishment schedules and their distributions, unique items and packing note headers. Each
 * field stays null until its setter is called. Setters store the list reference they are given and
 * getters return that same reference.
 */
package unnamed;

import abs.la.dao.ConsPointProduct;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.PackingNoteHeader;
import abs.la.dao.RepScheduleDist;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.dao.UniqueItem;

import java.util.List;

/**
 * The lists SyncDownloader fetched for one customer, handed to DatabaseUpdateTask to be stored.
 */
public class UpdateParams {
    /**
     * A reader must allow for a null field, meaning its setter was never called, as well as for an
     * empty list. Nothing here checks that the rows in the lists belong to this customer.
     */
    private Customer customer;
    private List<CustomerProduct> customerProducts;
    private List<ConsumptionPoint> consumptionPoints;
    private List<ConsPointProduct> consPointProducts;
    private List<ReplenishmentSchedule> replenishmentSchedules;
    private List<RepScheduleDist> repScheduleDists;
    private List<UniqueItem> uniqueItems;
    private List<PackingNoteHeader> packingNoteHeaders;

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public List<CustomerProduct> getCustomerProducts() {
        return customerProducts;
    }

    public void setCustomerProducts(List<CustomerProduct> customerProducts) {
        this.customerProducts = customerProducts;
    }

    public List<ConsumptionPoint> getConsumptionPoints() {
        return consumptionPoints;
    }

    public void setConsumptionPoints(List<ConsumptionPoint> consumptionPoints) {
        this.consumptionPoints = consumptionPoints;
    }

    public List<ConsPointProduct> getConsPointProducts() {
        return consPointProducts;
    }

    public void setConsPointProducts(List<ConsPointProduct> consPointProducts) {
        this.consPointProducts = consPointProducts;
    }

    public List<ReplenishmentSchedule> getReplenishmentSchedules() {
        return replenishmentSchedules;
    }

    public void setReplenishmentSchedules(List<ReplenishmentSchedule> replenishmentSchedules) {
        this.replenishmentSchedules = replenishmentSchedules;
    }

    public List<RepScheduleDist> getRepScheduleDists() {
        return repScheduleDists;
    }

    public void setRepScheduleDists(List<RepScheduleDist> repScheduleDists) {
        this.repScheduleDists = repScheduleDists;
    }

    public List<UniqueItem> getUniqueItems() {
        return uniqueItems;
    }

    public void setUniqueItems(List<UniqueItem> uniqueItems) {
        this.uniqueItems = uniqueItems;
    }

    /**
     * The list is returned as stored, so changes made through it are seen by every holder of this
     * object.
     */
    public List<PackingNoteHeader> getPackingNoteHeaders() {
        return packingNoteHeaders;
    }

    public void setPackingNoteHeaders(List<PackingNoteHeader> packingNoteHeaders) {
        this.packingNoteHeaders = packingNoteHeaders;
    }
}
