/*
 * Lets the user enter a quantity for one customer product at a time and step through the product
 * list of the current consumption point. It starts from the product, consumption point and
 * position passed in the Intent. It works on the list held by LinenAssistantApp, which
 * ProductsActivity shares, so flag and quantity changes made here appear on that screen. Next,
 * Enter and the keyboard's Done action all save the field through saveCurrentCount and then either
 * move on or, when no further product is reachable, finish. Each save creates, updates or deletes
 * a type 1 count transaction and adjusts the customer's last count transaction number.
 */
package abs.la.activity.inventory;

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
import unnamed.CrashHandler;

public class CountProductActivity extends Activity {
	private static final String TAG = CountProductActivity.class.getName();
	private TextView productNameView;
	private TextView sizeDescView;
	private EditText quantityInput;
	private Button nextButton;
	private Button previousButton;

	/**
	 * Set from the Intent and by showProduct; saveCurrentCount ignores it and reads
	 * products.get(position) instead.
	 */
	private CustomerProduct currentProduct;
	/**
	 * Used to determine what product to show when the next/previous buttons are pressed. It points at the current
	 * product.
	 */
	private int position;
	/**
	 * Products of the current consumption point, shared through LinenAssistantApp
	 */
	private List<CustomerProduct> products;
	private ConsumptionPoint consumptionPoint;

