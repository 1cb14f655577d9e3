// Stand-in for the PDF SDK (com.pdftron): a PDF document. The document work is handed to
// Apache PDFBox: opening with a password, pages, annotations, form fields, FDF/XFDF export and
// merge, saving and text search.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.fdf.FDFDoc;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotation;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the file and a PDFBox document that document() opens on first use, trying an empty
 * password if initStdSecurityHandler has not opened it yet. Page and Annot reach PDFBox through it
 * and report their changes by setModified. pageSize and findOnPage back text search: the
 * characters the stripper puts out are matched to their TextPositions, and each match becomes one
 * quad per text line.
 */
public class PDFDoc {

    private final File mFile;
    private PDDocument mDocument;
    private boolean mModified;

    /** Opens lazily: an encrypted file waits for initStdSecurityHandler. */
    public PDFDoc(String path) throws PDFNetException {
        mFile = new File(path);
        if (!mFile.isFile()) {
            throw new PDFNetException("no such file: " + path);
        }
    }

    /** True when the password opens the document (or it is not encrypted), false when it is wrong. */
    public boolean initStdSecurityHandler(String password) throws PDFNetException {
        if (mDocument != null) {
            return true;
        }
        try {
            mDocument = PDDocument.load(mFile, password);
            return true;
        } catch (InvalidPasswordException e) {
            return false;
        } catch (IOException e) {
            throw new PDFNetException("cannot open " + mFile, e);
        }
    }

    PDDocument document() throws PDFNetException {
        if (mDocument == null && !initStdSecurityHandler("")) {
            throw new PDFNetException("the document needs its password: " + mFile);
        }
        return mDocument;
    }

    void setModified() {
        mModified = true;
    }

    public int getPageCount() throws PDFNetException {
        return document().getNumberOfPages();
    }

    /** 1-based. */
    public Page getPage(int pageNumber) throws PDFNetException {
        if (pageNumber < 1 || pageNumber > getPageCount()) {
            throw new PDFNetException("no page " + pageNumber);
        }
        return new Page(this, document().getPage(pageNumber - 1));
    }

    public FieldIterator getFieldIterator() throws PDFNetException {
        List<Field> fields = new ArrayList<Field>();
        PDAcroForm form = document().getDocumentCatalog().getAcroForm();
        if (form != null) {
            for (PDField field : form.getFieldTree()) {
                fields.add(new Field(field));
            }
        }
        return new FieldIterator(fields);
    }

    /** flag 0: form fields only, 1: annotations only, 2: both. */
    public FDFDoc fdfExtract(int flag) throws PDFNetException {
        try {
            PDAcroForm form = document().getDocumentCatalog().getAcroForm();
            FDFDocument fdf = (flag != 1 && form != null) ? form.exportFDF() : new FDFDocument();
            if (flag != 0) {
                List<FDFAnnotation> annotations = new ArrayList<FDFAnnotation>();
                for (int i = 0; i < getPageCount(); i++) {
                    for (PDAnnotation annotation : document().getPage(i).getAnnotations()) {
                        if (annotation instanceof PDAnnotationWidget || annotation instanceof PDAnnotationLink) {
                            continue;
                        }
                        COSDictionary copy = new COSDictionary(annotation.getCOSObject());
                        copy.removeItem(COSName.P);
                        copy.removeItem(COSName.POPUP);
                        FDFAnnotation fdfAnnotation = FDFAnnotation.create(copy);
                        if (fdfAnnotation != null) {
                            fdfAnnotation.setPage(i);
                            annotations.add(fdfAnnotation);
                        }
                    }
                }
                fdf.getCatalog().getFDF().setAnnotations(annotations);
            }
            return new FDFDoc(fdf);
        } catch (IOException e) {
            throw new PDFNetException("fdfExtract", e);
        }
    }

    /** Brings in the form values and the annotations of the FDF; null changes nothing. */
    public void fdfMerge(FDFDoc fdfDoc) throws PDFNetException {
        if (fdfDoc == null) {
            return;
        }
        try {
            FDFDocument fdf = fdfDoc.getFDFDocument();
            PDAcroForm form = document().getDocumentCatalog().getAcroForm();
            if (form != null && fdf.getCatalog().getFDF().getFields() != null) {
                form.importFDF(fdf);
            }
            List<FDFAnnotation> annotations = fdf.getCatalog().getFDF().getAnnotations();
            if (annotations != null) {
                for (FDFAnnotation fdfAnnotation : annotations) {
                    Integer pageIndex = fdfAnnotation.getPage();
                    if (pageIndex == null || pageIndex < 0 || pageIndex >= getPageCount()) {
                        continue;
                    }
                    PDPage page = document().getPage(pageIndex);
                    COSDictionary copy = new COSDictionary(fdfAnnotation.getCOSObject());
                    copy.removeItem(COSName.PAGE);
                    PDAnnotation annotation = PDAnnotation.createAnnotation(copy);
                    List<PDAnnotation> existing = page.getAnnotations();
                    if (annotation.getAnnotationName() == null || !hasAnnotationNamed(existing, annotation.getAnnotationName())) {
                        annotation.setPage(page);
                        existing.add(annotation);
                        page.setAnnotations(existing);
                    }
                }
            }
            mModified = true;
        } catch (IOException e) {
            throw new PDFNetException("fdfMerge", e);
        }
    }

