/*
 * Steps through the shared customer product list to record a stocked quantity for each product, as
 * a type 3 count transaction from the source to the destination consumption point, optionally tied
 * to a replenishment schedule. Navigation saves the current product first. It then shows the
 * target product in place or, when screenFor picks a different screen class for it, passes the
 * same extras and position to that screen and closes this one. Products not yet counted show an
 * empty field, and leaving a field empty deletes any pending transaction for that product.
 * takeQuantity and fillTransaction are protected hooks, so a subclass can change how the typed
 * number is stored and add data to the transaction before it is written.
 */
package abs.la.activity.reallocation;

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

public class AllocateProductStockedActivity extends Activity {

	/**
	 * Shared list from LinenAssistantApp.getCustomerProducts(), indexed by position; every save
	 * targets products.get(position).
	 */
	private List<CustomerProduct> products;
	/**
	 * Protected, like quantityInput, so a subclass can read the shown product and the input field.
	 */
	protected CustomerProduct customerProduct;
	/**
	 * Index into products, from the "position" extra or 0. It only moves when the neighbouring
	 * index exists, and it is handed on unchanged when another screen takes over.
	 */
	private int position;
	private TextView productNameText;
	private TextView sizeDescText;
	protected EditText quantityInput;
	private Button nextButton;
	private Button previousButton;

	private ConsumptionPoint destConsumptionPoint;
	private ConsumptionPoint sourceConsumptionPoint;
	/**
	 * Optional. When present, its selected date replaces requestedDate as the requested delivery
	 * date, and it is stored on the transaction.
	 */
	private ReplenishmentSchedule replenishmentSchedule;
	/**
	 * Epoch milliseconds from the "requestedDate" extra, defaulting to now; it is used only when
	 * there is no replenishment schedule.
	 */
	private long requestedDate;

	protected void initViews() {
		productNameText = (TextView) findViewById(R.id.productName);
		sizeDescText = (TextView) findViewById(R.id.sizeDesc);
		quantityInput = (EditText) findViewById(R.id.editNoProd);
		nextButton = (Button) findViewById(R.id.btnNext);
		previousButton = (Button) findViewById(R.id.btnPrevious);
	}

	/**
	 * Only counted products get their quantity shown and selected. Others get an empty field, so
	 * moving on without typing takes the removal path in saveCurrentQuantity.
	 */
	protected void showProduct(final CustomerProduct customerProduct) {
		this.customerProduct = customerProduct;

		productNameText.setText(customerProduct.getProductDescription());
		sizeDescText.setText(customerProduct.getSizeDescription());
		if (customerProduct.isCounted()) {
			quantityInput.setText(String.valueOf(customerProduct.getQuantity()));
			quantityInput.selectAll();
		} else
			quantityInput.setText(null);
	}

	private void loadIntentExtras() {
		Intent countProductIntent = getIntent();
		customerProduct = (CustomerProduct) countProductIntent
				.getSerializableExtra("customerProduct");
		destConsumptionPoint = (ConsumptionPoint) countProductIntent
				.getSerializableExtra("selectedDestConsumptionPoint");
		sourceConsumptionPoint = (ConsumptionPoint) countProductIntent
				.getSerializableExtra("selectedSourceConsumptionPoint");
		replenishmentSchedule = (ReplenishmentSchedule) countProductIntent
				.getSerializableExtra("replenishmentSchedule");
		requestedDate = countProductIntent.getLongExtra("requestedDate",
				System.currentTimeMillis());
		// Defaults to the first product when the extra is absent.
		position = countProductIntent.getIntExtra("position", 0);
	}

	/**
	 * The screen for a product: the PAR level screen when it has a standard delivery quantity.
	 */
	private Class<?> screenFor(CustomerProduct customerProduct) {
		// For example, a standard delivery quantity of 10 selects the PAR level class, and 0
		// selects this class.
		return customerProduct.getStandardDeliveryQty() != 0 ? AllocateProductPARLevelActivity.class : AllocateProductStockedActivity.class;
	}

