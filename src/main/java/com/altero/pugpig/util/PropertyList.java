/*
 * Parses an XML property list into plain Java values: strings and dates stay text, data becomes
 * bytes, integers become Integer, reals Float, booleans Boolean, arrays ArrayList and dicts
 * Dictionary. withContentsOfURL loads the bytes and uses a fresh instance for each parse. That
 * instance's keys stack tracks the dict keys being parsed, so error reports show where a bad value
 * sits.
 */
package com.altero.pugpig.util;

import android.util.Base64;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import org.w3c.dom.Node;

public final class PropertyList {
	/**
	 * Path of dict keys from the root down to the value being read; a key is pushed when seen and
	 * popped once its value is stored.
	 */
	private Stack<String> keys = new Stack<String>();
	
	private PropertyList() {
	
	}
	
	private Object parse(byte[] data) {
        XMLDOMParser parser = new XMLDOMParser(data);
        // The root value is the first element child of plist; a missing or empty plist is reported
        // and yields null.
        Node plistNode = parser.nodeFromQuery("/plist");
        Object result = plistRoot(plistNode);
		if (result == null) {
			reportParsingError(new RuntimeException("The property file could not be parsed."));
		}
		return result;
	}
	
	private ArrayList plistArray(Node node) {
		ArrayList result = new ArrayList();
		
		// Text nodes such as whitespace between elements give null and are skipped.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			Object value = plistObject(child);
			if (value != null) {
				result.add(value);
			}
		}
		
		return result;
	}
	
	private Dictionary plistDict(Node node) {
		ArrayList objects = new ArrayList();
		String key = null;
		
		Node child = (node != null) ? node.getFirstChild() : null;
		
		while (child != null)
		{
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Object value = null;
			
				// Each key element pairs with the next element. If another key element follows a
				// key, its text is taken as the value.
				if (key == null && child.getNodeName().equals("key")) {
					key = child.getTextContent();
					keys.push(key);
				}
				else {
					value = plistObject(child);
				}
			
				if (key != null && value != null) {
					// Value before key, the order withObjectsAndKeys takes:
					// <key>a</key><integer>3</integer> adds 3 and then "a".
					objects.add(value);
					objects.add(key);
					keys.pop();
					key = null;
				}
			}
			child = child.getNextSibling();
		}
		
		return Dictionary.withObjectsAndKeys(objects.toArray());
	}
	
	private Object plistObject(Node node) {
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
			String type = node.getNodeName();
			
			String textContent = node.getTextContent();
			Object result = textContent;
			
			switch (type) {
				case "string":
				case "date":
					result = textContent;
					break;
				
				case "data":
					// Whitespace, including line breaks inside the data element, is stripped
					// before decoding.
					result = Base64.decode(textContent.replaceAll("\\s+", ""), Base64.DEFAULT);
					break;
				
				case "integer":
					try {
						result = Integer.parseInt(textContent);
					}
					catch (Exception e) {
						// A bad number is reported with its key path, such as "[settings, count]",
						// and replaced by 0.
						reportParsingError(e);
						result = Integer.valueOf(0);
					}
					break;
				
				case "real":
					try {
						result = Float.parseFloat(textContent);
					}
					catch (Exception e) {
						reportParsingError(e);
						result = Float.valueOf(0.0F);
					}
					break;
				
				case "true":
					result = Boolean.valueOf(true);
					break;
				
				case "false":
					result = Boolean.valueOf(false);
					break;
				
				case "array":
					result = plistArray(node);
					break;
								
				case "dict":
					result = plistDict(node);
					break;
				
				default:
					// Unknown element names are logged and their text is returned, so parsing goes
					// on.
					PPLog.Log("plistObject type '%s' was not recognised! Returning the text as is: %s", type, result);
					break;
			}
			return result;
		}
		return null;
	}
	
	private Object plistRoot(Node node) {
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("plist")) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				Object value = plistObject(child);
				if (value != null) {
					return value;
				}
			}
		}
		// Return null if we have not found a plist object.
		return null;
	}
	
	private void reportParsingError(Exception exception) {
		String message = "";
		if (exception != null) {
			message = exception.toString();
		}
		message += (" " + keys.toString());

        KGAnalyticsManager.sharedInstance()
                .trackDeveloperEvent(message);
	}
	
	public static Object withContentsOfURL(URL url) {
		byte[] data = DataUtils.dataWithContentsOfURL(url);
		if (data != null) {
			return new PropertyList().parse(data);
		}

		// A URL that yields no data is logged and gives null without parsing.
		PPLog.Log("The property file %s is empty? Please check that your file is a valid plist.", url.getPath());
		
		return null;
	}
}
