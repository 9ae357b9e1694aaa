/*
 * A settings page that shows a debug mode switch and buttons for the export dialog and the
 * clear-data question. The switch starts from the stored device preferences. Nothing is saved
 * here: applyChanges passes the switch state to the hosting activity. Both onCreateView and
 * applyChanges cast the activity to SettingsActivity, so the page only works when SettingsActivity
 * is its host.
 */
package unnamed;

import abs.la.R;
import abs.la.activity.SettingsActivity;
import abs.la.dao.DevicePreferences;
import abs.la.db.DatabaseHelper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

/**
 * The "Admin tasks" page of the settings: debug logging, exporting the database
 * (ExportDatabaseDialog) and clearing the local data (a YesNoDialog answered by
 * SettingsActivity). Its controls work only in edit mode.
 */
public class WebServiceHelper extends Fragment {
    private Switch debugModeSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_activity_settings_screen_3, container, false);
        debugModeSwitch = (Switch) rootView.findViewById(R.id.switchDebugMode);
        Button exportButton = (Button) rootView.findViewById(R.id.btnExportDatabase);
        Button clearButton = (Button) rootView.findViewById(R.id.btnClearData);

        DevicePreferences devicePreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager()
                .getDevicePreferences();
        // When no device preferences are stored, the switch starts off.
        debugModeSwitch.setChecked(devicePreferences != null && devicePreferences.isDebugMode());

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ExportDatabaseDialog().show(getFragmentManager(), "");
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YesNoDialog yesNoDialog = new YesNoDialog();
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_TITLE", getString(R.string.titleWarning));
                bundle.putString("PARAM_MESSAGE", getString(R.string.msgClearLocalData));
                bundle.putString("PARAM_SECOND_BTN_MSG", getString(R.string.btnNo));
                yesNoDialog.setArguments(bundle);
                // The dialog is shown through the activity's fragment manager rather than this
                // fragment's, so it belongs to the activity, which answers it.
                yesNoDialog.show(getActivity().getFragmentManager(), "");
            }
        });

        // Only access mode 2 makes the controls usable. In any other mode they are shown disabled,
        // so applyChanges passes back the value read at start.
        boolean editable = ((SettingsActivity) getActivity()).getAccessMode() == 2;
        debugModeSwitch.setEnabled(editable);
        exportButton.setEnabled(editable);
        clearButton.setEnabled(editable);
        return rootView;
    }

    /**
     * Hands the page's values to SettingsActivity.
     */
    public void applyChanges() {
        ((SettingsActivity) getActivity()).setDebugMode(debugModeSwitch.isChecked());
    }
}
