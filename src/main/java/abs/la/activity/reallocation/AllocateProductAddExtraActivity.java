/*
 * Lets the user enter an extra quantity for each customer product in turn, recording it as a count
 * transaction of type 6 against a destination consumption point, with a source point attached.
 * onCreate reads the starting product, its index and both points from the intent. It then pages
 * through the product list held by LinenAssistantApp using the position field, and each move
 * forward or back first stores the current input through saveQuantity. The next button, the key
 * code 66 handlers and the editor's done action share one rule: on the last product they save and
 * close, otherwise they advance. Input that does not parse removes an unexported transaction
 * instead of storing one.
 */
package abs.la.activity.reallocation;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.CountTransaction;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.List;

import unnamed.AppLog;
import unnamed.CommonUtils;
import unnamed.CrashHandler;

public class AllocateProductAddExtraActivity extends Activity {
    private static final String TAG = AllocateProductAddExtraActivity.class
            .getName();

    /**
     * Product shown on screen. It is set from the intent in onCreate and replaced by showProduct,
     * while saveQuantity reads the list entry at position instead.
     */
    private CustomerProduct selectedProduct;
    /**
     * Index into products of the product on screen. It defaults to 0 when the intent has no
     * position extra, and getPreviousIndex and getNextIndex derive the neighbours from it.
     */
    private int position;
    /**
     * Consumption point the transaction is both looked up by and recorded against.
     */
    private ConsumptionPoint destPoint;
    /**
     * Only its id is used, stored as the transaction's from-point id.
     */
    private ConsumptionPoint sourcePoint;
    /**
     * Millisecond timestamp from the intent, or the current time when the extra is absent; it is
     * passed through CommonUtils.startOfDay before being stored.
     */
    private long requestedDate;

    /**
     * Shared list from LinenAssistantApp, assigned in onCreate after the views are filled, so
     * every handler that indexes it relies on onCreate having reached that step.
     */
    private List<CustomerProduct> products;

    // View related (Called widgets)
    private TextView productNameView;
    private TextView sizeDescView;
    private EditText quantityInput;
    private Button nextButton;
    private Button previousButton;

    private void initViews() {
        this.productNameView = (TextView) findViewById(R.id.productName);
        this.sizeDescView = (TextView) findViewById(R.id.sizeDesc);
        this.quantityInput = (EditText) findViewById(R.id.editNoProd);
        this.nextButton = (Button) findViewById(R.id.btnNext);
        this.previousButton = (Button) findViewById(R.id.btnPrevious);
    }

    /**
     * Makes product the current one and selects the whole quantity text, so typing replaces the
     * old value instead of appending to it.
     */
    private void showProduct(CustomerProduct product) {
        this.selectedProduct = product;
        this.productNameView.setText(product.getProductDescription());
        this.sizeDescView.setText(product.getSizeDescription());
        this.quantityInput.setText(String.valueOf(product.getQuantity()));
        this.quantityInput.selectAll();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        this.selectedProduct = (CustomerProduct) intent
                .getSerializableExtra("customerProduct");
        this.destPoint = (ConsumptionPoint) intent
                .getSerializableExtra("selectedDestConsumptionPoint");
        this.sourcePoint = (ConsumptionPoint) intent
                .getSerializableExtra("selectedSourceConsumptionPoint");
        this.requestedDate = intent.getLongExtra("requestedDate",
                System.currentTimeMillis());
        this.position = intent.getIntExtra("position", 0);
    }

