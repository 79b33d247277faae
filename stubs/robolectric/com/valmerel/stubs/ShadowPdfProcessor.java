// Stand-in for the PDF renderer: under Robolectric SDK 35 the hidden android.graphics.pdf.PdfProcessor has no
// native PDF library. This shadow (switched on for every Robolectric run in robolectric.properties) reads the
// page count and page sizes from the file and fills each rendered page with one plain colour, so the real
// PdfRenderer constructs, counts, opens and renders pages.
package com.valmerel.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private final List<int[]> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        String pdf = read(input);
        if (!pdf.startsWith("%PDF-")) {
            throw new IOException("not a PDF file");
        }
        // A page with no MediaBox of its own gets the first MediaBox found anywhere in the file,
        // or 612 by 792 if there is none, whereas the real processor reads each page's box through
        // the PDF page tree.
        int[] inherited = mediaBox(pdf, 612, 792);
        Matcher page = PAGE.matcher(pdf);
        while (page.find()) {
            int start = pdf.lastIndexOf("obj", page.start());
            int end = pdf.indexOf("endobj", page.end());
            pageSizes.add(mediaBox(pdf.substring(Math.max(start, 0), end < 0 ? pdf.length() : end), inherited[0], inherited[1]));
        }
    }

    private static int[] mediaBox(String text, int width, int height) {
        Matcher box = MEDIA_BOX.matcher(text);
        if (!box.find()) {
            return new int[]{width, height};
        }
        return new int[]{
                Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
    }

    // reads the whole file without moving or closing the caller's descriptor
    private static String read(ParcelFileDescriptor input) throws IOException {
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        for (long position = 0; channel.read(buffer, position) > 0; position += buffer.position(), buffer.clear()) {
            bytes.write(buffer.array(), 0, buffer.position());
        }
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Implementation
    protected int getNumPages() {
        return pageSizes.size();
    }

    @Implementation
    protected int getPageWidth(int pageNum) {
        return pageSizes.get(pageNum)[0];
    }

    @Implementation
    protected int getPageHeight(int pageNum) {
        return pageSizes.get(pageNum)[1];
    }

    @Implementation
    protected void renderPage(int pageNum, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean renderFormFields) {
        // Only the bitmap is touched: the clip, transform, render params and form-field flag are
        // ignored, whereas the real processor draws the page's content through them.
        bitmap.eraseColor(Color.WHITE);
    }

    @Implementation
    protected void retainPage(int pageNum) {
    }

    @Implementation
    protected void releasePage(int pageNum) {
    }

    @Implementation
    protected void ensurePdfDestroyed() {
    }
}
