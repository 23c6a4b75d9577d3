/*
 * Wraps one POI run so HTML-style tags can be turned into run formatting through chained calls,
 * and addStyle maps a DocumentTag to the matching setter. Hyperlinks are not written into the
 * wrapped run. appendLink registers an external relationship on the document's package and adds a
 * separate hyperlink element to the paragraph. That element's own run copies the wrapped run's
 * bold, italic and strike settings, then gets blue single underline.
 */
package com.zenretor.document.docx.writer;

import com.zenretor.document.docx.enums.DocumentTag;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;

public class Run {

	private XWPFRun run;
	/**
	 * Hex RGB colour given to every hyperlink run this wrapper creates.
	 */
	private String linkBlue = "0000FF";

	public Run(XWPFRun run) {
		this.run = run;
	}

	public Run bold() {
		run.setBold(true);
		return this;
	}

	public Run italic() {
		run.setItalic(true);
		return this;
	}

	private Run strikeThrough() {
		run.setStrikeThrough(true);
		return this;
	}

	public Run breakLine() {
		run.addCarriageReturn();
		return this;
	}

	private Run code() {
		run.setFontFamily("Courier");
		return this;
	}

	private Run preFormatted() {
		run.setFontFamily("Courier");
		return this;
	}

	Run hyperlink(String url, String text, XWPFParagraph paragraph) {
		appendLink(url, text, paragraph);
		return this;
	}

	public Run text(String text) {
		run.setText(text);
		return this;
	}

	/**
	 * Tags without a case here, the hyperlink tag among them, fall to default and leave the run
	 * unchanged.
	 */
	Run addStyle(DocumentTag tag) {
		switch (tag) {
			case BOLD:
				return bold();
			case ITALIC:
				return italic();
			case STRIKETHROUGH:
				return strikeThrough();
			case CODE:
				return code();
			case BREAK:
				return breakLine();
			case PRE_FORMATTED:
				return preFormatted();
			default:
				return this;
		}
	}

	/**
	 * The relationship id is what ties the hyperlink element to its URL. The element is appended
	 * after whatever the paragraph already holds, so its position depends on call order.
	 */
	private void appendLink(String url, String text, XWPFParagraph paragraph) {
		//Add the link as External relationship
		String id = paragraph.getDocument().getPackagePart().addExternalRelationship(url, XWPFRelation.HYPERLINK.getRelation()).getId();
		//Append the link and bind it to the relationship
		CTHyperlink cLink = paragraph.getCTP().addNewHyperlink();
		cLink.setId(id);
		//Create the linked text
		CTText ctText = CTText.Factory.newInstance();
		ctText.setStringValue(text);
		CTR ctr = CTR.Factory.newInstance();
		// Formatting is copied now, so styles applied to the wrapped run afterwards never reach
		// the link.
		applyFormattingFromRun(ctr);
		// The hyperlink ends up with exactly one run holding exactly one text element.
		ctr.setTArray(new CTText[]{ctText});
		cLink.setRArray(new CTR[]{ctr});
	}

	private void applyFormattingFromRun(CTR ctr) {
		// With no wrapped run, the link still gets its colour and underline.
		if (run != null) {
			if (run.isBold()) {
				CTRPr formatting = getOrAddRPr(ctr);
				formatting.addNewB();
			}
			if (run.isItalic()) {
				CTRPr formatting = getOrAddRPr(ctr);
				formatting.addNewI();
			}
			if (run.isStrikeThrough()) {
				CTRPr formatting = getOrAddRPr(ctr);
				formatting.addNewStrike();
			}
		}
		setLinkColorAndUnderline(ctr);
	}

	private void setLinkColorAndUnderline(CTR ctr) {
		CTRPr rpr = getOrAddRPr(ctr);              // set link colour
		CTColor colour = CTColor.Factory.newInstance();
		colour.setVal(linkBlue);
		rpr.setColor(colour);

		CTRPr underlineRpr = getOrAddRPr(ctr);     // set link underline
		underlineRpr.addNewU().setVal(STUnderline.SINGLE);

	}

	/**
	 * Reusing an existing properties element keeps bold, italic, strike, colour and underline
	 * together in one element.
	 */
	private CTRPr getOrAddRPr(CTR ctr) {
		return ctr.isSetRPr() ? ctr.getRPr() : ctr.addNewRPr();
	}

}
