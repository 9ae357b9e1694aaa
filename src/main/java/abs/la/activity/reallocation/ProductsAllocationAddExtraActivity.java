/*
 * Lists products that can be added as an extra to a destination consumption point, opens one
 * product at a time on the add-extra screen, and records a transaction-type-6 status for the
 * destination on leaving. The product list is queried once and kept in an app-wide cache.
 * openAllocation refills the cache before each child screen opens, and completeAllocation clears
 * it after saving, so coming back from a child shows the cached list without a new query. There is
 * no schedule and no unallocated check: back always completes with status 2.
 */
package abs.la.activity.reallocation;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.ConsPointStatus;
import abs.la.dao.ConsumptionPoint;
import abs.la.dao.CustomerProduct;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.ProductListAdapter2;
import unnamed.CommonUtils;
import unnamed.AppLog;

public class ProductsAllocationAddExtraActivity extends Activity {
	private ListView productListView;
	private TextView departmentNameView;
	private TextView consumptionPointNameView;

	private List<CustomerProduct> products;
	private ArrayList<CustomerProduct> displayedProducts;
	private ProductListAdapter2 productAdapter;

	private ConsumptionPoint sourceConsumptionPoint;
	private ConsumptionPoint destConsumptionPoint;

	/**
	 * Milliseconds since the epoch; it defaults to now when the extra is missing and drives both
	 * the product query and the status day.
	 */
	private long requestedDate;

	private void readIntentExtras() {
		sourceConsumptionPoint = (ConsumptionPoint) getIntent().getSerializableExtra("selectedSourceConsumptionPoint");
		destConsumptionPoint = (ConsumptionPoint) getIntent().getSerializableExtra("selectedDestConsumptionPoint");
		requestedDate = getIntent().getLongExtra("requestedDate", System.currentTimeMillis());
	}

	/**
	 * Looks up the type-6 status for the start of requestedDate's day and updates it, or creates
	 * one for the last customer when none exists. Completions on the same day share that key, so a
	 * later one overwrites the status and transaction time. On SQLException the cache is kept and
	 * the screen stays open.
	 */
	private void completeAllocation(long newStatusTransactionType) {
		try {
			ConsPointStatus status = DatabaseHelper.getInstance().getConsPointStatusDbManager()
					.getConsPointStatusByDate(destConsumptionPoint, 6, CommonUtils.startOfDay(requestedDate));
	
			if (status == null) {
				status = new ConsPointStatus();
				status.setCustomer(LinenAssistantApp.getLastCustomer());
				status.setConsPointId(destConsumptionPoint.getConsumptionPointId());
				status.setTransactionType(6L);
				status.setTransactionDate(System.currentTimeMillis());
				status.setSelectedDate(CommonUtils.startOfDay(requestedDate));
				status.setStatus(newStatusTransactionType);
				DatabaseHelper.getInstance().getConsPointStatusDbManager().create(status);
			} else {
				status.setTransactionDate(System.currentTimeMillis());
				status.setStatus(newStatusTransactionType);
				DatabaseHelper.getInstance().getConsPointStatusDbManager().update(status);
			}

			LinenAssistantApp.setCustomerProducts(null);
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		} catch (SQLException e) {
			AppLog.logError("ProductsAllocationAddExtraActivity", e.getMessage(), e);
		}
	}

	private void openAllocation(CustomerProduct product, int position) {
		Intent intent;
		intent = new Intent(this, AllocateProductAddExtraActivity.class);

		intent.putExtra("customerProduct", product);
		intent.putExtra("selectedDestConsumptionPoint", destConsumptionPoint);
		intent.putExtra("selectedSourceConsumptionPoint", sourceConsumptionPoint);
		intent.putExtra("requestedDate", requestedDate);
		intent.putExtra("position", position);
		
		// Caching the full list lets loadProducts reuse it on return instead of querying again.
		LinenAssistantApp.setCustomerProducts(products);

		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	private void setupItemClickListener() {
		productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				CustomerProduct product = productAdapter.getProduct(position);

				openAllocation(product, position);
			}

		});
	}

	private void findViews() {
		productListView = (ListView) findViewById(R.id.listProducts);
		departmentNameView = (TextView) findViewById(R.id.departmentName);
		consumptionPointNameView = (TextView) findViewById(R.id.consumptionPointName);
	}

	private void loadProducts() {
		if (displayedProducts == null) {
			displayedProducts = new ArrayList<CustomerProduct>();
		} else {
			displayedProducts.clear();
		}

		// If the query below throws, products keeps this empty list or its earlier value, and the
		// error is only logged.
		if (products == null) {
			products = new ArrayList<CustomerProduct>();
		}

		try {
			// Of the two loads on start, from onCreate and then onResume, the first queries and
			// fills the cache; the second, and any return from a child, read the cache.
			if (LinenAssistantApp.getCustomerProducts() == null) {
				products = DatabaseHelper.getInstance().getCustomerProductDbManager().getProductsForAddExtra(sourceConsumptionPoint, destConsumptionPoint, requestedDate);
				LinenAssistantApp.setCustomerProducts(products);
			} else {
				products = LinenAssistantApp.getCustomerProducts();
			}

			displayedProducts.addAll(products);
			productAdapter = new ProductListAdapter2(this, displayedProducts);
			
			productListView = (ListView) findViewById(R.id.listProducts);
			productListView.setAdapter(productAdapter);

			productAdapter.setProducts(displayedProducts);
			
            // onCreate and onResume run on the UI thread, so runOnUiThread executes the notify at
            // once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	productAdapter.notifyDataSetChanged();
                }
            });
		} catch (Exception e) {
			AppLog.logError("ProductsAllocationAddExtraActivity", e.getMessage(), e);
		}
	}

	/**
	 * Back does not call the superclass; the screen closes only once completeAllocation has saved
	 * the status.
	 */
	@Override
	public void onBackPressed() {
		completeAllocation(2L);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_products_allocation);

			findViews();
			setupItemClickListener();
			readIntentExtras();
			
			departmentNameView.setText(destConsumptionPoint.getDepartmentName());
			consumptionPointNameView.setText(destConsumptionPoint.getConsPointName());

			loadProducts();

			// Added only when every earlier step succeeded; it keeps the display on while this
			// window is visible.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			AppLog.logError("ProductsAllocationAddExtraActivity", "Failed to start ProductsAllocationActivity", e);
		} finally {
			AppLog.logDebugException("ProductsAllocationAddExtraActivity", "Started ProductsAllocationActivity", null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		loadProducts();
	}
}
