/*
 * Lets the user enter an order quantity for one customer product during a stock count, and stores
 * it as a type-2 CountTransaction keyed by customer, consumption point and the start of the
 * schedule's selected day. The product, consumption point, list position and schedule arrive as
 * intent extras, and the product list comes from LinenAssistantApp. Next and Previous save the
 * current entry, then step through that list, skipping uniquely coded products while multiread is
 * on. A product whose ordering method is not 2 is handed to CountProductsStockCountActivity, which
 * replaces this screen. A "ScannedProduct" extra switches to a single Save button.
 */
package abs.la.activity.stockcount;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.CountTransaction;
import abs.la.dao.Customer;
import abs.la.dao.CustomerProduct;
import abs.la.dao.ReplenishmentSchedule;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.List;

import unnamed.AppLog;
import unnamed.CommonUtils;
import unnamed.CrashHandler;
import unnamed.ToastHelper;

public class OrderProductsStockCountActivity extends Activity {

    private static final String logTag = OrderProductsStockCountActivity.class.getName();

    /**
     * Product being shown and edited; it starts as the "cp" extra and is replaced by showProduct
     * when navigating within this screen.
     */
    private CustomerProduct customerProduct;

    private ConsumptionPoint consumptionPoint;

    /**
     * Index into products of the current entry; stays 0 when the intent has no "position" extra,
     * and is forwarded when handing over to the count screen.
     */
    private int position;

    private TextView productNameText;

    private TextView sizeDescText;

    private TextView finMethodDescText;

    private EditText quantityInput;

    private RadioButton extraRadio;

    private RadioButton lessRadio;

    private RadioButton thisQuantityRadio;

    private Button nextButton;

    private Button previousButton;

    private Button saveButton;

    /**
     * Takes the Boolean value of the "ScannedProduct" extra; saveCount then finds the product in
     * the list by equals instead of by position.
     */
    private boolean scannedProduct;

    /**
     * saveCount changes the entries of this list in place (quantity, counted flags), so later
     * lookups through it see the stored entry.
     */
    private List<CustomerProduct> products;

    /**
     * Supplies the selected date, whose start of day is both the lookup key and the requested
     * delivery date of each transaction.
     */
    private ReplenishmentSchedule replenishmentSchedule;

    private void bindViews() {
        this.productNameText = (TextView) findViewById(R.id.productName);
        this.sizeDescText = (TextView) findViewById(R.id.sizeDesc);
        this.finMethodDescText = (TextView) findViewById(R.id.finMethodDesc);
        this.quantityInput = (EditText) findViewById(R.id.editOrder);
        this.extraRadio = (RadioButton) findViewById(R.id.rbExtra);
        this.lessRadio = (RadioButton) findViewById(R.id.rbLess);
        this.thisQuantityRadio = (RadioButton) findViewById(R.id.rbThisQuantity);
        this.nextButton = (Button) findViewById(R.id.btnNext);
        this.previousButton = (Button) findViewById(R.id.btnPrevious);
        this.saveButton = (Button) findViewById(R.id.btnSave);
        // Extras must be read before the labels below are filled, because customerProduct comes
        // from the intent.
        Intent intent = getIntent();
        readIntentExtras(intent);
        updateButtonVisibility(intent);
        this.productNameText.setText(this.customerProduct.getProductDescription());
        this.sizeDescText.setText(this.customerProduct.getSizeDescription());
        // Set here because updateNavigationButtons and the move helpers index into it right after
        // bindViews returns in onCreate.
        this.products = LinenAssistantApp.getCustomerProducts();
    }

