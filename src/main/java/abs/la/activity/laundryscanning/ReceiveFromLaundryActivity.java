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
	protected List<CustomerProduct> loadProducts() throws SQLException {
		return DatabaseHelper.getInstance().getCustomerProductDbManager()
				.getProductsReceivedFromLaundry(LinenAssistantApp.getLastCustomer().getCustomerId());
	}

	/**
	 * Binds the views the base class works with, then runs initControls. The product list is shown
	 * only if products are already loaded.
	 */
	private void confirmExit() {
		listProducts = (ListView) findViewById(R.id.listProducts);
		connectivityIndicator = findViewById(R.id.conectivityIndicator);
		workingIndicator = (TextView) findViewById(R.id.workingIndicator);
		noOfProductsScanned = (TextView) findViewById(R.id.noOfProductsScanned);
		initControls();

		if (products != null && products.size() > 0) {
			showProducts();
		}

		workingIndicator.setVisibility(View.INVISIBLE);
		connectivityIndicator.setVisibility(View.VISIBLE);
		noOfProductsScanned.setVisibility(View.VISIBLE);
	}

	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_receive_from_laundry);
			setTitle(getResources().getString(R.string.titleScannedReceivedProducts));
			// Must run after setContentView, because the view lookups need the inflated layout.
			// The reader is disabled only after the controls are set up.
			confirmExit();
			disableReader();

			// Keeps the screen on while this activity is showing.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		} catch (Exception e) {
			AppLog.logError(TAG, "Failed to start LaundryScanningItemsGenericActivity", e);
		} finally {
			AppLog.logDebugException(TAG, "Started LaundryScanningItemsGenericActivity", null);
		}
	}

}
