package abs.la.dao;

/**
 * A Bluetooth reader offered in the settings' device list; the list shows its name.
 */
public class BlueToothDevice {
	private String name;
	private String address;

	public BlueToothDevice(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return name;
	}
}