    private void setListeners() {
        this.previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPrevious();
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if button text is "Save" then save quantity end finish
                // activity
                if (getNextIndex() == AllocateProductAddExtraActivity.this.products
                        .size()) {
                    saveQuantity();
                    finish();
                } else {
                    // else if button text is "Next" then save quantity and
                    // update UI
                    goToNext();
                }
            }
        });

        this.quantityInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to key-down of code 66 while next is enabled, and returns false so
                // the event is not consumed here.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == 66)
                        && AllocateProductAddExtraActivity.this.nextButton
                                .isEnabled()) {
                    if (getNextIndex() == AllocateProductAddExtraActivity.this.products
                            .size()) {
                        saveQuantity();
                        finish();
                    } else {
                        goToNext();
                    }
                }
                return false;
            }
        });
        quantityInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // The done action is reported as handled even when next is disabled, so the action
                // is consumed either way.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (AllocateProductAddExtraActivity.this.nextButton
                            .isEnabled()) {
                        if (getNextIndex() == AllocateProductAddExtraActivity.this.products
                                .size()) {
                            saveQuantity();
                            finish();
                        } else {
                            goToNext();
                        }
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void goToNext() {
        // Saves before moving, so the typed value is stored for the product still at position.
        saveQuantity();

        // At the last index, position stays put, so the same product is shown again rather than
        // reading past the end of the list.
        if (getNextIndex() != this.products.size()) {
            this.position = getNextIndex();
        }

        CustomerProduct nextProduct = this.products.get(this.position);

        this.showProduct(nextProduct);

        this.updateButtons();
    }

    private void goToPrevious() {
        saveQuantity();

        int index = getPreviousIndex();

        // At index 0 the previous index is -1, so position is kept and the first product is shown
        // again.
        if (index != -1) {
            this.position = index;
        }

        CustomerProduct previousProduct = this.products.get(this.position);

        this.showProduct(previousProduct);

        this.updateButtons();
    }

    private void saveQuantity() {
        // Reads the list entry, not the selectedProduct field, so the save always targets the
        // product at position.
        CustomerProduct selectedProduct = this.products.get(this.position);

        Customer customer = LinenAssistantApp.getLastCustomer();
        long quantity;
        try {
            // Empty or non-numeric text, e.g. "" or "3a", throws here and routes to the erase
            // path; "12" yields 12.
            quantity = Long.parseLong(quantityInput.getText().toString());
        } catch (Exception e) {
            // When Entered quantity is not longs, erase count transactions
            try {
                CountTransaction transaction = DatabaseHelper.getInstance()
                        .getCountTransactionDbManager().getCountTransaction(
                                customer, destPoint, selectedProduct, 6);
                // Only a transaction whose export status is not 1 is removed; an exported one and
                // the product's flags are left as they are.
                if (transaction != null
                        && transaction.getExportStatus() != 1) {
                    // Delete transaction if it has not been exported yet
                    DatabaseHelper.getInstance().getCountTransactionDbManager()
                            .delete(transaction);
                    customer = LinenAssistantApp.getLastCustomer();
                    // Lowers the customer's running transaction number by one to match the deleted
                    // row, then persists the customer.
                    customer.setLastCountTransactionNo(customer
                            .getLastCountTransactionNo() - 1);
                    DatabaseHelper.getInstance().getCustomerDbManager()
                            .update(customer);
                    selectedProduct.setCounted(false);
                    selectedProduct.setCurrentlyCounted(false);
                    selectedProduct.setQuantity(0L);
                }
            } catch (SQLException e2) {
                AppLog.logError(TAG,
                        "Error when trying to retrieve count transaction for erase", e2);
            }
            // Returns after the erase path, so a parse failure never reaches the create-or-update
            // steps below.
            return;
        }
        // Marks the product counted in memory before any database work, so these flags stay set
        // even if the save below fails.
        selectedProduct.setQuantity(quantity);
        selectedProduct.setCounted(true);
        selectedProduct.setCurrentlyCounted(true);

        // See if there is already a transaction with this product for this point
        try {
            // Looks up an existing type 6 transaction for this customer, destination point and
            // product, so a repeat entry updates that row instead of adding a second one.
            CountTransaction transaction = DatabaseHelper.getInstance()
                    .getCountTransactionDbManager().getCountTransaction(
                            customer, destPoint, selectedProduct, 6);
            if (transaction == null) {
                transaction = new CountTransaction();
                transaction.setCustomer(customer);
                transaction.setConsumptionPoint(destPoint);
                transaction.setCustomerProductId(selectedProduct
                        .getCustomerProductId());
                // Reads the source point's id unconditionally, so sourcePoint must be non-null
                // here.
                transaction.setFromConsPointId(sourcePoint
                        .getConsumptionPointId());
                transaction
                        .setEnteredQuantity(selectedProduct.getQuantity());
                transaction.setOverruleStandardDelQty("N");
                transaction.setRequestedDelDate(CommonUtils
                        .startOfDay(this.requestedDate));
                transaction
                        .setTransactionType((short) 6);
                transaction
                        .setTransactionTimestamp(System.currentTimeMillis());
                DatabaseHelper.getInstance()
                        .getCountTransactionDbManager().create(transaction);
            } else {
                // Sets the same fields as the create branch, including a fresh timestamp, before
                // updating the existing row.
                transaction.setCustomer(customer);
                transaction.setConsumptionPoint(destPoint);
                transaction.setCustomerProductId(selectedProduct
                        .getCustomerProductId());
                transaction.setFromConsPointId(sourcePoint
                        .getConsumptionPointId());
                transaction
                        .setEnteredQuantity(selectedProduct.getQuantity());
                transaction.setOverruleStandardDelQty("N");
                transaction.setRequestedDelDate(CommonUtils
                        .startOfDay(this.requestedDate));
                transaction
                        .setTransactionType((short) 6);
                transaction
                        .setTransactionTimestamp(System.currentTimeMillis());
                DatabaseHelper.getInstance()
                        .getCountTransactionDbManager().update(transaction);
            }
            // Resyncs the customer's last transaction number from the count manager, called with
            // argument 0, rather than incrementing it, then persists the customer.
            customer.setLastCountTransactionNo(DatabaseHelper.getInstance()
                    .getCountTransactionDbManager()
                    .getCountTransactionNo(customer, 0));
            DatabaseHelper.getInstance().getCustomerDbManager().update(
                    customer);
        } catch (SQLException e) {
            // A database failure is only logged, with an empty message; the in-memory product
            // stays marked counted.
            AppLog.logError(TAG, "", e);
        }
    }

    private void updateButtons() {
        // Previous is disabled on the first product, where getPreviousIndex returns -1.
        if (getPreviousIndex() == -1) {
            this.previousButton.setEnabled(false);
        } else {
            this.previousButton.setEnabled(true);
        }
        // On the last product the next button shows the save text, matching the handlers that save
        // and finish there.
        if (getNextIndex() == this.products.size()) {
            this.nextButton.setText(this.getResources().getString(
                    R.string.save));
        } else {
            this.nextButton.setText(this.getResources().getString(
                    R.string.btnNext));
        }
    }

    private int getPreviousIndex() {
        return this.position - 1;
    }

    private int getNextIndex() {
        return this.position + 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup, such as a missing customerProduct extra, is logged rather than
        // thrown, which leaves the screen partly initialised.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_allocate_product_add_extra);

            this.initViews();

            this.readIntentExtras();

            this.productNameView.setText(this.selectedProduct
                    .getProductDescription());
            this.sizeDescView.setText(this.selectedProduct
                    .getSizeDescription());
            this.quantityInput.setText(String.valueOf(this.selectedProduct
                    .getQuantity()));

            this.products = LinenAssistantApp.getCustomerProducts();

            this.updateButtons();

            // Listeners are attached once products is set, since each of them reads the list; the
            // crash handler installed after this is reached only when every earlier step
            // succeeded.
            this.setListeners();

            // Set the Exception Handler for finding runtime crashes.
            Thread.currentThread().setUncaughtExceptionHandler(
                    new CrashHandler());
        } catch (Exception e) {
            AppLog.logError(TAG,
                    "Failed to start CountProductActivity", e);
        } finally {
            // Sits in the finally block, so the started message is logged even after a failure.
            AppLog.logDebugException(TAG,
                    "Started CountProductActivity", null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_count_products_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Intercept Key back listener
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes without saving and plays the slide-out animation.
            AllocateProductAddExtraActivity.this.finish();
            this.overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_right);
            result = true;
        } else {
            // Key code 66 saves or advances like the next button, without checking whether next is
            // enabled, and the event is still passed to the superclass afterwards.
            if (keyCode == 66) {
                if (this.getNextIndex() == this.products.size()) {
                    this.saveQuantity();
                    finish();
                } else {
                    this.goToNext();
                }
            }
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Save stores the current input and then closes; cancel closes without storing
            // anything.
            case R.id.action_saveCount:
                this.saveQuantity();
                finish();
                break;
            case R.id.action_cancelCount:
                // this is like receiving the BACK key
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set automatic soft keyboard popup
        if (LinenAssistantApp.loadDevicePreferences().isPhysicalKeyboard()) {
            // If user device has physical keyboard
        } else {
            // Keeps the soft keyboard showing unless the device preferences report a physical
            // keyboard.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
