/*
 * Settings screen for the reader hardware: it builds lists of UHF reader types, barcode reader
 * types, delivery note readers and Bluetooth devices, a seek bar for antenna power and several
 * switches, fills them from stored device preferences and hands them back to SettingsActivity in
 * saveSettings. onCreateView runs the steps in a fixed order: views, listeners, enable states from
 * the access mode, the device list with a none entry plus bonded devices, and only then the
 * preferences, so a stored address can be matched. It then makes sure the application holds a
 * shared Bluetooth connection, sends it an init command and builds the RFID scanner that the power
 * slider drives. Spinner positions double as stored codes, so list order matters.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity;
import abs.la.dao.BlueToothDevice;
import abs.la.dao.DevicePreferences;
import abs.la.db.DatabaseHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Set;

public class UhfSettingsFragment extends Fragment
{

    //  ****** Sound properties ******
    private CheckBox soundCheckBox;

    // ******* Papers for scan properties *******

    //layout elements of downloadStockRotationInfo
    private LinearLayout stockRotationLayout;
    /**
     * Its position is saved directly as the stock rotation setting; the spinner is shown only
     * while multi-read is on.
     */
    private Spinner stockRotationSpinner;
    private Switch stockCountScanSwitch;

    //layout elements of Automaticdownloadafterupload
    private LinearLayout autoDownloadLayout;
    /**
     * Hidden while multi-read is on, and saveSettings stores false for it in that case whatever
     * its state.
     */
    private Switch autoDownloadSwitch;

    //layout elements of scanner
    private Spinner barcodeReaderSpinner;
    /**
     * Entry positions are passed to BarcodeReaderType.fromCode in saveSettings, so positions 0
     * (none) through 5 (Orca) are the stored codes.
     */
    private ArrayAdapter<String> barcodeReaderAdapter;

    // Settings layout elements
    private SeekBar powerSeekBar;
    /**
     * Shows the power in dBm, which is the seek bar progress plus 2.
     */
    private TextView powerValueText;
    private Spinner uhfTypeSpinner;
    /**
     * Positions map to UhfTagReaderType codes in saveSettings; the multi-read switch rebuilds this
     * list, which changes what each position holds.
     */
    private ArrayAdapter<String> uhfTypeAdapter;
    private Spinner addressSpinner; // Bluetooth adress
    /**
     * Position 0 is a none entry with a null address, followed by bonded devices and then unbonded
     * devices reported by discovery.
     */
    private ArrayAdapter<BlueToothDevice> deviceAdapter;
    private Switch multiReadSwitch;
    private Switch physicalKeyboardSwitch;

    private Spinner deliveryNoteReaderSpinner; // Delivery note spinner
    /**
     * Replaced by a new adapter each time refreshDeliveryNoteReaders runs.
     */
    private ArrayAdapter<String> deliveryNoteReaderAdapter;
    private RelativeLayout deliveryNoteLayout;

    // Used for setting antenna power to RFID reader
    private RfidScanner scanner;
    /**
     * Null until loadDevicePreferences reads stored preferences, and stays null when none are
     * stored; the power and delivery note code checks for null before using it.
     */
    private DevicePreferences devicePrefs;

    // Layout container of this fragment
    private View rootView = null;

    // Maximal power level
    private int antennaPower = 30;

    /**
     * Overwritten in onCreateView from SettingsActivity.getAccessMode(). Mode 1 locks the controls
     * and mode 2 unlocks them.
     */
    private int readerMode = 1;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * True only when the platform has a Bluetooth adapter and returned a bonded device set; it
     * gates the multi-read switch in access mode 2.
     */
    private boolean bluetoothAvailable;

    private TaskRunner sessionHelper;

    // Reader connection shared through the application
    private BluetoothConnection2 getSharedState() {
        return ((LinenAssistantApp)getActivity().getApplication()).getAppHelper();
    }

    /**
     * Keeps the field and the label in step; for example progress 28 gives 30, shown as 30
     * followed by the dBm unit text.
     */
    private void setAntennaPower(int newAntennaPower)
    {
        antennaPower = newAntennaPower;
        powerValueText.setText(antennaPower + getResources().getString(R.string.dBm));
    }

    // Send the antenna power to the connected ORCA50 reader
    private void applyPowerToReader(int power) {
        ((SettingsActivity) getActivity()).readerFactory.setAntennaPower(((SettingsActivity) getActivity()).deviceState.address, (byte) power);
        ((SettingsActivity) getActivity()).deviceState.payload = new byte[]{(byte) power};
    }

    /**
     * Builds the adapters and looks up the views that every other method uses, so it must run
     * first. It also calls refreshDeliveryNoteReaders while devicePrefs is still null on first
     * creation, which leaves the delivery note selection to loadDevicePreferences.
     */
    private void initViews()
    {
        // UHF based on radio connection layout
        uhfTypeSpinner = (Spinner)rootView.findViewById(R.id.uhfTypeSpinner);
        uhfTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        uhfTypeAdapter.add(getResources().getString(R.string.txtNone));
        uhfTypeAdapter.add(getResources().getString(R.string.typeTSL1128));
        uhfTypeAdapter.add(getResources().getString(R.string.typeTSL1153));
        uhfTypeAdapter.add(getResources().getString(R.string.typeTSL1166));
        uhfTypeAdapter.add(getResources().getString(R.string.EMRKP00603));
        uhfTypeAdapter.add(getResources().getString(R.string.txtOrca));
        multiReadSwitch = (Switch)rootView.findViewById(R.id.switchMultiReadYN);
        physicalKeyboardSwitch = (Switch)rootView.findViewById(R.id.switchPhysiscalKeyboard);
        stockCountScanSwitch = (Switch)rootView.findViewById(R.id.switchStockCountScanYN);
        uhfTypeSpinner.setAdapter(uhfTypeAdapter);
        uhfTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                if(uhfTypeAdapter.getItem(arg2).equals(getResources().getString(R.string.txtOrca)))
                {
                    // With ORCA50 the address is locked on the none entry.
                    addressSpinner.setEnabled(false);
                    addressSpinner.setSelection(0);
                    // ORCA50 allows a wider range: max 31 gives up to 33 dBm, against 28 (30 dBm)
                    // for the other types. The max is set before the progress because SeekBar
                    // clamps progress to its max. A stored power of 25 gives progress 23; no
                    // preferences, or a stored value of 0 or less, selects the max.
                    powerSeekBar.setMax(31);
                    powerSeekBar.setProgress(devicePrefs != null && devicePrefs.getAntennaPower() > 0 ? devicePrefs.getAntennaPower() - 2 : powerSeekBar.getMax());
                    powerSeekBar.setEnabled(true);
                }
                else
                {
                    addressSpinner.setEnabled(true);
                    // Other types keep the address spinner usable and allow power only in access
                    // mode 2 with a real device (position above 0) chosen.
                    powerSeekBar.setMax(28);
                    powerSeekBar.setProgress(devicePrefs != null && devicePrefs.getAntennaPower() > 0 ? devicePrefs.getAntennaPower() - 2 : powerSeekBar.getMax());
                    powerSeekBar.setEnabled(readerMode == 2 && addressSpinner.getSelectedItemPosition() > 0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // BC reader type
        barcodeReaderSpinner = (Spinner) rootView.findViewById(R.id.uhfTypeBarcodeReader);
        barcodeReaderAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        barcodeReaderAdapter.add(getResources().getString(R.string.txtNone));
        barcodeReaderAdapter.add(getResources().getString(R.string.bcTypeWedge));
        barcodeReaderAdapter.add(getResources().getString(R.string.typeTSL1128));
        barcodeReaderAdapter.add(getResources().getString(R.string.typeTSL1153));
        barcodeReaderAdapter.add(getResources().getString(R.string.typeTSL1166));
        barcodeReaderAdapter.add(getResources().getString(R.string.txtOrca));
        barcodeReaderSpinner.setAdapter(barcodeReaderAdapter);
        refreshDeliveryNoteReaders();

        // Power max, depende de uhfTypeSpinner
        powerSeekBar = (SeekBar)rootView.findViewById(R.id.seekBarMaxPower);
        // Starts at 28, the non-ORCA maximum, matching the antennaPower default of 30 dBm before a
        // selection or preference changes it.
        powerSeekBar.setMax(28);
        powerSeekBar.setProgress(powerSeekBar.getMax());
        powerValueText = (TextView)rootView.findViewById(R.id.txtValueMaxPowerAntenna);
        deviceAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);

        // BT Address
        addressSpinner = (Spinner)rootView.findViewById(R.id.uhfAddressSpinner);
        // The device list is still empty here; onCreateView adds the none entry and bonded devices
        // after the listeners are set up.
        addressSpinner.setAdapter(deviceAdapter);

        soundCheckBox = (CheckBox)rootView.findViewById(R.id.soundNotificationCb);

        stockRotationLayout	= (LinearLayout)rootView.findViewById(R.id.layoutDownloadStockRotationInfo);
        stockRotationSpinner = (Spinner)rootView.findViewById(R.id.spinnerStockRotationInfo);
        stockRotationAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        stockRotationSpinner.setAdapter(stockRotationAdapter);
        stockRotationAdapter.add(getResources().getString(R.string.spDSRI1));
        stockRotationAdapter.add(getResources().getString(R.string.spDSRI2));
        stockRotationAdapter.add(getResources().getString(R.string.spDSRI3));

        autoDownloadLayout = (LinearLayout)rootView.findViewById(R.id.layoutAutomaticDownloadAfterUpload);
        autoDownloadSwitch = (Switch)rootView.findViewById(R.id.switchAutoDownloadUpload);
    }

    private ArrayAdapter<String> stockRotationAdapter;

    /**
     * Hidden by default and shown only when the last logged-in web user has the shipment scan
     * check module and the laundry spinner on the main settings fragment is at position 2, the
     * same position that gives refreshDeliveryNoteReaders its full list.
     */
    private void updateDeliveryNoteVisibility()
    {
        deliveryNoteLayout = (RelativeLayout)rootView.findViewById(R.id.layoutDeliveryNoteIdentification);
        deliveryNoteLayout.setVisibility(View.GONE);
        if(LinenAssistantApp.getLastLoggedInWebUser() != null && LinenAssistantApp.getLastLoggedInWebUser().isShipmentScanCheckModule()
                && ((SettingsActivity)(getActivity())).getSettingsFragment().getLaundrySpinner().getSelectedItemPosition() == 2)
        {
            deliveryNoteLayout.setVisibility(View.VISIBLE);
        }
    }

    private BroadcastReceiver bluetoothReceiver;

    // Load current device preferences
    private void loadDevicePreferences()
    {
        // Every widget below is set from these preferences, or from fixed defaults when nothing is
        // stored.
        devicePrefs = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
        if(devicePrefs != null)
        {
            uhfTypeSpinner.setSelection(devicePrefs.getUhfTagReaderType());
            // Power stays disabled while the none address is selected, unless ORCA50 is the chosen
            // type, matching the address spinner listener.
            if(addressSpinner.getSelectedItemPosition() == 0 && uhfTypeSpinner.getSelectedItemPosition() != SettingsActivity.UhfTagReaderType.toCode(SettingsActivity.UhfTagReaderType.ORCA50))
            {
                powerSeekBar.setEnabled(false);
            }
            if(deviceAdapter != null && deviceAdapter.getCount() > 1)
            {
                // Starts at 1 to skip the none entry, whose address is null; if several entries
                // share the stored address, the last one is selected.
                for(int i = 1; i < deviceAdapter.getCount(); i++)
                {
                    if(deviceAdapter.getItem(i).getAddress().equals(devicePrefs.getBlueToothDeviceAddress()))
                    {
                        addressSpinner.setSelection(i);
                    }
                }
            }
            barcodeReaderSpinner.setSelection(devicePrefs.getBarcodeReaderType());
            // Stored power minus 2 gives the progress; a stored value below 2 ends at progress 0,
            // since SeekBar clamps to its range.
            powerSeekBar.setProgress(devicePrefs.getAntennaPower()-2);
            soundCheckBox.setChecked(devicePrefs.isSoundNotification());
            multiReadSwitch.setChecked(devicePrefs.isMultiread());
            stockCountScanSwitch.setChecked(devicePrefs.isStockCountScan());

            // These four controls are usable only with multi-read on and access mode 2, overriding
            // the states set earlier by updateEnabledState.
            uhfTypeSpinner.setEnabled(devicePrefs.isMultiread() && readerMode == 2);
            powerSeekBar.setEnabled(devicePrefs.isMultiread() && readerMode == 2);
            addressSpinner.setEnabled(devicePrefs.isMultiread() && readerMode == 2);
            soundCheckBox.setEnabled(devicePrefs.isMultiread() && readerMode == 2);

            physicalKeyboardSwitch.setChecked(devicePrefs.isPhysicalKeyboard());

            // Stock rotation and automatic download are shown one at a time, chosen by multi-read,
            // as in the multi-read switch listener.
            stockRotationLayout.setVisibility(devicePrefs.isMultiread() ? View.VISIBLE : View.GONE);
            autoDownloadLayout.setVisibility(devicePrefs.isMultiread() ? View.GONE : View.VISIBLE);
            stockRotationSpinner.setSelection(devicePrefs.getDownloadStockRotationInfo());
            autoDownloadSwitch.setChecked(devicePrefs.isAutoDownloadUpload());
            // In mode 2 the delivery note list starts at Wedge, without a "none" entry, so it sits
            // one position below the barcode list. A stored type of 1 selects position 0, and
            // saveSettings adds the 1 back. Outside mode 2 the list holds only "none".
            if(deliveryNoteReaderAdapter.getCount() > 1)
            {
                deliveryNoteReaderSpinner.setSelection(devicePrefs.getBarcodeReaderTypeDN() - 1, true);
            }
        }
        else
        {
            // With no stored preferences, sound is on, every other switch is off, and the reader
            // controls are locked whatever the access mode.
            soundCheckBox.setChecked(true);
            multiReadSwitch.setChecked(false);

            uhfTypeSpinner.setEnabled(false);
            addressSpinner.setEnabled(false);
            powerSeekBar.setEnabled(false);
            soundCheckBox.setEnabled(false);

            physicalKeyboardSwitch.setChecked(false);
            stockCountScanSwitch.setChecked(false);

            autoDownloadSwitch.setChecked(false);

            stockRotationLayout.setVisibility(View.GONE);
            autoDownloadLayout.setVisibility(View.VISIBLE);
        }
    }

    // Disable/enable GUI elements depending on reader mode
    private void updateEnabledState()
    {
        // Mode 1 locks every control and mode 2 unlocks them; any other value leaves them as they
        // are.
        if (readerMode == 1)
        {
            uhfTypeSpinner.setEnabled(false);
            barcodeReaderSpinner.setEnabled(false);
            powerSeekBar.setEnabled(false);
            addressSpinner.setEnabled(false);
            soundCheckBox.setEnabled(false);
            multiReadSwitch.setEnabled(false);
            physicalKeyboardSwitch.setEnabled(false);
            stockCountScanSwitch.setEnabled(false);
            stockRotationSpinner.setEnabled(false);
            autoDownloadSwitch.setEnabled(false);
            deliveryNoteReaderSpinner.setEnabled(false);
        }
        else
            if (readerMode == 2)
            {
                uhfTypeSpinner.setEnabled(true);
                barcodeReaderSpinner.setEnabled(true);
                powerSeekBar.setEnabled(true);
                addressSpinner.setEnabled(true);
                soundCheckBox.setEnabled(true);

                // Multi-read also needs Bluetooth. In onCreateView this runs before
                // bluetoothAvailable is set, so the switch starts disabled and is set again after
                // the bonded devices are read.
                multiReadSwitch.setEnabled(bluetoothAvailable);
                multiReadSwitch.setEnabled(bluetoothAvailable);
                stockCountScanSwitch.setEnabled(true);

                physicalKeyboardSwitch.setEnabled(true);

                stockRotationSpinner.setEnabled(true);

                autoDownloadSwitch.setEnabled(true);
                deliveryNoteReaderSpinner.setEnabled(true);
            }
    }

    private void setupListeners()
    {
        powerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Updates the label on every progress change, including those made by code.
                setAntennaPower(progress + 2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Only when the drag ends is the value pushed out: the scanner's inventory
                // configuration gets the new power and an inventory starts. scanner is created at
                // the end of onCreateView, so it exists before any touch arrives.
                setAntennaPower(seekBar.getProgress()+2);
                scanner.getInventoryConfig().setAntennaPower(antennaPower);
                scanner.startInventory();
                // With a serial port control available and ORCA50 selected, the power is also sent
                // to the reader through applyPowerToReader.
                if(SettingsActivity.serialPortControl.isAvailable() && uhfTypeSpinner.getSelectedItemPosition() == SettingsActivity.UhfTagReaderType.toCode(SettingsActivity.UhfTagReaderType.ORCA50))
                {
                    applyPowerToReader(seekBar.getProgress()+2);
                }
            }
        });

        bluetoothReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action))
                {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Bonded devices were already added in onCreateView, so only unbonded ones
                    // found by discovery are appended.
                    if(device.getBondState() != BluetoothDevice.BOND_BONDED)
                    {
                        deviceAdapter.add(new BlueToothDevice(device.getName(), device.getAddress()));
                    }
                    // A found device named EMRKP00603 triggers DeviceConnection.setReady(true),
                    // whether or not it is bonded.
                    if (device.getName() != null && !device.getName().trim().equals("") && device.getName().equals("EMRKP00603"))

                    {
                        DeviceConnection.setReady(true);
                    }
                }
                else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                {
                }
            }
        };

        // Register the BroadcastReceiver
        IntentFilter filterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver is registered twice, once per filter; the single unregisterReceiver call in
        // onDestroy removes both registrations.
        getActivity().registerReceiver(bluetoothReceiver, filterFound);
        IntentFilter filterFinished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(bluetoothReceiver, filterFinished);

        // UHF bluetooth address
        addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The second half is true when position is 0 and ORCA50 is selected: power is
                // allowed for any real device, or for ORCA50 with no device, and then only in
                // access mode 2.
                if (position > 0 || (position == 0 && !(uhfTypeSpinner.getSelectedItemPosition() != SettingsActivity.UhfTagReaderType.toCode(SettingsActivity.UhfTagReaderType.ORCA50))))
                {
                    powerSeekBar.setEnabled(readerMode == 2 ? true : false);
                } else {
                    powerSeekBar.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        multiReadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Turning multi-read on unlocks the reader controls, checks stock count scanning,
                // lists the reader types without the none entry and swaps the automatic download
                // option for stock rotation.
                if(isChecked)
                {
                    uhfTypeSpinner.setEnabled(true);
                    addressSpinner.setEnabled(true);
                    powerSeekBar.setEnabled(true);
                    soundCheckBox.setEnabled(true);
                    stockCountScanSwitch.setEnabled(true);
                    stockCountScanSwitch.setChecked(true);

                    uhfTypeAdapter.clear();
                    uhfTypeAdapter.add(getResources().getString(R.string.typeTSL1128));
                    uhfTypeAdapter.add(getResources().getString(R.string.typeTSL1153));
                    uhfTypeAdapter.add(getResources().getString(R.string.typeTSL1166));
                    uhfTypeAdapter.add(getResources().getString(R.string.EMRKP00603));
                    uhfTypeAdapter.add(getResources().getString(R.string.txtOrca));

                    stockRotationLayout.setVisibility(View.VISIBLE);
                    autoDownloadLayout.setVisibility(View.GONE);
                }
                else
                {
                    // Turning it off locks the controls, leaves only none in the type list, resets
                    // stock rotation to its first entry and clears automatic download and stock
                    // count scanning.
                    uhfTypeSpinner.setEnabled(false);
                    addressSpinner.setEnabled(false);
                    powerSeekBar.setEnabled(false);
                    soundCheckBox.setEnabled(false);

                    uhfTypeAdapter.clear();
                    uhfTypeAdapter.add(getResources().getString(R.string.txtNone));

                    stockRotationSpinner.setSelection(0);
                    stockRotationLayout.setVisibility(View.GONE);
                    autoDownloadLayout.setVisibility(View.VISIBLE);
                    autoDownloadSwitch.setChecked(false);
                    stockCountScanSwitch.setEnabled(false);
                    stockCountScanSwitch.setChecked(false);
                }
            }
        });

        soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                // In ORCA50 mode, send the sound setting to the connected reader and remember it
                if(SettingsActivity.serialPortControl.isAvailable() && uhfTypeSpinner.getSelectedItemPosition() == SettingsActivity.UhfTagReaderType.toCode(SettingsActivity.UhfTagReaderType.ORCA50))
                {
                    // The reader gets 1 for on and 0 for off, and deviceState.soundMode keeps the
                    // same value.
                    if(isChecked)
                    {
                        ((SettingsActivity)getActivity()).readerFactory.setSound(((SettingsActivity)getActivity()).deviceState.address, (byte) 1);
                        ((SettingsActivity)getActivity()).deviceState.soundMode = 1;
                    }
                    else
                    {
                        ((SettingsActivity)getActivity()).readerFactory.setSound(((SettingsActivity)getActivity()).deviceState.address, (byte) 0);
                        ((SettingsActivity)getActivity()).deviceState.soundMode = 0;
                    }
                }
            }
        });
    }

    /**
     * Builds a new adapter on each call. Laundry spinner position 2 gives five readers starting at
     * Wedge; any other position gives only the none entry.
     */
    public void refreshDeliveryNoteReaders()
    {
        deliveryNoteReaderSpinner = (Spinner)rootView.findViewById(R.id.deliveryNoteBarcodeReaderType);
        deliveryNoteReaderAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        if(((SettingsActivity)(getActivity())).getSettingsFragment().getLaundrySpinner().getSelectedItemPosition() != 2)
        {
            deliveryNoteReaderAdapter.add(getResources().getString(R.string.txtNone));
        }
        else
        {
            deliveryNoteReaderAdapter.add(getResources().getString(R.string.bcTypeWedge));
            deliveryNoteReaderAdapter.add(getResources().getString(R.string.typeTSL1128));
            deliveryNoteReaderAdapter.add(getResources().getString(R.string.typeTSL1153));
            deliveryNoteReaderAdapter.add(getResources().getString(R.string.typeTSL1166));
            deliveryNoteReaderAdapter.add(getResources().getString(R.string.txtOrca));
        }
        deliveryNoteReaderSpinner.setAdapter(deliveryNoteReaderAdapter);
        // Restores the stored reader only when preferences exist and the full list is shown; for
        // example a stored 2, TSL1128 in the barcode list, selects position 1, TSL1128 here.
        if(devicePrefs != null && deliveryNoteReaderAdapter.getCount() > 1)
        {
            deliveryNoteReaderSpinner.setSelection(devicePrefs.getBarcodeReaderTypeDN() - 1, true);
        }
        updateDeliveryNoteVisibility();
    }

    /**
     * Hands the widget state to SettingsActivity setters. Type codes are spinner positions and
     * power comes from antennaPower, that is progress plus 2. Automatic download is passed as
     * false whenever multi-read is on, the delivery note code adds back the 1 taken off when
     * loading, and the none address passes its entry with a null address.
     */
    public void saveSettings()
    {
        ((SettingsActivity)getActivity()).setUhfTagReaderType(SettingsActivity.UhfTagReaderType.fromCode(uhfTypeSpinner.getSelectedItemPosition()));
        ((SettingsActivity)getActivity()).setBarcodeReaderType(SettingsActivity.BarcodeReaderType.fromCode(barcodeReaderSpinner.getSelectedItemPosition()));
        ((SettingsActivity)getActivity()).setAntennaPower(antennaPower);
        ((SettingsActivity)getActivity()).setBluetoothDevice((BlueToothDevice)addressSpinner.getSelectedItem());
        ((SettingsActivity)getActivity()).setSoundNotification(soundCheckBox.isChecked());
        ((SettingsActivity)getActivity()).setMultiread(multiReadSwitch.isChecked());
        ((SettingsActivity)getActivity()).setAutoDownloadUpload(multiReadSwitch.isChecked() ? false : autoDownloadSwitch.isChecked());
        ((SettingsActivity)getActivity()).setPhysicalKeyboard(physicalKeyboardSwitch.isChecked());
        ((SettingsActivity)getActivity()).setDownloadStockRotationInfo(stockRotationSpinner.getSelectedItemPosition());
        ((SettingsActivity)getActivity()).setBarcodeReaderTypeDN(SettingsActivity.BarcodeReaderType.fromCode(deliveryNoteReaderSpinner.getSelectedItemPosition() + 1));
        ((SettingsActivity)getActivity()).setStockCountScan(stockCountScanSwitch.isChecked());
    }

    public Spinner getDeliveryNoteReaderSpinner()
    {
        return deliveryNoteReaderSpinner;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_activity_settings_screen_2, container, false);
        // Read before initViews and updateEnabledState, which both use readerMode.
        readerMode = ((SettingsActivity)this.getActivity()).getAccessMode();

        initViews();
        setupListeners();
        updateEnabledState();

        // getDefaultAdapter returns null on hardware without Bluetooth, which leads to multi-read
        // and stock count scanning being locked.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null)
        {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // The none entry goes first so position 0 always means no device, as the address loops
            // and listeners expect.
            deviceAdapter.add(new BlueToothDevice(getResources().getString(R.string.txtNone), null));
            if (pairedDevices != null)
            {
                for (BluetoothDevice device : pairedDevices)
                {
                    deviceAdapter.add(new BlueToothDevice(device.getName(), device.getAddress()));
                }
                multiReadSwitch.setEnabled(readerMode == 2);
                // Stock count scanning is enabled only in mode 2 with multi-read checked;
                // loadDevicePreferences below then sets both switches from storage.
                stockCountScanSwitch.setEnabled(readerMode == 2 && multiReadSwitch.isChecked() ? true : false);
                bluetoothAvailable = true;
            }
        }
        else
        {
            multiReadSwitch.setEnabled(false);
            stockCountScanSwitch.setEnabled(false);
            bluetoothAvailable = false;
        }

        // Load current device preferences
        loadDevicePreferences();

        // Send command to reader
        if(getSharedState() == null) {
            // Creates the shared connection only when the application has none; a failure is
            // logged and leaves it null.
            try
            {
                ((LinenAssistantApp)getActivity().getApplication()).setAppHelper(new BluetoothConnection2(getActivity().getApplicationContext()));
            }
            catch(Exception exception)
            {
                AppLog.logError("SettingsActivity", exception.getMessage(), exception);
            }
        }

        // Read again because creation may have failed; with no connection the init command and
        // connect are skipped, and the scanner below gets null as its reader.
        BluetoothConnection2 btConnection = getSharedState();
        if(btConnection != null)
        {
            btConnection.sendCommand(new InitCommand());
            btConnection.connect();
        }

        // Built on every view creation and bound to whatever shared connection exists at this
        // point.
        scanner = new RfidScanner();
        scanner.setReader(getSharedState());

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops any Bluetooth discovery still running so no further found-device broadcasts arrive
        // before the receiver is removed.
        if (bluetoothAdapter != null)
        {
            bluetoothAdapter.cancelDiscovery();
        }
        getActivity().unregisterReceiver(bluetoothReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Created once per fragment instance; later resumes reuse it.
        if(sessionHelper == null){
            sessionHelper = new TaskRunner();
        }
    }
}
