/*
 * onCreateView fills the six controls from the stored DevicePreferences row and enables them by
 * access mode. applyChanges later copies their current values into the hosting SettingsActivity
 * through its setters. The controls are kept as fields so applyChanges can read them, which means
 * applyChanges must run only after onCreateView has set them.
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
import android.widget.EditText;
import android.widget.Switch;

/**
 * The "Connection" page of the settings: the server's host, port, custom path and secure
 * connection, which LinenAssistantApp.getServerUrl builds the service address from. Like the
 * other pages, it is editable only in edit mode and must be hosted by SettingsActivity.
 */
public class PreferencesTab extends Fragment {
    private EditText hostField;
    private EditText portField;
    private Switch customUrlSwitch;
    private Switch customWebPathSwitch;
    private EditText customPathField;
    private Switch secureConnectionSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_activity_settings_screen_1, container, false);
        // The ids are looked up in the newly inflated view, so each recreation of the view rebinds
        // the fields.
        hostField = (EditText) rootView.findViewById(R.id.editHost);
        portField = (EditText) rootView.findViewById(R.id.editPort);
        customUrlSwitch = (Switch) rootView.findViewById(R.id.switchCustomUrl);
        customWebPathSwitch = (Switch) rootView.findViewById(R.id.switchCustomWebPath);
        customPathField = (EditText) rootView.findViewById(R.id.editCustomPath);
        secureConnectionSwitch = (Switch) rootView.findViewById(R.id.switchSecureConnection);

        DevicePreferences devicePreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager()
                .getDevicePreferences();
        // Without a preferences row, the controls keep whatever the layout gives them.
        if (devicePreferences != null) {
            hostField.setText(devicePreferences.getHostIP());
            // The port is shown as text through String.valueOf, for example 8080 as "8080".
            portField.setText(String.valueOf(devicePreferences.getPortNumber()));
            customUrlSwitch.setChecked(devicePreferences.isCustomURL());
            customWebPathSwitch.setChecked(devicePreferences.isCustomWebPath());
            customPathField.setText(devicePreferences.getCustomPath());
            secureConnectionSwitch.setChecked(devicePreferences.isSecureConnection());
        }

        // Only access mode 2 enables editing. In any other mode every control is disabled but
        // still shows the stored values.
        boolean editable = ((SettingsActivity) getActivity()).getAccessMode() == 2;
        hostField.setEnabled(editable);
        portField.setEnabled(editable);
        customUrlSwitch.setEnabled(editable);
        customWebPathSwitch.setEnabled(editable);
        customPathField.setEnabled(editable);
        secureConnectionSwitch.setEnabled(editable);
        return rootView;
    }

    /**
     * Hands the page's values to SettingsActivity.
     */
    public void applyChanges() {
        SettingsActivity activity = (SettingsActivity) getActivity();
        // Values go to the activity as raw text and switch states. The port is not parsed or
        // checked here, so an empty field is passed as an empty string.
        activity.setHost(hostField.getText().toString());
        activity.setPort(portField.getText().toString());
        activity.setCustomUrl(customUrlSwitch.isChecked());
        activity.setCustomWebPath(customWebPathSwitch.isChecked());
        activity.setCustomPath(customPathField.getText().toString());
        activity.setSecureConnection(secureConnectionSwitch.isChecked());
    }
}
