/*
 * Shows the products of one consumption point for a selected replenishment date as a stock-count
 * list, and turns tag reads, typed or scanned product codes and list taps into count and scan
 * records. onCreate binds the views, loads the products into the shared list (cached app-wide in
 * LinenAssistantApp) and builds the adapter, after which each validated read goes from
 * onScanValidated through findAndScanProduct to one of three handlers run on the UI thread. Those
 * handlers change the list and queue ScanTransactions while holding queueLock, then call
 * refreshProductList. Reorder mode lets the user drag rows, and each drop saves the new sequence.
 * Leaving the screen either discards the session's records or saves the point status through the
 * mark-department dialog.
 */
package abs.la.activity.stockcount;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity.UhfTagReaderType;
import abs.la.activity.adapters.draganddrop.DropListener;
import abs.la.activity.adapters.draganddrop.DynamicRecyclingView;
import abs.la.activity.adapters.draganddrop.HoverOperation;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.CountTransaction;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.ProductSeqChangeTransaction;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.dao.ScanTransaction;
import abs.la.db.DatabaseHelper;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import unnamed.AppLog;
import unnamed.CommonUtils;
import unnamed.ScanActivity2;
import unnamed.StockCountAdapter;
import unnamed.ToastHelper;
import unnamed.TransactionNoCache;
import unnamed.TransactionUtil;
import unnamed.YesNoCancelDialog;
import unnamed.YesNoDialog;

public class ProductsStockCountActivity extends ScanActivity2 implements YesNoCancelDialog.YesNoCancelListener, YesNoDialog.YesNoListener {

    private static final String TAG = ProductsStockCountActivity.class.getName();

    public static boolean compactMode;

    /**
     * Working product list. It is shared by reference with the adapter, the HoverOperation and,
     * after a database load, the LinenAssistantApp cache, so changes here show up in all of them.
     */
    private List<CustomerProduct> products;
    private StockCountAdapter productsAdapter;
    /**
     * List view that supports drag and drop. Dragging only starts in reorder mode, when paused is
     * true.
     */
    private DynamicRecyclingView productsListView;
    private TextView consumptionPointNameView;
    private TextView departmentNameView;
    private TextView dateView;
    /**
     * These three menu items are null until onCreateOptionsMenu runs, and reorder mode hides and
     * shows them as a group.
     */
    private MenuItem changeSeqItem;
    private MenuItem saveCountItem;
    private MenuItem cancelCountItem;

    // for stock count scan
    private EditText scanInput;
    private TextView scanProductView;
    private View dividerView;




    /**
     * Reads productsAdapter through allNotUniquelyCoded and allUniquelyCoded, so it must run after
     * refreshProductList has built the adapter.
     */
    private void updateTitle(){

        // A title chosen here can be replaced by the block that follows. When multiread is off,
        // that block sets the final title from the scan-product flag alone.
        if (LinenAssistantApp.loadDevicePreferences().isScanProductFmSize()) {
            setTitle(getResources().getString(R.string.titleScanProductToCount));
        }
        else if (!allNotUniquelyCoded() && (LinenAssistantApp.loadDevicePreferences().isMultiread() ==false
                || LinenAssistantApp.loadDevicePreferences().isStockCountScan() ==true)) {
            if (allUniquelyCoded()) {
                setTitle(getResources().getString(R.string.titleScanProducts));
            } else {
                setTitle(getResources().getString(R.string.titleScanAndCountProducts));
            }
        } else {
            setTitle(getResources().getString(R.string.titleCountProducts));
        }

        if(LinenAssistantApp.loadDevicePreferences().isMultiread() ==false) {
            if (LinenAssistantApp.loadDevicePreferences().isScanProductFmSize()) {
                setTitle(getResources().getString(R.string.titleScanProducts));
            }
            else{
                setTitle(getResources().getString(R.string.titleCountProducts));
            }
        }
    }




