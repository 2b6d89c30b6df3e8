/*
 * Supplies TLS sockets whose certificate trust comes from a keystore file chosen at runtime, with
 * one shared instance handed out by getDefault. The static keystore path, password and logger are
 * shared by every instance: setKeystore stores them, and the constructor and loadKeystore read
 * them. A path set before the first getDefault call is therefore used when that instance is built.
 * When setKeystore changes the path after the instance exists, loadKeystore rebuilds the wrapped
 * SSL factory in place, and every createSocket overload delegates to that wrapped factory.
 */
package de.melvinia.gadget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.Logger;

public class CustomSocketFactory extends SocketFactory {

	/**
	 * Holds the single shared factory; compareAndSet on it ensures only one instance is ever
	 * published, even when several threads build one at once.
	 */
	private static AtomicReference<CustomSocketFactory> defaultFactory = new AtomicReference<CustomSocketFactory>();
	private static Logger log = null;
	private static String keystorepath = null;
	/**
	 * Password used to open the keystore file; setKeystore replaces it only together with a new
	 * path.
	 */
	private static String keystorepassword = "changeit";

	/**
	 * Platform SSL factory that all createSocket calls delegate to; loadKeystore replaces it when
	 * the keystore path changes.
	 */
	private SSLSocketFactory sf;
	
	public CustomSocketFactory()  {
		try {
			
			KeyStore keyStore;
    		// A non-blank path loads trust anchors from that file; passing null to loadKeystore
    		// means it only returns the keystore, and this constructor builds the SSL context
    		// itself below.
    		if (keystorepath != null && !keystorepath.isBlank()) {
    			keyStore = loadKeystore(null);
    		} else {
    			
    			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    		}
    		
    		TrustManagerFactory tmf =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        	tmf.init(keyStore);

        	SSLContext ctx = SSLContext.getInstance("TLS");
			// Only trust managers are supplied: null key managers mean no client certificate is
			// presented, and a null random source lets the platform choose its default.
			ctx.init(null, tmf.getTrustManagers(), null);

			sf = ctx.getSocketFactory();
		} catch (Exception e) {
			// Failures are only logged and printed, so construction always completes without
			// throwing.
			if (log !=null) log.error("[CustomSocketFactory] error loading socket factory");
			e.printStackTrace();
		}
		return;
	}
	
	public static SocketFactory getDefault() {
		CustomSocketFactory value = defaultFactory.get();
		if (value == null) {
			// If another thread publishes its instance first, compareAndSet fails and the instance
			// built here is dropped; reading back returns whichever one won.
			defaultFactory.compareAndSet(null, new CustomSocketFactory());
		    return defaultFactory.get();
		} else {
			return value;
		}
	}

	private static KeyStore loadKeystore(CustomSocketFactory factory) throws Exception {
		File file = new File(keystorepath);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			if (log !=null) log.debug("[CustomSocketFactory] Keystore file not found at " + keystorepath);
			if (log !=null) log.debug("[CustomSocketFactory] Empty default Keystore will be created");
			in = null;
		}
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A null stream makes KeyStore.load create an empty keystore, so a missing file yields a
		// store with no trusted certificates rather than an exception.
		keyStore.load(in, keystorepassword.toCharArray());
		if (in != null) {
			in.close();
			in =null;
		}
		// When given an existing instance, rebuild its SSL factory from the reloaded keystore so
		// that sockets created afterwards use the new trust anchors.
		if (factory!=null) {
			TrustManagerFactory tmf =
			TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			factory.sf = ctx.getSocketFactory();
		}
		return keyStore;
	}

	public static void setKeystore(String keystorepath, String keystorepassword, Logger log) {
		// Acts only when the new path is non-null and differs from the stored one; the logger is
		// replaced only when a non-null one is passed.
		if (keystorepath != null && !keystorepath.equals(CustomSocketFactory.keystorepath)) {
			CustomSocketFactory.keystorepath = keystorepath;
			CustomSocketFactory.keystorepassword = keystorepassword;
			if (log !=null) CustomSocketFactory.log = log;
			CustomSocketFactory factory = defaultFactory.get();
			if (factory == null) {
				// With no instance yet, the constructor reads the path and password just stored.
				defaultFactory.compareAndSet(null, new CustomSocketFactory());
				factory = defaultFactory.get();
			} else {
			   try {
					loadKeystore(factory);
			   } catch (Exception e) {
				// The error goes to the passed logger, and the previous SSL factory stays in place
				// because it is only replaced after loading succeeds.
				if (log !=null) log.error("[CustomSocketFactory] setKeystore... error loading keystore");
                  }
			}
		} else {
			if (log !=null) log.debug("[CustomSocketFactory] setKeystore... keystore already loaded");
		}
	}
		
	@Override
	public Socket createSocket() throws IOException {
		// Each overload passes its arguments unchanged to the wrapped SSL factory.
		return sf.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return sf.createSocket(host,port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return sf.createSocket(address,port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException, UnknownHostException {
		return sf.createSocket(host,port,localAddress,localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return sf.createSocket(address,port,localAddress,localPort);
	}

}
