/*
 * Unchecked exception that always carries one fixed message about a missing title view.
 */
package com.evsalia.tabook.pdftron.reader.enrichments.tooltips.Exceptions;

public class NoTitleViewRuntimeException extends RuntimeException {
    public NoTitleViewRuntimeException() {
        super("No title View found. Are you sure it exists?");
    }
}
