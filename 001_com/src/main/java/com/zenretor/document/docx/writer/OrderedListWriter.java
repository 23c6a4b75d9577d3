/*
 * Writes numbered list items as paragraphs that share one numbering instance per list. The first
 * write after construction or reset adds a new num based on abstract numbering definition 1, with
 * a level-0 start override. Later writes reuse that num until reset, so a caller must reset
 * between lists to restart numbering. Each known list element becomes one level-0 paragraph, and
 * TextWriter writes all of its child nodes into it.
 */
package com.zenretor.document.docx.writer;

import com.zenretor.document.docx.enums.ListTag;

import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.TextAlignment;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNum;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumPr;

public class OrderedListWriter implements DocumentWritable {

	/**
	 * Read only when the numbering is created, to set its start value. After reset it is 1, so a
	 * new list starts at 1. writeParagraph increments it once per child node.
	 */
	public int counter = 1;
	private boolean created = false;
	private XWPFNum num;

	@Override
	public void write(Node childElement, XWPFDocument document) {
		if(!created){
			num = setNumbering(document); //set new numbering for each new list
		}
		if (childElement instanceof Element) {
			String tagName = ((Element) childElement).tagName();
			if (ListTag.knows(tagName)) {
				XWPFParagraph paragraph = document.createParagraph();
				// setNumID has to run first, because it creates the paragraph and numbering
				// properties that the next line reads.
				paragraph.setNumID(num.getCTNum().getNumId());                            //sets the list
				CTNumPr numProp = paragraph.getCTP().getPPr().getNumPr();
				numProp.addNewIlvl().setVal(BigInteger.ZERO);

				for (int i = 0; i < childElement.childNodes().size(); i++) {
					writeParagraph(paragraph, childElement.childNode(i));             //builds the paragraph
				}
			}
		}
	}

	private void writeParagraph(XWPFParagraph paragraph, Node child) {
		paragraph.setVerticalAlignment(TextAlignment.CENTER);
		new TextWriter().write(child, paragraph, null);
		counter++;
	}

	private XWPFNum setNumbering(XWPFDocument document) {
		XWPFNumbering numbering = document.getNumbering();
		XWPFAbstractNum abstractNum = numbering.getAbstractNum(BigInteger.ONE);
		BigInteger numId = numbering.addNum(abstractNum.getAbstractNum().getAbstractNumId());
		XWPFNum num = numbering.getNum(numId);

		// override start number
		CTNumLvl lvlOverride = num.getCTNum().addNewLvlOverride();
		lvlOverride.setIlvl(BigInteger.ZERO);
		CTDecimalNumber number = lvlOverride.addNewStartOverride();
		number.setVal(BigInteger.valueOf(counter));
		created = true;
		return num;
	}

	@Override
	public void reset() {
		counter = 1; //reset to base numbering
		created = false;
	}
}
