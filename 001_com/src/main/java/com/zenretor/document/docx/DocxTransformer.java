/*
 * Converts Markdown text into a Word DOCX document and stores it. Markdown is rendered to HTML and
 * parsed with Jsoup, and each top-level body element is dispatched by tag to a writer that appends
 * paragraphs, lists, tables or code blocks to a document. That document is loaded from a bundled
 * template whose body is emptied first. Inline content goes through one shared TextWriter, and
 * each table gets its own TableWriter. Ordered lists rely on the numbering field, which
 * createOrderedList sets before any item is written. The finished document is serialized to bytes
 * and passed to saveToDb as DOCX.
 */
package com.zenretor.document.docx;

import com.zenretor.document.DocumentException;
import com.zenretor.document.DocumentFormat;
import com.zenretor.document.PersistentDocumentTransformer;
import com.zenretor.document.docx.enums.DocumentTag;
import com.zenretor.document.docx.enums.ListTag;
import com.zenretor.document.docx.writer.Run;
import com.zenretor.document.docx.writer.TableWriter;
import com.zenretor.document.docx.writer.TextWriter;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.MarkdownUtil;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.poi.xwpf.usermodel.Borders;
import org.apache.poi.xwpf.usermodel.TextAlignment;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNum;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.bson.types.ObjectId;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumLvl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The numbering field is reassigned for every ordered list, so an instance carries state from one
 * transform call into the next, and two calls running at once would share it.
 */
public class DocxTransformer extends PersistentDocumentTransformer {

    public static final Logger log = LoggerFactory.getLogger(DocxTransformer.class);
    private TextWriter textWriter;
    /**
     * Stays null until the first ordered list is handled; setCustomNumbering dereferences it and
     * is reached only after createOrderedList has assigned it.
     */
    private XWPFNum numbering = null;
    /**
     * Holds the abstract numbering id that setOrderedListNumbering looks up in the template's
     * numbering part.
     */
    private BigInteger orderedNumberingStyle;

    public DocxTransformer() {
        this.textWriter = new TextWriter();
    }

    @Override
    public GridFSInputFile transform(ObjectId organizationId, ObjectId caseId, String text, String name) throws DocumentException {
        XWPFDocument document = transformMarkdownToDocx(text);
        return saveToDb(organizationId, caseId, name, createInputStreamFromDocument(document), DocumentFormat.DOCX);
    }

    XWPFDocument transformMarkdownToDocx(String text) throws DocumentException {
        String markdownToHtml = MarkdownUtil.markdownToHtml(text);
        XWPFDocument document;
        try {
            document = createDocumentFromTemplate();
        } catch (IOException e) {
            throw new DocumentException(I18nUtil.i18n("Could not open template file."), e);
        }
        // The body is emptied only after the template has loaded, so the styles and numbering
        // definitions that later steps look up by name and id remain in the document.
        clearTemplateContent(document);
        Elements body = parseHtmlAndGetBody(markdownToHtml);
        parseAndWriteFromBody(body, document);
        return document;
    }


    private Elements parseHtmlAndGetBody(String markdownToHtml) {
        Document html = Jsoup.parse(markdownToHtml);
        // Jsoup wraps a fragment in html, head and body elements, so this selection always has a
        // first element for parseAndWriteFromBody.
        return html.getElementsByTag("body");
    }

    private void parseAndWriteFromBody(Elements body, XWPFDocument document) {
        // Only element children are visited, so bare text directly under body is not written.
        body.first().children().forEach(element -> evaluateTagAndWriteToDocument(element, document));
    }

