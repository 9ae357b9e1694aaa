/*
 * Names server environments, each holding a host name and a port, and the static lookups turn an
 * environment name into those values. Only BDE returns its own values. ABS gives an empty URL and
 * port 0, and a name no constant has makes valueOf throw IllegalArgumentException.
 */
package unnamed;

/**
 * Used ot manage data URL's
 */

public enum ServerEnvironment {
	ABS(null, 0), BDE("data.example", 8080);

	private String url;
	private int port;

	ServerEnvironment(String url, int port) {
		this.url = url;
		this.port = port;
	}


	public static String getUrlByName(String environmentName) {
		ServerEnvironment environment = ServerEnvironment.valueOf(environmentName);
		String url;
		switch (environment) {
			case BDE:
				url = ServerEnvironment.BDE.getUrl();
				break;
			default:
				url = "";
		}
		return url;
	}

	public static int getPortByName(String environmentName) {
		ServerEnvironment environment = ServerEnvironment.valueOf(environmentName);
		int port;
		switch (environment) {
			case BDE:
				port = ServerEnvironment.BDE.getPort();
				break;
			default:
				port = 0;
		}
		return port;
	}

	public String getUrl() {
		return url;
	}

	public int getPort() {
		return port;
	}

}
