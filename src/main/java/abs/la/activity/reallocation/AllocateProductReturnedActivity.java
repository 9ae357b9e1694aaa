/*
 * Lets the user step through the shared customer product list, one product at a time, and record a
 * returned quantity for each. Each quantity is stored as a type 7 count transaction from the
 * source consumption point to the destination one. Intent extras supply both consumption points,
 * the requested date and the starting position, while the product list itself comes from
 * LinenAssistantApp. Every move away from a product, and every save, first calls
 * saveCurrentQuantity for the entry at position, so the typed value is persisted before position
 * changes. On the last product the next button becomes a save button that persists the value and
 * closes the screen.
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

public class AllocateProductReturnedActivity extends Activity {

	/**
	 * Shared list from LinenAssistantApp.getCustomerProducts(); position indexes into it, and
	 * saving always targets products.get(position).
	 */
	private List<CustomerProduct> products;
	/**
	 * Product whose details are on screen, set from the intent extra at start and by showProduct
	 * afterwards; saving reads the list entry at position instead.
	 */
	private CustomerProduct customerProduct;
	/**
	 * Index into products, starting at the "position" extra or 0. goToNext and goToPrevious only
	 * change it when the neighbouring index exists, so it stays within 0..size-1.
	 */
	private int position;
	private TextView productNameText;
	private TextView sizeDescText;
	private EditText quantityInput;
	private Button nextButton;
	private Button previousButton;

	private ConsumptionPoint destConsumptionPoint;
	private ConsumptionPoint sourceConsumptionPoint;
	/**
	 * Epoch milliseconds from the "requestedDate" extra, defaulting to now; only new transactions
	 * get its start of day as the requested delivery date.
	 */
	private long requestedDate;

	private void initViews() {
		productNameText = (TextView) findViewById(R.id.productName);
		sizeDescText = (TextView) findViewById(R.id.sizeDesc);
		quantityInput = (EditText) findViewById(R.id.editNoProd);
		nextButton = (Button) findViewById(R.id.btnNext);
		previousButton = (Button) findViewById(R.id.btnPrevious);
	}

	/**
	 * Prefills the input with the product's quantity and selects it, so typing replaces the value
	 * instead of appending to it.
	 */
	private void showProduct(final CustomerProduct customerProduct) {
		this.customerProduct = customerProduct;

		productNameText.setText(customerProduct.getProductDescription());
		sizeDescText.setText(customerProduct.getSizeDescription());
		quantityInput.setText(String.valueOf(customerProduct.getQuantity()));
		quantityInput.selectAll();
	}

	/**
	 * A serializable extra that is absent leaves its field null, and getLongExtra and getIntExtra
	 * fall back to now and 0.
	 */
	private void loadIntentExtras() {
		Intent countProductIntent = getIntent();
		customerProduct = (CustomerProduct) countProductIntent
				.getSerializableExtra("customerProduct");
		destConsumptionPoint = (ConsumptionPoint) countProductIntent
				.getSerializableExtra("selectedDestConsumptionPoint");
		sourceConsumptionPoint = (ConsumptionPoint) countProductIntent
				.getSerializableExtra("selectedSourceConsumptionPoint");
		requestedDate = countProductIntent.getLongExtra("requestedDate",
				System.currentTimeMillis());
		position = countProductIntent.getIntExtra("position", 0);
	}

	private void setListeners() {
		previousButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToPrevious();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the last product this acts as save. For example, with 5 products at position
				// 4, nextIndex 5 equals size, so it persists and closes instead of advancing.
				if (nextIndex() == products.size()) {
					saveCurrentQuantity();
					finish();
				} else {
					goToNext();
				}
			}
		});

		// A hardware Enter on key down does the same as the next button while that button is
		// enabled. Returning false leaves the event unconsumed.
		quantityInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (nextButton.isEnabled()) {
							if (nextIndex() == products.size()) {
								saveCurrentQuantity();
								finish();
							} else {
								goToNext();
							}
						}
					}
				}
				return false;
			}
		});
		// The soft keyboard's Done action navigates the same way and is always consumed, even when
		// the button is disabled and nothing happens.
		quantityInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean eventConsumed = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (nextButton.isEnabled()) {
						if (nextIndex() == products.size()) {
							saveCurrentQuantity();
							finish();
						} else {
							goToNext();
						}
					}
					eventConsumed = true;
				}
				return eventConsumed;
			}
		});
	}

	/**
	 * Saves first so the typed value goes to the product it was entered for. With no next product
	 * the position stays and the same product is redisplayed.
	 */
	private void goToNext() {
		saveCurrentQuantity();
		if (nextIndex() != products.size()) {
			position = nextIndex();
		}
		showProduct(products.get(position));
		updateButtons();
	}

	/**
	 * At position 0 previousIndex is -1, so after saving the position stays and the first product
	 * is shown again.
	 */
	private void goToPrevious() {
		saveCurrentQuantity();
		if (previousIndex() != -1) {
			position = previousIndex();
		}
		showProduct(products.get(position));
		updateButtons();
	}

	/**
	 * Writes the input for products.get(position) into the one type 7 transaction found by
	 * customer, destination point and product, creating it if absent and otherwise overwriting it.
	 */
	private void saveCurrentQuantity() {
		CustomerProduct product = products.get(position);
		Customer customer = LinenAssistantApp.getLastCustomer();
		long quantity;
		try {
			// Any parse failure, such as an empty field or "3a", takes the removal branch; "12"
			// stores 12.
			quantity = Long.parseLong(quantityInput.getText().toString());
		} catch (Exception e) {
			// No valid quantity entered: remove the pending transaction for this product
			try {
				CountTransaction countTransaction = DatabaseHelper.getInstance()
						.getCountTransactionDbManager().getCountTransaction(customer,
								destConsumptionPoint, product, 7);
				// A transaction with export status 1 is left as it is, along with the product's
				// flags.
				if (countTransaction != null
						&& countTransaction.getExportStatus() != 1) {
					DatabaseHelper.getInstance().getCountTransactionDbManager().delete(countTransaction);

					// Once the row is deleted, the customer's stored last transaction number is
					// lowered by one and written back.
					Customer customerL = LinenAssistantApp.getLastCustomer();
					customerL.setLastCountTransactionNo(customerL
							.getLastCountTransactionNo() - 1);
					DatabaseHelper.getInstance().getCustomerDbManager().update(customerL);

					product.setCounted(false);
					product.setCurrentlyCounted(false);
					product.setQuantity(0);
				}
			} catch (SQLException e1) {
				AppLog.logError("AllocateProductReturnedActivity", "Error when trying to retrieve count transaction for erase", e1);
			}
			// Returns with nothing else written, so an unparsable entry never creates or updates a
			// transaction.
			return;
		}
		// The shared list entry is updated before the database write, so it holds the new quantity
		// and counted flags even if that write fails.
		product.setQuantity(quantity);
		product.setCounted(true);
		product.setCurrentlyCounted(true);
		try {
			CountTransaction countTransaction = DatabaseHelper.getInstance().getCountTransactionDbManager()
					.getCountTransaction(customer, destConsumptionPoint, product, 7);
			if (countTransaction == null) {
				countTransaction = new CountTransaction();
				countTransaction.setCustomer(customer);
				countTransaction.setConsumptionPoint(destConsumptionPoint);
				countTransaction.setCustomerProductId(product
						.getCustomerProductId());
				countTransaction
						.setFromConsPointId(sourceConsumptionPoint.getConsumptionPointId());
				countTransaction.setEnteredQuantity(product.getQuantity());
				countTransaction.setOverruleStandardDelQty("N");
				// Only a new transaction gets a requested delivery date; the update branch keeps
				// whatever date is already stored.
				countTransaction.setRequestedDelDate(CommonUtils.startOfDay(requestedDate));
				countTransaction
						.setTransactionType((short) 7);
				countTransaction
						.setTransactionTimestamp(System.currentTimeMillis());
				DatabaseHelper.getInstance().getCountTransactionDbManager().create(countTransaction);
			} else {
				countTransaction.setCustomer(customer);
				countTransaction.setConsumptionPoint(destConsumptionPoint);
				countTransaction.setCustomerProductId(product
						.getCustomerProductId());
				countTransaction
						.setFromConsPointId(sourceConsumptionPoint.getConsumptionPointId());
				countTransaction.setEnteredQuantity(product.getQuantity());
				countTransaction.setOverruleStandardDelQty("N");
				countTransaction
						.setTransactionType((short) 7);
				countTransaction
						.setTransactionTimestamp(System.currentTimeMillis());
				DatabaseHelper.getInstance().getCountTransactionDbManager().update(countTransaction);
			}
			// After either write, the customer's last transaction number is recomputed through the
			// transaction manager rather than incremented, then saved.
			customer.setLastCountTransactionNo(DatabaseHelper.getInstance().getCountTransactionDbManager()
					.getCountTransactionNo(customer, 0));
			DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
		} catch (SQLException e) {
			AppLog.logError("AllocateProductReturnedActivity", "", e);
		}
	}

	/**
	 * Previous is disabled only at position 0. Next is labelled save on the last product, for
	 * example at position 2 of 3.
	 */
	private void updateButtons() {
		if (previousIndex() == -1) {
			previousButton.setEnabled(false);
		} else {
			previousButton.setEnabled(true);
		}
		if (nextIndex() == products.size()) {
			nextButton
					.setText(getResources().getString(R.string.save));
		} else {
			nextButton
					.setText(getResources().getString(R.string.btnNext));
		}
	}

	private int previousIndex() {
		return position - 1;
	}

	private int nextIndex() {
		return position + 1;
	}

	/**
	 * Views are bound before the extras fill them, and products is loaded before updateButtons and
	 * the listeners compare against its size. Any exception is logged and the screen stays in
	 * whatever state it reached.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_allocate_product_returned_quantity);

			initViews();
			loadIntentExtras();

			productNameText.setText(customerProduct.getProductDescription());
			sizeDescText.setText(customerProduct.getSizeDescription());
			quantityInput.setText(String.valueOf(customerProduct.getQuantity()));
			products = LinenAssistantApp.getCustomerProducts();
			updateButtons();

			setListeners();

			// Installs CrashHandler for uncaught exceptions on the thread that runs onCreate.
			Thread.currentThread().setUncaughtExceptionHandler(
					new CrashHandler());
		} catch (Exception e) {
			AppLog.logError("AllocateProductReturnedActivity", "Failed to start AllocateProductReturnedActivity", e);
		} finally {
			AppLog.logDebugException("AllocateProductReturnedActivity", "Started AllocateProductReturnedActivity", null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_count_products_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Back closes without saving, with a slide-right transition. Enter performs the next-button
	 * navigation without the enabled check, then still passes to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (nextIndex() == products.size()) {
				saveCurrentQuantity();
				finish();
			} else {
				goToNext();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Cancel closes without saving the current input, but values already saved while navigating
	 * stay in the database.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_cancelCount:
			finish();
			break;
		case R.id.action_saveCount:
			saveCurrentQuantity();
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Without a physical keyboard the soft keyboard is kept visible for entering quantities.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!LinenAssistantApp.loadDevicePreferences().isPhysicalKeyboard()) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

}
