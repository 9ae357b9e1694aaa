/*
 * Lets the user pick delivery notes and then opens ScanReceivedProductsActivity with them stored
 * in LinenAssistantApp. The receiveFromLaundry setting, read once in onCreate, chooses the mode.
 * In mode 1 the user ticks notes in a list, can switch between two delivery dates and can select
 * all. In other modes a scan field is shown, a row tap opens that one note, and in mode 2 onStart
 * connects a Bluetooth or ORCA50 reader whose values go through selectScannedNote. Each onResume
 * reloads the dates and notes, and onStop tears the reader down.
 */
package abs.la.activity.delivery;

import abs.la.LinenAssistantApp;
import abs.la.R;
import abs.la.activity.SettingsActivity.BarcodeReaderType;
import abs.la.dao.DeliveryNote;
import abs.la.db.DatabaseHelper;
import abs.la.util.MultiStateToggleButton;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.AppLog;
import unnamed.ByteStrings;
import unnamed.ByteUtils;
import unnamed.BluetoothConnection2;
import unnamed.BluetoothDeviceActivity;
import unnamed.CommonUtils;
import unnamed.Config;
import unnamed.DeliveryNoteAdapter;
import unnamed.WeakHandler;
import unnamed.InitCommand;
import unnamed.MessageBoxDialog;
import unnamed.RfidScanner;
import unnamed.ValueView;

public class SelectDeliveryActivity extends BluetoothDeviceActivity {
	
	public static final String TAG = SelectDeliveryActivity.class.getName();
	
	/**
	 * Shown by updateViewVisibility only for a multiread external reader with Bluetooth on;
	 * pollReader then blinks it.
	 */
	private View connectivityIndicator;

	/**
	 * Flipped on every pollReader call; when true, the next call shows the indicator.
	 */
	private boolean indicatorVisible = false;

	private RfidScanner barcodeReader;

	private ReconnectThread readerThread;

	private boolean allSelected;

	private Button startScanButton;
	
	private MultiStateToggleButton dateToggle;

	private LinearLayout dateLayout;
	
	private LinearLayout scanLayout;
	
	private TextView dateText;
	
	private EditText scanInput;
	
	private CheckBox selectAllCheckBox;
	
	/**
	 * The same list the adapter holds, either firstDateNotes or secondDateNotes, so setSelected on
	 * its elements shows after notifyNotesChanged.
	 */
	List<DeliveryNote> displayedNotes;

	List<DeliveryNote> selectedNotes;

	private ListView listView;
	
	private DeliveryNoteAdapter adapter;

	/**
	 * Holds notes for deliveryDates.get(1) when there are two or more dates, otherwise for get(0).
	 */
	List<DeliveryNote> firstDateNotes;

	/**
	 * Loaded only when there are two or more dates, from deliveryDates.get(0).
	 */
	List<DeliveryNote> secondDateNotes;
	
	private List<Long> deliveryDates;
	
	/**
	 * 1 shows firstDateNotes and anything else shows secondDateNotes. It keeps its value across
	 * reloads, so the toggle's state follows it.
	 */
	private int selectedDateIndex = 1;
	
	/**
	 * 1 shows the date toggle, select-all box and start button. Any other value shows the scan
	 * field instead, and 2 also enables row taps and the reader in onStart.
	 */
	private int receiveMode;
	
