/*
 * Test-side stand-in for Android's PDF engine (PdfRenderer and PdfDocument), which Robolectric
 * cannot run: the platform's versions need the pdfium native library and raw file descriptors.
 * Register with @Config(shadows = {PdfShadows.Renderer.class, PdfShadows.RendererPage.class,
 * PdfShadows.Document.class}). The renderer reads the page count and each page's MediaBox from
 * the file and renders blank white pages; the document draws each page into a bitmap canvas and
 * writes a plain PDF of blank pages with the page sizes asked for.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class PdfShadows {
    private PdfShadows() {}

    /** Writes a PDF whose pages are blank, sized {width, height} in points. */
    public static byte[] write(List<int[]> sizes) {
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < sizes.size(); i++) kids.append(3 + i).append(" 0 R ");
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + sizes.size() + " >>");
        for (int[] size : sizes)
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + size[0] + " " + size[1] + "] >>");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** The page sizes of a PDF, from its /Type /Page objects' MediaBox entries. */
    public static List<int[]> read(byte[] pdf) throws IOException {
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("not a PDF");
        Matcher page = Pattern.compile("/Type\\s*/Page\\b[^>]*?/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]").matcher(text);
        List<int[]> sizes = new ArrayList<>();
        while (page.find()) sizes.add(new int[]{
                (int) Math.round(Double.parseDouble(page.group(3)) - Double.parseDouble(page.group(1))),
                (int) Math.round(Double.parseDouble(page.group(4)) - Double.parseDouble(page.group(2)))});
        return sizes;
    }

    @Implements(PdfRenderer.class)
    public static class Renderer {
        @RealObject private PdfRenderer realRenderer;
        List<int[]> sizes = new ArrayList<>();

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            try (FileInputStream stream = new FileInputStream(input.getFileDescriptor())) {
                sizes = read(stream.readAllBytes());
            }
        }

        @Implementation
        protected int getPageCount() { return sizes.size(); }

        /**
         * Several pages may be open at once here, whereas PdfRenderer throws IllegalStateException
         * if a page is opened before the current one is closed.
         */
        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, realRenderer),
                    ClassParameter.from(int.class, index));
        }

        /**
         * This leaves the descriptor open and allows later calls, unlike the platform's renderer,
         * which closes its input on close.
         */
        @Implementation
        protected void close() { }
    }

    @Implements(PdfRenderer.Page.class)
    public static class RendererPage {
        private int[] size;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.index = index;
            this.size = ((Renderer) Shadow.extract(renderer)).sizes.get(index);
        }

        @Implementation protected int getIndex() { return index; }
        @Implementation protected int getWidth() { return size[0]; }
        @Implementation protected int getHeight() { return size[1]; }

        /**
         * This fills the whole bitmap and ignores clip, transform and mode, whereas the platform
         * draws the page through the matrix into the clip.
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            // Blank pages: the page area is white.
            new Canvas(destination).drawColor(0xFFFFFFFF);
        }

        @Implementation protected void close() { }
    }

    @Implements(PdfDocument.class)
    public static class Document {
        private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
        private boolean closed;

        @Implementation
        protected void __constructor__() { }

        /**
         * The page is recorded as soon as it starts and no unfinished page is checked for;
         * PdfDocument throws if the previous page is not finished and lists a page only once it is
         * finished.
         */
        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            if (closed) throw new IllegalStateException("document is closed!");
            pages.add(info);
            Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, new Canvas(bitmap)),
                    ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        /**
         * Drawing on the page canvas is discarded here, whereas the platform writes it into the
         * document.
         */
        @Implementation protected void finishPage(PdfDocument.Page page) { }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            if (closed) throw new IllegalStateException("document is closed!");
            List<int[]> sizes = new ArrayList<>();
            for (PdfDocument.PageInfo info : pages) sizes.add(new int[]{info.getPageWidth(), info.getPageHeight()});
            out.write(write(sizes));
        }

        @Implementation protected List<PdfDocument.PageInfo> getPages() { return new ArrayList<>(pages); }
        @Implementation protected void close() { closed = true; }
        @Implementation protected void finalize() { }
    }
}
