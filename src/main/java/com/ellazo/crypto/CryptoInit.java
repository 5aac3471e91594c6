/*
 * Performs one-time process-wide setup: it loads the crypto configuration file, initializes
 * logging from it, then initializes the key store through KMInit. Both init methods are
 * synchronized on the class, and the static initialized flag makes later calls return at once. The
 * static block runs when the class is first loaded, before any init call. The log field stays null
 * until logging is set up in step 2, so the banner methods may only run after that point.
 */
package com.ellazo.crypto;

import com.ellazo.crypto.config.ConfigException;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.crypto.config.GlobalProperties;
import com.ellazo.km.KMInit;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.File;
import java.io.IOException;

public class CryptoInit {

	// static fields
    static {
    	SGAPI.init();
    }
	
	static String productName = "crypto";
    
    private static boolean initialized = false;

    
    private static Logger log = null;
    
    
    /**
     * The system property zenvetia.crypto.home takes precedence. Otherwise the home is
     * user.home/zenvetia/crypto, and an exception is thrown if user.home is unset.
     */
    private static String getUserHomeDir(){
    	String path = System.getProperties().getProperty("zenvetia." + productName + ".home");
    	
    	if (path != null) {
    		return path;
    	}
    	
        path = System.getProperties().getProperty("user.home");

        if ( path == null ) {
           throw  new IllegalStateException("cannot find program home path!!");
        }
        
        // For example, with user.home set to /home/u and no override property, the result on Unix
        // is /home/u/zenvetia/crypto.
        path += File.separator
        	+ "zenvetia" + File.separator + productName; 
        		
        return path;
    }
    
	public synchronized static void init(String path) 
	throws ConfigException, SGCryptoException, IOException {
        // The default configuration is the relative path conf/crypto-config.xml, which is later
        // joined to the home directory.
        init(path, "conf" +File.separator + productName + "-config.xml");
	}
	
	public synchronized static void init(String path, String confile) 
	throws ConfigException, SGCryptoException, IOException {

		// Only the first successful call takes effect. A later call with a different path or file
		// is silently ignored.
		if ( initialized ) {
			return;
		}
		
		// 1. load configure
		CryptoConfig config = loadConfigure(path, confile);
		
        // 2. initialize logging context
        LoggerFactory.getInstance().init(config.getLoggerInfo().getLoggerConfig());
        
        log = LoggerFactory.getInstance().getLogger(CryptoInit.class);

        printProductInfoHeader();
        
        // 3. initialize key store
        KMInit.initStore(config);
        
        // The flag is set only after the key store step returns, so an exception in any earlier
        // step leaves it false and init can be tried again.
        initialized = true;
   
        printProductInfoTailer();
	}
	
	 
    
    private static CryptoConfig loadConfigure(String homedir, String confile) 
    	throws IOException {	
		try {
			// A null or empty path falls back to the system property or user home resolution in
			// getUserHomeDir.
			if ( homedir == null || homedir.length() < 1) {
				homedir = getUserHomeDir();
			}
			
			// home.dir is set before the configuration is parsed, so any code that reads this
			// variable during CryptoConfig loading sees the resolved directory.
			GlobalProperties.getInstance()
				.setVariable("home.dir", homedir);
			
			String cp = homedir + File.separator + confile;
			
			System.out.println("=== CryptoConfig.path: " +cp);
			
		   CryptoConfig config = CryptoConfig.getInstance(cp);
		   
		   return config;

		} catch (Exception e) {
            e.printStackTrace();

			// Every failure, including a missing user.home, reaches the caller as an IOException
			// that carries only the original exception's toString text. The stack trace is printed
			// to stderr just before.
			throw new IOException(e.toString());
		}
    }
    
    
    /**
     * This uses log, so it must not be called before init has assigned the logger.
     */
    private static void printProductInfoHeader() {

        StringBuffer sb = new StringBuffer();
        
        sb.append("\r\n");
        sb.append("**********************************************************************\r\n");
        sb.append("*****                  KICA OpenPKI Server                       *****\r\n");
        sb.append("**********************************************************************");
        
        log.info(sb.toString());
    }
    
    private static void printProductInfoTailer() {
    	
        StringBuffer sb = new StringBuffer();
        
        sb.append("\r\n");
        sb.append("**********************************************************************\r\n");
        sb.append("Loaded Successfully. version: " +SGAPI.getVersion() + ", updated by: " +SGAPI.getUpdateDate() + "\r\n");
        sb.append("**********************************************************************\r\n");
        
        log.info(sb.toString());
    }
}
