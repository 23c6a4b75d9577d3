/*
 * Writes an HTML node tree into a paragraph depth first. One Run is shared by an element and all
 * of its descendants. Each known tag adds formatting to that run, and each text node below it adds
 * text to the same run. Formatting therefore covers the whole run: for "a<b>b</b>" inside one
 * element, both "a" and "b" end up bold.
 */
package com.zenretor.document.docx.writer;

import com.zenretor.document.docx.enums.DocumentTag;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class TextWriter {

	public void write(Node childElement, XWPFParagraph paragraph) {
		write(childElement, paragraph, new Run(paragraph.createRun()));
	}

	public void write(Node childElement, XWPFParagraph paragraph, Run run) {
		// A null run means a fresh run is started in the paragraph. TableWriter relies on this.
		if(run == null) run = new Run(paragraph.createRun());
		if(isATag(childElement)){
			evaluateTagAndAddToRun(childElement, paragraph, run);
		}
		else {
			// Text nodes serialize with HTML entities, so "&amp;" is turned back into "&".
			run.text(unEscapeHTMLEntities(childElement.toString()));
		}
	}

	private String unEscapeHTMLEntities(String textToWrite) {
		return StringEscapeUtils.unescapeHtml4(textToWrite);
	}

	private void evaluateTagAndAddToRun(Node childElement, XWPFParagraph paragraph, Run run) {
		String tagName = ((Element) childElement).tagName();
		if (DocumentTag.knows(tagName)) {
			DocumentTag tag = DocumentTag.getTagByName(tagName);
			// The link is created before addStyle, so it copies only the formatting gathered from
			// enclosing tags.
			if (tag == DocumentTag.HYPERLINK) {
				writeHyperlink(childElement, paragraph, run);
			}
			run.addStyle(tag);
		}
		// writeHyperlink has already removed the link's first child, so this loop does not write
		// that text again as plain text.
		childElement.childNodes().forEach(child -> write(child, paragraph, run));
	}

	private boolean isATag(Node childElement) {
		return childElement instanceof Element;
	}

	private void writeHyperlink(Node childElement, XWPFParagraph paragraph, Run run) {
		String href = childElement.attributes().get("href");
		if (href != null) {
			// If the link is empty or its first child prints as nothing, the URL itself becomes
			// the link text.
			if (childElement.childNodeSize() == 0 || childElement.childNode(0).toString().isEmpty())
				run.hyperlink(href, href, paragraph);
			else
				run.hyperlink(href, childElement.childNode(0).toString(), paragraph);
			// This removal changes the caller's jsoup tree.
			if (childElement.childNodeSize() > 0)
				childElement.childNode(0).remove();
		}
	}

}
