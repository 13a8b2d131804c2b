/*
 * Robolectric shadows of PdfRenderer and its Page make PDF opening work on the host. The
 * constructor reads the whole descriptor, takes the page size from the first MediaBox and counts
 * the page objects. openPage builds a real Page, whose shadow constructor keeps the document's
 * shadow, so every page reports that one shared size. Rendering, closing and finalizing do
 * nothing.
 */
package com.altero.pugpigbolt;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain stand-in for the PDF engine, which a phone has natively and the host lacks (robolectric.properties names it
 * for every test and the start command): it reads a PDF's page count and its first MediaBox, and its pages draw nothing.
 */
@Implements(PdfRenderer.class)
public class PdfEngine {
    /**
     * The PdfRenderer being shadowed, which openPage passes on to each Page.
     */
    @RealObject private PdfRenderer renderer;
    private int pageCount, width, height;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String pdf;
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(input)) {
            // ISO-8859-1 maps each byte to exactly one char, so the binary streams in a PDF decode
            // without errors and the regexes can run over the raw bytes.
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)").matcher(pdf);
        // A file that does not start with %PDF, or that has no MediaBox, is refused with an
        // IOException.
        if (!pdf.startsWith("%PDF") || !box.find()) throw new IOException("file not in PDF format or corrupted");
        // The box is lower-left x and y, then upper-right x and y. For example, [0 0 595.3 841.9]
        // gives a width of 595 and a height of 842 after rounding.
        width = Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
        height = Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        // The (?!s) lookahead skips the /Type /Pages tree node, so each match is one page. With no
        // match, the count stays 0.
        for (Matcher page = Pattern.compile("/Type\\s*/Page(?!s)").matcher(pdf); page.find(); ) pageCount++;
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The real Page constructor is called reflectively, and the Page shadow's constructor
        // intercepts it. The index is not checked against the page count.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {}

    @Implementation
    protected void finalize() {}

    /** A page: its document's size, and nothing drawn. */
    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private PdfEngine document;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Links the page to the document's shadow, so the page's width and height are read
            // from it.
            document = Shadow.extract(renderer);
        }

        @Implementation
        protected int getWidth() {
            return document.width;
        }

        @Implementation
        protected int getHeight() {
            return document.height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {}

        @Implementation
        protected void close() {}

        @Implementation
        protected void finalize() {}
    }
}