    private static boolean hasAnnotationNamed(List<PDAnnotation> annotations, String name) {
        for (PDAnnotation annotation : annotations) {
            if (name.equals(annotation.getAnnotationName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isModified() {
        return mModified;
    }

    /** Saves in place (an encrypted document stays encrypted). */
    public void save() throws PDFNetException, IOException {
        File tmp = new File(mFile.getPath() + ".saving");
        document().save(tmp);
        // Unlike the SDK's save, this closes the document. The next call reopens the file through
        // document(), which tries only an empty password, so an encrypted file must be unlocked
        // again with initStdSecurityHandler.
        document().close();
        mDocument = null;
        if (!tmp.renameTo(mFile)) {
            throw new IOException("cannot replace " + mFile);
        }
        mModified = false;
    }

    public void save(String path, long flags, Object progressMonitor) throws PDFNetException {
        try {
            // flags and progressMonitor are ignored, so options such as incremental or linearized
            // saving have no effect here, and isModified keeps its value.
            document().save(new File(path));
        } catch (IOException e) {
            throw new PDFNetException("save " + path, e);
        }
    }

    public void removeSecurity() throws PDFNetException {
        document().setAllSecurityToBeRemoved(true);
        mModified = true;
    }

    public void close() throws PDFNetException {
        if (mDocument != null) {
            try {
                mDocument.close();
            } catch (IOException e) {
                throw new PDFNetException("close", e);
            }
            mDocument = null;
        }
    }

    /** Page size in points, width then height (1-based page). */
    float[] pageSize(int pageNumber) {
        try {
            PDPage page = document().getPage(pageNumber - 1);
            return new float[] {page.getCropBox().getWidth(), page.getCropBox().getHeight()};
        } catch (Exception e) {
            // A page that cannot be read is taken as 612 by 792 points instead of raising an
            // error.
            return new float[] {612, 792};
        }
    }

    /**
     * The matches of the pattern on a page, in page order: per match its quads (8 doubles each,
     * page points, origin bottom-left), one quad per text line it covers.
     */
    List<double[]> findOnPage(int pageNumber, Pattern pattern) throws PDFNetException {
        final StringBuilder text = new StringBuilder();
        final List<TextPosition> positions = new ArrayList<TextPosition>();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String string, List<TextPosition> textPositions) {
                    for (TextPosition position : textPositions) {
                        text.append(position.getUnicode());
                        for (int i = 0; i < position.getUnicode().length(); i++) {
                            positions.add(position);
                        }
                    }
                }

                @Override
                protected void writeWordSeparator() {
                    text.append(' ');
                    positions.add(null);
                }

                @Override
                protected void writeLineSeparator() {
                    text.append('\n');
                    positions.add(null);
                }
            };
            stripper.setStartPage(pageNumber);
            stripper.setEndPage(pageNumber);
            stripper.getText(document());
        } catch (IOException e) {
            throw new PDFNetException("text of page " + pageNumber, e);
        }
        float pageHeight = pageSize(pageNumber)[1];
        List<double[]> matches = new ArrayList<double[]>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            if (matcher.end() == matcher.start()) {
                continue;
            }
            List<Double> quads = new ArrayList<Double>();
            TextPosition lineStart = null;
            TextPosition last = null;
            for (int i = matcher.start(); i < matcher.end(); i++) {
                TextPosition position = positions.get(i);
                if (position == null) {
                    continue;
                }
                // A baseline shift of more than one unit starts a new quad, so a match that runs
                // over two lines gives two quads.
                if (last != null && Math.abs(position.getYDirAdj() - last.getYDirAdj()) > 1) {
                    addQuad(quads, lineStart, last, pageHeight);
                    lineStart = null;
                }
                if (lineStart == null) {
                    lineStart = position;
                }
                last = position;
            }
            if (lineStart != null) {
                addQuad(quads, lineStart, last, pageHeight);
            }
            double[] result = new double[quads.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = quads.get(i);
            }
            matches.add(result);
        }
        return matches;
    }

    private static void addQuad(List<Double> quads, TextPosition first, TextPosition last, float pageHeight) {
        double left = first.getXDirAdj();
        double right = last.getXDirAdj() + last.getWidthDirAdj();
        double bottom = pageHeight - first.getYDirAdj();
        double top = bottom + Math.max(first.getHeightDir(), last.getHeightDir());
        double[] quad = {left, bottom, right, bottom, right, top, left, top};
        for (double value : quad) {
            quads.add(value);
        }
    }
}
