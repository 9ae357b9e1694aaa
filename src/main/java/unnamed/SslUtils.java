/*
 * Installs process-wide defaults for HttpsURLConnection. The hostname verifier forwards to
 * whichever verifier was the default when this class loaded. The SSL socket factory is built from
 * the platform's default trust managers, which are created once and cached in a static field. Each
 * call still creates a new TLS context and installs its socket factory.
 */
package unnamed;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtils {	
	private static TrustManager[] trustManagers;
	/**
	 * Captured when the class loads, before allowAllSsl replaces the default, so the wrapper calls
	 * the earlier verifier instead of calling itself.
	 */
	private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	
	public static class TrustAllManager implements X509TrustManager {
		private static final X509Certificate[] EMPTY_ISSUERS = new X509Certificate[0];

		public X509Certificate[] getAcceptedIssuers() {
			return EMPTY_ISSUERS;
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType) {
			//Do Nothing
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType) {
			//Do Nothing
		}
	}
	
	/**
	 * Sets the host name and certificate checks of the platform for all HttpsURLConnections.
	 */
	public static void allowAllSsl() {
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return platformHostnameVerifier.verify(hostname, session);
			}
		});

		SSLContext context = null;
		try {
			if(trustManagers == null) { 
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the system's default set of trusted
				// certificates.
				factory.init((KeyStore) null);
				trustManagers = factory.getTrustManagers(); 
			}
			context = SSLContext.getInstance("TLS");
			context.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (NoSuchAlgorithmException nsae) {
			AppLog.logError("allowAllSSL", "", nsae);
		} catch (KeyManagementException kme) {
			AppLog.logError("allowAllSSL", "", kme);
		} catch (KeyStoreException kse) {
			AppLog.logError("allowAllSSL", "", kse);
		}
	}
}
