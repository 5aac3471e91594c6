/*
 * Static helpers that check Android packages and hand off installation. checkProductVersion reads
 * the build number from an ini entry inside a bundled APK asset and compares it with an installed
 * package's versionCode. The store helpers look for specific store packages by name and, if one is
 * present, start it on a product page; when none is found they return -1. startLocalAPKInstaller
 * copies a file into internal storage and opens the system package installer on it through a
 * FileProvider URI.
 */
package com.telsarix.v3mobileplus.interfaces.installer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ProductInstaller {
	public final static int ERR_SUCCESS = 0;
	public final static int ERR_FAILURE = -1;
	
	private static final String ISTORE_PACKAGENAME = "com.kt.olleh.istore"; // KTPackage
	private static final String PRELOAD_PACKAGENAME = "com.kt.olleh.storefront"; // KTPackage
	private static final String NEW_PACKAGENAME = "com.lguplus.appstore"; //U+
	private static final String PRE_PACKAGENAME = "android.lgt.appstore"; // U+
	
	private static final int NEW_VERSION_INSTALLED = 2; //U+
	private static final int OLD_VERSION_INSTALLED = 1; //U+
	private static final int NOT_INSTALLED = 0; //U+
	
	public static boolean checkProductVersion(Context context, String strPackage) throws PackageManager.NameNotFoundException, IOException {
		boolean bReturn = false;
		
		if (null == strPackage) {
			return false;
		}
		
		try {
			AssetManager assetManager = context.getAssets();
			InputStream inputStream = assetManager.open("V3MobilePlus2.0Transaction.apk"); 
	    	InputStream filtered = null;
		
	    	ZipInputStream      zip = null;
	    	ZipEntry mFileEntry = null;

    		zip = new ZipInputStream(inputStream);
    		// Entries are read in order, so once the ini entry is matched the stream is positioned
    		// at that entry's data, which is what the parser reads.
    		while ((mFileEntry = zip.getNextEntry()) != null) {
    			if (mFileEntry.getName().equals("assets/BldInfo.ini")) {
    		
    				INIFileParser buildInfoFile = new INIFileParser();
    				
    				filtered = zip;
    				buildInfoFile.doParsing(filtered);
    		        
    				// split takes a regex, hence the escaped dot; BuildNumber needs at least four
    				// fields for index 3 to exist.
    				String versionBuild[] = (buildInfoFile.getValue("Build", "BuildNumber")).split("\\."); 
    				int versionNewBuild = Integer.valueOf(versionBuild[3]).intValue();
    				
    				PackageManager pm = context.getPackageManager();
    		        PackageInfo info = pm.getPackageInfo(strPackage, PackageManager.GET_META_DATA);
        		
    		        if (versionNewBuild > info.versionCode) {
    		        	// 기존 설치된 패키지 보다 새로운 버전이면 true 반환
    		        	bReturn = true;
    		        }
    		        
    		        // the parser has closed the zip stream, so stop reading entries
    		        break;
    			}
    	
    			// Skips the rest of a non-matching entry before moving to the next.
    			zip.closeEntry();
    		}
		}  catch (NullPointerException e) {
			
		}
		
		// Stays false when the ini entry is absent or when the BuildNumber lookup returns null,
		// because the resulting NullPointerException is caught.
		return bReturn;
	}
	
	/**
	 * True whenever PackageManager resolves the package, whatever its enabled state.
	 */
	public static boolean isInstallationProduct(Context context, String strPackage) {
		if (null == strPackage) {
			return false;
		}
		
		PackageManager pm = context.getPackageManager();
		PackageInfo installPkgInfos = null;
		
		try {
			installPkgInfos = pm.getPackageInfo(strPackage, PackageManager.GET_CONFIGURATIONS);
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
	    }

		return true;
	}
	
	/**
	 * Starts as true, so a package that cannot be looked up counts as usable; otherwise the result
	 * is ApplicationInfo.enabled.
	 */
	public static boolean isUsableProduct(Context context, String strPackage) {
		PackageManager pm = context.getPackageManager();
		boolean enabled = true;
		
		try {
	    	ApplicationInfo appInfo = pm.getApplicationInfo(strPackage, PackageManager.GET_CONFIGURATIONS);
	    	enabled = appInfo.enabled;
	    	
	    	return enabled;
	    }
	    catch(Exception e) { }
	 				
	    return enabled;
	}
	
	public static boolean isInstalledTStore(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> list = pm.getInstalledApplications(0);
		int listsize = list.size();
	
		for(int i=0; i < listsize; i++) {
			ApplicationInfo appInfo = list.get(i);
			// Uses a substring match, so any package name that contains this identifier counts.
			if(appInfo.packageName.indexOf("com.skt.skaf.A000Z00040") != -1) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isInstalledOllehMarket(Context context) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packInfo = pm.getInstalledPackages(0);
		int packsize = packInfo.size();
		
		for(int i=0; i < packsize; i++) {
			PackageInfo pInfo = packInfo.get(i);
			
			if(pInfo.packageName.equals(PRELOAD_PACKAGENAME) || pInfo.packageName.equals(ISTORE_PACKAGENAME)) {
				return true;
			}
		
		}
		
		return false;
	}
	
	public static int getInstalledLGUPlusState(Context context)
	{
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packInfo = pm.getInstalledPackages(0);
		int packsize = packInfo.size();
		
		for(int i=0; i < packsize; i++)
		{
			PackageInfo pInfo = packInfo.get(i);
			
			// The first match in list order wins, so with both packages installed the result
			// depends on the order getInstalledPackages returns.
			if(pInfo.packageName.equals(PRE_PACKAGENAME))
			{
				return OLD_VERSION_INSTALLED;
			}
			else if(pInfo.packageName.equals(NEW_PACKAGENAME))
			{
				return NEW_VERSION_INSTALLED;
			}
		}
		return NOT_INSTALLED;
	}
	
	/**
	 * Returns -1 without launching when neither package is installed, otherwise 0. The older
	 * package gets an explicit component with a payload extra; the newer one gets an implicit
	 * action with a custom-scheme URI carrying the same product ID.
	 */
	public static int installLGUPlus(Context context)
	{
		int installedState;
		
		installedState = getInstalledLGUPlusState(context);
		
		if(installedState == NOT_INSTALLED)
		{
			return -1;
		}
		else
		{
			if(OLD_VERSION_INSTALLED == installedState)
			{
				Intent intent = new Intent();
				intent.setClassName(PRE_PACKAGENAME, "android.lgt.appstore.Store");
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("payload", "PID=Q04010340550");
		        context.startActivity(intent);
			}
			else
			{
				Intent intent = new Intent("ozstore.external.linked");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("ozstore://STORE/PID=Q04010340550/0"));
				context.startActivity(intent);
			}
		}
		
		
		return 0;
	}
	
	public static int installOllehMarket(Context context) {
		if(isInstalledOllehMarket(context) == false) {
			return -1;
		}
		
		Intent intent = new Intent();
		// Prefers the preloaded store package when it is installed, and otherwise targets the
		// other store package.
		intent.setPackage(isInstallationProduct(context, PRELOAD_PACKAGENAME) ? PRELOAD_PACKAGENAME : ISTORE_PACKAGENAME);
		intent.setDataAndType(Uri.parse("81012810"), "vnd.olleh.app.store/vnd.contents.introduce");
		// The service is resolved from data and type within the installed store package, with no component or action set.
		context.startService(intent);
		
		return 0;
	}
	
	public static int installTStore(Context context) {
		if(isInstalledTStore(context) == false)
		{
			return -1;
		}
		
		// The link is opened by whichever installed app handles ACTION_VIEW for it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("http://tsto.re/0000306997"));

		context.startActivity(intent);
		
		return 0;
	}
	
	/**
	 * Opens strMarketURL exactly as given; only null is rejected, and an unresolvable URL makes
	 * startActivity throw ActivityNotFoundException.
	 */
	public static int startOpenMarketInstaller(Context context, String strMarketURL) {
		if (null == strMarketURL) {
			return -1;
		}
						
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
		intent.setData(Uri.parse(strMarketURL));
		
		context.startActivity(intent);
					
		return 0;
	}
	
	public static int startLocalAPKInstaller(Context context, String strFileName) {
		int nReturn = ERR_FAILURE;
		
		if (null == strFileName) {
			return ERR_FAILURE;
		}
		
		// Any return other than ERR_FAILURE lets installation continue and is passed back to the
		// caller; the file is then expected at getFilesDir()/strFileName.
		nReturn = InternalManager.copyToAssetFromInternalFile(context, strFileName);
		if (ERR_FAILURE != nReturn) {
			String strLocalApk = context.getFilesDir() + "/" + strFileName;
			
			File fApk = new File(strLocalApk);
			
			if (false == fApk.exists()) {
				return ERR_FAILURE;
			}
			
			// The authority must match a FileProvider declared as packageName + ".fileprovider"
			// whose paths cover the files directory; otherwise getUriForFile throws
			// IllegalArgumentException.
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fApk);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			// The read grant lets the package installer open this content URI.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			context.startActivity(intent);
		}
		
		return nReturn;
	}	
}
