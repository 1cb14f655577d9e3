package com.evsalia.tabook.persistence;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 *
 * @description Creates and Checks for file and folder structures.
 *
 */
public class FolderStructureHelper {

    private FolderStructureHelper() {

    }

    public static FolderStructureHelper getInstance() {
        return new FolderStructureHelper();
    }

    private boolean isSdCardAvailable() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public boolean createFolderIfNotExists(File file) {
        // mkdirs returns false when the folder already exists, so isDirectory lets an existing
        // folder succeed; a plain file at the path yields false.
        return file.mkdirs() || file.isDirectory();
    }

    public File getPublicationsDirectory(Context context, String publicationId, String issueId) throws IOException {
        File directory = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Publications/" + publicationId
            + "/" + issueId + "/");
        return getDirectory(directory);
    }

    /**
     * Only reads: true when the issue folder exists and lists at least one entry. Any entry
     * counts, so an issue folder holding only a document's annotation subfolder also reports true.
     */
    public Boolean getPublicationDownloadedStatus(Context context, String publicationId, String issueId) {
        File file = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Publications/" + publicationId
            + "/" + issueId + "/");
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                return true;
            }
        }
        return false;
    }

    public File getXfdfDirectory(Context context, String publicationId, String issueId, String documentId)
            throws IOException {
        File directory = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Publications/"
                + publicationId + "/" + issueId + "/" + documentId + "/");
        return getDirectory(directory);
    }

    public File getBannersDirectory(Context context, int bannerId) throws IOException {
        File directory = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Banners/" + bannerId + "/");
        return getDirectory(directory);
    }

    public File getBannerRootDirectory(Context context) throws IOException {
        File directory = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Banners/");
        return getDirectory(directory);
    }

    /**
     * If the folder cannot be made, the IOException is printed and the parent stays null; File
     * with a null parent is just the child name, so the result is a relative annotations.xfdf.
     */
    public File getAnnotationsFilePath(Context context, int publicationId, int issueId, int documentId) {

        File xfdfFolder = null;

        try {
            // Creates the document folder as a side effect, so even hasAnnotationsFile makes
            // folders.
            xfdfFolder = FolderStructureHelper.getInstance().getXfdfDirectory(context, Integer.toString(publicationId), Integer.toString(issueId), Integer.toString(documentId));
        } catch (IOException e) {
            e.printStackTrace();
        }

        File annotationsFile = new File(xfdfFolder, "annotations.xfdf");
        return annotationsFile;
    }

    public Boolean hasAnnotationsFile(Context context, int publicationId, int issueId, int documentId) {

        if(getAnnotationsFilePath(context, publicationId, issueId, documentId).exists())
            return true;

        return false;
    }

    // --------------------------------------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------------------------------------
    private File getDirectory(File directory) throws IOException {
        // The mounted check comes first, so unmounted storage throws even if the folder already
        // exists.
        if (isSdCardAvailable()) {
            if (!createFolderIfNotExists(directory)) {
                throw new IOException();
            }
            return directory;
        }
        throw new IOException();
    }
}
