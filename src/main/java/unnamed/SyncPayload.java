package unnamed;

/**
 * What InventoryRetrieveTask hands back when the chosen customer's work is prepared.
 */
public class SyncPayload {
}