    private void evaluateTagAndWriteToDocument(Node child, XWPFDocument document) {
        if (child instanceof Element) {
            Element childAsElement = (Element) child;
            String tagName = childAsElement.tagName();
            if (tagName != null) {
                DocumentTag tag = DocumentTag.getTagByName(tagName);
                // Mapped tags that have no case here fall to the default branch and are logged at
                // debug level and dropped.
                switch (tag) {
                    case PARAGRAPH:
                        XWPFParagraph paragraph = document.createParagraph();
                        paragraph.setStyle("BodyText");
                        List<Node> childElements = child.childNodes();
                        writeContent(childElements, paragraph);
                        break;
                    case HORIZONTAL_BREAK:
                        // A horizontal rule becomes an empty paragraph with a single bottom
                        // border.
                        document.createParagraph().setBorderBottom(Borders.SINGLE);
                        break;
                    case HEADING_1:
                        createParagraphWithStyle("Heading1", childAsElement, document);
                        break;
                    case HEADING_2:
                        createParagraphWithStyle("Heading2", childAsElement, document);
                        break;
                    case HEADING_3:
                        createParagraphWithStyle("Heading3", childAsElement, document);
                        break;
                    case HEADING_4:
                        createParagraphWithStyle("Heading4", childAsElement, document);
                        break;
                    case HEADING_5:
                        createParagraphWithStyle("Heading5", childAsElement, document);
                        break;
                    case HEADING_6:
                        createParagraphWithStyle("Heading6", childAsElement, document);
                        break;
                    case BLOCK_QUOTE:
                        createParagraphWithStyle("Quote", childAsElement, document);
                        break;
                    // Inline code and pre blocks both become a Code-style paragraph built from
                    // plain text, so any inline formatting inside them is lost.
                    case CODE:
                        createCodeParagraph(childAsElement, document);
                        break;
                    case PRE_FORMATTED:
                        createCodeParagraph(childAsElement, document);
                        break;
                    case UNORDERED_LIST:
                        createUnorderedList(childAsElement, document);
                        break;
                    case DEFINITION_LIST:
                        createDefinitionList(childAsElement, document);
                        break;
                    case ORDERED_LIST:
                        createOrderedList(childAsElement, document);
                        break;
                    case TABLE:
                        createTable(childAsElement, document, new TableWriter());
                        break;
                    default:
                        log.debug("There was an unknown Tag in Markdown transformation: " + tagName);
                }
            }
        }
    }

    /**
     * The item depths are computed before the new numbering instance is created. Every item
     * written afterwards is attached to that instance, so each ordered list numbers on its own.
     */
    private void createOrderedList(Element child, XWPFDocument document) {
        Elements children = child.children();
        LinkedHashMap<Element, Integer> depthItemMap = createListItemDepthMap(children, new LinkedHashMap<>(), 0);
        numbering = setOrderedListNumbering(document);
        iterateThroughOrderedListChildren(children, depthItemMap, document);
    }

    private void iterateThroughOrderedListChildren(Elements children, LinkedHashMap<Element, Integer> depthItemMap, XWPFDocument document) {
        children.forEach(child -> evaluateOrderedListTag(child, depthItemMap, document));
    }