    /**
     * Shows a product and restores its earlier entry. A counted product shows its signed quantity
     * under order choice 0, otherwise the absolute value with the sign carried by the radios: a
     * stored -3 that is marked extra/less, under choice 2, shows "3" with Less checked. An
     * uncounted product gets an empty field and the default radio for the order choice.
     */
    private void showProduct(CustomerProduct product) {
        this.customerProduct = product;
        this.productNameText.setText(product.getProductDescription());
        this.sizeDescText.setText(product.getSizeDescription());
        this.finMethodDescText.setText(product.getFinMethodDescription());
        if (product.isCounted()) {
            int orderChoice = LinenAssistantApp.loadDevicePreferences().getOrderChoice();
            if (orderChoice == 0) {
                this.quantityInput.setText(String.valueOf(product.getQuantity()));
            } else {
                this.quantityInput.setText(String.valueOf(Math.abs(product.getQuantity())));
            }
            if (product.isExtralessYN()) {
                if (product.getQuantity() < 0 && orderChoice != 0) {
                    this.lessRadio.setChecked(true);
                } else {
                    this.extraRadio.setChecked(true);
                }
            } else {
                this.thisQuantityRadio.setChecked(true);
            }
            // Selecting the text lets the next keystroke replace the old quantity.
            this.quantityInput.selectAll();
        } else {
            this.quantityInput.setText(null);
            int orderChoice = LinenAssistantApp.loadDevicePreferences().getOrderChoice();
            if (orderChoice == 2) {
                this.extraRadio.setChecked(true);
            } else {
                this.thisQuantityRadio.setChecked(true);
            }
        }
    }

    /**
     * The "position" extra is optional; without it the field keeps its current value.
     */
    private void readIntentExtras(Intent intent) {
        customerProduct = (CustomerProduct) intent
                .getSerializableExtra("cp");
        consumptionPoint = (ConsumptionPoint) intent
                .getSerializableExtra("ConsumptionPoint");
        if (intent.hasExtra("position")) {
            position = intent.getIntExtra("position", 0);
        }
        this.replenishmentSchedule = (ReplenishmentSchedule) intent
                .getSerializableExtra("replenishmentSchedule");
    }

