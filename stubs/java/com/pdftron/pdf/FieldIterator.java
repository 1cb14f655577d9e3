// Stand-in for the PDF SDK (com.pdftron): iterates the form fields of a document.
package com.pdftron.pdf;

import java.util.Iterator;
import java.util.List;

public class FieldIterator {

    private final Iterator<Field> mFields;

    FieldIterator(List<Field> fields) {
        mFields = fields.iterator();
    }

    public boolean hasNext() {
        return mFields.hasNext();
    }

    public Field next() {
        return mFields.next();
    }
}