    /**
     * A nested ul or ol does not open a new paragraph; it reuses the last one, which is the
     * paragraph of the item that contains it. That paragraph's numId is then overwritten with the
     * ordered numbering before its children are visited. A nested ul is handled here as well, so
     * its items receive ordered numbering too.
     */
    private void evaluateOrderedListTag(Node childElement, LinkedHashMap<Element, Integer> itemDepthMap, XWPFDocument document) {
        if (childElement instanceof Element) {
            XWPFParagraph paragraph;
            if (isListParagraph((Element) childElement)) {
                paragraph = getLastParagraph(document);
            } else {
                paragraph = document.createParagraph();
            }
            // Every element child, whatever its tag, gets this numbering before the tag is
            // checked. A paragraph created for an unknown tag therefore stays in the document as
            // an empty numbered line.
            setCustomNumbering(paragraph);
            Element child = (Element) childElement;
            String tagName = child.tagName();
            if (ListTag.knows(tagName)) {
                ListTag tag = ListTag.getTagByName(tagName);
                switch (tag) {
                    case LIST_ITEM:
                        writeOrderedListParagraph(paragraph, child, itemDepthMap, document);
                        break;
                    case ORDERED_LIST:
                        iterateThroughOrderedListChildren(child.children(), itemDepthMap, document);
                        break;
                    case UNORDERED_LIST:
                        iterateThroughOrderedListChildren(child.children(), itemDepthMap, document);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setCustomNumbering(XWPFParagraph paragraph) {
        paragraph.setNumID(numbering.getCTNum().getNumId());
    }

    /**
     * Requires the document to hold at least one paragraph; with none, the index is -1 and get
     * throws.
     */
    private XWPFParagraph getLastParagraph(XWPFDocument document) {
        return document.getParagraphs().get(document.getParagraphs().size() - 1);
    }

    /**
     * The depth lookup expects the item to have been recorded by createListItemDepthMap. In
     * ordered items every non-list node is written, including whitespace-only text.
     */
    private void writeOrderedListParagraph(XWPFParagraph paragraph, Element child, LinkedHashMap<Element, Integer> itemDepthMap, XWPFDocument document) {
        Integer depth = itemDepthMap.get(child);
        setOrderedListLevel(paragraph, depth);
        for (Node node : child.childNodes()) {
            if (node instanceof Element) {
                Element element = (Element) node;
                if (ListTag.knows(element.tagName())) {
                    evaluateOrderedListTag(node, itemDepthMap, document);
                } else {
                    textWriter.write(node, paragraph);
                }
            } else {
                textWriter.write(node, paragraph);
            }
        }
    }

    /**
     * The numPr element is created only when missing, because setEntryIndent adds its level
     * element to it next.
     */
    private void setOrderedListLevel(XWPFParagraph paragraph, Integer depth) {
        paragraph.setVerticalAlignment(TextAlignment.CENTER);
        if (!customNumberingCreated(paragraph)) {
            createCustomNumbering(paragraph);
        }
        setEntryIndent(paragraph, depth);
    }

    private void setEntryIndent(XWPFParagraph paragraph, Integer depth) {
        // The depth becomes the list level: an item recorded at depth 1 gets ilvl 1, the second
        // level of the numbering definition.
        paragraph.getCTP().getPPr().getNumPr().addNewIlvl().setVal(BigInteger.valueOf(depth));
    }

    private boolean customNumberingCreated(XWPFParagraph paragraph) {
        return paragraph.getCTP().getPPr().getNumPr() != null;
    }

    /**
     * Adds a fresh num instance that points to abstract numbering 2 from the template. It
     * overrides level 0 to start at 1, so a second ordered list restarts at 1 instead of
     * continuing the previous count. The template must define that abstract numbering, or the
     * lookup yields nothing to read an id from.
     */
    private XWPFNum setOrderedListNumbering(XWPFDocument document) {
        XWPFNumbering numbering = document.getNumbering();
        orderedNumberingStyle = BigInteger.valueOf(2);
        XWPFAbstractNum abstractNum = numbering.getAbstractNum(orderedNumberingStyle);
        BigInteger numId = numbering.addNum(abstractNum.getAbstractNum().getAbstractNumId());
        XWPFNum localNum = numbering.getNum(numId);
        CTNumLvl lvlOverride = localNum.getCTNum().addNewLvlOverride();
        lvlOverride.setIlvl(BigInteger.ZERO);
        lvlOverride.addNewStartOverride().setVal(BigInteger.ONE);
        return localNum;
    }

    /**
     * Unordered lists do not create a num instance. Their items are tied to the fixed num id 1 in
     * setUnorderedListLevel, so all unordered lists share one numbering.
     */
    private void createUnorderedList(Element child, XWPFDocument document) {
        List<Element> children = child.children();
        LinkedHashMap<Element, Integer> orderedListMap = createListItemDepthMap(children, new LinkedHashMap<>(), 0);
        iterateThroughUnorderedListChildren(children, orderedListMap, document);
    }

    private void iterateThroughUnorderedListChildren(List<Element> children, LinkedHashMap<Element, Integer> itemDepthMap, XWPFDocument document) {
        children.forEach(child -> evaluateUnorderedListTag(child, itemDepthMap, document));
    }

    /**
     * Mirrors evaluateOrderedListTag without setting a numId here. A nested ol is also routed
     * through the unordered handlers, so its items are bulleted rather than numbered.
     */
    private void evaluateUnorderedListTag(Node childElement, LinkedHashMap<Element, Integer> itemDepthMap, XWPFDocument document) {
        if (childElement instanceof Element) {
            XWPFParagraph paragraph;
            if (isListParagraph((Element) childElement)) {
                paragraph = getLastParagraph(document);
            } else {
                paragraph = document.createParagraph();
            }
            Element child = (Element) childElement;
            String tagName = child.tagName();
            if (ListTag.knows(tagName)) {
                ListTag tag = ListTag.getTagByName(tagName);
                switch (tag) {
                    case LIST_ITEM:
                        writeUnorderedListParagraph(paragraph, child, itemDepthMap, document);
                        break;
                    case ORDERED_LIST:
                        iterateThroughUnorderedListChildren(child.children(), itemDepthMap, document);
                        break;
                    case UNORDERED_LIST:
                        iterateThroughUnorderedListChildren(child.children(), itemDepthMap, document);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean isListParagraph(Element childElement) {
        return childElement.tagName().equals("ul") || childElement.tagName().equals("ol");
    }

    private void writeUnorderedListParagraph(XWPFParagraph paragraph, Element child, LinkedHashMap<Element, Integer> itemDepthMap, XWPFDocument document) {
        Integer depth = itemDepthMap.get(child);
        setUnorderedListLevel(paragraph, depth);
        for (Node node : child.childNodes()) {
            if (node instanceof Element) {
                Element element = (Element) node;
                if (ListTag.knows(element.tagName())) {
                    evaluateUnorderedListTag(node, itemDepthMap, document);
                } else {
                    textWriter.write(node, paragraph);
                }
            } else {
                // Whitespace-only text nodes, such as line breaks between tags, are skipped, so
                // they do not produce empty runs in the bullet paragraph.
                if (node instanceof TextNode) {
                    TextNode textNode = (TextNode) node;
                    if (!textNode.isBlank()) {
                        textWriter.write(node, paragraph);
                    }
                }
            }
        }
    }

    private void setUnorderedListLevel(XWPFParagraph paragraph, Integer depth) {
        paragraph.setVerticalAlignment(TextAlignment.CENTER);
        if (!customNumberingCreated(paragraph)) {
            createCustomNumbering(paragraph);
        }
        setEntryIndent(paragraph, depth);
        // The numId is set after the level, and the fixed value 1 is shared with definition
        // descriptions.
        paragraph.setNumID(BigInteger.ONE);
    }

    private void createTable(Element childAsElement, XWPFDocument document, TableWriter tableWriter) {
        List<Node> children = childAsElement.childNodes();
        // Every child node, text nodes included, is handed to the same TableWriter, which appends
        // to the document itself.
        children.forEach(element -> tableWriter.write(element, document));
    }

    private void createDefinitionList(Element child, XWPFDocument document) {
        Elements children = child.children();
        children.forEach(element -> writeDefinitionList(element, document));
    }

    /**
     * Each dt or dd element gets a new paragraph. A nested dl instead reuses the last paragraph.
     * Tags other than dt and dd create a paragraph but write nothing into it.
     */
    private void writeDefinitionList(Element element, XWPFDocument document) {
        if (element != null) {
            XWPFParagraph paragraph;
            if (!element.tagName().equals("dl")) {
                paragraph = document.createParagraph();
            } else {
                paragraph = getLastParagraph(document);
            }
            String tagName = element.tagName();
            if (ListTag.knows(tagName)) {
                ListTag tag = ListTag.getTagByName(tagName);
                switch (tag) {
                    case DEFINITION_LIST_TERM:
                        writeDefinitionTerm(paragraph, element, document);
                        break;
                    case DEFINITION_LIST_DESCRIPTION:
                        writeDefinitionListDescription(paragraph, element);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * List-tag elements found inside a term are expanded through createDefinitionList, which
     * writes each of their children as a further term or description.
     */
    private void writeDefinitionTerm(XWPFParagraph paragraph, Element child, XWPFDocument document) {
        setDefinitionTermStyle(paragraph);
        for (Node node : child.childNodes()) {
            if (node instanceof Element) {
                Element element = (Element) node;
                if (ListTag.knows(element.tagName())) {
                    createDefinitionList(element, document);
                } else {
                    textWriter.write(node, paragraph);
                }
            } else {
                textWriter.write(node, paragraph);
            }
        }
    }

    private void setDefinitionTermStyle(XWPFParagraph paragraph) {
        paragraph.setStyle("DefinitionListHeader");
        if (!customNumberingCreated(paragraph)) {
            createCustomNumbering(paragraph);
        }
        setIndentLevelToZero(paragraph);
        paragraph.setVerticalAlignment(TextAlignment.CENTER);
    }

    /**
     * Definition lists are flat: terms and descriptions are always placed at list level 0.
     */
    private void setIndentLevelToZero(XWPFParagraph paragraph) {
        paragraph.getCTP().getPPr().getNumPr().addNewIlvl().setVal(BigInteger.ZERO);
    }

    private void setDefinitionDescriptionStyle(XWPFParagraph paragraph) {
        paragraph.setStyle("Normal");
        if (!customNumberingCreated(paragraph)) {
            createCustomNumbering(paragraph);
        }
        setIndentLevelToZero(paragraph);
        paragraph.setVerticalAlignment(TextAlignment.CENTER);
    }

    private void createCustomNumbering(XWPFParagraph paragraph) {
        paragraph.getCTP().getPPr().addNewNumPr();
    }

    private void writeDefinitionListDescription(XWPFParagraph paragraph, Element child) {
        setDefinitionDescriptionStyle(paragraph);
        paragraph.setNumID(BigInteger.ONE);
        // The whole description element is written first. Then each element child is passed to
        // writeDefinitionList, which opens a new paragraph for every child that is not a dl.
        textWriter.write(child, paragraph);
        child.children().forEach(element -> writeDefinitionList(element, paragraph.getDocument()));
    }

    /**
     * Assigns depths level by level. Every element in the list gets the current depth, the
     * children of its first direct sublist (ul before ol) are collected, and the method recurses
     * with depth plus one until a level is empty. Example: an ol with items A and B, where B holds
     * a ul with C and D, records A=0 and B=0, then C=1 and D=1, and stops on the third, empty
     * call. The same map instance is filled and returned.
     */
    private LinkedHashMap<Element, Integer> createListItemDepthMap(List<Element> children, LinkedHashMap<Element, Integer> elementDepthMap, Integer depth) {
        List<Element> nextDepth = new ArrayList<>();
        if (!children.isEmpty()) {
            for (Element child : children) {
                if (child.children().size() == 0) {
                    elementDepthMap.put(child, depth);
                } else {
                    elementDepthMap.put(child, depth);
                    // The leading child combinator limits the search to direct sublists, so deeper
                    // lists are reached only through the recursion.
                    Elements subLists = child.select("> " + ListTag.UNORDERED_LIST.toString());
                    subLists.addAll(child.select("> " + ListTag.ORDERED_LIST.toString()));
                    if (!subLists.isEmpty()) {
                        nextDepth.addAll(subLists.get(0).children());
                    }
                }
            }
            depth++;
            createListItemDepthMap(nextDepth, elementDepthMap, depth);
        }
        return elementDepthMap;
    }

    private void createCodeParagraph(Element childAsElement, XWPFDocument document) {
        XWPFParagraph paragraph = document.createParagraph();
        paragraph.setStyle("Code");
        String text = childAsElement.text();
        // For the text "a\n\nb", with "\n" as the line separator, the split gives a, an empty
        // string and b. The method writes a, a break, another break and then b, so the blank line
        // survives. Trailing empty strings are dropped by split, so a final newline adds no break.
        addLineBreaksToPreFormattedCode(paragraph, text);
    }

    private void addLineBreaksToPreFormattedCode(XWPFParagraph paragraph, String text) {
        Run run = new Run(paragraph.createRun());
        // Lines are split on the platform line separator. A line break is added between lines, and
        // each non-empty line is written as text into the same run.
        String[] split = text.split(System.lineSeparator());
        boolean firstLine = true;
        for (String line : split) {
            if (!firstLine) {
                run.breakLine();
            }
            firstLine = false;
            if (!line.isEmpty()) {
                run.text(line);
            }
        }
    }

    /**
     * If the element has child elements, each one becomes its own styled paragraph, and only their
     * contents are written. A blockquote holding two p elements therefore yields two Quote
     * paragraphs. An element without child elements becomes a single paragraph.
     */
    private void createParagraphWithStyle(String styleName, Element child, XWPFDocument document) {
        Elements children = child.children();
        if (!children.isEmpty()) {
            children.forEach(element -> writeParagraphStyle(element, document, styleName));
        } else {
            writeParagraphStyle(child, document, styleName);
        }
    }

    private void writeParagraphStyle(Element child, XWPFDocument document, String styleName) {
        XWPFParagraph paragraph = document.createParagraph();
        paragraph.setStyle(styleName);
        child.childNodes().forEach(node -> textWriter.write(node, paragraph));
    }

    private void writeContent(List<Node> childElements, XWPFParagraph paragraph) {
        childElements.forEach(childElement -> textWriter.write(childElement, paragraph));
    }

    /**
     * The whole document is serialized into memory before being wrapped, so saveToDb receives a
     * complete stream.
     */
    private ByteArrayInputStream createInputStreamFromDocument(XWPFDocument doc) throws DocumentException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            doc.write(outputStream);
        } catch (IOException ex) {
            throw new DocumentException(I18nUtil.i18n("Could not create document."), ex);
        }
        byte[] docxBytes = outputStream.toByteArray();
        return new ByteArrayInputStream(docxBytes);
    }

    private XWPFDocument createDocumentFromTemplate() throws IOException {
        // The path has no leading slash, so it resolves against this class's package, under
        // com/zenretor/document/docx/template/.
        InputStream input = DocxTransformer.class.getResourceAsStream("template/template.docx");
        return new XWPFDocument(input);
    }

    private void clearTemplateContent(XWPFDocument document) {
        // Removal runs from the last index down, so removing one element never shifts the indices
        // still to be removed. With three elements the loop removes 2, 1 and 0; with an empty body
        // the start is -1 and nothing runs.
        int bodyElementSize = document.getBodyElements().size() - 1;
        for (int j = bodyElementSize; j >= 0; j--) {
            document.removeBodyElement(j);
        }
    }

}
