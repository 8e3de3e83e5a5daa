/*
 * Runs a caller-supplied SAX handler over an XML string: parse encodes the string as UTF-8 bytes
 * and feeds them to the platform XML parser, and results stay in the handler. I/O and SAX errors
 * are only logged, so after a failed parse the handler holds whatever it had collected up to the
 * error.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SbdFeedParser {
	public static final String LOGTAG = SbdFeedParser.class.getSimpleName();
	
	private String feedXml;
	private DefaultHandler parserHandler;

	public SbdFeedParser(String feedXml, DefaultHandler parserHandler){
		this.feedXml = feedXml;
		this.parserHandler = parserHandler;
	}

	public void parse(){
		ByteArrayInputStream in = null;
		try {
			in = new ByteArrayInputStream(feedXml.getBytes("UTF-8"));
			Xml.parse(in, Xml.Encoding.UTF_8, parserHandler);
		} catch (IOException e) {
			Log.e(LOGTAG, "", e);
		} catch (SAXException e) {
			Log.e(LOGTAG, "", e);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(LOGTAG, "", e);
				}
			}
		}
	}
}
