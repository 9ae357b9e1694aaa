/*
 * Shows the last prepared customer and offers one button per action that this customer's flags
 * allow, plus send-to-laundry and receive-from-laundry buttons that also require multiread to be
 * enabled in the device preferences. Each button stores the customer as the last customer, clears
 * the opened-from-sync flag and opens the matching screen; the two laundry buttons leave this
 * screen on the back stack, while the other three finish it. Back returns to
 * ChooseSyncActionActivity with the prepared customer passed as the "customer" extra.
 */
package abs.la.activity;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.delivery.SelectDeliveryActivity;
import abs.la.activity.inventory.SelectDepartmentActivity;
import abs.la.activity.laundryscanning.ReceiveFromLaundryActivity;
import abs.la.activity.laundryscanning.SendToLaundryActivity;
import abs.la.activity.reallocation.SelectAllocationActionActivity;
import abs.la.activity.stockcount.SelectCountScheduleActivity;
import abs.la.dao.Customer;
import abs.la.dao.DeliveryNote;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import unnamed.AppLog;
import unnamed.CrashHandler;
import unnamed.MessageBoxDialog;
import unnamed.TaskRunner;

public class ChooseActionActivity extends Activity {

	private TaskRunner mTaskRunner;
	private TextView customerNameView, customerAddressView;
	private Customer customer;
	private Button inventoryButton, stockCountButton, allocateButton, sendToLaundryButton, receiveFromLaundryButton;

	/**
	 * Shown when receiving requires packing notes and the customer has none; the user stays on
	 * this screen.
	 */
	private void showNoDeliveryNotesWarning() {
		FragmentManager fm = getFragmentManager();
		MessageBoxDialog dlg = new MessageBoxDialog();
		Bundle args = new Bundle();
		args.putString("PARAM_TITLE", getString(R.string.titleWarning));
		args.putString("PARAM_MESSAGE", getString(R.string.msgNoDeliveryNotesExist));
		dlg.setArguments(args);
		dlg.show(fm, "");
	}

	/**
	 * Only has an effect when called after setEnabled, because it reads the enabled state those
	 * calls set.
	 */
	private void hideIfDisabled(Button b) {
		if (!b.isEnabled()) {
			b.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// The default back handling finishes this activity before the sync screen is started.
		super.onBackPressed();

		Intent intent = new Intent(ChooseActionActivity.this, ChooseSyncActionActivity.class);
		intent.putExtra("customer", LinenAssistantApp.getLastPreparedCustomer());
		startActivity(intent);
		finish();
		// Slide-right animations reverse the slide-left ones used when moving forward from this
		// screen.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception here, such as a missing prepared customer, is logged and the screen is
		// closed; the finally block still logs a start message.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_choose_action);
			customerNameView = (TextView) findViewById(R.id.customerName);
			customerAddressView = (TextView) findViewById(R.id.customerAddress);
			inventoryButton = (Button) findViewById(R.id.inventory_button);
			stockCountButton = (Button) findViewById(R.id.StockCountOrderButton);
			allocateButton = (Button) findViewById(R.id.AllocateButton);
			sendToLaundryButton = (Button) findViewById(R.id.SendToLaundryButton);
			receiveFromLaundryButton = (Button) findViewById(R.id.ReceiveFromLaundryButton);

			customer = LinenAssistantApp.getLastPreparedCustomer();
			inventoryButton.setEnabled(customer.isInventoryYN());
			stockCountButton.setEnabled(customer.isStockCountYN());
			allocateButton.setEnabled(customer.isReallocationYN());

			hideIfDisabled(inventoryButton);
			hideIfDisabled(stockCountButton);
			hideIfDisabled(allocateButton);

			// Visible only when the customer allows sending and the device preferences, reread
			// from the database on each call, enable multiread.
			if (!(customer.isSendToLaundryYN() && LinenAssistantApp.loadDevicePreferences().isMultiread())) {
				sendToLaundryButton.setVisibility(View.GONE);
			}
			if (!(customer.isReceiveFromLaundryYN() && LinenAssistantApp.loadDevicePreferences().isMultiread())) {
				receiveFromLaundryButton.setVisibility(View.GONE);
			}

			customerNameView.setText(customer.getCustomerName());
			customerAddressView.setText(customer.getCustomerAddressString());

			inventoryButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(ChooseActionActivity.this, SelectDepartmentActivity.class);

					// The customer is saved before the next screen starts, and the opened-from-sync flag
					// is reset on every action.
					LinenAssistantApp.saveLastCustomer(ChooseActionActivity.this.customer);
					// The flag is reset on every action so the next screen does not treat this
					// visit as opened from the sync screen.
					LinenAssistantApp.setOpenedFromSync(false);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});

			stockCountButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(ChooseActionActivity.this, SelectCountScheduleActivity.class);

					LinenAssistantApp.saveLastCustomer(ChooseActionActivity.this.customer);
					LinenAssistantApp.setOpenedFromSync(false);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});

			allocateButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(ChooseActionActivity.this, SelectAllocationActionActivity.class);

					LinenAssistantApp.saveLastCustomer(ChooseActionActivity.this.customer);
					LinenAssistantApp.setOpenedFromSync(false);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});

			sendToLaundryButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(ChooseActionActivity.this, SendToLaundryActivity.class);

					LinenAssistantApp.saveLastCustomer(ChooseActionActivity.this.customer);
					LinenAssistantApp.setOpenedFromSync(false);
					startActivity(intent);
					// No finish() here, so back from the laundry screen returns to this activity.
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});

			receiveFromLaundryButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(ChooseActionActivity.this, ReceiveFromLaundryActivity.class);

					// Receive modes 1 and 2 go to delivery selection instead, but only when
					// packing notes exist for the customer.
					if ((LinenAssistantApp.loadDevicePreferences().getReceiveFromLaundry() == 1) || (LinenAssistantApp.loadDevicePreferences().getReceiveFromLaundry() == 2)) {
						if (!DatabaseHelper.getInstance().getPackingNoteHeaderDBManager().existsPackingNotesForCustomer()) {
							showNoDeliveryNotesWarning();
							return;
						}
						intent = new Intent(ChooseActionActivity.this, SelectDeliveryActivity.class);
					}
					// The cached delivery notes are cleared before either receive screen opens.
					LinenAssistantApp.setDeliveryNotes((List<DeliveryNote>) null);
					LinenAssistantApp.saveLastCustomer(ChooseActionActivity.this.customer);
					LinenAssistantApp.setOpenedFromSync(false);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
			// Replaces the uncaught-exception handler of the thread running onCreate, which is the
			// UI thread.
			Thread.currentThread().setUncaughtExceptionHandler(new CrashHandler());

			// The display stays on while this activity is in the foreground.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			AppLog.logError("ChooseActionActivity", "Failed to start ChooseActionActivity", e);
			finish();
		} finally {
			AppLog.logDebugException("ChooseActionActivity", "Started ChooseActionActivity", null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Created once and kept across later resumes.
		if (mTaskRunner == null) {
			mTaskRunner = new TaskRunner();
		}
	}

}
