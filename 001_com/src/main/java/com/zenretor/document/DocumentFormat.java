/*
 * Maps each supported output format to a MIME type string and a file extension. The MIME string is
 * what toString returns and what lookups match against. Unknown or null lookups fall back to DOCX.
 */
package com.zenretor.document;

import com.google.common.net.MediaType;

import java.util.Arrays;
import java.util.Optional;

/**
 * This enum is the representation of all given
 * formats.
 */
public enum DocumentFormat {

    DOCX(MediaType.OOXML_DOCUMENT.toString(), "docx"),
    PDF(MediaType.PDF.toString(), "pdf"),
    TXT(MediaType.PLAIN_TEXT_UTF_8.toString(), "txt"),
    CSV(MediaType.CSV_UTF_8.toString(), "csv");

    private final String documentFormat;
    private final String extension;

    DocumentFormat(String mimeType, String extension) {
        this.documentFormat = mimeType;
        this.extension = extension;
    }

    /**
     * Matches the lower-cased value against each constant's MIME string, not its name or
     * extension. For example, "APPLICATION/PDF" becomes "application/pdf" and returns PDF, while
     * "pdf" matches nothing. Null or unmatched input returns DOCX.
     */
    public static DocumentFormat getFormatFromValue(String value) {
        if (value != null) {
            Optional<DocumentFormat> first = Arrays.stream(DocumentFormat.class.getEnumConstants())
                    .filter(format -> format.toString().equals(value.toLowerCase())).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return DOCX;
    }

    /**
     * Returns the MIME string rather than the constant name, which is why getFormatFromValue
     * compares against it.
     */
    @Override
    public String toString() {
        return documentFormat;
    }

    public String getFileExtension() {
        return extension;
    }
}
