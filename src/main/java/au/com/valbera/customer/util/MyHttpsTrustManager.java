/*
 * Builds TLS contexts that trust only a certificate bundled in the app's assets, and probes a
 * fixed HTTPS endpoint with them. getSSLTrust loads one X.509 certificate into an empty key store
 * and wraps the resulting trust manager and TLS context in SSLTrust. testCertificates tries each
 * configured asset name until a POST through one of those contexts succeeds. testPublicKeyPin
 * instead pins the server's leaf public key against the bundled certificate through
 * MyTrustManager. Both probes do blocking network I/O, so test runs testCertificates on a new
 * thread; errors are printed rather than thrown.
 */
package au.com.valbera.customer.util;

import android.content.Context;

import au.com.valbera.customer.Const;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MyHttpsTrustManager {
    
    /**
     * Pairs a TLS context with the X509TrustManager built from the same factory, so callers that
     * need both the socket factory and the manager can get them from one object.
     */
    public static class SSLTrust{
        private SSLContext mSSLContext;
        private X509TrustManager mTrustManager;
        
        public SSLTrust(SSLContext sslContext, X509TrustManager trustManager){
            setSSLContext(sslContext);
            setTrustManager(trustManager); 
        }

        public SSLContext getSSLContext() {
            return mSSLContext;
        }

        public void setSSLContext(SSLContext sslContext) {
            this.mSSLContext = sslContext;
        }

        public X509TrustManager getTrustManager() {
            return mTrustManager;
        }

        public void setTrustManager(X509TrustManager trustManager) {
            this.mTrustManager = trustManager;
        }
    }
    
    /**
     * Returns the first context whose probe request succeeds, or null if every asset fails to load
     * or every connection fails. It blocks on the network, so it must run off the main thread.
     * With the one-element array this is a single attempt.
     */
    public static SSLContext testCertificates(final Context context) {
    	String[] cers = new String[]{ Const.CERT_FILE};
    	String testUrl;
        SSLContext sslContext = null;
        SSLTrust sslTrust = null;
        // A null SSLTrust or context skips to the next name. An exception during the request is
        // printed and the loop continues with the next name.
        for(String cer : cers) {
            sslTrust = MyHttpsTrustManager.getSSLTrust(context, cer);
            if (sslTrust == null) {
                continue;
            }
            sslContext = sslTrust.getSSLContext();
            if (sslContext == null) {
                continue;
            }
            
            try {
            	testUrl = "https://customer.api-host.example/customer/v1/";
            	URL url = new URL(testUrl);
            	System.out.println("testUrl=" + testUrl);
	            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
	            urlConnection.setRequestMethod("POST");
	            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
	            urlConnection.connect();
	            // getInputStream throws an IOException for an HTTP error status such as 404, so
	            // such a response skips the return below even if the handshake worked. A handshake
	            // rejection thrown from connect() also skips it.
	            readInputStreamToString(urlConnection.getInputStream());
	            return sslContext;
            }catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null when any of the caught checked exceptions occurs, for example a missing asset.
     * The IllegalStateException thrown below is not caught and reaches the caller.
     */
    public static SSLTrust getSSLTrust(Context context, String certificateName){
        SSLContext sslContext = null;
        X509TrustManager trustManager = null;
        InputStream in = null;
        try{
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            in = context.getAssets().open(certificateName);
            Certificate ca = cf.generateCertificate(new BufferedInputStream(in));
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initialises an empty store, which setCertificateEntry requires. The
            // resulting factory therefore trusts only this one certificate and none of the system
            // CAs.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            TrustManager[] trustManagers = tmf.getTrustManagers();
            // Exactly one X509TrustManager must come back, so that the cast below holds and
            // SSLTrust pairs the manager that the context uses.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            trustManager = (X509TrustManager) trustManagers[0];
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. A null SecureRandom uses
            // the default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
            
            SSLTrust sslTrust = new SSLTrust(sslContext, trustManager);
            return sslTrust;
        }catch (IOException e) {
        	e.printStackTrace();
        }catch (CertificateException e) {
            e.printStackTrace();
        }catch (KeyStoreException e) {
            e.printStackTrace();
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch (KeyManagementException e) {
            e.printStackTrace();
        }finally {
            if(in !=null){
                try {
                    in.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    
    /**
     * Starts the probe on a new thread and discards its result, so the caller learns nothing about
     * success.
     */
    public static void test(final Context context) {
    	new Thread() {
			
			@Override
			public void run() {
				testCertificates(context);
			}
		}.start();
    }
    
    
    
    /**
     * Trust here rests on MyTrustManager's public key comparison, not on chain validation against
     * a CA. A NoSuchProviderException is raised if the AndroidOpenSSL provider is absent.
     */
    public static void testPublicKeyPin(final Context context) {
    	try {
    		// Initialize default Android SSLContext
    		SSLContext sslContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");
    		X509Certificate cert = readCert(context, Const.CERT_FILE);
    	    TrustManager[] trustManager = new TrustManager[] { new MyTrustManager(cert) };
    	    sslContext.init(null, trustManager, null);
    	    // Create URL instance
    	    URL url = new URL("https://customer.api-host.example/customer/v1/");
    	    // Get HttpURLConnection object
    	    HttpsURLConnection urlConnection = (HttpsURLConnection) url
    	        .openConnection();
    	    // connect() is not called; getInputStream opens the connection with the default GET
    	    // method and runs the handshake. checkServerTrusted runs during that handshake.
    	    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
    	    // Get InputStream
    	    readInputStreamToString(urlConnection.getInputStream());
    	} catch (MalformedURLException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	} catch (KeyManagementException e) {
    		e.printStackTrace();
    	} catch (NoSuchProviderException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Returns null for a null or blank name, or when opening or parsing fails. Stack traces are
     * printed only when Utils.DEBUG is set.
     */
    private static X509Certificate readCert(Context context, String certificate) {
		InputStream in = null;
		if (certificate == null || certificate.trim().isEmpty())
			return null;
		
		X509Certificate cert = null;
		try {
			in = new BufferedInputStream(context.getAssets().open(certificate));
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate)cf.generateCertificate(in);
						
		} catch (Exception e) {
			if (Utils.DEBUG)
				e.printStackTrace();
		} finally {
			if (in != null)
			{
				try {
					in.close();
				} catch (Throwable t) {
				}
			}
		}
		return cert;

	}
    
    
    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here.
     */
    private static void copyInputStreamToOutputStream(InputStream in, PrintStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;

        while((len = in.read(buffer)) != -1){
            out.write(buffer, 0, len);
        }
    }
    
    /**
     * Joins lines with no separator, so "a\nb" becomes "ab". Returns null if reading fails, and
     * closes the given stream in every case.
     */
    private static String readInputStreamToString(InputStream urlInputStream) {
    	String response = null;
    	StringBuffer strBuffer = new StringBuffer();
    	
    	InputStream in = null;
    	try  {	
    		in = new BufferedInputStream(urlInputStream);
    		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    		String line = null;
    		while ((line = reader.readLine())!=null) {
        		strBuffer.append(line);
        	}
    		response = strBuffer.toString();
    		System.out.println("response=" + response);
    	} catch (Exception e){
    		e.printStackTrace();
    	}finally {
    		if (in != null)
    			try {
    				in.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    	}
    	
    	return response; 
	}

    /**
     * Pins on the public key, so only chain[0] is examined. The bundled certificate passed in
     * supplies the key to match.
     */
    static class MyTrustManager implements X509TrustManager {
        X509Certificate cert;

        public MyTrustManager(X509Certificate cert) {
            this.cert = cert;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Do nothing
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        	
        	// Throws ClassCastException if the server's leaf key is not RSA.
        	RSAPublicKey testKey = (RSAPublicKey)chain[0].getPublicKey();

    		// Reads the encoded key bytes as an unsigned number and prints it in hex, so leading
    		// zero bytes vanish; for example, bytes 00 0A give "a". The local key goes through the
    		// same encoding, so the two strings stay comparable.
    		String serverKey = new java.math.BigInteger(1, testKey.getEncoded()).toString(16);

    		// get local key from the bundled certificate
    		RSAPublicKey key = (RSAPublicKey) cert.getPublicKey();

    		String localKey = new java.math.BigInteger(1, key.getEncoded()).toString(16);

    		Utils.log(("SSL.check.local=" + localKey));
    		Utils.log("SSL.check.server=" + serverKey);

    		// A mismatch throws, which aborts the handshake and surfaces as an IOException from
    		// getInputStream in the caller.
    		if (!serverKey.equalsIgnoreCase(localKey))
    			throw new CertificateException("checkServerTrusted No trusted server cert found!");
    		 
    		Utils.log("checkServerTrusted Certificate from server is valid!");
        }

        /**
         * Advertises no accepted issuers.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Return empty array
            return new X509Certificate[0];
        }
   }
}
