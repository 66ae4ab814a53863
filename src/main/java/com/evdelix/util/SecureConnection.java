/*
 * Builds a process-wide TLS setup whose socket factories accept a server only when it presents a
 * certificate whose public key matches a fixed SHA-256 hash. init creates the singleton and a
 * TrustingSSLManager, which pairs default key managers with the Trust manager in an "SSL"
 * SSLContext, then stores that context and its client and server socket factories in static
 * fields. createSocket runs init lazily while trusting is null and a context is given, then
 * returns an unconnected socket. run and secTest follow that path to send one message to a fixed
 * endpoint.
 */
package com.evdelix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.evdelix.billing.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

@SuppressLint("NewApi")
public class SecureConnection implements Runnable 
	{
	/**
	 * Singleton needed to construct the inner TrustingSSLManager; init resets it to null on
	 * failure so a later call builds a fresh one.
	 */
	static SecureConnection instance;
	
	/**
	 * Base64 SHA-256 of the last public key hashed by checkServerTrusted; for the pinned key ":"
	 * plus "true" or the verify exception's class name is appended. Shared by all handshakes
	 * without locking.
	 */
	public static String keyHash;
	
	/**
	 * Compared with the Base64 SHA-256 of each presented certificate's encoded public key.
	 */
	static final String pubKeyHash = "tCocw+umPzL1Uzoxag2fX/8XZXldrd3Qv0QDIc+8YaA=";
	
	/**
	 * Set by init together with the two factories below; createSocket takes its sockets from
	 * sslFact.
	 */
	public static SSLContext sslContext;

	public static SSLSocketFactory sslFact;
	public static SSLServerSocketFactory sslServerFact;

	public class SecurityConstants 
		{
	    /**
	     * Type for generic RSA keys.
	     */
	    public static final String TYPE_RSA = "RSA";
	    
	    /**
	     * Type for generic DSA keys.
	     */
	    public static final String TYPE_DSA = "DSA";
	    
	    /**
	     * Type for bouncy castle keystore.
	     */
	    public static final String TYPE_BKS = "BKS";
	    
	    /**
	     * RSA signature formats with SHA-256 and SHA-512.
	     */
	    public static final String SIGNATURE_SHA256withRSA = "SHA256withRSA";
	    public static final String SIGNATURE_SHA512withRSA = "SHA512withRSA";
	    
	    /**
	     * Name of the keystore provided by the android os.
	     */
	    public static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
	    }
	
    public static int fallback = 0;
	
	
	static ArrayList incompleteHandshakers = new ArrayList();

	static long timeout = 10000;
	
	/**
	 * Inner class, so it needs an outer instance, which init supplies; its key managers are fixed
	 * at construction and reused by every getSSLContext call.
	 */
	class TrustingSSLManager
		{
		/**
		 * Forwards every call to inner; only getPrivateKey adds logging.
		 */
		class MyKeyManager implements X509KeyManager
    		{

	        X509KeyManager inner;
	        
            public String[] getClientAliases(String keyType, Principal[] issuers)
	            {
	            return inner.getClientAliases(keyType, issuers);
	            }

            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
	            {
	            return inner.chooseClientAlias(keyType, issuers, socket);
	            }

            public String[] getServerAliases(String keyType, Principal[] issuers)
	            {
	            return inner.getServerAliases(keyType, issuers);
	            }

            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
	            {
	            return inner.chooseServerAlias(keyType, issuers, socket);
	            }

            public X509Certificate[] getCertificateChain(String alias) 
            	{
            	return inner.getCertificateChain(alias);
	            }

            public PrivateKey getPrivateKey(String alias)
            	{
            	MLog.info("Requesting private key " + alias);
            	return inner.getPrivateKey(alias);
	            }
			} 
		
		private final KeyManager[] keyManagers;
		
        /**
         * The factory is initialised without a keystore or password.
         */
        public TrustingSSLManager() throws GeneralSecurityException, IOException
        	{
        	MLog.info("Keystore is null");
        	KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        	kmf.init(null, null);
        	keyManagers = kmf.getKeyManagers();
        	MLog.info("Managers is " + keyManagers);
            }
        
        /**
         * Generates an RSA pair in the Android keystore under mAlias, with a self-signed
         * certificate subject "CN=" plus the alias, using the outer context field.
         */
        private void createKey() throws InvalidAlgorithmParameterException,
				NoSuchProviderException, NoSuchAlgorithmException 
			{
			MLog.info("Test message");
			long start = System.currentTimeMillis();
			KeyPairGenerator gen;
			gen = KeyPairGenerator.getInstance(
					SecurityConstants.TYPE_RSA, SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
			Calendar start1 = new GregorianCalendar();
			Calendar end1 = new GregorianCalendar();
			
			// With today as the base, the certificate runs from one year back to 1000 years ahead.
			start1.add(Calendar.YEAR, -1);
			end1.add(Calendar.YEAR, 1000);
			
			MLog.info("Start " + start1.getTime() + " End " + end1.getTime());
			KeyPair keyPair = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
				{
				KeyPairGeneratorSpec spec;
				spec = new KeyPairGeneratorSpec.Builder(context)
				 .setAlias(mAlias)
				 .setSubject(new X500Principal("CN=" + mAlias))
				 .setSerialNumber(BigInteger.valueOf(1337))
				 .setStartDate(start1.getTime())
				 .setEndDate(end1.getTime())
				 .build();
				}
			else
				{
				// On API level M and above the key is limited to signing with SHA-256 digests and
				// PKCS#1 padding.
				KeyGenParameterSpec spec = 
						new KeyGenParameterSpec.Builder(
						    mAlias, 
						    KeyProperties.PURPOSE_SIGN)
						.setCertificateSubject(new X500Principal("CN=" + mAlias))
						.setDigests(KeyProperties.DIGEST_SHA256)
						.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
						.setCertificateSerialNumber(BigInteger.valueOf(1337))
						.setCertificateNotBefore(start1.getTime())
						.setCertificateNotAfter(end1.getTime())
						.build();
				gen.initialize(spec);
				keyPair = gen.generateKeyPair();
				}
			Key pubCer = keyPair.getPublic();
		    MLog.info("Public Key is: " + pubCer.toString());
			MLog.info("Time to generate " + (System.currentTimeMillis() - start));
			}
        
        /**
         * Any GeneralSecurityException is logged and rethrown unchanged; random is null, so
         * SSLContext.init uses the default SecureRandom.
         */
        public SSLContext getSSLContext() throws KeyManagementException, NoSuchAlgorithmException
	        {
	        SSLContext ctx;
	        try
	            {
	            ctx = SSLContext.getInstance("SSL");
	            ctx.init(keyManagers, trustManagers, random);
	            }
	          catch (GeneralSecurityException e)
	              {
	              MLog.error("Could not create the SSLContext", e);
	              throw e;
	              } 
	          return ctx;
	        }
		}
	
	/**
	 * One shared Trust instance serves every context this class builds.
	 */
	private static final TrustManager[] trustManagers = new TrustManager[] { new Trust() };
	private static SecureRandom random = null;

	 
	 private static class Trust implements X509TrustManager  
		 {

		@Override
	    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException 
		    {
        	MLog.info("checkClientTrusted " + certs + " " + authType);
		    }


		/**
		 * Accepts the server only if one of its certificates carries the pinned
		 * public key and verifies against that key.
		 */
		@Override
	     public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException 
		     {
	           // Becomes true only when some certificate both has the pinned key hash and verifies
	           // against its own public key; one such certificate in the chain is enough.
	           boolean verified = false;
	           String certHash;
	           StringBuilder sb = new StringBuilder();
	           sb.append("Certs: ");
	           for (X509Certificate cert : certs)
		           {
		           try
			           {
		               MessageDigest digest = MessageDigest.getInstance("SHA-256");
		               byte[] hash = digest.digest(cert.getPublicKey().getEncoded());
		               certHash = Base64.encode(hash);
		               // Overwritten for each certificate, so for a chain of a matching leaf
		               // followed by a CA certificate, keyHash ends as the CA's plain hash.
		               keyHash = certHash;
		               sb.append("Hash: " + certHash);
		               }
		           catch (Exception exc)
			       	  {
		        	  // A hashing failure on any certificate aborts the whole check.
		        	  throw new CertificateException("Could not hash public key", exc);
		               }

		           // The local copy is compared, so a concurrent handshake that rewrites keyHash
		           // cannot change this certificate's verdict.
		           if (pubKeyHash.equals(certHash))
			           {
			           MLog.info("Found matching public key.");
			           String result = "false";
			           try
				           {
				           cert.getPublicKey();
				           // Succeeds only if the certificate was signed with the key it carries,
				           // i.e. it is self-signed.
				           cert.verify(cert.getPublicKey());
				           verified = true;
				           result = "true";
				           }
				       catch (Exception e)
				       	   {
					       MLog.error("Cert did not verify.", e);
					       result = e.getClass().getName();
					       }
			           keyHash = certHash + ":" + result;
			           sb.append("Ver: " + result);
			           sb.append("Cert: " + cert);
		               }
		           else 
	            	  {
	            	  // A non-matching certificate is only logged; the loop goes on to the rest of
	            	  // the chain.
	            	  MLog.error("Found non-matching public key " + certHash);
		               }
		           }
		       
		       if (!verified)
		    	   {
		    	   throw new CertificateException("Problem verifying certificate");
		    	   }
		       MLog.info("checkServerTrusted " + sb);
		       }


	       @Override
	       public X509Certificate[] getAcceptedIssuers() 
		       {
		       return null;
	           }
		       
		   }

	 
	 /**
	  * Exceptions are logged and not rethrown, so a thread running this ends quietly.
	  */
	 @Override
	public void run() 
		{
    	try
			{
    		secTest(context);
			}
    	catch (Exception exc)
    		{
    		MLog.error("Exception testing sec", exc);
			}
		}

	/**
	 * Synchronized so concurrent callers build contexts one at a time; each call rebuilds trusting
	 * and the factories even if already set up. Failures are swallowed, leaving needsInit() true.
	 */
	public static synchronized void init(Context context) throws GeneralSecurityException, IOException  
	    {
		if (instance == null)
			{
			instance = new SecureConnection();
			}
	    try 
	        {
	    	trusting = instance.new TrustingSSLManager();
	    	sslFact = (sslContext = trusting.getSSLContext()).getSocketFactory();
	    	sslServerFact = sslContext.getServerSocketFactory();
		    }
	    catch (Exception exc)
	    	{
	    	MLog.error("Could not init SecureConnection!", exc);
	    	instance = null;
	    	trusting = null;
	    	sslContext = null;
	    	sslServerFact = null;
		    }
	    }


	/**
	 * True until an init succeeds, and again after an init that failed.
	 */
	public static boolean needsInit()
	    {
	    return trusting == null;
	    }

	/**
	 * Every failure, including a missing factory when no context is given before init, is rethrown
	 * as IOException. The caller must connect the returned socket.
	 */
	public static Socket createSocket(Context context) throws IOException, GeneralSecurityException
	    {
        Socket socket;
		try 
		    {
			if (needsInit() && context != null)
		    	{
			    init(context);
				}
			socket = sslFact.createSocket();
		    }
		catch (Exception exc)
			{
			MLog.error("Could not create socket type secure", exc);
			throw new IOException("Could not create socket", exc);
	    	}
		MLog.info("Created socket " + socket);
		// Disables Nagle's algorithm so small writes are sent at once.
		socket.setTcpNoDelay(true);
		return socket;		
	    }

	/**
	 * Read by run and createKey; the static methods take their own context argument.
	 */
	public Context context;
	
	String mAlias = "WeQ4U";
	
	/**
	 * Null means uninitialised; needsInit tests it.
	 */
	static TrustingSSLManager trusting;


	public void secTest(Context context) throws GeneralSecurityException, IOException
		{
		Socket socket = createSocket(context);
        
		// Connect times out after 5000 ms.
		socket.connect(new InetSocketAddress("192.168.1.4", 12345), 5000);
        OutputStream out = socket.getOutputStream();
        
        
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
        // The message ends with a NUL character and is encoded in the platform default charset by
        // OutputStreamWriter.
        writer.write("<Hello />\0");
        // The writer buffers, so without this flush the socket would close before the bytes were
        // sent.
        writer.flush();
        socket.close();
		}
	}
