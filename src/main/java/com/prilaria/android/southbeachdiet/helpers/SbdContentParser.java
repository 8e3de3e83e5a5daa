/*
 * Runs one XML asset through a SAX handler the caller supplies, so the handler's own state holds
 * the result once parse returns. The constants name plist element and value tags for handlers to
 * match.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SbdContentParser {
	public static final String ARRAY= "array";
	public static final String DICT= "dict";
	public static final String FALSE= "false";
	public static final String KEY= "key";
	public static final String LOGTAG= SbdContentParser.class.getSimpleName();
	public static final String PLIST= "plist";
	public static final String STRING= "string";
	public static final String TRUE= "true";

	private Context applicationContext;
	private String assetPath;
	private DefaultHandler parserHandler;
	
	public SbdContentParser(Context context, String assetPath, DefaultHandler parserHandler) {
		// Holds the application context rather than the context passed in.
		applicationContext= context.getApplicationContext();
		this.assetPath= assetPath;
		this.parserHandler= parserHandler;
	}
	
	/**
	 * I/O and XML errors are logged rather than thrown, so the caller cannot tell a failed or
	 * partial parse from a full one.
	 */
	public void parse() {
		AssetManager assetManager= applicationContext.getAssets();
		InputStream in= null;
		try {
			in= assetManager.open(assetPath);
			Xml.parse(in, Xml.Encoding.UTF_8, parserHandler);
		} catch (IOException e) {
			Log.e(LOGTAG, assetPath, e);
		} catch (SAXException e) {
			Log.e(LOGTAG, assetPath, e);
		} finally {
			if (in != null) {
				try { in.close(); }
				catch (IOException e) { Log.e(LOGTAG, assetPath, e); }
			}
		}
	}
}
