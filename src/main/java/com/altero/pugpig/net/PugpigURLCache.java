/*
 * Stores a document's downloaded assets as files under one base directory. Each file is named by
 * the MD5 digest string of the URL's percent-escaped path plus any query, and its response headers
 * are kept beside it in a same-named file ending in .plist. Host and scheme are left out of that
 * key. So a URL rewritten by PugpigURLCacheProtocol.cacheURLForURL, which keeps the path and
 * query, resolves to the same file as the URL it came from. setData, setDataFromFile and
 * copyDataFromFile all get their target through prepareToSaveAssetURL first.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class PugpigURLCache extends DocumentCache {

    protected String basePath;

    /**
     * Returns the target file for url after creating its parent directory, with intermediates, and
     * deleting any file already there. Each write, copy or move therefore starts with no old file
     * at the target.
     */
    private String prepareToSaveAssetURL(URL url) {

        String path = filePathForURL(url);
        String parent = StringUtils.stringByDeletingLastPathComponent(path);

        FileManager.createDirectoryAtPath(parent, true);

        if (FileManager.isFileAtPath(path))
            FileManager.removeItemAtPath(path);

        return path;

    }

    private void setBasePath(String value) {

        basePath = value;

    }

    // Constructors

    public PugpigURLCache(String path) {

        super(path);

        setBasePath(path);

    }

    // DocumentCache overrides

    @Override
    public URL cacheURLForURL(URL url) {

        return PugpigURLCacheProtocol.cacheURLForURL(url, this);

    }

    @Override
    public boolean copyDataFromFile(String srcPath, URL aURL) {

        String tgtPath = prepareToSaveAssetURL(aURL);

        return FileManager.copyItemAtPath(srcPath, tgtPath);

    }

    @Override
    public byte[] dataForURL(URL aURL) {

        return DataUtils.dataWithContentsOfFile(filePathForURL(aURL));

    }

    @Override
    public String filePathForURL(URL aURL) {

        // Key example: path "/a b.png" is escaped to "/a%20b.png", then "?v=2" is appended when
        // the query is v=2, and the digest of "/a%20b.png?v=2" becomes the file name under
        // basePath.
        String keyString = StringUtils.stringByAddingPercentEscapes(aURL.getPath(), "UTF-8");
        String query = aURL.getQuery();
        if (query != null)
            keyString = String.format("%s?%s", keyString, query);

        String keyHash = StringUtils.MD5DigestString(keyString);

        return StringUtils.stringByAppendingPathComponent(basePath, keyHash);

    }

    @Override
    public Dictionary headerFieldsForURL(URL aURL) {

        String filePath = filePathForURL(aURL);

        // Headers live beside the asset: an asset at file path P keeps its headers in P.plist.
        String headerFilePath = StringUtils.stringByAppendingPathExtension(filePath, "plist");

        return Dictionary.withContentsOfFile(headerFilePath);

    }

    @Override
    public boolean isEmpty() {

        // Only regular files at the top level count, so a base directory holding nothing but
        // subdirectories reports empty.
        ArrayList<String> names = FileManager.contentsOfDirectoryAtPath(basePath);

        for (int i = 0; i < names.size(); i++) {

            String path = StringUtils.stringByAppendingPathComponent(basePath, names.get(i));

            if (FileManager.isFileAtPath(path))
                return false;

        }

        return true;

    }

    @Override
    public Date lastModifiedDateForURL(URL aURL) {

        return FileManager.modificationDateOfItemAtPath(filePathForURL(aURL));

    }

    @Override
    public boolean removeURL(URL aURL) {

        return false;

    }

    @Override
    public boolean setData(byte[] data, URL aURL) {

        String path = prepareToSaveAssetURL(aURL);

        return DataUtils.writeToFile(data, path);

    }

    @Override
    public boolean setDataFromFile(String srcPath, URL aURL) {

        // Unlike copyDataFromFile, the source is moved, so on success srcPath no longer holds the
        // file.
        String tgtPath = prepareToSaveAssetURL(aURL);

        return FileManager.moveItemAtPath(srcPath, tgtPath);

    }

    @Override
    public void setHeaderFields(Dictionary dict, URL aURL) {

        // A null dictionary is written as an empty one, so a headers file is still written.
        if (dict == null)
            dict = new Dictionary();

        String filePath = filePathForURL(aURL);

        String headerFilePath = StringUtils.stringByAppendingPathExtension(filePath, "plist");

        dict.writeToFile(headerFilePath);

    }

    @Override
    public void setLastModifiedDate(Date date, URL aURL) {

        // A null date leaves the file's modification time untouched.
        if (date != null) {

            String path = filePathForURL(aURL);

            FileManager.setModificationDateOfItemAtPath(path, date);

        }

    }

}
