package abs.la.activity.laundryscanning;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.dao.CustomerProduct;
import abs.la.db.DatabaseHelper;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.List;

import unnamed.AppLog;
import unnamed.LaundryScanningItemsGenericActivity;

/**
 * Shows the products received from laundry for the last customer, using scan type 4.
 */
public class ReceiveFromLaundryActivity extends LaundryScanningItemsGenericActivity {

	@Override
	protected int getScanType() {
		return 4;
	}

	@Override
	public List<CustomerProduct> loadProducts() throws SQLException {
		return DatabaseHelper.getInstance().getCustomerProductDbManager()
				.getProductsReceivedFromLaundry(LinenAssistantApp.getLastCustomer().getCustomerId());
	}

	/**
	 * Binds the views the base class works with, then runs initInventoryViews. The product list is shown
	 * only if products are already loaded.
	 */
	private void initViews() {
		listProducts = (ListView) findViewById(R.id.listProducts);
		connectionView = findViewById(R.id.conectivityIndicator);
		statusText = (TextView) findViewById(R.id.workingIndicator);
		countText = (TextView) findViewById(R.id.noOfProductsScanned);
		initInventoryViews();

		if (products != null && products.size() > 0) {
			bindProductList();
		}

		statusText.setVisibility(View.INVISIBLE);
		connectionView.setVisibility(View.VISIBLE);
		countText.setVisibility(View.VISIBLE);
	}

	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_receive_from_laundry);
			setTitle(getResources().getString(R.string.titleScannedReceivedProducts));
			// Must run after setContentView, because the view lookups need the inflated layout.
			// The product list is refreshed only after the controls are set up.
			initViews();
			refreshProductList();

			// Keeps the screen on while this activity is showing.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		} catch (Exception e) {
			AppLog.logError(TAG, "Failed to start LaundryScanningItemsGenericActivity", e);
		} finally {
			AppLog.logDebugException(TAG, "Started LaundryScanningItemsGenericActivity", null);
		}
	}

}
