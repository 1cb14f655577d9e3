// Stand-in for the PDF SDK (com.pdftron): library set-up. No licence key exists for it, so
// initialize always refuses and the viewer runs unlicensed, as the vendor's demo mode does.
package com.pdftron.pdf;

import android.content.Context;

import com.pdftron.common.PDFNetException;

public class PDFNet {

    private PDFNet() {
    }

    public static void initialize(Context context, int resourceId, String licenseKey) throws PDFNetException {
        throw new PDFNetException("PDFNet: no valid licence key (\"" + licenseKey + "\"); running unlicensed");
    }

    public static double getVersion() {
        return 6.0;
    }

    public static void setDefaultDiskCachingEnabled(boolean enabled) {
    }

    public static void setViewerCache(int maxBytes, boolean onDisk) {
    }

    public static void terminate() {
    }
}
