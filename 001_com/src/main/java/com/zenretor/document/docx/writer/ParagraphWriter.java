/*
 * Writes a node as one new paragraph, with TextWriter rendering the node and all its descendants
 * into a single fresh run.
 */
package com.zenretor.document.docx.writer;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.jsoup.nodes.Node;

public class ParagraphWriter implements DocumentWritable {
	@Override
	public void write(Node childElement, XWPFDocument document) {
		XWPFParagraph paragraph = document.createParagraph();
		new TextWriter().write(childElement, paragraph);
	}
}
