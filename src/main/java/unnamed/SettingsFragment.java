/*
 * Builds a settings screen of four switches and three spinners, filled from stored device
 * preferences and enabled or disabled by the access mode of the hosting SettingsActivity.
 * onCreateView drives a fixed order: read the mode, bind views and fill adapters, restore saved
 * values, apply the enabled state, then attach the laundry listener. saveSettings copies the
 * current values back to the activity. The laundry listener coordinates with the activity's
 * UhfSettingsFragment and its delivery note reader spinner. The host is cast to SettingsActivity
 * throughout.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity;
import abs.la.dao.DevicePreferences;
import abs.la.db.DatabaseHelper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

public class SettingsFragment extends Fragment {
    /**
     * Access mode from the activity: 1 disables and 2 enables every input. The initial 1 is
     * replaced in onCreateView.
     */
    private int mode = 1;
    private View rootView = null;
    private LinearLayout laundryLayout;
    private Switch rememberCredentialsSwitch;
    private Switch productSequenceSwitch;
    private Switch showStockLevelSwitch;
    private Switch scanFmSizeSwitch;
    private Spinner orderChoiceSpinner;
    private Spinner confirmOrdersSpinner;
    private Spinner laundrySpinner;
    private TaskRunner helper;
    /**
     * Set first from the application in onCreateView, then replaced by the database copy in
     * loadPreferences; the laundry listener reads whichever copy is current.
     */
    private DevicePreferences devicePreferences;
    private ArrayAdapter<String> orderChoiceAdapter;
    private ArrayAdapter<String> confirmOrdersAdapter;
    private ArrayAdapter<String> laundryAdapter;

    /**
     * Any mode other than 1 or 2 leaves each widget in the enabled state its layout gave it.
     */
    private void updateEnabledState() {
        if (mode == 1) {
            rememberCredentialsSwitch.setEnabled(false);
            productSequenceSwitch.setEnabled(false);
            showStockLevelSwitch.setEnabled(false);
            scanFmSizeSwitch.setEnabled(false);
            orderChoiceSpinner.setEnabled(false);
            confirmOrdersSpinner.setEnabled(false);
            laundrySpinner.setEnabled(false);
        } else if (mode == 2) {
            rememberCredentialsSwitch.setEnabled(true);
            productSequenceSwitch.setEnabled(true);
            showStockLevelSwitch.setEnabled(true);
            scanFmSizeSwitch.setEnabled(true);
            orderChoiceSpinner.setEnabled(true);
            confirmOrdersSpinner.setEnabled(true);
            laundrySpinner.setEnabled(true);
        }
    }

    /**
     * Adapters are filled here, before loadPreferences, because setSelection picks an index among
     * items that must already exist.
     */
    private void initViews() {
        bindViews();
        setupOrderSpinner();
        setupConfirmSpinner();
        setupLaundryLayout();
        setupLaundrySpinner();
    }

    private void bindViews() {
        productSequenceSwitch = (Switch) rootView.findViewById(R.id.switchProductSequence);
        rememberCredentialsSwitch = (Switch) rootView.findViewById(R.id.switchRememberCredentials);
        showStockLevelSwitch = (Switch) rootView.findViewById(R.id.switchShowNormStockLevel);
        scanFmSizeSwitch = (Switch) rootView.findViewById(R.id.switchScanProdFMSize);
        orderChoiceSpinner = (Spinner) rootView.findViewById(R.id.spinnerOrderChoice);
        confirmOrdersSpinner = (Spinner) rootView.findViewById(R.id.spinnerConfirmOrders);
        laundrySpinner = (Spinner) rootView.findViewById(R.id.spinnerReceiveFromLaundry);
        laundryLayout = (LinearLayout) rootView.findViewById(R.id.layoutReceiveFromLaundry);
    }

    private void setupLaundrySpinner() {
        // Items are added after the adapter is attached; the spinner shows the three entries at
        // positions 0 to 2, in this order.
        laundryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        laundrySpinner.setAdapter(laundryAdapter);
        laundryAdapter.add(getResources().getString(R.string.spRL1));
        laundryAdapter.add(getResources().getString(R.string.spRL2));
        laundryAdapter.add(getResources().getString(R.string.spRL3));
    }

    private void setupConfirmSpinner() {
        confirmOrdersAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        confirmOrdersSpinner.setAdapter(confirmOrdersAdapter);
        confirmOrdersAdapter.add(getResources().getString(R.string.spCO1));
        confirmOrdersAdapter.add(getResources().getString(R.string.spCO2));
        confirmOrdersAdapter.add(getResources().getString(R.string.spCO3));
    }

    /**
     * Four entries, so stored order choices address positions 0 to 3.
     */
    private void setupOrderSpinner() {
        orderChoiceAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        orderChoiceSpinner.setAdapter(orderChoiceAdapter);
        orderChoiceAdapter.add(getResources().getString(R.string.spOC1));
        orderChoiceAdapter.add(getResources().getString(R.string.spOC2));
        orderChoiceAdapter.add(getResources().getString(R.string.spOC3));
        orderChoiceAdapter.add(getResources().getString(R.string.spOC4));
    }

    private void setupLaundryLayout() {
        laundryLayout.setVisibility(View.VISIBLE);
        // The layout stays visible when no web user has logged in; it is hidden only for a known
        // user without the shipment scan check module.
        if (LinenAssistantApp.getLastLoggedInWebUser() != null &&
                !LinenAssistantApp.getLastLoggedInWebUser().isShipmentScanCheckModule()) {
            laundryLayout.setVisibility(View.GONE);
        }
    }

    private void loadPreferences() {
        devicePreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager()
                .getDevicePreferences();
        // With no stored preferences, only the remember-credentials switch is turned on; the other
        // switches keep their layout state and each spinner keeps its first item.
        if (devicePreferences == null) {
            rememberCredentialsSwitch.setChecked(true);
        } else {
            rememberCredentialsSwitch.setChecked(devicePreferences.isRememberCredentialsAllowed());
            productSequenceSwitch.setChecked(devicePreferences.isProductSequenceChangesAllowed());
            showStockLevelSwitch.setChecked(devicePreferences.isShowNormStockLevel());
            scanFmSizeSwitch.setChecked(devicePreferences.isScanProductFmSize());
            // Stored values are used directly as positions, so an order choice of 3 selects the
            // fourth entry.
            orderChoiceSpinner.setSelection(devicePreferences.getOrderChoice());
            confirmOrdersSpinner.setSelection(devicePreferences.getConfirmOrders());
            laundrySpinner.setSelection(devicePreferences.getReceiveFromLaundry());
        }
    }

    private void setupListeners() {
        laundrySpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int position, long id) {
                        UhfSettingsFragment settingsHelper =
                                ((SettingsActivity) getActivity()).getUhfSettingsFragment();
                        // The UHF fragment saves its current values on every selection, before the
                        // reader check below may change its spinner.
                        settingsHelper.saveSettings();
                        // The third laundry option needs a barcode reader; fall back to the integrated one.
                        if (position == 2
                                && (settingsHelper.getDeliveryNoteReaderSpinner().getSelectedItemPosition() == SettingsActivity.BarcodeReaderType
                                .toCode(SettingsActivity.BarcodeReaderType.NONE) || devicePreferences != null
                                && devicePreferences.getBarcodeReaderTypeDN() == SettingsActivity.BarcodeReaderType
                                .toCode(SettingsActivity.BarcodeReaderType.NONE))) {
                            // Because && binds tighter than ||, the reset runs only for position
                            // 2, and then only if the reader spinner sits at NONE's code or the
                            // stored delivery note reader type is NONE. The new selection is
                            // INTEGRATED's code minus one.
                            settingsHelper.getDeliveryNoteReaderSpinner().setSelection(
                                    SettingsActivity.BarcodeReaderType
                                            .toCode(SettingsActivity.BarcodeReaderType.INTEGRATED) - 1);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
    }

    /**
     * Spinner choices are handed over as zero-based positions and switches as their checked state;
     * call this only after onCreateView has bound the views.
     */
    public void saveSettings() {
        ((SettingsActivity) getActivity()).setRememberCredentialsAllowed(rememberCredentialsSwitch.isChecked());
        ((SettingsActivity) getActivity()).setProductSequenceChangesAllowed(productSequenceSwitch.isChecked());
        ((SettingsActivity) getActivity()).setShowNormStockLevel(showStockLevelSwitch.isChecked());
        ((SettingsActivity) getActivity()).setScanProductFmSize(scanFmSizeSwitch.isChecked());
        ((SettingsActivity) getActivity()).setOrderChoice(orderChoiceSpinner.getSelectedItemPosition());
        ((SettingsActivity) getActivity()).setConfirmOrders(confirmOrdersSpinner.getSelectedItemPosition());
        ((SettingsActivity) getActivity()).setReceiveFromLaundry(laundrySpinner.getSelectedItemPosition());
    }

    /**
     * Null until onCreateView has run.
     */
    public Spinner getLaundrySpinner() {
        return laundrySpinner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        devicePreferences = LinenAssistantApp.loadDevicePreferences();
        rootView = inflater.inflate(R.layout.fragment_activity_settings_screen_4, container, false);
        // The mode must be known before updateEnabledState runs a few lines below.
        mode = ((SettingsActivity) getActivity()).getAccessMode();
        initViews();
        loadPreferences();
        updateEnabledState();
        // Listeners are attached last, once the saved selections are in place.
        setupListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The runner is created on the first resume and kept for later ones.
        if (helper == null) {
            helper = new TaskRunner();
        }
    }
}
