/*
 * Builds one docx table from an HTML-style table element. The table is kept across write calls
 * until reset, so repeated calls add to the same table. writeTablePart walks known table tags
 * recursively. Header cells fill row 0, which createTable supplies with one empty cell, and each
 * body row element becomes a new table row. Each cell's content comes from its first child node
 * only, written through TextWriter.
 */
package com.zenretor.document.docx.writer;

import com.zenretor.document.docx.enums.TableTag;

import java.util.Objects;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class TableWriter {

	/**
	 * The first header cell reuses the cell that createTable made; each later header cell is
	 * appended to row 0.
	 */
	private boolean writtenToFirstCellInHeader = false;
	private XWPFTable table;

	public void write(Node childElement, XWPFDocument document) {
		if(table == null) table = document.createTable();
		writeTablePart(table, childElement);
	}

	private void writeTablePart(XWPFTable table, Node tableElement) {
		if (tableElement instanceof Element) {
			String tagName = ((Element) tableElement).tagName();
			// Text nodes and unknown tags are skipped together with all their children.
			if (TableTag.knows(tagName)) {
				switch (TableTag.getTagByName(tagName)) {
					case HEAD:
						passChildren(table, tableElement);
						break;
					case HEAD_DATA:
						buildHeader(table, tableElement);
						break;
					case BODY:
						buildBody(table, tableElement);
						break;
					// Any other known tag is treated as a container whose children are walked.
					default:
						passChildren(table, tableElement);
				}
			}
		}
	}

	private void buildBody(XWPFTable table, Node tableElement) {
		tableElement.childNodes().forEach(child -> writeToBody(table, child));
	}

	private void writeToBody(XWPFTable table, Node tableElement) {
		if (tableElement instanceof Element) {
			String tagName = ((Element) tableElement).tagName();
			if (TableTag.knows(tagName) && TableTag.getTagByName(tagName) == TableTag.ROW) {
				// POI creates the new row with as many cells as the table's current column count,
				// taken from the header built so far.
				XWPFTableRow row = table.createRow();
				buildRow(row, (Element) tableElement);
			}
		}
	}

	private void buildRow(XWPFTableRow row, Element tableElement) {
		// children() lists elements only, so whitespace text between cells does not shift the
		// column index. A child that is not a data cell still uses up an index and leaves that
		// cell empty.
		for (int i = 0; i < tableElement.children().size(); i++) {
			fillCell(row, tableElement.child(i), i);
		}

	}

	private void fillCell(XWPFTableRow row, Node node, int cellIndex) {
		if (node instanceof Element) {
			Element element = (Element) node;
			String tagName = element.tagName();
			if (TableTag.knows(tagName) && TableTag.getTagByName(tagName) == TableTag.BODY_DATA) {
				XWPFParagraph paragraph;
				// Rows wider than the header have no cell at this index yet, so one is appended.
				if (row.getCell(cellIndex) == null) {
					paragraph = row.addNewTableCell().addParagraph();
				} else {
					paragraph = row.getCell(cellIndex).addParagraph();
				}
				setCellAlignment(paragraph, node);
				// Writes only the first child node, if there is one.
				if (node.childNodeSize() > 0) {
					// Passing null makes TextWriter start a fresh run in this cell's paragraph.
					new TextWriter().write(node.childNode(0), paragraph, null);
				}
			}
		}
	}

	private void setCellAlignment(XWPFParagraph paragraph, Node node) {
		if(node.attributes() != null){
			String alignment = node.attributes().get("align");
			// jsoup returns an empty string for a missing attribute, so cells without align keep
			// the default. Values other than exactly "left", "right" or "center" are also ignored.
			if (!Objects.equals(alignment, "")) {
				switch (alignment) {
					case "left":
						paragraph.setAlignment(ParagraphAlignment.LEFT);
						break;
					case "right":
						paragraph.setAlignment(ParagraphAlignment.RIGHT);
						break;
					case "center":
						paragraph.setAlignment(ParagraphAlignment.CENTER);
						break;
				}
			}
		}
	}

	private void passChildren(XWPFTable table, Node tableElement) {
		tableElement.childNodes().forEach(child -> writeTablePart(table, child));
	}

	private void buildHeader(XWPFTable table, Node tableElement) {
		XWPFParagraph paragraph;
		XWPFTableCell cell;
		if (!writtenToFirstCellInHeader) {
			// Relies on row 0 from createTable. Its existing empty paragraph is used, so the first
			// header text is not preceded by a blank paragraph.
			cell = table.getRow(0).getCell(0);
			cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
			paragraph = cell.getParagraphArray(0);
			writtenToFirstCellInHeader = true;
		} else {
			cell = table.getRow(0).addNewTableCell();
			cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
			paragraph = cell.addParagraph();
		}
		setCellAlignment(paragraph, tableElement);
		if (tableElement.childNodeSize() > 0) {
			new TextWriter().write(tableElement.childNode(0), paragraph, null);
		}
	}

	/**
	 * Must be called between tables; otherwise the next table's rows and header cells are added to
	 * the previous one.
	 */
	public void reset() {
		table = null;
		writtenToFirstCellInHeader = false;
	}
}
