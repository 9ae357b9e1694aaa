/*
 * Asks for a password and starts the host's database export with it. onCreateDialog reads the
 * title and an info message from the arguments; onCreateView inflates the layout, binds the views,
 * which shows the message, and attaches the button listeners. An empty password puts an error on
 * the field and keeps the dialog open. Otherwise the text goes to
 * SettingsActivity.exportDatabaseInBackground and the dialog closes, so the host must be a
 * SettingsActivity.
 */
package unnamed;

import abs.la.R;
import abs.la.activity.SettingsActivity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog to be used when exporting the Linen Assistant database.
 */

public class ExportDatabaseDialog extends DialogFragment {
	
	private Activity activity;
	/**
	 * Set from PARAM_MESSAGE in onCreateDialog, which runs before onCreateView, so it is ready
	 * when bindViews shows it; it stays null without arguments.
	 */
	protected String message;
	
	private EditText passwordField;
	
	
	private TextView exportInfo;
	private Button exportButton;
	private Button cancelButton;
	
	private void showMessage() {
		exportInfo.setText(message);
	}
	
	
	private View view;
	
	private void bindViews(View root) {
		
		exportInfo = (TextView) root.findViewById(R.id.txtExport);
		passwordField = (EditText) root.findViewById(R.id.etPassword);
		
		exportButton = (Button) root.findViewById(R.id.btnExport);
		cancelButton = (Button) root.findViewById(R.id.btnCancel);
		showMessage();
	}
	
	private void setListeners() {
		exportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (passwordField.getText().toString().isEmpty() || "".equals(passwordField.getText().toString()))
					passwordField.setError(getResources().getString(R.string.msgEnterPassword));
				else {
					((SettingsActivity) activity).exportDatabaseInBackground(passwordField.getText().toString());
					// Closes right after the hand-off; the export itself runs in the host
					// activity.
					dismiss();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Cancel closes without calling the host.
				dismiss();
				
			}
		});
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			dialog.setTitle(arguments.getString("PARAM_TITLE"));
			message = arguments.getString("PARAM_MESSAGE");
		}
		return dialog;
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		
		view = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_export_database, null);
		
		
		bindViews(view);
		setListeners();
		
		return view;
	}
}
