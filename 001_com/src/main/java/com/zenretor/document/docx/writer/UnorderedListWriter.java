/*
 * Writes every child node of a known list element, text nodes included, as its own paragraph
 * attached to numbering id 1 with no level set. Unlike OrderedListWriter it keeps no state, so
 * every list shares the same numbering instance.
 */
package com.zenretor.document.docx.writer;

import com.zenretor.document.docx.enums.ListTag;

import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.TextAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class UnorderedListWriter implements DocumentWritable {

	/**
	 * Used as a numId, so the document must already define numbering 1.
	 */
	private final BigInteger UNORDERED_LIST_NUMBERING_TYPE = BigInteger.ONE;

	@Override
	public void write(Node childElement, XWPFDocument document) {
		if (childElement instanceof Element) {
			String tagName = ((Element) childElement).tagName();
			if(ListTag.knows(tagName)) childElement.childNodes().forEach(node -> writeParagraph(document, node));
		}
	}

	private void writeParagraph(XWPFDocument document, Node child) {
		XWPFParagraph paragraph = document.createParagraph();
		paragraph.setVerticalAlignment(TextAlignment.CENTER);
		paragraph.setNumID(UNORDERED_LIST_NUMBERING_TYPE);
		new TextWriter().write(child, paragraph, null);
	}
}