    private void setListeners() {
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToPrevious();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // findNextIndex returns products.size() when nothing is left, so on the last entry
                // Next saves and closes instead of moving.
                if (findNextIndex() == products.size()) {
                    saveCount();
                    finish();
                } else {
                    moveToNext();
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save does nothing unless the "ScannedProduct" extra was true.
                if (scannedProduct) {
                    saveCount();
                    finish();
                }
            }
        });
        this.quantityInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done only acts while Next is enabled, but is reported as handled either way
                    // so the editor action is consumed.
                    if (nextButton.isEnabled()) {
                        // In scanned mode, or on the last entry, Done saves and closes rather than
                        // moving on.
                        if ((findNextIndex() == products.size()) || scannedProduct) {
                            saveCount();
                            finish();
                        } else {
                            moveToNext();
                        }
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Passes the product to the count screen with the same extras this screen reads, then finishes
     * this screen.
     */
    private void openCountProducts(CustomerProduct product) {
        Intent intent = new Intent(OrderProductsStockCountActivity.this, CountProductsStockCountActivity.class);
        intent.putExtra("cp", product);
        intent.putExtra("ConsumptionPoint", consumptionPoint);
        intent.putExtra("position", this.position);
        intent.putExtra("replenishmentSchedule", this.replenishmentSchedule);
        startActivity(intent);
        finish();
    }

    /**
     * Scanned mode shows only Save; list mode shows only Next and Previous. The buttons follow
     * whether the extra exists, so a false extra still switches them but leaves Save inert.
     */
    private void updateButtonVisibility(Intent intent) {
        if (intent.hasExtra("ScannedProduct")) {
            this.scannedProduct = ((Boolean) intent.getSerializableExtra("ScannedProduct"));
            this.saveButton.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.GONE);
            this.previousButton.setVisibility(View.GONE);
        } else {
            this.saveButton.setVisibility(View.GONE);
            this.nextButton.setVisibility(View.VISIBLE);
            this.previousButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves first so the entry on screen is stored for the old position. Without a next index the
     * position is kept. A product with ordering method 2 is shown here; any other method opens the
     * count screen.
     */
    private void moveToNext() {
        saveCount();
        if (findNextIndex() != products.size()) {
            position = findNextIndex();
        }
        if (products.get(position).getOrderingMethod() != 2) {
            openCountProducts(products.get(position));
        } else {
            showProduct(products.get(position));
            updateNavigationButtons();
        }
    }

    private void moveToPrevious() {
        saveCount();
        // -1 means no earlier product qualifies, so the position is kept.
        int index = findPreviousIndex();
        if (index != -1) {
            position = index;
        }
        if (products.get(position).getOrderingMethod() != 2) {
            openCountProducts(products.get(position));
        } else {
            showProduct(products.get(position));
            updateNavigationButtons();
        }
    }

    /**
     * Persists the on-screen entry for the current product. An unparsable field, including an
     * empty one, erases the day's count; otherwise the quantity goes onto the product and a type-2
     * transaction is created or updated.
     */
    private void saveCount() {
        CustomerProduct matchingProduct = products.get(position);
        Customer lastCustomer = LinenAssistantApp.getLastCustomer();
        // In scanned mode the intent's product is matched in the list by equals, so the list entry
        // is updated; without a match the entry at position is used.
        if (scannedProduct) {
            for (CustomerProduct p : products) {
                if (customerProduct.equals(p)) {
                    matchingProduct = p;
                    break;
                }
            }
        }
        long quantity;
        try {
            // Empty or non-numeric text throws here and falls into the erase branch below.
            quantity = Long.parseLong(quantityInput.getText().toString());
            // Less stores the entry as negative: typing 4 with Less checked gives -4. A value
            // typed as negative is kept as is.
            if (quantity > 0 && lessRadio.isChecked()) {
                quantity = -quantity;
            }
            // Flagged when Extra or Less is checked, and under order choice 0 regardless of the
            // radios.
            matchingProduct.setExtralessYN(extraRadio.isChecked() || lessRadio.isChecked()
                    || LinenAssistantApp.loadDevicePreferences().getOrderChoice() == 0);
        } catch (Exception e) {
            try {
                CountTransaction countTransaction = DatabaseHelper.getInstance().getCountTransactionDbManager()
                        .getCountTransactionForStockCount(lastCustomer, consumptionPoint,
                                CommonUtils.startOfDay(this.replenishmentSchedule.getSelectedDate().getTime()),
                                matchingProduct, 2);
                // A transaction with export status 1 is left untouched, as is the product.
                // Otherwise the row is deleted, the customer's transaction counter is stepped back
                // to undo the increment made on creation, and the product is reset to uncounted
                // with quantity 0.
                if (countTransaction != null && countTransaction.getExportStatus() != 1) {
                    DatabaseHelper.getInstance().getCountTransactionDbManager().delete(countTransaction);
                    Customer customer = LinenAssistantApp.getLastCustomer();
                    customer.setLastCountTransactionNo(customer.getLastCountTransactionNo() - 1);
                    DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
                    matchingProduct.setCounted(false);
                    matchingProduct.setCurrentlyCounted(false);
                    matchingProduct.setQuantity(0L);
                }
            } catch (SQLException e2) {
                AppLog.logError(logTag,"Error when trying to retrieve count transaction for erase", e2);
            }
            // Ends here; nothing below applies to an erased entry.
            return;
        }
        matchingProduct.setQuantity(quantity);
        matchingProduct.setCounted(true);
        matchingProduct.setCountTimestamp(System.currentTimeMillis());
        matchingProduct.setCurrentlyCounted(true);
        try {
            //look for an existing count transaction
            CountTransaction countTransaction = DatabaseHelper.getInstance().getCountTransactionDbManager()
                    .getCountTransactionForStockCount(lastCustomer, consumptionPoint,
                            CommonUtils.startOfDay(replenishmentSchedule.getSelectedDate().getTime()),
                            matchingProduct, 2);
            if ((lessRadio.isChecked()) && matchingProduct.getQuantity() > 0) {
                matchingProduct.setQuantity(-matchingProduct.getQuantity());
            }
            // A new transaction raises the customer's last transaction number by one; an existing
            // one is overwritten in place and the number stays as it is.
            if (countTransaction == null) {
                countTransaction = new CountTransaction();
                countTransaction.setCustomer(lastCustomer);
                countTransaction.setConsumptionPoint(consumptionPoint);
                countTransaction.setCustomerProductId(matchingProduct.getCustomerProductId());
                countTransaction.setEnteredQuantity(matchingProduct.getQuantity());
                countTransaction.setTransactionType((short) 2);
                countTransaction.setNormStockQty(matchingProduct.getNormStockQty());
                countTransaction.setStandardDelivQty(matchingProduct.getStandardDeliveryQty());
                // Under choice 2 with Extra checked this gives N; under choice 1 it is always Y.
                countTransaction.setOverruleStandardDelQty(((LinenAssistantApp.loadDevicePreferences().getOrderChoice() == 1) || this.thisQuantityRadio.isChecked()) ? "Y" : "N");
                countTransaction.setRequestedDelDate(CommonUtils.startOfDay(replenishmentSchedule.getSelectedDate().getTime()));
                countTransaction.setTransactionTimestamp(System.currentTimeMillis());
                lastCustomer.setLastCountTransactionNo(lastCustomer.getLastCountTransactionNo() + 1);
                DatabaseHelper.getInstance().getCountTransactionDbManager().create(countTransaction);
            } else {
                countTransaction.setCustomer(lastCustomer);
                countTransaction.setConsumptionPoint(consumptionPoint);
                countTransaction.setCustomerProductId(matchingProduct.getCustomerProductId());
                countTransaction.setEnteredQuantity(matchingProduct.getQuantity());
                countTransaction.setTransactionType((short) 2);
                countTransaction.setNormStockQty(matchingProduct.getNormStockQty());
                countTransaction.setStandardDelivQty(matchingProduct.getStandardDeliveryQty());
                countTransaction.setOverruleStandardDelQty((LinenAssistantApp.loadDevicePreferences().getOrderChoice() == 1 || this.thisQuantityRadio.isChecked()) ? "Y" : "N");
                countTransaction.setRequestedDelDate(CommonUtils.startOfDay(replenishmentSchedule.getSelectedDate().getTime()));
                countTransaction.setTransactionTimestamp(System.currentTimeMillis());
                DatabaseHelper.getInstance().getCountTransactionDbManager().update(countTransaction);
            }
            // Saved on both paths, which persists the raised counter when a transaction was
            // created.
            DatabaseHelper.getInstance().getCustomerDbManager().update(lastCustomer);
        } catch (SQLException e) {
            AppLog.logError("CountProductActivity", e.getMessage(), e);
        }
    }

    /**
     * Previous is disabled when no earlier entry qualifies; on the last entry Next is relabelled
     * Save, matching the save-and-finish branch of its listener.
     */
    private void updateNavigationButtons() {
        if (findPreviousIndex() == -1) {
            previousButton.setEnabled(false);
        } else {
            previousButton.setEnabled(true);
        }
        if (findNextIndex() == products.size()) {
            nextButton.setText(getResources().getString(R.string.save));
        } else {
            nextButton.setText(getResources().getString(R.string.btnNext));
        }
    }

    /**
     * Walks back from position, skipping products that are uniquely coded Y with an ordering
     * method other than 2, but only while multiread is on; with it off the result is just position
     * - 1. Returns -1 when none remains. Example: from 3, with product 2 skipped and product 1
     * eligible, gives 1.
     */
    private int findPreviousIndex() {
        int tempPosition = position;
        do {
            tempPosition--;
        } while (tempPosition > -1
                && products.get(tempPosition).isUniquelyCodedYN().equalsIgnoreCase("Y")
                && products.get(tempPosition).getOrderingMethod() != 2
                && LinenAssistantApp.loadDevicePreferences().isMultiread());
        return tempPosition;
    }

    /**
     * Forward mirror of findPreviousIndex; returns products.size() when no later product
     * qualifies, e.g. position 4 of 5 products gives 5.
     */
    private int findNextIndex() {
        int tempPosition = position;
        do {
            tempPosition++;
        } while (tempPosition < products.size()
                && products.get(tempPosition).isUniquelyCodedYN().equalsIgnoreCase("Y")
                && products.get(tempPosition).getOrderingMethod() != 2
                && LinenAssistantApp.loadDevicePreferences().isMultiread());
        return tempPosition;
    }

    private void setupQuantityInput() {
        quantityInput.addTextChangedListener(new TextWatcher() {
            // previous holds the text before each change so a rejected edit can be undone;
            // forceReject mutes the watcher while it rewrites the text itself.
            String previous = null;
            int errorType = 0;
            boolean forceReject = false;

            @Override
            public void afterTextChanged(Editable s) {
                if (!forceReject) {
                    if (errorType != 0) {
                        String errorMessage = getResources().getString(R.string.msgPleaseEnterACorrectNo);
                        if (errorType == 1) {
                            errorMessage =
                                    getResources().getString(R.string.msgPleaseEnterACorrectNo1);
                        }
                        if (errorType == 2) {
                            errorMessage =
                                    getResources().getString(R.string.msgPleaseEnterACorrectNo2);
                        }
                        ToastHelper.showCenteredToast(OrderProductsStockCountActivity.this, errorMessage);
                        forceReject = true;
                        s.clear();
                        s.append(previous);
                        forceReject = false;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                if (!forceReject) {
                    previous = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Classifies the new text as 0 accepted, 1 too long, 2 not allowed. Non-negative
                // values may have up to 4 characters (9999), negatives up to 5 including the sign
                // (-9999), and negatives are allowed only under order choice 0. Example: "12345"
                // gives 1; "-12" under choice 2 gives 2.
                if (!forceReject) {
                    try {
                        errorType = 0;
                        int enteredValue = Integer.parseInt(s.toString());
                        if (enteredValue < 0) {
                            if (s.toString().length() > 5) {
                                errorType = 1; //greater than 5 chars
                            }
                            if (LinenAssistantApp.loadDevicePreferences().getOrderChoice() != 0) {
                                errorType = 2; //negative number not allowed for this order choice
                            }
                        } else {
                            if (s.toString().length() > 4) {
                                errorType = 1; //greater than 4 chars
                            }
                        }
                    } catch (NumberFormatException e) {
                        if (!s.toString().equals("-") && !s.toString().equals("")) {
                            errorType = 2; //not a number and not a lone minus sign
                        }
                        if (s.toString().equals("-")) {
                            if (LinenAssistantApp.loadDevicePreferences().getOrderChoice() != 0) {
                                errorType = 2; //negative number not allowed for this order choice
                            }
                        }
                    }
                }
            }

        });
        // Choices 0 and 1 hide all three radios; 2 and 3 preselect Extra or This quantity, which
        // showProduct, run afterwards, may override.
        switch (LinenAssistantApp.loadDevicePreferences().getOrderChoice())
        {
            case 0:
            case 1:
                this.extraRadio.setVisibility(View.GONE);
                this.lessRadio.setVisibility(View.GONE);
                this.thisQuantityRadio.setVisibility(View.GONE);
                break;
            case 2:
                this.extraRadio.setChecked(true);
                break;
            case 3:
                this.thisQuantityRadio.setChecked(true);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_order_product_stock_count);
            bindViews();
            updateNavigationButtons();
            setupQuantityInput();
            showProduct(customerProduct);
            setListeners();
            Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());
        } catch (Exception e) {
            AppLog.logError(logTag, "Failed to start CountProductActivity", e);
        } finally {
            AppLog.logDebugException(logTag, "Started CountProductActivity", null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_count_products_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if ((findNextIndex() == products.size()) || scannedProduct) {
                saveCount();
                finish();
            } else {
                moveToNext();
            }
        }
        return handled ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_cancelCount:
                finish();
                break;
            case R.id.action_saveCount:
                saveCount();
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a physical keyboard the soft keyboard is kept visible for the quantity field.
        if (!LinenAssistantApp.loadDevicePreferences().isPhysicalKeyboard()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }

}
