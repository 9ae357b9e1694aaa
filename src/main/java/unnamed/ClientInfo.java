/*
 * Builds a SOAP object whose attributes hold client details: a device UUID, a fixed "LA" code, the
 * app version, the last logged-in web user's id and the Android release string.
 */
package unnamed;

import abs.la.LinenAssistantApp;

import android.os.Build;
import android.support.annotation.NonNull;

import org.ksoap2.serialization.SoapObject;

public class ClientInfo {
    /**
     * Builds the client info SOAP object
     * @return ClientInfo SOAP
     */
    @NonNull
    public static SoapObject buildClientInfo() {
        SoapObject clientInfo = new SoapObject();
        clientInfo.addAttribute("UI", new DeviceUuidProvider(LinenAssistantApp.getAppContext()).getUuid().toString());
        clientInfo.addAttribute("AC", "LA");
        clientInfo.addAttribute("AV", LinenAssistantApp.getVersionCode(LinenAssistantApp.getAppContext()));
        // Needs a last logged-in web user to exist, because its id is read without a null check.
        clientInfo.addAttribute("WU", LinenAssistantApp.getLastLoggedInWebUser().getWebUserId());
        clientInfo.addAttribute("OV", Build.VERSION.RELEASE);
        return clientInfo;
    }

}
