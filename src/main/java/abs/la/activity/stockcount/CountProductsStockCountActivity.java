/*
 * Runs the per-product stock count screen: the user types an on-hand quantity for one customer
 * product at a time. Each entry is stored as a type 2 count transaction for the current customer,
 * consumption point and the start of the replenishment schedule's selected day. The starting
 * product, consumption point, list position and schedule come from intent extras, while the
 * product list, last customer and settings come from LinenAssistantApp. Moving to the next or
 * previous product saves the current entry first and skips products that the multiread setting
 * leaves out. Products with ordering method 2 are handed to OrderProductsStockCountActivity, and a
 * text watcher checks the quantity as it is typed and keeps the order quantity (norm level minus
 * count) on screen.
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.sql.SQLException;
import java.util.List;

import unnamed.CrashHandler;
import unnamed.AppLog;
import unnamed.ToastHelper;
import unnamed.CommonUtils;

public class CountProductsStockCountActivity extends Activity {
	public static final String TAG = CountProductsStockCountActivity.class.getName();

	private TextView productNameView;
	private TextView sizeDescView;
	private TextView finMethodDescView;
	private EditText stockQuantityInput;
	private TextView normLevelLabel;
	private TextView normLevelValueView;
	private TextView orderLabel;
	private TextView orderValueView;
	private View dividerView;

	/**
	 * Product currently on screen; showProduct replaces it on each move, and in scanned mode
	 * saveCount uses it to find the list entry to update.
	 */
	private CustomerProduct customerProduct;

	/**
	 * Shared product list from LinenAssistantApp; position indexes into it, and findNextIndex and
	 * findPreviousIndex return its size or -1 when no countable product lies in that direction.
	 */
	private List<CustomerProduct> customerProducts;
	/**
	 * Index of the shown product in customerProducts; it stays 0 when the intent carries no
	 * position extra.
	 */
	private int position;
	private ConsumptionPoint consumptionPoint;
	private ReplenishmentSchedule replenishmentSchedule;
	private Button nextButton;
	private Button previousButton;
	private Button saveButton;
	/**
	 * True only when the ScannedProduct extra is present and true; the screen then counts one
	 * product and finishes on save instead of stepping through the list.
	 */
	private boolean scannedProduct;

	/**
	 * Extras are read before configureButtons and the product labels, since both depend on them;
	 * customerProducts is loaded last, after the steps here that do not need it.
	 */
	private void initViews() {
		productNameView = (TextView) findViewById(R.id.productName);
		sizeDescView = (TextView) findViewById(R.id.sizeDesc);
		finMethodDescView = (TextView) findViewById(R.id.finMethodDesc);
		stockQuantityInput = (EditText) findViewById(R.id.editNoProdOnStock);
		normLevelValueView = (TextView) findViewById(R.id.txtNormLevelValue);
		orderValueView = (TextView) findViewById(R.id.txtOrderValue);
		normLevelLabel = (TextView) findViewById(R.id.txtNormLevel);
		orderLabel = (TextView) findViewById(R.id.txtOrder);
		nextButton = (Button) findViewById(R.id.btnNext);
		previousButton = (Button) findViewById(R.id.btnPrevious);
		saveButton = (Button) findViewById(R.id.btnSave);
		dividerView = findViewById(R.id.divider1);
		Intent intent = getIntent();
		readIntentExtras(intent);
		configureButtons(intent);
		productNameView.setText(customerProduct.getProductDescription());
		sizeDescView.setText(customerProduct.getSizeDescription());
		finMethodDescView.setText(customerProduct.getFinMethodDescription());
		customerProducts = LinenAssistantApp.getCustomerProducts();
	}

	/**
	 * Order quantity is norm stock minus counted stock and can go negative, e.g. norm 10 and count
	 * 12 show -2.
	 */
	private void showOrderQuantity(int countedQuantity) {
		orderValueView.setText(String.valueOf(customerProduct.getNormStockQty() - countedQuantity));
	}

	private void showProduct(CustomerProduct cp) {
		customerProduct = cp;
		productNameView.setText(cp.getProductDescription());
		sizeDescView.setText(cp.getSizeDescription());
		finMethodDescView.setText(cp.getFinMethodDescription());
		// Reset first; setting the input text below fires the quantity watcher, which recomputes
		// or blanks the order value.
		orderValueView.setText(String.valueOf(0));
		if (cp.isCounted()) {
			// A counted product gets its stored quantity back, so stepping back and forth keeps
			// earlier entries visible.
			stockQuantityInput.setText(String.valueOf(cp.getQuantity()));
			orderValueView.setText(String.valueOf(cp.getNormStockQty() - cp.getQuantity()));
		} else {
			// Clearing the input makes the watcher blank the order value, since empty text does
			// not parse.
			stockQuantityInput.setText(null);
		}

		normLevelValueView.setText(String.valueOf(cp.getNormStockQty()));

	}

	/**
	 * cp is required, because initViews reads its descriptions right after this call.
	 */
	private void readIntentExtras(Intent intent) {
		customerProduct = (CustomerProduct) intent.getSerializableExtra("cp");
		consumptionPoint = (ConsumptionPoint) intent.getSerializableExtra("ConsumptionPoint");
		if (intent.hasExtra("position")) {
			position = intent.getIntExtra("position", 0);
		}
		replenishmentSchedule = (ReplenishmentSchedule) intent.getSerializableExtra("replenishmentSchedule");

	}

	private void setListeners() {
		previousButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				moveToPrevious();
			}
		});
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// No countable product follows, so the Next button (labelled save by
				// updateButtons) stores the entry and closes the screen.
				if (findNextIndex() == customerProducts.size()) {
					saveCount();
					finish();
				} else {
					moveToNext();
				}
			}
		});
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save only stores the entry and closes when scannedProduct is true.
				if (scannedProduct) {

					saveCount();
					finish();
				}
			}
		});

		stockQuantityInput.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Only the Done action is consumed; other editor actions return false so the
				// default handling runs.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					if (nextButton.isEnabled()) {
						// Scanned mode finishes after one product; otherwise the last countable
						// product finishes and any other moves on.
						if (findNextIndex() == customerProducts.size() || scannedProduct) {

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {

			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_count_product_stock_count);
			// Order matters: initViews loads the extras and product list that updateButtons and
			// showProduct read, and the watcher is attached before showProduct so filling the
			// input updates the order value.
			initViews();
			setupQuantityInput();
			updateButtons();
			showProduct(customerProduct);
			setListeners();
			// The crash handler is installed only after every setup step above has returned; an
			// earlier exception is logged and skips it.
			Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());
		} catch (Exception e) {
			AppLog.logError(TAG, "Failed to start CountProductActivity", e);

		} finally {
			// Runs even when startup throws, so the start message is logged in both cases.
			AppLog.logDebugException(TAG, "Started CountProductActivity", null);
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
		// Handle the back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes without saving the current entry, using a slide-out animation.
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			return true;
		}

		// Enter saves or moves like Done, but the event is still passed to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (findNextIndex() == customerProducts.size() || scannedProduct) {

				saveCount();
				finish();

			} else {
				moveToNext();

			}
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Cancel closes without saving the shown entry; entries saved by earlier moves remain
			// stored.
			case R.id.action_cancelCount:
				finish();
				return true;
			case R.id.action_saveCount:
				saveCount();
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Passes the same context extras on with the new product and position, then finishes this
	 * screen so the order screen takes its place.
	 */
	private void openOrderProducts(CustomerProduct cp) {
		Intent intent = new Intent(this, OrderProductsStockCountActivity.class);
		intent.putExtra("cp", cp);
		intent.putExtra("ConsumptionPoint", consumptionPoint);
		intent.putExtra("position", position);
		intent.putExtra("replenishmentSchedule", replenishmentSchedule);
		startActivity(intent);
		finish();
	}

	private void configureButtons(Intent intent) {
		// The extra's presence alone switches to single-product mode; its boolean value is what
		// saveCount and the listeners check.
		if (intent.hasExtra("ScannedProduct")) {
			scannedProduct = (Boolean) intent.getSerializableExtra("ScannedProduct");
			saveButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.GONE);
			previousButton.setVisibility(View.GONE);
		} else {
			saveButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.VISIBLE);
			previousButton.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Saves the current entry before moving, so a typed quantity is stored when stepping forward.
	 */
	private void moveToNext() {
		saveCount();

		// At the end of the list position stays put and the same product is handled again.
		if (findNextIndex() != customerProducts.size()) {
			position = findNextIndex();
		}
		// products with ordering method 2 are handled by the order products screen
		if (customerProducts.get(position).getOrderingMethod() == 2) {

			openOrderProducts(customerProducts.get(position));
		} else {
			showProduct(customerProducts.get(position));
			updateButtons();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Without a physical keyboard the soft keyboard is forced open so quantities can be typed
		// straight away.
		if (!LinenAssistantApp.getSettings().isPhysicalKeyboard()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	private void moveToPrevious() {
		saveCount();
		// -1 means no earlier countable product; position then stays unchanged.
		int previous = findPreviousIndex();
		if (previous != -1) {
			position = previous;
		}

		// As in moveToNext, a product with ordering method 2 opens the order screen instead of
		// being shown here.
		if (customerProducts.get(position).getOrderingMethod() == 2) {
			openOrderProducts(customerProducts.get(position));
		} else {
			showProduct(customerProducts.get(position));
			updateButtons();
		}

	}

	private void saveCount() {
		// In list mode the entry at position is the one updated.
		CustomerProduct storedCp = customerProducts.get(position);
		Customer customer = LinenAssistantApp.getLastCustomer();

		CountTransaction countTransaction;
		// In scanned mode the list entry equal to the shown product is updated instead; if none
		// matches, the entry at position is used.
		if (scannedProduct) {
			for (CustomerProduct customerProduct : customerProducts) {
				if (this.customerProduct.equals(customerProduct)) {
					storedCp = customerProduct;
					break;
				}
			}
		}

		// empty or non-numeric input erases the stored count
		boolean validQuantity;
		long quantity = 0;
		// Long.parseLong rejects empty text, a lone minus and any non-digit text, and all of those
		// take the erase branch.
		try {
			quantity = Long.parseLong(stockQuantityInput.getText().toString());
			validQuantity = true;
		} catch (Exception e) {
			validQuantity = false;
		}

		if (validQuantity) {

			// The list entry is marked counted with the current time, so showProduct can restore
			// the quantity later.
			storedCp.setQuantity(quantity);
			storedCp.setCounted(true);
			storedCp.setCountTimestamp(System.currentTimeMillis());
			storedCp.setCurrentlyCounted(true);
			try {
				// Looks up an existing type 2 transaction for this customer, consumption point,
				// product and the start of the selected day, so repeated saves update one row
				// instead of adding another.
				countTransaction = DatabaseHelper	.getInstance().getCountTransactionDbManager()
													.getCountTransactionForStockCount(customer, consumptionPoint,
																						CommonUtils.startOfDay(replenishmentSchedule
																								.getSelectedDate()
																								.getTime()), storedCp,
																						2);
				// New and existing transactions get the same fields; only create versus update
				// differs.
				if (null == countTransaction) {
					countTransaction = new CountTransaction();
					countTransaction.setCustomer(customer);
					countTransaction.setConsumptionPoint(consumptionPoint);
					countTransaction.setCustomerProductId(storedCp.getCustomerProductId());
					countTransaction.setEnteredQuantity(storedCp.getQuantity());
					countTransaction.setTransactionType((short) 2);
					countTransaction.setNormStockQty(storedCp.getNormStockQty());
					countTransaction.setStandardDelivQty(storedCp.getStandardDeliveryQty());
					countTransaction.setOverruleStandardDelQty("-");
					countTransaction.setRequestedDelDate(CommonUtils.startOfDay(replenishmentSchedule.getSelectedDate()
							.getTime()));
					countTransaction.setTransactionTimestamp(System.currentTimeMillis());
					DatabaseHelper.getInstance().getCountTransactionDbManager().create(countTransaction);
				} else {
					countTransaction.setCustomer(customer);
					countTransaction.setConsumptionPoint(consumptionPoint);
					countTransaction.setCustomerProductId(storedCp.getCustomerProductId());
					countTransaction.setEnteredQuantity(storedCp.getQuantity());
					countTransaction.setTransactionType((short) 2);
					countTransaction.setNormStockQty(storedCp.getNormStockQty());
					countTransaction.setStandardDelivQty(storedCp.getStandardDeliveryQty());
					countTransaction.setOverruleStandardDelQty("-");
					countTransaction.setRequestedDelDate(CommonUtils.startOfDay(replenishmentSchedule.getSelectedDate()
							.getTime()));
					countTransaction.setTransactionTimestamp(System.currentTimeMillis());
					DatabaseHelper.getInstance().getCountTransactionDbManager().update(countTransaction);
				}

				// The customer's last transaction number is refreshed from the database after each
				// save and then persisted.
				customer.setLastCountTransactionNo(DatabaseHelper.getInstance().getCountTransactionDbManager()
																		.getCountTransactionNo(customer, 0));
				DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
			} catch (SQLException e) {
				// Database errors are logged and swallowed; the list entry keeps the new quantity
				// even if the transaction was not stored.
				AppLog.logError("CountProductActivity", "", e);
			}

		} else {
			try {
				countTransaction = DatabaseHelper	.getInstance().getCountTransactionDbManager()
													.getCountTransactionForStockCount(customer, consumptionPoint,
																						CommonUtils.startOfDay(replenishmentSchedule
																								.getSelectedDate()
																								.getTime()), storedCp,
																						2);
				// With no stored transaction there is nothing to erase, and the list entry is left
				// unchanged.
				if (null != countTransaction) {
					// already exported transactions are kept
					if (countTransaction.getExportStatus() != 1) {
						DatabaseHelper.getInstance().getCountTransactionDbManager().delete(countTransaction);
						Customer c = LinenAssistantApp.getLastCustomer();
						// The customer's transaction number drops by one for the deleted row, and
						// the product returns to uncounted with quantity 0.
						c.setLastCountTransactionNo(c.getLastCountTransactionNo() - 1);
						DatabaseHelper.getInstance().getCustomerDbManager().update(c);
						storedCp.setCounted(false);
						storedCp.setCurrentlyCounted(false);
						storedCp.setQuantity(0L);
					}
				}
			} catch (SQLException e) {
				AppLog.logError(TAG, "Error when trying to retrieve count transaction for erase", e);
			}

		}

	}

	/**
	 * Previous is disabled when no countable product lies before position, and Next is relabelled
	 * save when none lies after it.
	 */
	private void updateButtons() {

		if (findPreviousIndex() == -1) {
			previousButton.setEnabled(false);
		} else {
			previousButton.setEnabled(true);
		}
		if (findNextIndex() == customerProducts.size()) {
			nextButton.setText(getResources().getString(R.string.save));
		} else {
			nextButton.setText(getResources().getString(R.string.btnNext));
		}

	}

	/**
	 * Steps back from position, skipping products that are uniquely coded Y and not ordering
	 * method 2 while multiread is on; e.g. from position 3 with entries 2 and 1 skippable the
	 * result is 0, or -1 if entry 0 is skippable too.
	 */
	private int findPreviousIndex() {
		int i = position;
		while (--i > -1	&& customerProducts.get(i).isUniquelyCodedYN().equalsIgnoreCase("Y")
				&& customerProducts.get(i).getOrderingMethod() != 2
				&& LinenAssistantApp.getSettings().isMultiread()) {
		}
		return i;
	}

	/**
	 * Same walk forward; it returns customerProducts.size() when position is last or every later
	 * product is skipped.
	 */
	private int findNextIndex() {
		int i = position;
		while (++i < customerProducts.size() && customerProducts.get(i).isUniquelyCodedYN().equalsIgnoreCase("Y")
				&& customerProducts.get(i).getOrderingMethod() != 2
				&& LinenAssistantApp.getSettings().isMultiread()) {
		}
		return i;
	}

	/**
	 * Attaches a watcher that rejects bad input by restoring the previous text, then shows or
	 * hides the norm and order views according to the settings.
	 */
	private void setupQuantityInput() {
		stockQuantityInput.addTextChangedListener(new TextWatcher() {

			// previousValue holds the text before each edit, restoreState the verdict from
			// onTextChanged (0 valid, 1 too long, 2 not allowed), and restoring marks edits the
			// watcher makes itself.
			String previousValue = null;
			int restoreState = 0;
			boolean restoring = false;

			@Override
			public void afterTextChanged(Editable s) {

				// Skipped while restoring, since the clear and append below re-enter this watcher.
				if (!restoring) {
					if (0 != restoreState) {

						String message = null;
						if (1 == restoreState) {
							message = getResources().getString(R.string.msgPleaseEnterACorrectNo1);
						}
						if (2 == restoreState) {
							message = getResources().getString(R.string.msgPleaseEnterACorrectNo2);
						}
						ToastHelper.showCenteredToast(CountProductsStockCountActivity.this, message);
						restoring = true;
						// Replacing the text with the value saved in beforeTextChanged undoes the
						// rejected keystroke.
						s.clear();
						s.append(previousValue);
						restoring = false;
					} else {
						try {
							// Valid text updates the order quantity; empty text or a lone minus
							// fails to parse and blanks it.
							int newValue = Integer.parseInt(s.toString());

							showOrderQuantity(newValue);
						} catch (NumberFormatException nfe) {
							AppLog.logDebugException(TAG, "", null);
							orderValueView.setText("");

						}
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				if (!restoring) {

					// Captured before each user edit so afterTextChanged can roll back to it.
					previousValue = s.toString();
				}

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (!restoring) {
					try {
						// Each edit starts as valid and the checks below can downgrade it;
						// afterTextChanged acts on the final value.
						restoreState = 0;
						if (Integer.parseInt(s.toString()) < 0) { // checking negative value
							// The length includes the minus sign, so both signs allow four digits:
							// -1234 passes while -12345 (length 6) is rejected, as is 12345
							// (length 5).
							if (s.toString().length() > 5) {
								restoreState = 1;
							}
							// A disallowed negative sets 2 after the length check, so its message
							// wins over the too-long one.
							if (!LinenAssistantApp.getLastCustomer().isAllowNegStockCountYN()) {
								restoreState = 2;

							}

						} else { // checking positive value
							if (s.toString().length() > 4) {
								restoreState = 1;
							}
						}
					} catch (NumberFormatException nfe) {// if not numeric case

						// Any other unparsable text, such as letters or a number too large for
						// int, is rejected; empty text stays valid so the field can be cleared.
						if (!s.toString().equals("-") && !s.toString().equals("")) {
							restoreState = 2;
						}

						// A lone minus starts a negative number and is allowed only when the
						// customer accepts negative counts.
						if (s.toString().equals("-") && !LinenAssistantApp.getLastCustomer().isAllowNegStockCountYN()) {
							restoreState = 2;

						}

					}
				}
			}

		});

		// Norm level, order quantity, their labels and the divider are shown or hidden together by
		// the show norm stock level setting.
		if (LinenAssistantApp.getSettings().isShowNormStockLevel()) {

			normLevelValueView.setVisibility(View.VISIBLE);
			orderValueView.setVisibility(View.VISIBLE);
			normLevelLabel.setVisibility(View.VISIBLE);
			orderLabel.setVisibility(View.VISIBLE);
			dividerView.setVisibility(View.VISIBLE);
		} else {
			normLevelValueView.setVisibility(View.GONE);
			orderValueView.setVisibility(View.GONE);
			normLevelLabel.setVisibility(View.GONE);
			orderLabel.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);

		}
	}
}