	/**
	 * This toggles on allSelected, not on isChecked. allSelected must always match the box's
	 * state, which is why syncSelectAllCheckBox and the date change resync it.
	 */
	OnCheckedChangeListener selectAllListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if(allSelected){
				deselectAll();
				allSelected = false;
			}
			else{
				selectAll();
				allSelected = true;
			}
			
		}
	};
	
	/**
	 * Receives scanner lines after subscribeScanner registers it. Payloads that are not byte
	 * arrays are ignored, and an IOException drops the line without notice.
	 */
	Observer scanObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			if (data instanceof byte[]) {
				try {
					byte[] line = (byte[]) data;
					// The charset is detected from a full copy of the line and then used to decode
					// another full copy.
					String dataAsString = new String(
							ByteStrings.copyRange(line, 0, line.length),
							ByteUtils.detectCharset(ByteStrings.copyRange(line, 0, line.length)));
					selectScannedNote(dataAsString);
				} catch (IOException e) {
				}
			}
		}
	};
	
	/**
	 * Touches only the notes of the current date; notes of the other date keep their flags.
	 */
	private void selectAll() {
		for(DeliveryNote dn : displayedNotes){
			dn.setSelected(true);
		}
		notifyNotesChanged();
	}
	
	private void deselectAll() {
		for(DeliveryNote dn : displayedNotes){
			dn.setSelected(false);
		}
		notifyNotesChanged();
	}
	
	private void showNoSelectionWarning() {
		FragmentManager fm = getFragmentManager();
		MessageBoxDialog md = new MessageBoxDialog();
		Bundle params = new Bundle();
		params.putString("PARAM_TITLE",
				getString(R.string.titleWarning));
		params.putString("PARAM_MESSAGE",
				getString(R.string.msgNoDeliveryNoteSelected));
		md.setArguments(params);
		md.show(fm, "");
	}
	
	/**
	 * Only message code 2 is handled. The value is used when settings are missing or the reader
	 * type is neither NONE nor INTEGRATED, and only if it starts with "BC:". Any exception is
	 * swallowed.
	 */
	private WeakHandler<SelectDeliveryActivity> createBarcodeHandler() {
		return new WeakHandler<SelectDeliveryActivity>(this) {

			@Override
			public void onMessage(Message message,
					SelectDeliveryActivity activity) {
				try {
					switch (message.what) {
					case 2: {
						String data = (String) message.obj;
						if (data != null && (LinenAssistantApp.getSettings() == null || (LinenAssistantApp.getSettings().getBarcodeReaderTypeDN() != BarcodeReaderType
								.toCode(BarcodeReaderType.NONE) && LinenAssistantApp.getSettings()
								.getBarcodeReaderTypeDN() != BarcodeReaderType
								.toCode(BarcodeReaderType.INTEGRATED)))) {
							if(data.startsWith("BC:")){
								String barcode = parseTagValue(data);
								selectScannedNote(barcode);
								AppLog.logDebugException("SelectDepartmentActivity", barcode, null);
							}
						}
						break;
					}
					}
				} catch (Exception e) {
				}
			}
		};
	}
	
	/**
	 * The notes travel through LinenAssistantApp and not in the intent, so every caller sets them
	 * first.
	 */
	private void openScanReceivedProducts() {
		Intent intentScanReceivedProducts = new Intent(SelectDeliveryActivity.this,
				ScanReceivedProductsActivity.class);
		SelectDeliveryActivity.this.startActivity(intentScanReceivedProducts);
	}
	
	private void showNoDeliveryNoteWarning() {
		FragmentManager fm = getFragmentManager();
		MessageBoxDialog md = new MessageBoxDialog();
		Bundle params = new Bundle();
		params.putString("PARAM_TITLE",
				getString(R.string.titleWarning));
		params.putString("PARAM_MESSAGE",
				getString(R.string.noDeliveryNote));
		md.setArguments(params);
		md.show(fm, "");
		
	}
	
	/**
	 * Stores the Config instance in the inherited connector field, which onPause re-enables and
	 * onStop unsubscribes. A failure leaves connector as it was, which is why those callers check
	 * for null.
	 */
	private void subscribeScanner() {
		try {
			connector = Config.getInstance();
			connector.addObserver(scanObserver);
			connector.setEnabled(false);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The first note whose number equals the parsed value wins, and the selection becomes that
	 * single note. Input that does not parse as a long matches no note.
	 */
	private void selectScannedNote(final String dataAsString) {
		// Long.parseLong does not trim, so "00123" matches note 123 but " 123" or an empty string
		// goes to the warning.
		boolean found = false;
		boolean numeric = true;
		long scanned = 0;
		try {
			scanned = Long.parseLong(dataAsString);
		} catch (NumberFormatException e) {
			numeric = false;
		}
		for(DeliveryNote dn : displayedNotes){
			if(numeric && scanned == dn.getNoteNumber()){
				found = true;
				
				// A fresh one-element list replaces any earlier selection, even ticks made in the
				// list.
				selectedNotes = new ArrayList<DeliveryNote>();
				selectedNotes.add(dn);
				
				LinenAssistantApp.setDeliveryNotes(selectedNotes);
				openScanReceivedProducts();
				break;
			}
		}
		// runOnUiThread lets this warning be shown whichever thread delivered the scan.
		if(!found)
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showNoDeliveryNoteWarning();
					
				}
			});
	}
	
	/**
	 * Builds a new adapter on every call, which is how a date switch replaces the list contents.
	 */
	private void setupNoteList() {
		
		loadDeliveryNotes();
		
		listView = (ListView) findViewById(R.id.listDeliveryNotes);
		
		adapter = new DeliveryNoteAdapter(getApplicationContext(), this, displayedNotes, receiveMode == 2);
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only mode 2 reacts to a row tap here, opening the next screen with just that
				// note.
				if(receiveMode == 2){
					selectedNotes = new ArrayList<DeliveryNote>();
					selectedNotes.add((DeliveryNote) parent.getItemAtPosition(position));
					LinenAssistantApp.setDeliveryNotes(selectedNotes);
					openScanReceivedProducts();
				}
			}
		});
	}
	
	/**
	 * Expects at least one delivery date in deliveryDates.
	 */
	private void loadDeliveryNotes() {
		
		// Example: dates [D0, D1] give firstDateNotes from D1 and secondDateNotes from D0.
		if(deliveryDates.size()>1){
			firstDateNotes = DatabaseHelper.getInstance().getPackingNoteHeaderDBManager()
					.getDeliveryNoteList(deliveryDates.get(1));
			secondDateNotes = DatabaseHelper.getInstance().getPackingNoteHeaderDBManager()
					.getDeliveryNoteList(deliveryDates.get(0));
		}
		else{
			firstDateNotes = DatabaseHelper
					.getInstance()
					.getPackingNoteHeaderDBManager()
					.getDeliveryNoteList(deliveryDates.get(0));
		}
		
		displayedNotes = selectedDateIndex == 1 ? firstDateNotes :  secondDateNotes;
		
		// Restore the selection handed back from a previous screen
		if(LinenAssistantApp.getDeliveryNotes() != null && !LinenAssistantApp.getDeliveryNotes().isEmpty()){
			selectedNotes = LinenAssistantApp.getDeliveryNotes();
			for(DeliveryNote dn : displayedNotes){
				// contains compares with DeliveryNote.equals, so reloaded objects can match the
				// stored ones.
				if(selectedNotes.contains(dn)){
					dn.setSelected(true);
				}
			}
			// Cleared so the handed-back selection is applied only once.
			LinenAssistantApp.setDeliveryNotes(null);
		}
	}
	
	/**
	 * loadDeliveryDates, called next in refreshScreen, resets dateLayout and dateToggle from the
	 * number of dates, so the mode-based values set here for those two do not last.
	 */
	private void updateViewVisibility() {
		
		scanLayout.setVisibility(receiveMode == 1?View.GONE:View.VISIBLE);
		
		dateLayout.setVisibility(receiveMode == 1?View.VISIBLE:View.GONE);
		
		dateToggle.setVisibility(receiveMode == 1?View.VISIBLE:View.GONE);
		
		startScanButton.setVisibility(receiveMode == 1?View.VISIBLE:View.GONE);
		
		selectAllCheckBox.setVisibility(receiveMode == 1?View.VISIBLE:View.GONE);
		
		connectivityIndicator
		.setVisibility(!LinenAssistantApp.getSettings().isMultiread() ||  !bluetoothAdapter.isEnabled() || LinenAssistantApp.getSettings().getBarcodeReaderTypeDN() == BarcodeReaderType
				.toCode(BarcodeReaderType.INTEGRATED) || LinenAssistantApp.getSettings().getBarcodeReaderTypeDN() == BarcodeReaderType
				.toCode(BarcodeReaderType.NONE) ?View.GONE:View.VISIBLE);

		// Warns only when multiread is on but Bluetooth is off, the case that also hides the
		// indicator.
		if (LinenAssistantApp.getSettings().isMultiread() && !bluetoothAdapter.isEnabled()) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.msgBluetooth),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * An empty list gives true, since 0 selected equals size 0.
	 */
	private boolean allNotesSelected() {
		int count = 0;
		for(DeliveryNote dn : displayedNotes){
			if(dn.isSelected())
				count++;
		}
		if(count == displayedNotes.size())
			return true;
		else
			return false;
	}
	
	/**
	 * Must run before setListeners and before refreshScreen in onResume, since both use these
	 * fields.
	 */
	protected void bindViews() {
		startScanButton = (Button) findViewById(R.id.start_scan_button);
		
		dateToggle = (MultiStateToggleButton) findViewById(R.id.toggleButton);
		
		dateLayout = (LinearLayout) findViewById(R.id.layoutShowDeliveryDate);
		
		scanLayout = (LinearLayout) findViewById(R.id.layoutScanDeliveryNote);
		
		dateText = (TextView) findViewById(R.id.txtDeliveryDate);
		
		scanInput = (EditText) findViewById(R.id.editScanDeliveryNote);
		
		connectivityIndicator = findViewById(R.id.conectivityIndicator);
		
		selectAllCheckBox = (CheckBox) findViewById(R.id.chKDeliveryNotes);

	}

	protected void setListeners() {
		
		startScanButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Only notes of the current date are collected, so ticks on the other date are not
				// sent.
				selectedNotes = new ArrayList<DeliveryNote>();
				
				for(DeliveryNote dn : displayedNotes){
					if(dn.isSelected()){
						selectedNotes.add(dn);
					}
				}
				
				if(selectedNotes.isEmpty()){
					showNoSelectionWarning();
				}
				else{
					LinenAssistantApp.setDeliveryNotes(selectedNotes);
					openScanReceivedProducts();
				}
			}
		});
		
		dateToggle.setOnValueChangedListener(new ValueView.OnValueChangedListener() {
			
			@Override
			public void onValueChanged(int value) {
				// If the box was checked, setChecked(false) fires selectAllListener with
				// allSelected true, which deselects the newly loaded notes. If it was already
				// unchecked, nothing fires.
				selectedDateIndex = value;
				setupNoteList();
				selectAllCheckBox.setChecked(false);
				allSelected = false;
			}
		});
		
		scanInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Applies only to the integrated scanner, or when settings are missing.
				if (LinenAssistantApp.getSettings() == null
						|| LinenAssistantApp.getSettings().getBarcodeReaderTypeDN() == BarcodeReaderType
								.toCode(BarcodeReaderType.INTEGRATED)) {
					// A line break ends a scanned value; keep only the first line
					if (scanInput.getText().toString().contains("\n")|| scanInput.getText().toString().contains("\r\n")) {
						String act = scanInput.getText().toString();
						// Drops the last character, the line break that triggered this, then keeps
						// text before the first CR or LF. Example: "4711\n" gives "4711".
						act = act.substring(0, act.length() - 1);
						// The listener is detached so setText does not call back into this method.
						scanInput.removeTextChangedListener(this);
						String[] split = act.split("[\r\n]");
						if (split.length > 0)
							act = split[0];
						scanInput.setText(act);
						scanInput.addTextChangedListener(this);

						selectScannedNote(scanInput.getText().toString());
						// Clearing fires afterTextChanged again, but empty text has no line break,
						// so nothing more happens.
						scanInput.setText(null);
						
					}
				}
			}
		});
		
		// Any editor action submits the field and is consumed by returning true.
		scanInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				selectScannedNote(scanInput.getText().toString());
				scanInput.setText(null);
				return true;
			}
		});
		
		selectAllCheckBox.setOnCheckedChangeListener(selectAllListener);

	}

	/**
	 * Each call flips the indicator between visible and invisible, making it blink.
	 */
	@Override
	protected void pollReader() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Alternate visibility so the indicator blinks
				if (indicatorVisible) {
					connectivityIndicator.setVisibility(View.VISIBLE);
					indicatorVisible = false;
				}else {
					connectivityIndicator.setVisibility(View.INVISIBLE);
					indicatorVisible = true;
				}
			}
		});
	}
	
	/**
	 * Runs on the UI thread because it touches a view before sending the reader's start command.
	 */
	@Override
	protected void onConnected() {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connectivityIndicator.setVisibility(View.VISIBLE);
				sendStartCommand();
			}
		});
	}
	
	/**
	 * Order matters here. loadDeliveryDates loads deliveryDates, which setupNoteList needs, and
	 * setupNoteList creates the adapter that notifyNotesChanged later notifies.
	 */
	protected void refreshScreen() {
		updateViewVisibility();
		loadDeliveryDates();
		setupNoteList();
	}

	/**
	 * A single date is shown as text, "today" or a day name. Otherwise the first two dates become
	 * toggle labels, with "yesterday" when a date equals currentDate-1.
	 */
	public void loadDeliveryDates() {
		Long currentDate = CommonUtils.dateToLong(CommonUtils.today());
		deliveryDates = DatabaseHelper
				.getInstance()
				.getPackingNoteHeaderDBManager()
				.getDeliveryDates();
		dateToggle.setVisibility(View.GONE);
		dateLayout.setVisibility(View.GONE);
		if (deliveryDates.size() == 1) {
			dateLayout.setVisibility(View.VISIBLE);
			Long date = deliveryDates.get(0);
			String text;
			if (date.equals(currentDate))
				text = getResources().getString(R.string.txtToday);
			else
				text = CommonUtils.formatDayName(new Date(CommonUtils
						.longToDate(date).getTime()));
			dateText.setText(text);
		} else {
			dateToggle.setVisibility(View.VISIBLE);
			Long firstDay = deliveryDates.get(0);
			Long secondDay = deliveryDates.get(1);
			CharSequence[] toggleLabels = new CharSequence[] {
					firstDay.equals(currentDate-1) ? getResources().getString(R.string.txtYesterday) : CommonUtils.formatDayName(new Date(
							CommonUtils.longToDate(firstDay).getTime())),
					secondDay.equals(currentDate) ? getResources().getString(R.string.txtToday) :
						secondDay.equals(currentDate-1) ? getResources().getString(R.string.txtYesterday) : CommonUtils.formatDayName(new Date(CommonUtils
							.longToDate(secondDay).getTime())) };
			// Each array marks which label starts on: firstToggleStates marks the second label,
			// matching selectedDateIndex 1.
			boolean[] firstToggleStates = {
					false, true
			};
			boolean[] secondToggleStates = {
					true, false
			};
			dateToggle.setMultipleChoice(false);
			
			dateToggle.setElements(toggleLabels, null, selectedDateIndex == 1 ? firstToggleStates
					: secondToggleStates);
		}
	}
	
	/**
	 * Posted to the UI thread so selection changes from any thread refresh the list safely for the
	 * adapter.
	 */
	public void notifyNotesChanged() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adapter.notifyDataSetChanged();				
			}
		});
	}
	
	/**
	 * The listener is removed so setChecked does not run selectAll or deselectAll. allSelected is
	 * then set to match the box before the listener returns.
	 */
	public void syncSelectAllCheckBox() {
		selectAllCheckBox.setOnCheckedChangeListener(null);
		selectAllCheckBox.setChecked(allNotesSelected());
		allSelected = allNotesSelected();
		selectAllCheckBox.setOnCheckedChangeListener(selectAllListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_delivery);
		
		// Read only here, so a settings change takes effect when the activity is created again.
		receiveMode = LinenAssistantApp.getSettings().getReceiveFromLaundry();
		
		bindViews();
		
		setListeners();
		
	}
	

	@Override
	protected void onPause() {
		// Reverses the setEnabled(false) from subscribeScanner while the screen is away.
		super.onPause();
		if (connector != null)
			this.connector.setEnabled(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		disableBarcodeReader();
		// Runs on every resume, so the dates and notes are reloaded when returning from
		// ScanReceivedProductsActivity.
		refreshScreen();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reader setup needs mode 2 and a non-blank saved device address, the same test onStop
		// uses.
		if (receiveMode == 2
				&& LinenAssistantApp.getSettings().getBlueToothDeviceAddress() != null
				&& !LinenAssistantApp.getSettings().getBlueToothDeviceAddress().trim()
						.equals("")) {

			BluetoothConnection2 connection2 = getConnection();
			// The init command is queued before connect is called.
			connection2.sendCommand(new InitCommand());
			connection2.connect();

			barcodeReader = new RfidScanner();
			barcodeReader.setReader(getConnection());
			barcodeReader.setHandler(createBarcodeHandler());
			barcodeReader.setEnabled(true);

			// A TSL reader with Bluetooth on gets a background connect; an ORCA50 reader instead
			// uses the port and scanObserver.
			if (isBarcodeReaderTslDn() && bluetoothAdapter.isEnabled()) {
				connectSavedDevice();
				new ConnectTask().execute();
			} else if (LinenAssistantApp.getSettings().getBarcodeReaderTypeDN() == BarcodeReaderType
					.toCode(BarcodeReaderType.ORCA50)) {
				openTslPort();
				subscribeScanner();
			}
		}
	}

	@Override
	public void onStop() {
		if (receiveMode == 2
				&& LinenAssistantApp.getSettings().getBlueToothDeviceAddress() != null
				&& !LinenAssistantApp.getSettings().getBlueToothDeviceAddress().trim()
						.equals("")) {

			if (barcodeReader != null) {
				barcodeReader.setEnabled(false);
			}

			if (connector != null) {
				connector.deleteObserver(scanObserver);
			}

			// Thread and connection teardown is only for external readers other than ORCA50.
			if (LinenAssistantApp.getSettings().getBarcodeReaderTypeDN() != BarcodeReaderType
					.toCode(BarcodeReaderType.INTEGRATED)
					&& LinenAssistantApp.getSettings().getBarcodeReaderTypeDN() != BarcodeReaderType
							.toCode(BarcodeReaderType.NONE)
					&& LinenAssistantApp.getSettings().getBarcodeReaderTypeDN() != BarcodeReaderType
							.toCode(BarcodeReaderType.ORCA50)) {
				LinenAssistantApp.setReaderStopping(true);
				if (readerThread != null) {
					readerThread.setStopRequested(true);
					// Waking lock's waiters lets the reader thread see the stop flag, so join does
					// not block.
					synchronized (lock) {
						lock.notifyAll();
					}
					try {
						readerThread.join();
					} catch (InterruptedException ex) {
						AppLog.logError(TAG, ex.getMessage(), ex);
					}
					readerThread = null;
				}
				// A connected device is cleared directly; a pending connection is closed on a
				// separate thread.
				if (getConnection().getState() == BluetoothConnection2.ConnectionState.CONNECTED) {
					clearDevice();
				} else if (getConnection().getState() == BluetoothConnection2.ConnectionState.CONNECTING) {
					(new DisconnectThread()).start();
				}
			}
		}
		// Called last so the teardown above runs while the activity is still stopping.
		super.onStop();
	}
}
