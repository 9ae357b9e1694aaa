/*
 * Listens for Bluetooth adapter and device broadcasts, logs the device each intent carries, and
 * updates the shared DeviceConnection flags for the device whose address is saved in preferences.
 * getActionFilter supplies the filter the caller registers this receiver with. onReceive ignores
 * intents without a device extra, marks the saved device ready when it reports a non-blank name,
 * and clears both flags on its ACL disconnect.
 */
package abs.la.util;

import abs.la.LinenAssistantApp;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import unnamed.AppLog;
import unnamed.DeviceConnection;

public class EmbiBroadcastReceiver extends BroadcastReceiver{
	private static final String logTag = EmbiBroadcastReceiver.class.getName();
        
    /**
     * The filter only takes effect once the caller registers this receiver with it.
     */
    public IntentFilter getActionFilter(){
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
    	filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
    	filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
    	filter.addAction("android.bluetooth.device.action.CLASS_CHANGED");
    	filter.addAction("android.bluetooth.device.action.NAME_CHANGED");
    	
        return filter;
    }
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        // Broadcasts with no device extra leave device null, so the whole body is skipped for
        // them.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device != null) {
	        // Placeholders keep the log line readable when the device has no name or address.
	        String deviceName = "N/A";
	        String deviceAddress = "N/A";
	        int bondState = -1, bluetoothClass = -1;
	        if (device.getName() != null) 
	        	deviceName = device.getName(); 
	        if (device.getAddress() != null) 
	        	deviceAddress = device.getAddress();
	        
	        AppLog.logDebug(logTag, "BroadcastReceiver:" + "ACTION" + action +" ;NAME:" + deviceName + ";MAC:"
	        		+ deviceAddress + ";CLASS:" + bluetoothClass + ";BOND:" + bondState);
	        
	        // UUIDs are never read from the intent, so this loop does not run
	        Object[] uuids = null;
	        if(uuids != null){
	        	for(int i = 0; i < uuids.length; i++){
	        		AppLog.logDebug(logTag, "BroadcastReceiver: "+action+" ;device name : "+deviceName+" ;Mac address  : "+deviceAddress+" ParcelUuidArray "+i+" : "+String.valueOf(uuids[i]));
	        	}
	        }
	
			// A named event from the saved device marks the connection as ready
			if(device.getName() != null && !device.getName().trim().equals("")
					&& LinenAssistantApp.loadDevicePreferences().getBlueToothDeviceAddress().equals(deviceAddress)){
					DeviceConnection.setReady(true);
			}
			// A disconnect clears the flags only while connected. With a named device, the ready
			// rule above fires first and this one second, so ready ends false.
			if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && DeviceConnection.isConnected()
					&& LinenAssistantApp.loadDevicePreferences().getBlueToothDeviceAddress().equals(deviceAddress)){
				DeviceConnection.setConnected(false);
				DeviceConnection.setReady(false);
			}
        }
	}
}
