// Stand-in for the PDF SDK (com.pdftron): an annotation, backed by a PDFBox annotation.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class Annot {

    /** Annotation flag: hidden (PDF /F bit 2). */
    public static final int e_hidden = 1;

    private final PDFDoc mDoc;
    private final PDAnnotation mAnnotation;

    Annot(PDFDoc doc, PDAnnotation annotation) {
        mDoc = doc;
        mAnnotation = annotation;
    }

    public void setFlag(int flag, boolean value) throws PDFNetException {
        if (flag == e_hidden) {
            mAnnotation.setHidden(value);
            mDoc.setModified();
        }
    }
}
