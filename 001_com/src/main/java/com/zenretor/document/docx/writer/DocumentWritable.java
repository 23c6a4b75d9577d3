/*
 * Contract for writers that append one jsoup node's content to a document, with reset clearing any
 * per-list state.
 */
package com.zenretor.document.docx.writer;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jsoup.nodes.Node;

public interface DocumentWritable {

	void write(Node childElement, XWPFDocument document);
	default void reset() {}

}
