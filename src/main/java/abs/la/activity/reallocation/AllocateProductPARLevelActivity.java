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

/**
 * PAR level counterpart of AllocateProductStockedActivity, for products with a standard delivery
 * quantity (the PAR level of the day). The user enters the quantity counted at the destination;
 * the quantity stocked is the PAR level less that count. Both are stored in a type 3 count
 * transaction from the source to the destination consumption point, the count as normStockQty
 * and the stocked quantity as enteredQuantity, which the allocation product queries read back as
 * countedqty and stockedqty. Navigation hands products without a standard delivery quantity back
 * to the stocked screen.
 */
public class AllocateProductPARLevelActivity extends Activity {

	private List<CustomerProduct> products;
	private CustomerProduct customerProduct;
	private int position;
	private TextView productNameText;
	private TextView sizeDescText;
	private TextView parLevelText;
	private EditText quantityInput;
	private Button nextButton;
	private Button previousButton;

	private ConsumptionPoint destConsumptionPoint;
	private ConsumptionPoint sourceConsumptionPoint;
	private ReplenishmentSchedule replenishmentSchedule;
	private long requestedDate;

	private void initViews() {
		productNameText = (TextView) findViewById(R.id.productName);
		sizeDescText = (TextView) findViewById(R.id.sizeDesc);
		parLevelText = (TextView) findViewById(R.id.txtParLevelValue);
		quantityInput = (EditText) findViewById(R.id.editNoProd);
		nextButton = (Button) findViewById(R.id.btnNext);
		previousButton = (Button) findViewById(R.id.btnPrevious);
	}

