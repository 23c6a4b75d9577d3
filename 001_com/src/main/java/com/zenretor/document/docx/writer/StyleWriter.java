/*
 * Adds one paragraph at the end of the document with the configured style and writes the node as a
 * single plain-text run, so any bold, links or other inner markup is dropped.
 */
package com.zenretor.document.docx.writer;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class StyleWriter implements DocumentWritable {

	private String style;

	public StyleWriter(String style) {
		this.style = style;
	}

	@Override
	public void write(Node childElement, XWPFDocument document) {
		XWPFParagraph paragraph = document.createParagraph();
		paragraph.setStyle(style);
		// For elements, text() gives the readable text without tags or entities.
		paragraph.createRun().setText(childElement instanceof Element ? ((Element) childElement).text() : childElement.toString());
	}
}
