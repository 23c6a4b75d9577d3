/*
 * Writes a node as one paragraph with the given style id; the node's toString, which for an
 * element is its HTML markup, becomes the literal text.
 */
package com.zenretor.document.docx.writer;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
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
		paragraph.createRun().setText(childElement.toString());
	}
}
