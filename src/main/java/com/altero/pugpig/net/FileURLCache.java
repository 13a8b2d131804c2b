package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * A concrete cache class that stores downloaded files in a "Cache" folder
 * inside the given document cache folder.
 */
public class FileURLCache extends DocumentCache {
	/**
	 * The full path to the cache folder.
	 */
	protected String basePath;
	
	/**
	 * Creates and returns a new cache object for the given document cache folder.
	 */
	public FileURLCache(String cachePath) {
		super(cachePath);
		setBasePath(StringUtils.stringByAppendingPathComponent(cachePath, "Cache"));
	}

	/**
	 * Deletes any existing file at the destination and creates its parent folders, so the
	 * following write, copy or move always starts with no file there. The ".plist" headers file
	 * beside it is left as it is.
	 */
	private String prepareToSaveAssetURL(URL url) {
		// Work out the file's path in the local cache directory.
		String path = filePathForURL(url);
		
		// If the folder doesn't exist, create it.
		FileManager.createDirectoryAtPath(StringUtils.stringByDeletingLastPathComponent(path), true);
		
		// If there's already a file at the given path, remove it.
		if(FileManager.isFileAtPath(path))
			FileManager.removeItemAtPath(path);
		
		return path;
	}

	/**
	 * Resolves "." and ".." segments in a URL path so that it cannot rise
	 * above the root of the cache folder.
	 */
	private static String resolvedRelativePath(String path) {
		if(path == null)
			return null;
		
		// A limit of -1 keeps empty components, such as those from "//" or a trailing "/". The
		// loop below skips them.
		String[] components = path.split("/", -1);
		boolean hasDotSegment = false;
		
		for(String component: components)
			if(component.equals(".") || component.equals(".."))
				hasDotSegment = true;
		
		// Paths with no "." or ".." segment are returned unchanged, so repeated slashes survive
		// only in that case.
		if(!hasDotSegment)
			return path;
		
		ArrayList<String> kept = new ArrayList<String>();
		
		for(String component: components) {
			// A ".." at the top is dropped instead of rising above the root. For example,
			// "/../a/./b/../c/" becomes "/a/c/".
			if(component.equals("..")) {
				if(!kept.isEmpty())
					kept.remove(kept.size() - 1);
			}
			else if(!component.equals(".") && !component.isEmpty())
				kept.add(component);
		}
		
		StringBuilder resolved = new StringBuilder();
		
		for(String component: kept)
			resolved.append('/').append(component);
		
		// An empty result becomes "/", and a trailing slash on the input is kept.
		if(resolved.length() == 0 || path.endsWith("/"))
			resolved.append('/');
		
		return resolved.toString();
	}

	private void setBasePath(String path) {
		basePath = path;
		// If the folder doesn't exist, create it.
		FileManager.createDirectoryAtPath(basePath, true);
	}

	// DocumentCache methods
	public URL cacheURLForURL(URL url) {
		// This uses the raw URL path, while filePathForURL uses the decoded URI path.
		return URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(basePath, resolvedRelativePath(url.getPath())));
	}
	
	public boolean copyDataFromFile(String originalFile, URL url) {
		return FileManager.copyItemAtPath(originalFile, prepareToSaveAssetURL(url));
	}
	
	public byte[] dataForURL(URL url) {
		return DataUtils.dataWithContentsOfFile(filePathForURL(url));
	}
	
	public String filePathForURL(URL url) {
		String relativePath;
		
		try {
			// The URI path is percent-decoded, so encoded dot segments are also resolved below.
			// The raw URL path is used only when the URL is not a valid URI.
			relativePath = url.toURI().getPath();
		}
		catch(URISyntaxException ex) {
			relativePath = url.getPath();
		}
		
		return StringUtils.stringByAppendingPathComponent(basePath, resolvedRelativePath(relativePath));
	}
	
	public Dictionary headerFieldsForURL(URL url) {
		String path = filePathForURL(url);
		// Headers are stored next to the file with ".plist" appended, e.g. ".../page.html.plist".
		return Dictionary.withContentsOfFile(StringUtils.stringByAppendingPathExtension(path, "plist"));
	}
	
	public boolean isEmpty() {
		return FileManager.contentsOfDirectoryAtPath(basePath).size() == 0;
	}
	
	public Date lastModifiedDateForURL(URL url) {
		return FileManager.modificationDateOfItemAtPath(filePathForURL(url));
	}
	
	public boolean removeURL(URL url) {
		String path = filePathForURL(url);
		String headersPath = StringUtils.stringByAppendingPathExtension(path, "plist");
		String directoryPath = StringUtils.stringByDeletingLastPathComponent(path);
		
		// Returns true if either the data file or its headers file was removed. Directories are
		// pruned only in that case.
		boolean success = FileManager.isFileAtPath(path) ? FileManager.removeItemAtPath(path) : false;
		
		if(FileManager.isFileAtPath(headersPath))
			success |= FileManager.removeItemAtPath(headersPath);
		
		if(success) {
			// If the directory doesn't contain any files, remove it.
			while(FileManager.contentsOfDirectoryAtPath(directoryPath).isEmpty() && directoryPath.length() > basePath.length()) {
				FileManager.removeItemAtPath(directoryPath);
				directoryPath = StringUtils.stringByDeletingLastPathComponent(directoryPath);
			}
		}
		
		return true;
	}
	
	public boolean setData(byte [] data, URL url) {
		return DataUtils.writeToFile(data, prepareToSaveAssetURL(url));
	}
	
	public boolean setDataFromFile(String originalFile, URL url) {
		return FileManager.moveItemAtPath(originalFile, prepareToSaveAssetURL(url));
	}
	
	public void setHeaderFields(Dictionary header, URL url) {
		String path = filePathForURL(url);

		// A null header still writes an empty dictionary, so a headers file always exists after
		// this call.
		if(header == null)
			header = new Dictionary();
		
		header.writeToFile(StringUtils.stringByAppendingPathExtension(path, "plist"));
	}
	
	public void setLastModifiedDate(Date lastModifiedDate, URL url) {
		// A null date leaves the file's modification date unchanged.
		if(lastModifiedDate != null)
			FileManager.setModificationDateOfItemAtPath(filePathForURL(url), lastModifiedDate);
	}
}
