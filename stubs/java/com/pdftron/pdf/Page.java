// Stand-in for the PDF SDK (com.pdftron): a page, backed by a PDFBox page.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.pdmodel.PDPage;

import java.io.IOException;

public class Page {

    private final PDFDoc mDoc;
    private final PDPage mPage;

    Page(PDFDoc doc, PDPage page) {
        mDoc = doc;
        mPage = page;
    }

    /** Width in points (crop box). */
    public double getPageWidth() throws PDFNetException {
        return mPage.getCropBox().getWidth();
    }

    /** Height in points (crop box). */
    public double getPageHeight() throws PDFNetException {
        return mPage.getCropBox().getHeight();
    }

    public int getNumAnnots() throws PDFNetException {
        try {
            return mPage.getAnnotations().size();
        } catch (IOException e) {
            throw new PDFNetException("annotations", e);
        }
    }

    public Annot getAnnot(int index) throws PDFNetException {
        try {
            return new Annot(mDoc, mPage.getAnnotations().get(index));
        } catch (IOException e) {
            throw new PDFNetException("annotations", e);
        }
    }
}
