// Stand-in for the PDF SDK (com.pdftron): an FDF document (form values and annotations),
// backed by PDFBox. XFDF is read by PDFBox; it is written here, since PDFBox writes the
// fields of an XFDF but not its annotations.
package com.pdftron.fdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotation;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.fdf.FDFField;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Wraps a PDFBox FDFDocument that createFromXFDF or PDFDoc.fdfExtract builds and PDFDoc.fdfMerge
 * reads back. saveAsXFDF writes it out as XFDF text by hand, and the name given to setPDFFileName
 * becomes the f element.
 */
public class FDFDoc {

    private final FDFDocument mDocument;
    private String mPdfFileName;

    public FDFDoc(FDFDocument document) {
        mDocument = document;
    }

    public FDFDocument getFDFDocument() {
        return mDocument;
    }

    public static FDFDoc createFromXFDF(String path) throws PDFNetException {
        try {
            return new FDFDoc(FDFDocument.loadXFDF(path));
        } catch (IOException e) {
            throw new PDFNetException("cannot read XFDF " + path, e);
        }
    }

    public void setPDFFileName(String fileName) throws PDFNetException {
        mPdfFileName = fileName;
    }

    public void saveAsXFDF(String path) throws PDFNetException {
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            out.write("<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">\n");
            if (mPdfFileName != null) {
                out.write("<f href=\"" + escape(mPdfFileName) + "\"/>\n");
            }
            List<FDFField> fields = mDocument.getCatalog().getFDF().getFields();
            if (fields != null && !fields.isEmpty()) {
                out.write("<fields>\n");
                for (FDFField field : fields) {
                    field.writeXML(out);
                }
                out.write("</fields>\n");
            }
            out.write("<annots>\n");
            List<FDFAnnotation> annotations = mDocument.getCatalog().getFDF().getAnnotations();
            if (annotations != null) {
                for (FDFAnnotation annotation : annotations) {
                    writeAnnotation(out, annotation);
                }
            }
            out.write("</annots>\n</xfdf>\n");
        } catch (IOException e) {
            throw new PDFNetException("cannot write XFDF " + path, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void writeAnnotation(Writer out, FDFAnnotation annotation) throws IOException {
        COSDictionary d = annotation.getCOSObject();
        String subtype = d.getNameAsString(COSName.SUBTYPE);
        // An annotation with no subtype or no page is left out of the XFDF.
        if (subtype == null || annotation.getPage() == null) {
            return;
        }
        // Only the keys read below are written, so any other entry of the annotation, such as
        // border or interior colour, does not reach the XFDF.
        String element = subtype.toLowerCase();
        StringBuilder sb = new StringBuilder("<").append(element);
        sb.append(" page=\"").append(annotation.getPage()).append('"');
        sb.append(" rect=\"").append(numbers(d.getDictionaryObject(COSName.RECT), ",")).append('"');
        attribute(sb, "name", d.getString(COSName.NM));
        attribute(sb, "title", d.getString(COSName.T));
        attribute(sb, "date", d.getString(COSName.M));
        attribute(sb, "subject", d.getString(COSName.SUBJ));
        attribute(sb, "icon", d.getNameAsString(COSName.NAME));
        int flags = d.getInt(COSName.F, 0);
        if (flags != 0) {
            // Of the /F bits, only hidden and print are written as flag names.
            attribute(sb, "flags", ((flags & 2) != 0 ? "hidden," : "") + ((flags & 4) != 0 ? "print" : ""));
        }
        COSBase color = d.getDictionaryObject(COSName.C);
        if (color instanceof COSArray && ((COSArray) color).size() == 3) {
            float[] rgb = ((COSArray) color).toFloatArray();
            attribute(sb, "color", String.format("#%02X%02X%02X", Math.round(rgb[0] * 255), Math.round(rgb[1] * 255), Math.round(rgb[2] * 255)));
        }
        if (d.getDictionaryObject(COSName.L) instanceof COSArray) {
            float[] l = ((COSArray) d.getDictionaryObject(COSName.L)).toFloatArray();
            attribute(sb, "start", l[0] + "," + l[1]);
            attribute(sb, "end", l[2] + "," + l[3]);
        }
        if (d.getDictionaryObject(COSName.QUADPOINTS) != null) {
            attribute(sb, "coords", numbers(d.getDictionaryObject(COSName.QUADPOINTS), ","));
        }
        sb.append(">");
        String contents = d.getString(COSName.CONTENTS);
        if (contents != null) {
            sb.append("<contents>").append(escape(contents)).append("</contents>");
        }
        if (d.getDictionaryObject(COSName.INKLIST) instanceof COSArray) {
            sb.append("<inklist>");
            for (COSBase path : (COSArray) d.getDictionaryObject(COSName.INKLIST)) {
                sb.append("<gesture>").append(numbers(path, ";").replaceAll("([^;]*);([^;]*)(;|$)", "$1,$2$3")).append("</gesture>");
            }
            sb.append("</inklist>");
        }
        sb.append("</").append(element).append(">\n");
        out.write(sb.toString());
    }

    private static String numbers(COSBase array, String separator) {
        StringBuilder sb = new StringBuilder();
        if (array instanceof COSArray) {
            for (COSBase value : (COSArray) array) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(value instanceof COSNumber ? ((COSNumber) value).floatValue() : 0);
            }
        }
        return sb.toString();
    }

    private static void attribute(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
