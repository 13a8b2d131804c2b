/*
 * Reads a bundled Android asset file as text through the TextStore interface. It is read-only:
 * write always throws, and a read error returns whatever text was gathered (possibly empty)
 * instead of an exception.
 */
package com.altero.pugpigbolt.io;

import android.content.Context;

import com.altero.pugpigbolt.App;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class TextStoreAssets extends TextStore {

    private final Context   context;
    private final String    assetsFileName;

    public TextStoreAssets(Context context, String assetsFileName) {
        super(null);

        this.context        = context;
        this.assetsFileName = assetsFileName;
    }

    @Override
    public String read() {
        StringBuilder result = new StringBuilder();

        // Both streams are closed by try-with-resources, and the reader decodes with the platform
        // default charset.
        try (InputStream    inputStream  = context.getAssets().open(assetsFileName);
             Reader         bufferReader = new InputStreamReader(inputStream)) {

            char           buffer[] = new char[1024*1024];
            int            read = 0;

            while ((read = bufferReader.read(buffer)) > 0) {
                result.append(String.copyValueOf(buffer, 0, read));
            }

        } catch (Exception ex) {
            // On failure the text appended so far is still returned; it is empty if the asset
            // could not be opened.
            App.getLog().w("read error: %s (%s)", ex.getLocalizedMessage(), assetsFileName);
        }

        return result.toString();
    }

    @Override
    public void write(String text) {
        throw new RuntimeException("TextAssetsStore does not support writes!");
    }

}
