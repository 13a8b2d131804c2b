/*
 * Builds and launches a send chooser for the document's current page: the text comes from a
 * template filled with the page's external URL, title and summary, and an optional PNG image is
 * exposed through FileSharingProvider. The image comes first from a local file linked from the
 * page under the given rel, otherwise, if sendingImage is set, from the stored page image for the
 * current orientation. Both image paths write to the single shared file and return its content URI
 * only after a successful write.
 */
package com.altero.pugpig.sharing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class ShareManager {
    /**
     * The data source must be a DocumentExtendedDataSource or the cast throws, and template must
     * be non-null. Placeholders %url%, %title% and %summary% are replaced with empty strings when
     * values are null, e.g. "%title% %url%" with title "News" and no URL gives "News ".
     */
    public static void share(Activity activity, PagedDocControl docControl, String template, String linkRel, boolean sendingLink, boolean sendingImage) {
        // Always clean up the path for new share
        String pathToShareFile = FileSharingProvider.getSharedFilePath();

        if (pathToShareFile != null) {
            FileManager.removeItemAtPath(pathToShareFile);
        }

        DocumentExtendedDataSource des = (DocumentExtendedDataSource)docControl.dataSource();
        int pageNumber = docControl.pageNumber();

        URL linkURL = des.externalURLForPageNumber(pageNumber);
        String linkURLString = linkURL == null ? "" : linkURL.toString();

        String title = des.titleForPageNumber(pageNumber);
        title = title == null ? "" : title;

        String summary = des.summaryForPageNumber(pageNumber);
        summary = summary == null ? "" : summary;

        String sharingString = template.replace("%url%", linkURLString).replace("%title%", title).replace("%summary%", summary);

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        // When sending a link, the bare URL is the text and the filled template becomes the
        // subject; otherwise the filled template is the text.
        if (sendingLink) {
            intent.putExtra(Intent.EXTRA_TEXT, linkURLString);
            intent.putExtra(Intent.EXTRA_SUBJECT, sharingString);
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, sharingString);
        }

        // A linked image is attached even when sendingImage is false; the page thumbnail is only a
        // fallback when sendingImage is true.
        Uri imageUri = sharingImageUri(docControl, linkRel);

        if (imageUri == null && sendingImage) {
            imageUri = sharingThumbnailUri(docControl);
        }

        if (imageUri != null) {
            // Lets the receiving app read the content URI through the provider for this share.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }

        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Returns null when linkRel is null, the shared path is unavailable, the data source lacks
     * extended data, the link is not a file URL, or reading, decoding or writing the image fails;
     * on success the image is written as PNG at quality 100.
     */
    private static Uri sharingImageUri(PagedDocControl docControl, String linkRel) {
        if (linkRel != null) {
            String sharingPath = FileSharingProvider.getSharedFilePath();

            if ((sharingPath != null) && (docControl.dataSource() instanceof DocumentExtendedDataSource)) {
                DocumentExtendedDataSource des = (DocumentExtendedDataSource)docControl.dataSource();
                int pageNumber = docControl.pageNumber();
                URL linkURL = des.linkForPageNumber(pageNumber, linkRel);

                if (URLUtils.isFileURL(linkURL)) {
                    byte[] imageData = DataUtils.dataWithContentsOfURL(linkURL);

                    if (imageData != null) {
                        Bitmap image = BitmapUtils.decodeByteArray(imageData);

                        if (image != null && BitmapUtils.writeToFile(image, sharingPath, Bitmap.CompressFormat.PNG, 100)) {
                            return FileSharingProvider.getSharedFileUri();
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * The stored image is looked up under a facet named by the orientation number for the
     * control's current size, e.g. orientation 1 gives facet "1"; its presence is checked before
     * it is fetched.
     */
    private static Uri sharingThumbnailUri(PagedDocControl docControl) {
        String sharingPath = FileSharingProvider.getSharedFilePath();

        if (sharingPath != null) {
            Size pageSize = new Size(docControl.getWidth(), docControl.getHeight());
            int orientation = docControl.orientationForSize(pageSize);
            String facetName = Integer.toString(orientation);

            if (docControl.imageStore().hasImageForPageNumber(docControl.pageNumber(), facetName)) {
                Bitmap image = docControl.imageStore().imageForPageNumber(docControl.pageNumber(), facetName);

                if (image != null && BitmapUtils.writeToFile(image, sharingPath, Bitmap.CompressFormat.PNG, 100)) {
                    return FileSharingProvider.getSharedFileUri();
                }
            }
        }

        return null;
    }
}