    /**
     * Loading the Display
     */
    private void bindViews(){
        productsListView = (DynamicRecyclingView) this.findViewById(R.id.listProducts);
        departmentNameView = (TextView) this.findViewById(R.id.departmentName);
        consumptionPointNameView = (TextView) this.findViewById(R.id.consumptionPointName);
        connectionView = findViewById(R.id.conectivityIndicator);
        dateView = (TextView) this.findViewById(R.id.currentSelectedDate);
        statusText = (TextView) this.findViewById(R.id.workingIndicator);
        countText = (TextView) this.findViewById(R.id.noOfProductsScanned);
        scanProductView= (TextView) this.findViewById(R.id.txtScanProduct);
        scanInput= (EditText) this.findViewById(R.id.txtIDCodeScanProduct);
        dividerView= this.findViewById(R.id.divider2);


        super.initInventoryViews();
        configureScanViews();

        Intent intent = getIntent();

        // Both extras are dereferenced right away. A caller must pass "CP" and
        // "replenishmentSchedule", or the getters below throw before the views are filled in.
        consumptionPoint = (ConsumptionPoint)intent.getSerializableExtra("CP");
        replenishmentSchedule = (ReplenishmentSchedule)intent.getSerializableExtra("replenishmentSchedule");

        departmentNameView.setText(consumptionPoint.getDepartmentName());
        consumptionPointNameView.setText(consumptionPoint.getConsPointName());
        dateView.setText(CommonUtils.formatDayName(replenishmentSchedule.getSelectedDate()));

        // Because of this warning toast, a multiread stock-count scan with a non-ORCA50 reader
        // needs Bluetooth switched on.
        if (LinenAssistantApp.loadDevicePreferences().isMultiread() ==true && !bluetoothAdapter.isEnabled() && LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50) && LinenAssistantApp.loadDevicePreferences().isStockCountScan() ==true)
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgBluetooth),Toast.LENGTH_LONG).show();
    }


    private void configureScanViews()
    {
        // In scan-product mode, the code-entry field is shown and takes focus, so that a barcode
        // wedge types straight into it.
        if (LinenAssistantApp.loadDevicePreferences().isScanProductFmSize() )
        {
            scanProductView.setVisibility(View.VISIBLE);
            scanInput.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            scanInput.requestFocus();
        }
        else {

            scanProductView.setVisibility(View.GONE);
            scanInput.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);

        }

        // The connection indicator only appears when multiread stock-count scanning can use a
        // Bluetooth reader that is not an ORCA50.
        if(LinenAssistantApp.loadDevicePreferences().isMultiread() ==true && bluetoothAdapter.isEnabled() && LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50) && LinenAssistantApp.loadDevicePreferences().isStockCountScan() ==true)
            connectionView.setVisibility(View.VISIBLE);
        else
            connectionView.setVisibility(View.GONE);


        // Because && binds tighter than ||, the count is hidden in three cases: multiread is off,
        // or multiread is on with Bluetooth off and a non-ORCA50 reader, or stock-count scan is
        // off.
        if(LinenAssistantApp.loadDevicePreferences().isMultiread() ==false || ( LinenAssistantApp.loadDevicePreferences().isMultiread() ==true && !bluetoothAdapter.isEnabled() && LinenAssistantApp.loadDevicePreferences().getUhfTagReaderType() != UhfTagReaderType.toCode(UhfTagReaderType.ORCA50)|| LinenAssistantApp.loadDevicePreferences().isStockCountScan() ==false)) {
            countText.setVisibility(View.GONE);
        }
        else{
            countText.setVisibility(View.VISIBLE);
        }

        // Unlike the two checks above, this one does not exclude the ORCA50 reader type.
        if(LinenAssistantApp.loadDevicePreferences().isMultiread() ==true && bluetoothAdapter.isEnabled() && LinenAssistantApp.loadDevicePreferences().isStockCountScan() ==true)
            statusText.setVisibility(View.VISIBLE);
        else
            statusText.setVisibility(View.GONE);

    }



    /**
     * Register Listeners for clicking and text input
     */
    private void setupListeners() {

        // The drop listener is only attached when sequence changes are allowed, so drags made
        // without it persist nothing.
        if(LinenAssistantApp.loadDevicePreferences().isProductSequenceChangesAllowed()) {
            productsListView.setDropListener(dropListener);
        }


        productsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adaptr, View v, int pos, long l) {

                // Taps are ignored in reorder mode so that picking a row to drag does not open a
                // detail screen.
                if (paused) {
                    return;
                }

                final CustomerProduct cp = productsAdapter.getProduct(pos);
                // Products with ordering method 2 open the order screen rather than the count
                // screen.
                if (cp.getOrderingMethod() == 2)
                {

                    openOrderProduct(cp, pos);

                }
                else if ((!"Y".equalsIgnoreCase(cp.isUniquelyCodedYN()) && !cp.isCopy())
                        || !LinenAssistantApp.loadDevicePreferences().isMultiread() || !LinenAssistantApp.loadDevicePreferences().isStockCountScan()) {
                    openCountProduct(cp, pos);
                }

            }
        });


        productsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long id) {

                // A long press starts a drag only in reorder mode, and returning false otherwise
                // leaves the event to normal handling.
                if (paused) {
                    productsListView.startDrag(id);
                    return true;
                } else {
                    return false;
                }
            }
        });


        scanInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {


                // Waits for the line break that a scanner adds after the code. Example:
                // "SHEET;WASH;L\n" loses its last character, and the first token "SHEET;WASH;L" is
                // processed.
                if ((scanInput.getText().toString().contains("\n")) ||
                        (scanInput.getText().toString().contains("\r\n")))
                {
                    String str = scanInput.getText().toString();
                    // Drops the final character, which is the \n. For "X\r\n" this leaves "X\r",
                    // and the split below removes the \r.
                    str = str.substring(0, str.length() - 1);
                    // The watcher is detached while the text is rewritten so that setText does not
                    // call afterTextChanged again with the same input.
                    scanInput.removeTextChangedListener(this);
                    String[] tokens = str.split("[\r\n]");//split the string.
                    if (tokens.length > 0){
                        str = tokens[0];
                    }
                    scanInput.setText(str);
                    scanInput.addTextChangedListener(this);
                    processScanCode(scanInput.getText().toString());
                    // Clearing the field calls the watcher again, but the empty text has no line
                    // break, so nothing is processed twice.
                    scanInput.setText(null);
                    scanInput.requestFocus();
                }

            }
        });

        // Processes the current text, if any, for any editor action and consumes the event.
        scanInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyboardID,
                                          android.view.KeyEvent event) {
                // An empty field is consumed so the editor action does not move focus away from
                // the scan input.
                if (scanInput.getText().toString().length() == 0) {
                    return true;
                }
                processScanCode(scanInput.getText().toString());
                scanInput.setText(null);
                scanInput.requestFocus();
                return true;
            }
        });
    }

    private void showReorderMessage() {
        ToastHelper.showBottomToast(this, getResources().getString(R.string.titleReorderProductsMessage));
    }




    /**
     * Each completed drop immediately writes the whole current order to the database.
     */
    private DropListener dropListener = new DropListener(){

        @Override
        public void onDrop() {


            //change sequence
            saveProductSequence();
        }

    };

    private void saveProductSequence(){
        try {

            // Looks up the sequence-change transaction for the last customer and this consumption
            // point, passing 0 as the last argument.
            ProductSeqChangeTransaction prodSeqTrans =  DatabaseHelper.getInstance().getProductSeqChangeDbManager().getProdSeqTransactionsForDepartment(LinenAssistantApp.getLastCustomer(),consumptionPoint,0);


            // With no record yet, a new transaction is created with export status 0. Its number is
            // then read back and stored on the customer as lastProdSeqNo.
            if (prodSeqTrans == null) {


                //first product sequence change transaction

                prodSeqTrans = new ProductSeqChangeTransaction();
                prodSeqTrans.setConsumptionPoint(consumptionPoint);
                prodSeqTrans.setCustomer(LinenAssistantApp.getLastCustomer());
                prodSeqTrans.setExportStatus(0);
                prodSeqTrans.setTransactionTimestamp(System.currentTimeMillis());

                DatabaseHelper.getInstance().getProductSeqChangeDbManager().create(prodSeqTrans);

                int lastProdSeqNo =  DatabaseHelper.getInstance().getProductSeqChangeDbManager().getProductSeqChangeTransactionNo(LinenAssistantApp.getLastCustomer(), 0);
                LinenAssistantApp.getLastCustomer().setLastProdSeqNo(lastProdSeqNo);
                DatabaseHelper.getInstance().getCustomerDbManager().update(LinenAssistantApp.getLastCustomer());

            } else {

                //subsequent change for that cons point
                prodSeqTrans.setExportStatus(0);
                prodSeqTrans.setTransactionTimestamp(System.currentTimeMillis());
                DatabaseHelper.getInstance().getProductSeqChangeDbManager().update(prodSeqTrans);

            }

            // Writes sequence numbers from the order of the products list, which the drag has
            // rearranged. An SQLException in an earlier step skips this write and is only logged.
            DatabaseHelper.getInstance().getConsPointProductDbManager().updateSequenceNumbers(products, consumptionPoint.getConsumptionPointId());

        } catch (SQLException e) {
            AppLog.logError(TAG, e.getMessage(), e);
        }

    }


    /**
     * Does nothing for a null list, which leaves productsAdapter unset.
     */
    private void refreshAdapter(){
        if(products != null){


            boolean acquired = false;
            try{
                // countScannedProduct, applyScanTransaction and scanFirstAvailable reach this
                // through refreshProductList while already holding queueLock. The lock is therefore
                // taken only when it is free, and released only if it was taken here.
                acquired = queueLock.tryAcquire(0, TimeUnit.MILLISECONDS);
                // Sorting runs on every refresh, in an order chosen by the scan-product setting,
                // before the adapter is created or notified.
                sortProducts(products, LinenAssistantApp.loadDevicePreferences().isScanProductFmSize());
                // The first call creates the adapter and the HoverOperation over this exact list
                // instance. Later calls only notify, so the adapter keeps whatever list it was
                // given.
                if(productsAdapter == null ){
                    productsAdapter = new StockCountAdapter(ProductsStockCountActivity.this,products);
                    productsListView.setAdapter(productsAdapter);
                    productsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    productsListView.setHoverOperation(new HoverOperation(products));
                }
                else
                {
                    productsAdapter.notifyDataSetChanged();
                }
            } catch (InterruptedException e) {
                AppLog.logError(TAG, e.getMessage(), e);
            } finally {
                if (acquired) {
                    queueLock.release();
                }
            }

        }
    }

    /**
     * True unless some product has the flag "Y" (in any case). A null flag counts as not uniquely
     * coded, and an empty list gives true.
     */
    private boolean allNotUniquelyCoded(){
        boolean ret = true;
        for(CustomerProduct cp : productsAdapter.getProducts()){
            // Example: flags {"Y", null} make this false and make allUniquelyCoded true.
            ret = cp.isUniquelyCodedYN() == null || !cp.isUniquelyCodedYN().equalsIgnoreCase("Y") ? ret : false;
        }
        return ret;
    }

    /**
     * True unless some product has the flag "N". Null or any other value counts as uniquely coded,
     * and an empty list gives true.
     */
    private boolean allUniquelyCoded(){
        boolean ret = true;
        for(CustomerProduct cp : productsAdapter.getProducts()){
            ret = cp.isUniquelyCodedYN() == null || !cp.isUniquelyCodedYN().equalsIgnoreCase("N") ? ret : false;
        }
        return ret;
    }

    /**
     * Called from onCreateOptionsMenu and refreshProductList. changeSeqItem is null until the menu is
     * inflated, so every use checks for it.
     */
    private void updateChangeSequenceItem(){
        try {
            if(!LinenAssistantApp.loadDevicePreferences().isProductSequenceChangesAllowed()){
                if(changeSeqItem != null){
                    changeSeqItem.setVisible(false);
                }

            } else {
                // Looks up the count transaction for the last customer, this point and the
                // selected date, with scan type 2.
                CountTransaction countTrans = DatabaseHelper.getInstance().getCountTransactionDbManager().getCountTransactionsForStockCount(LinenAssistantApp.getLastCustomer(), consumptionPoint,replenishmentSchedule.getSelectedDate().getTime(), 2);

                if (changeSeqItem != null && LinenAssistantApp.loadDevicePreferences().isProductSequenceChangesAllowed() && LinenAssistantApp.loadDevicePreferences().isScanProductFmSize()) {
                    // Once a count transaction exists for this customer, point and date, reordering is
                    // locked in scan-product mode, with the icon dimmed to alpha 70 of 255.
                    if (countTrans != null) {
                        changeSeqItem.setEnabled(false);
                        Drawable icon = changeSeqItem.getIcon();
                        icon.mutate().setAlpha(70);
                        changeSeqItem.setIcon(icon);
                    }
                }
            }
        } catch (SQLException e) {
            AppLog.logError("ProductStockCountActivity", e.getMessage(),e);
        }
    }

    private void addScan(long cpId, String idCode){
        // -1 marks that no scan has been made in this session yet. The first scan sets the time,
        // and every later scan transaction reuses it.
        if(firstScanTime == -1l){
            firstScanTime = System.currentTimeMillis();
        }
        // Builds the transaction with scan type 2 and queues it. Processing the queue is left to
        // the inherited scan machinery.
        ScanTransaction scanTrans = TransactionUtil.createScanTransaction(2,cpId,idCode,consumptionPoint,firstScanTime);
        transactionQueue.add(scanTrans);

    }



    /**
     * Opens product that was read from the RFID tag/Barcode
     * @param cp the scanned product
     */
    private void openScannedProduct(CustomerProduct cp) {
        // The reader is disabled before the detail screen opens, so no reads come in while that
        // screen is active.
        if (readerController != null)
        {
            readerController.setEnabled(false);
        }
        Intent intent = null;
        if (cp.getOrderingMethod() == 2)
        {

            intent = new Intent(this, OrderProductsStockCountActivity.class);

        }
        else if (!"Y".equalsIgnoreCase(cp.isUniquelyCodedYN()) ||
                ( LinenAssistantApp.loadDevicePreferences().isMultiread() ==false)){
            intent = new Intent(this, CountProductsStockCountActivity.class);

        }
        if (intent != null)
        {
            // The "ScannedProduct" flag marks screens opened from a scan. List taps pass
            // "position" instead.
            intent.putExtra("ScannedProduct", true);
            intent.putExtra("cp", cp);
            intent.putExtra("ConsumptionPoint", consumptionPoint);
            intent.putExtra("replenishmentSchedule", replenishmentSchedule);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }


    /**
     * Opens the count screen for a product picked from the list
     */
    private void openCountProduct(CustomerProduct cp, int position) {

        final Intent intent = new Intent(this, CountProductsStockCountActivity.class);
        intent.putExtra("cp", cp);
        intent.putExtra("ConsumptionPoint", consumptionPoint);
        intent.putExtra("position", position);
        intent.putExtra("replenishmentSchedule", replenishmentSchedule);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Back-end logic for RFID tag/Barcode scan
     * @param t the stored scan transaction
     * @param cpId the consumption point id of the transaction
     */
    private void applyScanTransaction(ScanTransaction t, Long cpId){

        try {
            // Waits for queueLock, so a scan cannot change products while hasNoCounts,
            // hasSessionChanges, onYes or onYes3 read it.
            queueLock.acquire();
            if(firstScanTime == -1l){
                firstScanTime = System.currentTimeMillis();
            }

            // The customer id is saved as negative, so we need to check if it is not the customer id.
            if(t.getCustomerProductId() < 0 && t.getCustomerProductId() != -LinenAssistantApp.getLastCustomer().getCustomerId()){
                t.setCustomerProductId(-LinenAssistantApp.getLastCustomer().getCustomerId());
            }

            try {
                // A failed database update is logged, and the scan is still added to the list
                // below.
                TransactionUtil.updateScanTransaction2(t, 2, consumptionPoint, null);
            } catch (SQLException e) {
                AppLog.logError(TAG,e.getMessage(),e);
            }
            TransactionUtil.addScannedProduct(t,products,cpId,consumptionPoint);
            refreshProductList();
        } catch (Exception ex){
            AppLog.logError(TAG, ex.getMessage(), ex);
        } finally {
            queueLock.release();
        }
    }


    private void findAndScanProduct(final Long id, final String idCode){
        try{
            // Codes that already have a stored scan transaction are replayed from it, before the
            // product id is used at all.
            final ScanTransaction preCalculatedTrans = DatabaseHelper.getInstance().getScanTransactionDbManager().getScanTransaction(idCode);
            if(preCalculatedTrans != null){
                // All three paths run on the UI thread because they change the list that the
                // adapter shows.
                runOnUiThread(new Runnable() {
                    public void run() {
                        applyScanTransaction(preCalculatedTrans, Long.valueOf(preCalculatedTrans.getConsumptionPoint().getConsumptionPointId()));
                    }
                });
            } else {
                // A known product id counts that product. A null id falls back to the first
                // available product.
                if(id != null){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            countScannedProduct(id, idCode);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            scanFirstAvailable(idCode);
                        }
                    });
                }
            }
        } catch(Exception e){
            AppLog.logError("find products" , "EX" , e);

        }
    }


    /**
     * Opens the order screen for a product picked from the list
     */
    private void openOrderProduct(CustomerProduct cp, int position) {
        final Intent intent = new Intent(this, OrderProductsStockCountActivity.class);
        intent.putExtra("cp", cp);
        intent.putExtra("ConsumptionPoint", consumptionPoint);
        intent.putExtra("position", position);
        intent.putExtra("replenishmentSchedule", replenishmentSchedule);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * For a product id already in the list, one of four things happens. If neither the uniquely
     * coded flag nor the on-site inventory flag is "N", the entry's quantity is incremented. If
     * the entry is a copy, the copy is incremented. If it is neither and not yet copied, a copy is
     * appended with quantity plus one and the loop stops. If it is already copied, the scan is
     * recorded with no quantity change.
     */
    private void countScannedProduct(Long id, String idCode){
        try{
            queueLock.acquire();
            CustomerProduct cpMatching = null;
            boolean found = false;
            boolean copyAdded = false;
            // find user scanned product in products list
            for (int partNo = 0; partNo < products.size(); partNo++) {
                CustomerProduct cpScanned= products.get(partNo);
                if(cpScanned.getCustomerProductId() == id.longValue()){

                    boolean foundCopy;
                    // Example: with flags uniquely coded "Y" and on-site inventory "Y", quantity 3
                    // becomes 4 on the same entry.
                    if(!"N".equalsIgnoreCase(cpScanned.isUniquelyCodedYN()) && !"N".equalsIgnoreCase(cpScanned.isOnSiteInventory())){
                        foundCopy = false;
                    } else if (cpScanned.isCopy()){
                        // increment quan
                        cpScanned.setQuantity(cpScanned.getQuantity() + 1);
                        foundCopy = true;
                    } else {
                        if(!cpScanned.isAlreadyCopied()){
                            // create copy
                            cpMatching = cpScanned.copyCustomerProduct();
                            cpMatching.setScanned(true);
                            cpMatching.setCurrentlyScanned(true);
                            cpMatching.setQuantity(cpScanned.getQuantity() + 1);
                            cpMatching.setAdded(true);
                            products.add(cpMatching);
                            addScan(cpMatching.getCustomerProductId(), idCode);
                            copyAdded = true;
                            // Breaking here skips the marking and scan recording below, so only
                            // the new copy gets a scan transaction, with the original's quantity
                            // plus one.
                            break;
                        }
                        foundCopy = true;
                    }
                    if(!foundCopy){
                        cpScanned.setQuantity(cpScanned.getQuantity() + 1);
                    }
                    cpScanned.setCurrentlyScanned(true);
                    // The scan is queued while holding the queue's monitor, and notifyAll wakes
                    // any thread waiting on that monitor.
                    synchronized (transactionQueue) {
                        addScan(cpScanned.getCustomerProductId(), idCode);
                        transactionQueue.notifyAll();
                    }
                    found = true;
                    break;

                }
            }

            // A product not yet in the list is loaded from the database by id and added as a copy
            // with quantity plus one. The contains check uses CustomerProduct equality to avoid
            // adding it twice.
            if(!found && !copyAdded){
                cpMatching = DatabaseHelper.getInstance().getCustomerProductDbManager().queryForId(id);
                if(cpMatching != null){
                    cpMatching.setScanned(true);
                    cpMatching.setCurrentlyScanned(true);
                    cpMatching.setQuantity(cpMatching.getQuantity() + 1);
                    cpMatching.setCopy(true);
                    cpMatching.setAdded(true);
                    if(!products.contains(cpMatching)){
                        products.add(cpMatching);
                    }
                    refreshProductList();
                    addScan(cpMatching.getCustomerProductId(), idCode);
                }
            }

            // Runs in every case, including the path above that has already refreshed once.
            refreshProductList();
        } catch (Exception ex) {
            AppLog.logError(TAG, ex.getMessage(), ex);
        } finally {
            queueLock.release();
        }
    }

    private void scanFirstAvailable(String idCode){
        try {
            queueLock.acquire();
            // The product returned by findOrAddProduct, whether found or newly added, receives the
            // scan.
            addScan(TransactionUtil.findOrAddProduct(products, productsAdapter).getCustomerProductId(), idCode);
            refreshProductList();
        } catch (Exception ex) {
            AppLog.logError(TAG, ex.getMessage(), ex);
        } finally {
            queueLock.release();
        }
    }

    private void processScanCode(final String code){
        boolean contains = false;

        // should be product code, fin method code and size code separated by ";"
        String[] codeGroups = code.split(";");
        String cpProductCode = null;
        String cpFinmethodCode = null;
        String cpSizeCode = null;
        if(codeGroups.length == 3){
            cpProductCode = codeGroups[0];
            cpFinmethodCode = codeGroups[1];
            cpSizeCode = codeGroups[2];
        }
        // Only the first product matching all three codes, ignoring case, is opened. Example:
        // "sheet;wash;l" matches product SHEET, method WASH, size L.
        for(CustomerProduct c : products){
            if(cpProductCode != null && cpProductCode.equalsIgnoreCase(c.getProductCode()) &&
                    cpFinmethodCode != null && cpFinmethodCode.equalsIgnoreCase(c.getFinMethodCode()) &&
                    cpSizeCode != null && cpSizeCode.equalsIgnoreCase(c.getSizeCode())){
                openScannedProduct(c);
                scanInput.setText(null);
                scanInput.requestFocus();
                contains = true;
                break;
            }
        }


        if(!contains){
            // Show error message popup/toast
            ToastHelper.showCenteredToast(this, code + " " + getResources().getString(R.string.msgScannedProductNotFound));
        }
    }

    /**
     * Confirm from the discard dialog. Removes this session's count and scan records and leaves
     * the screen.
     */
    @Override
    public void onYes() {
        try {
            // Exceptions inside call are logged and rethrown, so callInTransaction rolls back
            // whatever was deleted before a failure.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),new Callable<Void>() {

                @Override
                public Void call() {
                    try {
                        queueLock.acquire();
                        Customer c = LinenAssistantApp.getLastCustomer();
                        for(CustomerProduct product : products){
                            // Only products touched in this session are cleared. Each counted
                            // product also winds the customer's last count number back by one.
                            if(product.isCurrentlyCounted() || product.isCurrentlyScanned()){
                                DatabaseHelper.getInstance().getCountTransactionDbManager().deleteCountTransactions(consumptionPoint, product); // delete transactions for cp
                                if(product.isCurrentlyCounted()){
                                    c.setLastCountTransactionNo(c.getLastCountTransactionNo() -1);
                                }
                            }
                            if(product.isCurrentlyScanned()){
                                DatabaseHelper.getInstance().getScanTransactionDbManager().deleteScanTransactions(consumptionPoint, product);
                                TransactionUtil.updateLastScanTransactionNo();
                            }

                        }
                        // The screen closes inside the database transaction, after every deletion
                        // has succeeded.
                        closeScreen();
                    } catch (Exception e) {
                        AppLog.logError(TAG, e.getMessage(), e);
                        throw new RuntimeException(e);
                    } finally {
                        queueLock.release();
                    }
                    return null;
                }
            });
        } catch (SQLException e1) {
            AppLog.logError(TAG, "",e1);
        }

    }

    @Override
    public void onNo() {
        // Do nothing
    }

    @Override
    public void onNo3() {
        saveCount(1L);
    }

    @Override
    public void onCancel3() {
        // Do nothing
    }


    protected boolean hasNoCounts(){
        try {
            queueLock.acquire();
            for(CustomerProduct cp : products){
                // Any non-zero quantity or counted flag means there are counts. An empty list, or
                // an exception, gives true, and that leads to a direct save in
                // onOptionsItemSelected.
                if(cp.getQuantity() != 0 || cp.isCounted()){
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            AppLog.logError(TAG, "",e);
            return true;
        } finally {
            queueLock.release();
        }
    }

    protected void saveCount(long mode){
        try {
            // Saves the point status with scan type 2 for this point and schedule. A database
            // failure is only logged.
            TransactionUtil.saveConsPointStatus(this, mode, 2, consumptionPoint, replenishmentSchedule);
        } catch (SQLException e) {
            AppLog.logError(TAG, "",e);
        }
    }

    @Override
    protected void onScanValidated(String cIdCode) {
        // Uses the head of pendingScans rather than the argument. Its cached number, or null,
        // picks the path in findAndScanProduct.
        this.findAndScanProduct(TransactionNoCache.getInstance().getNo(pendingScans.get(0)), pendingScans.get(0));
    }


    @Override
    protected void refreshProductList() {
        // Guards the first call so that products is never null when the adapter is built.
        if (products == null)
            products = new ArrayList<CustomerProduct>();


        try {

            // Products are read from the database only when the app-level cache is empty. closeScreen
            // clears that cache so the next visit reloads.
            if (LinenAssistantApp.getCustomerProducts()==null)
            {
                products = DatabaseHelper.getInstance().getCustomerProductDbManager().getProductsForStockCount(consumptionPoint, replenishmentSchedule.getSelectedDayForReplenishment(), replenishmentSchedule.getSelectedDate().getTime(),LinenAssistantApp.loadDevicePreferences().isScanProductFmSize());
                LinenAssistantApp.setCustomerProducts(products);
            }
            else if (productsAdapter == null)
            {
                products = LinenAssistantApp.getCustomerProducts();
            }

            updateChangeSequenceItem();

        } catch (Exception e) {
            AppLog.logError("ProductsActivity", e.getMessage(), e);
        }
        this.countText.setText(String.valueOf(scanCount));
        refreshAdapter();
        // The adapter is pointed at the current list, because the cache branch above can replace
        // products with a different instance.
        productsAdapter.setProducts(products);
        runOnUiThread(new Runnable() {
            public void run() {
                productsAdapter.notifyDataSetChanged();

            }
        });
    }

    @Override
    protected int getScanType() {
        // Matches the literal 2 passed as the scan type to the transaction, auto-count and status
        // helpers in this class.
        return 2;
    }


    // whether any product was counted or scanned in this session
    protected boolean hasSessionChanges(){
        // Reads the flags while holding queueLock. An exception is logged and reported as no
        // changes.
        try {
            queueLock.acquire();
            for(CustomerProduct cp : products){
                if(cp.isCurrentlyCounted() || cp.isCurrentlyScanned()){
                    return true;
                }
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "", e);
        } finally {
            queueLock.release();
        }

        return false;
    }




    protected void closeScreen(){
        // Clears the shared product cache so that refreshProductList reloads from the database next
        // time.
        LinenAssistantApp.setCustomerProducts((List<CustomerProduct>)null);
        finish();
        // The slide-right animation mirrors the slide-left used when the detail screens open.
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
    }

    protected void showMarkDepartmentDialog(){
        // The answer comes back through onYes3, onNo3 or onCancel3 of this activity.
        FragmentManager fm = getFragmentManager();
        YesNoCancelDialog yesNoCancelDialog = new YesNoCancelDialog();
        String message = getString(R.string.msgMarkDepartment);
        Bundle b = new Bundle();
        b.putString("PARAM_TITLE", getString(R.string.titleWarning));
        b.putString("PARAM_MESSAGE", message);
        yesNoCancelDialog.setArguments(b);
        yesNoCancelDialog.show(fm, "");
    }

    protected void showDiscardDialog(){
        // The answer comes back through onYes or onNo of this activity.
        FragmentManager fm = getFragmentManager();
        YesNoDialog yesNoDialog = new YesNoDialog();
        String message = getString(R.string.msgDiscardScansAndCounts);
        Bundle b = new Bundle();
        b.putString("PARAM_TITLE", getString(R.string.titleWarning));
        b.putString("PARAM_MESSAGE", message);
        yesNoDialog.setArguments(b);
        yesNoDialog.show(fm, "");
    }


    @Override
    public void onYes3() {
        try {
            queueLock.acquire();
            TransactionUtil.autoCountProducts(products, 2, consumptionPoint, replenishmentSchedule);
        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage(), e);
        } finally {
            queueLock.release();
        }
        saveCount(2L);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_products_stock_count);

            // Order matters. Views must exist before listeners are attached. The first
            // refreshAdapter does nothing because products is still null. refreshProductList loads
            // products and creates the adapter. updateTitle needs that adapter.
            this.bindViews();

        this.setupListeners();

        this.refreshAdapter();

        this.refreshProductList();

        this.updateTitle();


            // Keeps the display on while counting. A failure earlier in onCreate is logged, and
            // the finally block still logs the start.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        } catch(Exception ex) {
            AppLog.logError(TAG, "Failed to start ProductsActivity", ex);
        } finally{
            AppLog.logDebugException(TAG, "Started ProductsActivity", null);


        }
    }




    /**
     * Inflates the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_products_stock_count_menu, menu);
        // Keeps these items so that reorder mode and updateChangeSequenceItem can change them
        // later. updateChangeSequenceItem then applies the lock state to the new menu.
        changeSeqItem = menu.findItem(R.id.action_changeProductSeq);
        saveCountItem = menu.findItem(R.id.action_saveCount);
        cancelCountItem = menu.findItem(R.id.action_cancelCount);
        updateChangeSequenceItem();
        return super.onCreateOptionsMenu(menu);
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back in reorder mode leaves that mode and restores the menu items, the normal title
            // and the tap handling.
            if (productsListView.isDragAllowed() == true) {
                productsListView.setDragAllowed(false);
                changeSeqItem.setVisible(true);
                saveCountItem.setVisible(true);
                cancelCountItem.setVisible(true);

                paused = false;


                // In multiread mode the connection and count views come back and the status view
                // stays hidden. This does not repeat the checks in configureScanViews.
                if (LinenAssistantApp.loadDevicePreferences().isMultiread() == true) {
                    connectionView.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.GONE);
                    countText.setVisibility(View.VISIBLE);
                }

                updateTitle();

                runOnUiThread(new Runnable() {
                    public void run() {
                        // Takes the list in its dragged order from the HoverOperation and
                        // refreshes the adapter with it.
                        products = productsListView.getHoverOperation().getProducts();
                        refreshAdapter();
                    }
                });
            } else if (hasSessionChanges()) {
                showDiscardDialog();
            } else {
                closeScreen();
            }
        } else {
            retVal = super.onKeyDown(keyCode, event);
        }

        return retVal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        // While reads are still pending, every menu action is refused with a toast.
        if (pendingScans. size() > 0) {
            ToastHelper.showBottomToast(this, getResources().getString(R.string.msgReadingOrProcessingInProgress));
        } else {
            switch (item.getItemId()) {

                case R.id.action_changeProductSeq:

                    // The first press enters reorder mode: it hides the other actions and the scan
                    // views and pauses taps. A press while dragging is already allowed only turns
                    // dragging off.
                    if (!productsListView.isDragAllowed()) {
                        productsListView.setDragAllowed(true);
                        changeSeqItem.setVisible(false);
                        saveCountItem.setVisible(false);
                        cancelCountItem.setVisible(false);
                        paused = true;
                        setTitle(getResources().getString(R.string.titleReorderProducts));
                        connectionView.setVisibility(View.GONE);
                        statusText.setVisibility(View.GONE);
                        countText.setVisibility(View.GONE);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshProductList();
                            }
                        });

                        showReorderMessage();
                    } else {
                        productsListView.setDragAllowed(false);
                    }

                    retVal = true;
                    break;
                case R.id.action_cancelCount:
                    if (hasSessionChanges()) {
                        showDiscardDialog();
                    } else {
                        closeScreen();
                    }
                    retVal = true;
                    break;

                case R.id.action_saveCount:
                    // Save is consumed but ignored while scan transactions are still queued.
                    if(transactionQueue.size() > 0){
                        retVal = true;
                    } else {
                        // With counts, the user chooses between auto-counting and saving as is.
                        // With none, the status is saved with mode 2 directly.
                        if (!hasNoCounts()) {
                            showMarkDepartmentDialog();
                        } else {
                            saveCount(2L);
                        }

                        retVal = true;
                    }
                    break;

                default:
                    retVal = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return retVal;
    }

}
