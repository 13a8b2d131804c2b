/*
 * Reads an HTML application-cache manifest and keeps the entries of its CACHE sections, which
 * cacheURLs later resolves against the base URL.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class HTMLManifest {
	protected URL						baseURL;
	protected ArrayList<String>			cacheLines;
	
	protected HTMLManifest() {}
	
	public HTMLManifest(String path) {
		this(URLUtils.fileURLWithPath(path));
	}

	public HTMLManifest(URL url) {
		this(DataUtils.dataWithContentsOfURL(url));
		// Because cacheURLs resolves lazily, setting the base URL after parsing still affects
		// every returned URL.
		setBaseURL(url);
	}

	public HTMLManifest(byte[] data) {
		
		String text = StringUtils.stringWithData(data, "UTF-8");
		if (text != null) {
			ArrayList<String> lines = StringUtils.componentsSeparatedByNewlineCharacters(text);
			if (!lines.isEmpty()) {
				String line = lines.get(0);
				// The header must be exactly CACHE MANIFEST or be followed by a space or tab:
				// 'CACHE MANIFEST v2' passes and 'CACHE MANIFESTO' fails. On failure cacheLines
				// stays null.
				if (line.startsWith("CACHE MANIFEST") && (line.length() == 14 || isWhitespaceCharacter(line.charAt(14)))) {
					cacheLines = new ArrayList<String>();
					
					// only lines in CACHE sections are kept; NETWORK and FALLBACK sections are skipped
					boolean inCache = true;
					for (int i = 1; i < lines.size(); ++i) {
						line = StringUtils.stringByTrimmingWhitespaceCharacters(lines.get(i));
						if (!line.startsWith("#") && line.length() != 0) {
							if (line.equals("CACHE:")) {
								inCache = true;
							}
							else if (line.equals("NETWORK:") || line.equals("FALLBACK:")) {
								inCache = false;
							}
							else if (inCache) {
								// Paths written with backslashes are changed to slashes so they
								// resolve as URL paths.
								line = line.replace("\\", "/");
								cacheLines.add(line);
							}
						}
					}
				}
			}
		}
	}
	
	private boolean isWhitespaceCharacter(char c) {
		return (c == ' ' || c == '\t');
	}
	
	public URL baseURL() {
		return baseURL;
	}
	
	public ArrayList<URL> cacheURLs() {
		ArrayList<URL> array = null;
		if (cacheLines != null) {
			array = new ArrayList<URL>(cacheLines.size());
			for (int i = 0; i < cacheLines.size(); ++i) {
				// Entries that fail to resolve are dropped; null is returned if the header was not
				// valid.
				URL url = URLUtils.URLWithString(cacheLines.get(i), baseURL);
				if (url != null)
					array.add(url);
			}
		}
		return array;
	}

	public void setBaseURL(URL url) {
		baseURL = url;
	}
}