	/**
	 * Opens the product's screen (the PAR level one here, the stocked one from the PAR level
	 * screen). Passes all extras under the same keys this activity reads, with the current
	 * position, then finishes so this screen does not stay underneath.
	 */
	private void openParLevelActivity(CustomerProduct customerProduct) {
		Intent parLevelIntent = new Intent(this, screenFor(customerProduct));
		parLevelIntent.putExtra("customerProduct", customerProduct);
		parLevelIntent.putExtra("selectedDestConsumptionPoint", destConsumptionPoint);
		parLevelIntent.putExtra("selectedSourceConsumptionPoint", sourceConsumptionPoint);
		parLevelIntent.putExtra("replenishmentSchedule", replenishmentSchedule);
		parLevelIntent.putExtra("requestedDate", requestedDate);
		parLevelIntent.putExtra("position", position);
		startActivity(parLevelIntent);
		finish();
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
				// On the last product, where nextIndex equals size (e.g. position 2 of 3), this
				// saves and closes instead of advancing.
				if (nextIndex() == products.size()) {
					saveCurrentQuantity();
					finish();
				} else {
					goToNext();
				}
			}
		});

		// A hardware Enter on key down acts like the next button while it is enabled; returning
		// false leaves the event unconsumed.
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
		// The Done action navigates the same way and is always consumed, even when the button is
		// disabled and nothing happens.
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
	 * Saves, advances if a next product exists, and then compares the target's screen with
	 * getClass(). Because getClass() is the runtime class, a subclass instance compares against
	 * its own class.
	 */
	private void goToNext() {
		saveCurrentQuantity();
		if (nextIndex() != products.size()) {
			position = nextIndex();
		}
		// Products with a standard delivery quantity are handled on the PAR level screen
		if (screenFor(products.get(position)) != getClass())
			openParLevelActivity(products.get(position));
		else {
			// Same screen class: the product is redisplayed here and the buttons relabelled. When
			// control passes to the other screen, that screen sets up its own buttons instead.
			showProduct(products.get(position));
			updateButtons();
		}
	}

	/**
	 * Mirrors goToNext. At position 0 the first product is saved and checked again, and it can
	 * still pass to the other screen if that product's screen differs.
	 */
	private void goToPrevious() {
		saveCurrentQuantity();
		if (previousIndex() != -1) {
			position = previousIndex();
		}
		if (screenFor(products.get(position)) != getClass())
			openParLevelActivity(products.get(position));
		else {
			showProduct(products.get(position));
			updateButtons();
		}
	}

	/**
	 * Same flow as the returned-goods screen but with transaction type 3, a requested date that
	 * may come from the schedule, and the two hooks applied before every write.
	 */
	private void saveCurrentQuantity() {
		CustomerProduct product = products.get(position);
		Customer customer = LinenAssistantApp.getLastCustomer();
		long quantity;
		try {
			// Any parse failure, such as the empty field shown for uncounted products or text like
			// "3a", takes the removal branch; "7" stores 7 through takeQuantity.
			quantity = Long.parseLong(quantityInput.getText().toString());
		} catch (Exception e) {
			// No valid quantity entered: remove the pending transaction for this product
			try {
				CountTransaction countTransaction = DatabaseHelper.getInstance()
						.getCountTransactionDbManager().getCountTransaction(customer,
								destConsumptionPoint, product, 3);
				// A transaction with export status 1 is neither deleted nor does it reset the
				// product.
				if (countTransaction != null
						&& countTransaction.getExportStatus() != 1) {
					DatabaseHelper.getInstance().getCountTransactionDbManager().delete(countTransaction);

					// After the row is deleted, the customer's stored last transaction number is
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
				AppLog.logError("AllocateProductStockedActivity", "Error when trying to retrieve count transaction for erase", e1);
			}
			// Returns without writing, so an empty or unparsable entry never creates a
			// transaction.
			return;
		}
		// takeQuantity decides what the product stores, and enteredQuantity below reads the value
		// back from the product, so an override changes both.
		takeQuantity(product, quantity);
		product.setCounted(true);
		product.setCurrentlyCounted(true);
		try {
			CountTransaction countTransaction = DatabaseHelper.getInstance().getCountTransactionDbManager()
					.getCountTransaction(customer, destConsumptionPoint, product, 3);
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
				// The schedule's selected date takes priority over requestedDate, and
				// CommonUtils.startOfDay is applied to whichever time is chosen.
				if (replenishmentSchedule != null)
					countTransaction.setRequestedDelDate(CommonUtils.startOfDay(
							replenishmentSchedule.getSelectedDate().getTime()));
				else countTransaction.setRequestedDelDate(CommonUtils.startOfDay(requestedDate));
				countTransaction
						.setTransactionType((short) 3);
				countTransaction
						.setTransactionTimestamp(System.currentTimeMillis());
				countTransaction.setReplenishmentSchedule(replenishmentSchedule);
				// fillTransaction runs last, so whatever it sets is part of the same insert.
				fillTransaction(countTransaction, product);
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
				// Unlike the returned-goods screen, an existing transaction also gets its
				// requested date and schedule refreshed here.
				if (replenishmentSchedule != null)
					countTransaction.setRequestedDelDate(CommonUtils.startOfDay(
							replenishmentSchedule.getSelectedDate().getTime()));
				else countTransaction.setRequestedDelDate(CommonUtils.startOfDay(requestedDate));
				countTransaction
						.setTransactionType((short) 3);
				countTransaction
						.setTransactionTimestamp(System.currentTimeMillis());
				countTransaction.setReplenishmentSchedule(replenishmentSchedule);
				// The hook runs before the update too, so overridden fields are refreshed on every
				// save.
				fillTransaction(countTransaction, product);
				DatabaseHelper.getInstance().getCountTransactionDbManager().update(countTransaction);
			}
			// The customer's last transaction number is recomputed through the transaction manager
			// after either write and then saved.
			customer.setLastCountTransactionNo(DatabaseHelper.getInstance().getCountTransactionDbManager()
					.getCountTransactionNo(customer, 0));
			DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
		} catch (SQLException e) {
			AppLog.logError("AllocateProductStockedActivity", "", e);
		}
	}

	/**
	 * The typed quantity is the quantity stocked.
	 */
	protected void takeQuantity(CustomerProduct product, long quantity) {
		product.setQuantity(quantity);
	}

	/**
	 * Hook for the PAR level screen, which stores more of the product; nothing more here.
	 */
	protected void fillTransaction(CountTransaction countTransaction, CustomerProduct product) {
	}

	/**
	 * Previous is disabled only at position 0. Next reads save on the last product, for example at
	 * position 4 of 5.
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
	 * the listeners use its size. For an uncounted product the field keeps its layout value and
	 * nothing is selected. Any exception is logged and the screen stays as far as it got.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_allocate_product_stocked);

			initViews();
			loadIntentExtras();

			productNameText.setText(customerProduct.getProductDescription());
			sizeDescText.setText(customerProduct.getSizeDescription());
			if (customerProduct.isCounted())
				quantityInput.setText(String.valueOf(customerProduct.getQuantity()));
			products = LinenAssistantApp.getCustomerProducts();
			updateButtons();

			setListeners();

			// Installs CrashHandler for uncaught exceptions on the thread that runs onCreate.
			Thread.currentThread().setUncaughtExceptionHandler(
					new CrashHandler());
		} catch (Exception e) {
			AppLog.logError("AllocateProductStockedActivity", "Failed to start CountProductActivity", e);
		} finally {
			AppLog.logDebugException("AllocateProductStockedActivity", "Started CountProductActivity", null);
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
	 * Cancel closes without saving the current input; values saved earlier while navigating
	 * remain.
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
