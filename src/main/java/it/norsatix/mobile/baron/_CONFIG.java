/*
 * Holds app-wide constants: the preferences file name, web service and site links, document
 * folders and file names, the document tag, credit texts and privacy page locations. It also has
 * one helper that builds the version credit string. The only mutable state is the calendar read
 * once at class load.
 */
package it.norsatix.mobile.baron;

import android.content.Context;

import java.util.Calendar;

public class _CONFIG {

	/**
	 * Must stay declared before CREDITS_COPYDAT, because static fields initialize in text order.
	 * CREDITS_COPYDAT reads the year from this instance once at class load and keeps it for the
	 * life of the process.
	 */
	static Calendar calendar = Calendar.getInstance();
	
	public static final String PREFS_NAME = "BaronPrefsFile";
	
	public static final String PREFS_SORGCOMMUID = "ORG_UID_PLACEHOLDER";
	public static final String PREFS_SCOMPANY = "baron";
	public static final String PREFS_SSALTUID = "SALT_UID_PLACEHOLDER";
	public static final String LINK_WS_DEFAULT = "https://ws.example/ServiceSSL/Service.svc/";
	public static final String LINK_NORSATIX = "http://www.vendor.example";
	
	public static final String DOC_WS = "DatiDoc/";
	public static final String DOC_DIR = "/Baron/";
	/**
	 * Built from DOC_DIR, giving "/Baron/Temp/".
	 */
	public static final String DOC_DIR_TEMP = DOC_DIR + "Temp/";
	
	public static final String DOC_TAG = "#APRIDOC:";
	public static final String K_LOG = "ACME";
	
	public static final String ASPX_POST_SUF = "pam";
	public static final String ASPX_DEFAULT = "Login.aspx";
		
	public static final String CREDITS_WWWSITE = "www.brand.example";
	public static final String CREDITS_BGCOLOR = "#ffffff";
	public static final String CREDITS_COPYDAT = String.format("&copy; %s ACME", calendar.get(Calendar.YEAR));
	/**
	 * Formats the CREDIT_VERSIONE resource with the installed package's versionName. Any failure,
	 * such as a missing resource or a package lookup error, yields an empty string.
	 */
	public static final String CREDITS_VERSION(Context v) {
		String version = "";
		try {
			String format = v.getResources().getString(R.string.CREDIT_VERSIONE);
			version = String.format(format,v.getPackageManager().getPackageInfo(v.getPackageName(), 0).versionName);
		} catch (Exception e) {}
		
		return version;
	}

	/**
	 * Format strings whose %s takes a base URL, with one page per language. The org and salt
	 * constants are joined with an underscore to form the folder name.
	 */
	public static final String PRIVACY_HTML_ONLINE_IT = "%sprivacy/"+PREFS_SORGCOMMUID+"_"+PREFS_SSALTUID+"/privacy_it.htm";
	public static final String PRIVACY_HTML_ONLINE_DE = "%sprivacy/"+PREFS_SORGCOMMUID+"_"+PREFS_SSALTUID+"/privacy_de.htm";
	public static final String PRIVACY_HTML_ONLINE_FR = "%sprivacy/"+PREFS_SORGCOMMUID+"_"+PREFS_SSALTUID+"/privacy_fr.htm";
	public static final String PRIVACY_HTML_ONLINE_EN = "%sprivacy/"+PREFS_SORGCOMMUID+"_"+PREFS_SSALTUID+"/privacy_en.htm";
	public static final String PRIVACY_HTML_ONLINE_ES = "%sprivacy/"+PREFS_SORGCOMMUID+"_"+PREFS_SSALTUID+"/privacy_es.htm";
	public static final String PRIVACY_HTML_ONLINE_RU = "%sprivacy/"+PREFS_SORGCOMMUID+"_"+PREFS_SSALTUID+"/privacy_ru.htm";
	
	/**
	 * Bundled asset pages, one for each language in the online set.
	 */
	public static final String PRIVACY_HTML_OFFLINE_IT = "file:///android_asset/privacy/privacy_it.htm";
	public static final String PRIVACY_HTML_OFFLINE_DE = "file:///android_asset/privacy/privacy_de.htm";
	public static final String PRIVACY_HTML_OFFLINE_FR = "file:///android_asset/privacy/privacy_fr.htm";
	public static final String PRIVACY_HTML_OFFLINE_EN = "file:///android_asset/privacy/privacy_en.htm";
	public static final String PRIVACY_HTML_OFFLINE_ES = "file:///android_asset/privacy/privacy_es.htm";
	public static final String PRIVACY_HTML_OFFLINE_RU = "file:///android_asset/privacy/privacy_ru.htm";
	
	
	public static final String DOC_TEMP_NAME = "documentoesterno.pdf";
}