	/**
	 * The button, Enter key and Done action share one decision: a next index equal to
	 * products.size() means there is no further product, so save and finish, else goToNextProduct
	 * (which saves too). The key and editor paths act only while nextButton is enabled.
	 */
	private void bindListeners()
	{
		previousButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goToPreviousProduct();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (findNextIndex() == products.size())
				{
					saveCurrentCount();
					finish();
				}
				else
				{
					goToNextProduct();
				}
			}
		});
		quantityInput.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					if (nextButton.isEnabled())
					{
						if (findNextIndex() == products.size())
						{
							saveCurrentCount();
							finish();
						}
						else
						{
							goToNextProduct();
						}
					}
					// Returning false leaves the Enter key event unconsumed even after it was
					// handled.
					return false;
				}
				return false;
			}
		});
		quantityInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					if (nextButton.isEnabled())
					{
						if (findNextIndex() == products.size())
						{
							saveCurrentCount();
							finish();
						}
						else
						{
							goToNextProduct();
						}
					}
					// Consuming Done keeps the input method from running its own default action.
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * A counted product's quantity is prefilled and selected so typing replaces it. An uncounted
	 * one gets an empty field, which saveCurrentCount treats as "no count".
	 */
	private void showProduct(CustomerProduct currentProduct)
	{
		this.currentProduct = currentProduct;
		productNameView.setText(currentProduct.getProductDescription());
		sizeDescView.setText(currentProduct.getSizeDescription());
		if (currentProduct.isCounted())
		{
			quantityInput.setText(String.valueOf(currentProduct.getQuantity()));
			quantityInput.selectAll();
		}
		else
		{
			quantityInput.setText(null);
		}
	}

	/**
	 * Saves before moving because saveCurrentCount reads the field for products.get(position).
	 * With no next product, position is kept and the same product is shown again.
	 */
	private void goToNextProduct()
	{
		saveCurrentCount();
		if (findNextIndex() != products.size())
		{
			position = findNextIndex();
		}
		showProduct(products.get(position));
		updateButtons();
	}

	/**
	 * A previous index of -1 means nothing lies before, so position stays unchanged.
	 */
	private void goToPreviousProduct()
	{
		saveCurrentCount();
		int newPosition = findPreviousIndex();
		if (newPosition != -1)
		{
			position = newPosition;
		}
		showProduct(products.get(position));
		updateButtons();
	}

	/**
	 * Any parse failure of the field (empty, non-numeric, beyond the long range) takes the erase
	 * path. Example: "12" marks the product counted with quantity 12 and writes a transaction with
	 * entered quantity 12. "" deletes an existing unexported transaction and lowers the customer's
	 * number by 1.
	 */
	private void saveCurrentCount()
	{
		CustomerProduct currentProduct = products.get(position);
		Customer customer = LinenAssistantApp.getLastCustomer();
		long quantity = 0;
		try
		{
			quantity = Long.parseLong(quantityInput.getText().toString());
		}
		catch (Exception e)
		{
			//If the entered qty is empty it means that the current count should be erased if any
			try
			{
				CountTransaction ct = DatabaseHelper.getInstance().getCountTransactionDbManager()
						.getCountTransaction(customer, consumptionPoint, currentProduct, 1);
				// A transaction with export status 1 is left alone, and the product's flags stay
				// as they were.
				if (ct != null)
				{
					//Count existed, but now user does not want it
					if (ct.getExportStatus() != 1)
					{
						//Not exported, so just delete
						DatabaseHelper.getInstance().getCountTransactionDbManager().delete(ct);
						Customer customerInternal = LinenAssistantApp.getLastCustomer();
						customerInternal.setLastCountTransactionNo(customerInternal.getLastCountTransactionNo() - 1);
						DatabaseHelper.getInstance().getCustomerDbManager().update(customerInternal);

						currentProduct.setCounted(false);
						currentProduct.setCurrentlyCounted(false);
						currentProduct.setQuantity(0);
					}
				}
			}
			catch (SQLException e1)
			{
				AppLog.logError(TAG, "Error when trying to retrieve count transaction for erase", e1);
			}

			// Nothing else is written, so an empty field on a product that was never counted
			// changes nothing.
			return;
		}

		currentProduct.setQuantity(quantity);
		currentProduct.setCounted(true);
		currentProduct.setCurrentlyCounted(true);
		try
		{
			CountTransaction ct = DatabaseHelper.getInstance().getCountTransactionDbManager()
					.getCountTransaction(customer, consumptionPoint, currentProduct,
							1);
			// At most one type 1 transaction per customer, consumption point and product is kept:
			// an existing one is updated rather than duplicated.
			if (ct == null)
			{
				CountTransaction countTransaction = new CountTransaction();
				countTransaction.setCustomer(customer);
				countTransaction.setConsumptionPoint(consumptionPoint);
				countTransaction.setCustomerProductId(currentProduct.getCustomerProductId());
				countTransaction.setEnteredQuantity(currentProduct.getQuantity());
				countTransaction.setTransactionType((short) 1);
				countTransaction.setTransactionTimestamp(System.currentTimeMillis());
				DatabaseHelper.getInstance().getCountTransactionDbManager().create(countTransaction);
			}
			else
			{
				ct.setCustomer(customer);
				ct.setConsumptionPoint(consumptionPoint);
				ct.setCustomerProductId(currentProduct.getCustomerProductId());
				ct.setEnteredQuantity(currentProduct.getQuantity());
				ct.setTransactionType((short) 1);
				ct.setTransactionTimestamp(System.currentTimeMillis());
				DatabaseHelper.getInstance().getCountTransactionDbManager().update(ct);
			}
			// The number is recomputed from the database after each save rather than incremented,
			// so updating an existing transaction does not raise it.
			customer.setLastCountTransactionNo(DatabaseHelper.getInstance().getCountTransactionDbManager().
					getCountTransactionNo(customer, 0));
			DatabaseHelper.getInstance().getCustomerDbManager().update(customer);
		}
		catch (SQLException e)
		{
			AppLog.logError(TAG, "", e);
		}
	}

	/**
	 * The Save label appears exactly when the listeners would save and finish instead of
	 * advancing.
	 */
	private void updateButtons()
	{
		if (findPreviousIndex() == -1)
		{
			previousButton.setEnabled(false);
		}
		else
		{
			previousButton.setEnabled(true);
		}
		if (findNextIndex() == products.size())
		{
			nextButton.setText(getResources().getString(R.string.save));
		}
		else
		{
			nextButton.setText(getResources().getString(R.string.btnNext));
		}
	}

	/**
	 * Always steps back at least once. Example in multiread mode: position 3, products 2 and 1
	 * flagged "Y", product 0 "N" gives 0; if product 0 were also "Y" the result is -1.
	 */
	private int findPreviousIndex()
	{
		int newPosition = position;
		do
		{
			--newPosition;
			//Multiread mode skips uniquely coded products
		}
		while (newPosition > -1 && products.get(newPosition).isUniquelyCodedYN().equalsIgnoreCase("Y") && LinenAssistantApp.loadDevicePreferences().isMultiread());
		return newPosition;
	}

	/**
	 * Returns products.size() when no product follows. Example in multiread mode: size 5, position
	 * 3, product 4 flagged "Y" gives 5.
	 */
	private int findNextIndex()
	{
		int newPosition = position;
		do
		{
			++newPosition;
			//Multiread mode skips uniquely coded products
		}
		while (newPosition < products.size() && products.get(newPosition).isUniquelyCodedYN().equalsIgnoreCase("Y") && LinenAssistantApp.loadDevicePreferences().isMultiread());
		return newPosition;
	}

	/**
	 * Position defaults to 0 and must index the shared list. The list is assigned before
	 * updateButtons and the listeners, which both read it. Any failure is only logged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_count_product);
			productNameView = (TextView) findViewById(R.id.productName);
			sizeDescView = (TextView) findViewById(R.id.sizeDesc);
			quantityInput = (EditText) findViewById(R.id.editNoProd);
			nextButton = (Button) findViewById(R.id.btnNext);
			previousButton = (Button) findViewById(R.id.btnPrevious);
			Intent i = getIntent();
			currentProduct = (CustomerProduct) i.getSerializableExtra("cp");
			consumptionPoint = (ConsumptionPoint) i.getSerializableExtra("ConsumptionPoint");
			position = i.getIntExtra("position", 0);
			productNameView.setText(currentProduct.getProductDescription());
			sizeDescView.setText(currentProduct.getSizeDescription());
			if (currentProduct.isCounted())
			{
				quantityInput.setText(String.valueOf(currentProduct.getQuantity()));
			}
			products = LinenAssistantApp.getCustomerProducts();

			updateButtons();
			bindListeners();
			// The crash handler is installed on the thread running onCreate.
			Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());
		}
		catch (Exception e)
		{
			AppLog.logError(TAG, "Failed to start CountProductActivity", e);
		}
		finally
		{
			AppLog.logDebugException(TAG, "Started CountProductActivity", null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_count_products_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Back finishes without saving the field; Enter behaves like the Next button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_ENTER)
		{
			if (findNextIndex() == products.size())
			{
				saveCurrentCount();
				finish();
			}
			else
			{
				goToNextProduct();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Save stores the current field before finishing. Cancel finishes without storing it, but
	 * products already left with Next or Previous were saved on leaving.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_saveCount:
				saveCurrentCount();
				finish();
				return true;
			case R.id.action_cancelCount:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The soft keyboard is forced visible unless the device preferences declare a physical
	 * keyboard.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		if (!LinenAssistantApp.loadDevicePreferences().isPhysicalKeyboard())
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
}
