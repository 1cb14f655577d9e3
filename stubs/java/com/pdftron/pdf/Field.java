// Stand-in for the PDF SDK (com.pdftron): a form field, backed by a PDFBox field.
package com.pdftron.pdf;

import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * Takes the type from the PDFBox field class, tested in this order; a class matching none of them
 * gives e_null.
 */
public class Field {

    public static final int e_button = 0;
    public static final int e_check = 1;
    public static final int e_radio = 2;
    public static final int e_text = 3;
    public static final int e_choice = 4;
    public static final int e_signature = 5;
    public static final int e_null = 6;

    private final PDField mField;

    Field(PDField field) {
        mField = field;
    }

    public int getType() {
        if (mField instanceof PDPushButton) return e_button;
        if (mField instanceof PDCheckBox) return e_check;
        if (mField instanceof PDRadioButton) return e_radio;
        if (mField instanceof PDTextField) return e_text;
        if (mField instanceof PDChoice) return e_choice;
        if (mField instanceof PDSignatureField) return e_signature;
        return e_null;
    }
}