	private void showProduct(final CustomerProduct customerProduct) {
		this.customerProduct = customerProduct;

		productNameText.setText(customerProduct.getProductDescription());
		sizeDescText.setText(customerProduct.getSizeDescription());
		parLevelText.setText(String.valueOf(customerProduct.getStandardDeliveryQty()));
		if (customerProduct.isCounted()) {
			quantityInput.setText(String.valueOf(customerProduct.getNormStockQty()));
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
		position = countProductIntent.getIntExtra("position", 0);
	}

	/**
	 * Same extras as AllocateProductStockedActivity.openParLevelActivity, the other way round.
	 */
	private void openStockedActivity(CustomerProduct customerProduct) {
		Intent stockedIntent = new Intent(this, AllocateProductStockedActivity.class);
		stockedIntent.putExtra("customerProduct", customerProduct);
		stockedIntent.putExtra("selectedDestConsumptionPoint", destConsumptionPoint);
		stockedIntent.putExtra("selectedSourceConsumptionPoint", sourceConsumptionPoint);
		stockedIntent.putExtra("replenishmentSchedule", replenishmentSchedule);
		stockedIntent.putExtra("requestedDate", requestedDate);
		stockedIntent.putExtra("position", position);
		startActivity(stockedIntent);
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
				if (nextIndex() == products.size()) {
					saveCurrentQuantity();
					finish();
				} else {
					goToNext();
				}
			}
		});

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

	private void goToNext() {
		saveCurrentQuantity();
		if (nextIndex() != products.size()) {
			position = nextIndex();
		}
		// Products without a standard delivery quantity are handled on the stocked screen
		if (products.get(position).getStandardDeliveryQty() == 0)
			openStockedActivity(products.get(position));
		else {
			showProduct(products.get(position));
			updateButtons();
		}
	}

	private void goToPrevious() {
		saveCurrentQuantity();
		if (previousIndex() != -1) {
			position = previousIndex();
		}
		if (products.get(position).getStandardDeliveryQty() == 0)
			openStockedActivity(products.get(position));
		else {
			showProduct(products.get(position));
			updateButtons();
		}
	}

	/**
	 * Stores the counted quantity typed for the product at position, and the PAR level less that
	 * count as the stocked quantity. Text that is not a number erases the pending transaction, as
	 * on the stocked screen.
	 */
	private void saveCurrentQuantity() {
		CustomerProduct product = products.get(position);
		Customer customer = LinenAssistantApp.getLastCustomer();
		int countedQuantity;
		try {
			countedQuantity = Integer.parseInt(quantityInput.getText().toString());
		} catch (Exception e) {
			// No valid quantity entered: remove the pending transaction for this product
			try {
				CountTransaction countTransaction = DatabaseHelper.getInstance()
						.getCountTransactionDbManager().getCountTransaction(customer,
								destConsumptionPoint, product, 3);
				if (countTransaction != null
						&& countTransaction.getExportStatus() != 1) {
					DatabaseHelper.getInstance().getCountTransactionDbManager().delete(countTransaction);

					Customer customerL = LinenAssistantApp.getLastCustomer();
					customerL.setLastCountTransactionNo(customerL
							.getLastCountTransactionNo() - 1);
					DatabaseHelper.getInstance().getCustomerDbManager().update(customerL);

					product.setCounted(false);
					product.setCurrentlyCounted(false);
					product.setQuantity(0);
					product.setNormStockQty(0);
				}
			} catch (SQLException e1) {
				AppLog.logError("AllocateProductPARLevelActivity", "Error when trying to retrieve count transaction for erase", e1);
			}
			return;
		}
		product.setNormStockQty(countedQuantity);
		product.setQuantity(product.getStandardDeliveryQty() - countedQuantity);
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
				countTransaction.setNormStockQty(product.getNormStockQty());
				countTransaction.setStandardDelivQty(product.getStandardDeliveryQty());
				countTransaction.setOverruleStandardDelQty("N");
				if (replenishmentSchedule != null)
					countTransaction.setRequestedDelDate(CommonUtils.startOfDay(
							replenishmentSchedule.getSelectedDate().getTime()));
				else countTransaction.setRequestedDelDate(CommonUtils.startOfDay(requestedDate));
				countTransaction
						.setTransactionType((short) 3);
				countTransaction
						.setTransactionTimestamp(System.currentTimeMillis());
				countTransaction.setReplenishmentSchedule(replenishmentSchedule);
				DatabaseHelper.getInstance().getCountTransactionDbManager().create(countTransaction);
			} else {
				countTransaction.setCustomer(customer);
				countTransaction.setConsumptionPoint(destConsumptionPoint);
				countTransaction.setCustomerProductId(product
						.getCustomerProductId());
				countTransaction
						.setFromConsPointId(sourceConsumptionPoint.getConsumptionPointId());
				countTransaction.setEnteredQuantity(product.getQuantity());
				countTransaction.setNormStockQty(product.getNormStockQty());
				countTransaction.setStandardDelivQty(product.getStandardDeliveryQty());
				countTransaction.setOverruleStandardDelQty("N");
				if (replenishmentSchedule != null)
					countTransaction.setRequestedDelDate(CommonUtils.startOfDay(
							replenishmentSchedule.getSelectedDate().getTime()));
				else countTransaction.setRequestedDelDate(CommonUtils.startOfDay(requestedDate));
				countTransaction
						.setTransactionType((short) 3);
				countTransaction
						.setTransactionTimestamp(System.currentTimeMillis());
				countTransaction.setReplenishmentSchedule(replenishmentSchedule);
				DatabaseHelper.getInstance().getCountTransactionDbManager().update(countTransaction);
			}
			customer.setLastCountTransactionNo(DatabaseHelper.getInstance().getCountTransactionDbManager()
					.getCountTransactionNo(customer, 0));
			DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
		} catch (SQLException e) {
			AppLog.logError("AllocateProductPARLevelActivity", "", e);
		}
	}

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_allocate_product_par_level);

			initViews();
			loadIntentExtras();

			showProduct(customerProduct);
			products = LinenAssistantApp.getCustomerProducts();
			updateButtons();

			setListeners();

			Thread.currentThread().setUncaughtExceptionHandler(
					new CrashHandler());
		} catch (Exception e) {
			AppLog.logError("AllocateProductPARLevelActivity", "Failed to start AllocateProductPARLevelActivity", e);
		} finally {
			AppLog.logDebugException("AllocateProductPARLevelActivity", "Started AllocateProductPARLevelActivity", null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_count_products_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes without saving the current field.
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

	@Override
	protected void onStart() {
		super.onStart();
		if (!LinenAssistantApp.loadDevicePreferences().isPhysicalKeyboard()) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

}
