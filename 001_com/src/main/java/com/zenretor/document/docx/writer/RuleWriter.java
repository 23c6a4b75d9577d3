/*
 * Renders a horizontal rule as an empty paragraph with a single bottom border; the node passed in
 * is not read.
 */
package com.zenretor.document.docx.writer;

import org.apache.poi.xwpf.usermodel.Borders;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.jsoup.nodes.Node;

public class RuleWriter implements DocumentWritable {
	@Override
	public void write(Node childElement, XWPFDocument document) {
		XWPFParagraph rule = document.createParagraph();
		rule.setBorderBottom(Borders.SINGLE);
	}
}
