package com.zenvolor.util.formatting;

import com.zenvolor.util.ColorUtil;
import com.zenvolor.util.EnumUtil;
import com.zenvolor.util.xml.DomUtil;
import com.zenvolor.util.xml.XPathUtil;
import com.zenvolor.util.xml.XmlNamespace;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The class that mainly contains methods that deal with conversion of XHTML to XSL FO.
 * Also several helpers for post-processing of XSL FO output.
 */
public class XslfoFormatUtil {
	
	/**
	 * Group 1 captures the number in front of each "px", made of digits with an optional decimal
	 * point; in "margin-left:12.5px" it captures "12.5". convertAllPxToMmInValueForMargins
	 * rewrites each match.
	 */
	private static final Pattern PX_VALUE_REGEX = Pattern.compile("(\\d*\\.?\\d*)px");
	private static final String PX_UNIT = "px";
	private static final String MM_UNIT = "mm";
	
	/**
	 * Result of one tag helper: rootNode is what htmlNodeToXslfoNode returns to its caller, and
	 * containerNode is where the converted HTML children get appended. They are the same element
	 * for most tags. They differ for links (basic-link root, inline container), list items
	 * (list-item root, body block container) and directly nested lists (list-item root, list-block
	 * container).
	 */
	private static class NodePair {
		public NodePair(Node root, Node container) {
			this.rootNode = root;
			this.containerNode = container;
		}
		public Node rootNode;
		public Node containerNode;
	}
	
	/**
	 * Millimetres used as provisional-distance-between-starts, as the indentation step of
	 * replacement blocks (level 1 gives 7mm) and as the start-indent increment added to lifted
	 * nested lists.
	 */
	public static final int STANDARD_LABEL_SEPARATION_MM = 7;
	public static final float STANDARD_LABEL_SEPARATION_PX = 20;
	/**
	 * Factor applied to CSS pixel values in margins; 20px becomes 7.0mm and 10px becomes 3.5mm.
	 */
	private static final float MARGIN_PX_TO_MM = 0.35f;
	public static final String MARGIN_LEFT_SINGLE_INDENT = "7mm";
	public static final String MARGIN_LEFT_DOUBLE_INDENT = "14mm";
	public static final String MARGIN_LEFT_TRIPLE_INDENT = "21mm";
	private static final String SCALE_DOWN_TO_FIT = "scale-to-fit";


	private static final String BORDER = "border";
	private static final String BORDER_BEFORE_STYLE = "border-before-style";
	private static final String BORDER_BEFORE_WIDTH = "border-before-width";
	private static final String START_INDENT = "start-indent";
	private static final String END_INDENT = "end-indent";
	private static final String PROVISIONAL_DISTANCE_BETWEEN_STARTS = "provisional-distance-between-starts";
	private static final String PROVISIONAL_LABEL_SEPARATION = "provisional-label-separation";
	private static final String MARGIN_LEFT = "margin-left";
	private static final String MARGIN_LEFT_ = MARGIN_LEFT + ":";
	private static final String TEXT_ALIGN = "text-align";
	private static final String ALIGN = "align";
	private static final String STYLE = "style";
	private static final String LEADER_PATTERN = "leader-pattern";
	private static final String COLOR = "color";
	/**
	 * Regex used as the split point for the plain color declaration: it matches "color:" at the
	 * start of the style or anywhere not preceded by a hyphen, so "background-color:" is not taken
	 * for it.
	 */
	private static final String COLOR_ = "(^" + COLOR + ":)|((?<!-)" + COLOR + ":)";
	/**
	 * Matches a whole style string that contains such a plain color declaration;
	 * "font-weight:bold;color:red" matches, while "background-color:red" alone does not.
	 */
	private static final String COLOR_WHOLE_STYLE = "((^" + COLOR + ":.*)|(.*(?<!-)" + COLOR + ":.*))";
	private static final String BACKGROUND_COLOR = "background-color";
	private static final String BACKGROUND_COLOR_ = BACKGROUND_COLOR + ":";
	private static final String CSS_ATTRIBUTE_BACKGROUND_ = "background:";
	private static final String CSS_ATTRIBUTE_FONT_SIZE_ = "font-size:";
	private static final String CSS_ATTRIBUTE_FONT_WEIGHT_ = "font-weight:";
	private static final String CSS_ATTRIBUTE_MARGIN_LEFT_ = MARGIN_LEFT + ":";
	private static final String CSS_ATTRIBUTE_TEXT_ALIGN_ = TEXT_ALIGN + ":";
	private static final String KEEP_WITH_NEXT = "keep-with-next";
	private static final String EXTERNAL_DESTINATION = "external-destination";
	private static final String INTERNAL_DESTINATION = "internal-destination";
	private static final String LINE_HEIGHT = "line-height";
	private static final String NAME = "name";
	private static final String SCALING = "scaling";
	private static final String INHERITED_PROPERTY_VALUE = "inherited-property-value";

	private static final String HREF = "href";
	private static final String BLOCK = "block";
	private static final String INLINE = "inline";
	private static final String BASIC_LINK = "basic-link";
	private static final String EXTERNAL_GRAPHIC = "external-graphic";
	private static final String LEADER = "leader";
	private static final String LIST_BLOCK = "list-block";
	private static final String LIST_ITEM = "list-item";
	private static final String LIST_ITEM_BODY = "list-item-body";
	private static final String LIST_ITEM_LABEL = "list-item-label";

	private static final String SIZE = "size";
	private static final String FONT_SIZE = "font-size";
	private static final String FONT_WEIGHT = "font-weight";
	private static final String BOLD = "bold";
	private static final String FONT_STYLE = "font-style";
	private static final String ITALIC = "italic";
	private static final String NORMAL = "normal";
	private static final String TEXT_DECORATION = "text-decoration";
	private static final String UNDERLINE = "underline";

	private static final String HEIGHT = "height";
	private static final String MAX_HEIGHT = "max-height";
	private static final String CONTENT_HEIGHT = "content-height";

	private static final String WIDTH = "width";
	private static final String MAX_WIDTH = "max-width";
	private static final String CONTENT_WIDTH = "content-width";
	
	
	private static final Logger LOGGER = LoggerFactory
			.getLogger(XslfoFormatUtil.class);

	/**
	 * HTML attributes copied one to one onto the XSL-FO element by transplantFoAttributes; the
	 * list is wrapped unmodifiable, so it cannot change at run time.
	 */
	private static final List<String> ALLOWED_HTML_FORMATTING_ATTRIBUTES;
	static {
		List<String> temp = new LinkedList<String>();
		temp.add(COLOR);
		temp.add(BACKGROUND_COLOR);
		temp.add(FONT_SIZE);
		ALLOWED_HTML_FORMATTING_ATTRIBUTES = Collections.unmodifiableList(temp);
	}

	/**
	 * Label text for bulleted items at the first level and at the third level or deeper, and for
	 * repaired parentless list items.
	 */
	private static final String BULLET_DISK = "\u2022"; //bullet
	private static final String BULLET_CIRCLE = "\u274D"; //shadowed white circle
	private static final String BULLET_SQUARE = "\u25A0"; //black square

	/**
	 * Added to every font-size by postProcessForSmallerFontSize, so "10pt" becomes "10pt + -2pt"
	 * and then "8.0pt".
	 */
	public static final int XSLFO_SMALL_FONT_ADJUSTMENT_DELTA = -2;
	private static final String ID_ATTRIBUTE_NAME = "id";
	private static final String MARGIN_BOTTOM = "margin-bottom";
	private static final String SPACE_AFTER = "space-after";
	private static final String MARGIN_TOP = "margin-top";
	private static final String SPACE_BEFORE = "space-before";
	private static final String MARGIN = "margin";
	private static final String NBSP = "\u00A0";
	/**
	 * Names treated as top and bottom spacing; cleanMarginsFromNestedListBlock removes both groups
	 * from a nested list-block before it is lifted out.
	 */
	private static final String[] MARGIN_TOP_ATTRIBUTE_NAMES = new String[]{SPACE_BEFORE, MARGIN_TOP};
	private static final String[] MARGIN_BOTTOM_ATTRIBUTE_NAMES = new String[]{SPACE_AFTER, MARGIN_BOTTOM};
	/**
	 * When an element is split into parts, the before group (including id) stays only on the first
	 * part and the after group only on the last, so spacing and ids are not repeated on every
	 * part.
	 */
	private static final String[] ONLY_BEFORE_ATTRIBUTE_NAMES = {SPACE_BEFORE, MARGIN_TOP, ID_ATTRIBUTE_NAME};
	private static final String[] ONLY_ATFER_ATTRIBUTE_NAMES = MARGIN_BOTTOM_ATTRIBUTE_NAMES;
	
	/**
	 * Recursively converts an HTML node and its children into XSL FO nodes.
	 * Non-element nodes are returned unchanged.
	 * 
	 * @param doc
	 * @param node
	 * @return the root of the converted node
	 */
	public static Node htmlNodeToXslfoNode(Document doc, Node node) {
	    // Only element nodes are rebuilt; text, comments and other nodes are handed back as they
	    // are and get moved into the parent's new container by the append loop below.
	    if(node.getNodeType() == Node.ELEMENT_NODE) {
	        Element element = (Element) node;
	        List<Node> newChildren = new ArrayList<Node>();
	        // Children are converted before the tag helper runs. Element children produce new FO
	        // nodes, so the HTML element tree (parent, siblings, descendants) stays intact for the
	        // helpers' look-ups such as list numbering and sibling checks. Only non-element nodes
	        // deeper down have been moved by then. The child list is copied first, so later moves
	        // cannot disturb the iteration.
	        for ( Node childNode:  DomUtil.toList(element.getChildNodes())) {
	            Node n = htmlNodeToXslfoNode(doc, childNode);
	            newChildren.add(n);
	        }
	        String nodeName = element.getNodeName();
	        NodePair nodePair = null;
		    if (nodeName.equals("br")) {
		    	nodePair = htmlBrToXslfoNode(doc, element);
		    } else if (nodeName.equals("h1")) {
		        nodePair = htmlH1ToXslfoNode(doc, element);
		    } else if (nodeName.equals("h2")) {
		        nodePair = htmlH2ToXslfoNode(doc, element);
		    } else if (nodeName.equals("h3")) {
		        nodePair = htmlH3ToXslfoNode(doc, element);
		    } else if (nodeName.equals("hr")) {
		        nodePair = htmlHrToXslfoNode(doc, element);
		    } else if (nodeName.equals("li")) {
		        nodePair = htmlLiToXslfoNode(doc, element);
		    } else if (nodeName.equals("ol")) {
		        nodePair = htmlOlToXslfoNode(doc, element);
		    } else if (nodeName.equals("ul")) {
		        nodePair = htmlUlToXslfoNode(doc, element);
		    } else if (nodeName.equals("div")) {
		    	nodePair = htmlDivToXslfoNode(doc, element);
		    } else if (nodeName.equals("p")) {
		    	nodePair = htmlPToXslfoNode(doc, element);
		    } else if (nodeName.equals("b")) {
		        nodePair = htmlBToXslfoNode(doc, element);
		    } else if (nodeName.equals("u")) {
		        nodePair = htmlUToXslfoNode(doc, element);
		    } else if (nodeName.equals("i")) {
		        nodePair = htmlIToXslfoNode(doc, element);
		    } else if (nodeName.equals("font")) {
		        nodePair = htmlFontToXslfoNode(doc, element);
		    } else if (nodeName.equals("span")) {
		    	nodePair = htmlSpanToXslfoNode(doc, element);
		    } else if (nodeName.equals("a")) {
		        nodePair = htmlAToXslfoNode(doc, element);
		    } else if (nodeName.equals("img")) {
		        nodePair = htmlImgToXslfoNode(doc, element);
		    } else {
		        // Any tag not listed above aborts the whole conversion with
		        // IllegalArgumentException, so the input must be limited to these tags.
		        throw new IllegalArgumentException("Unexpected tag: " + nodeName);
		    }
			// Appending moves each non-element child out of the HTML tree and each new FO child
			// under the container, keeping the original order.
			for (Node n : newChildren) {
		        nodePair.containerNode.appendChild(n);
			}
		    return nodePair.rootNode;		    
	    } else {
	        return node;
	    }
	}
	
	/**
	 * Builds an external-graphic with the transplanted attributes and the src copied as is. Width
	 * and height attributes are copied with "px" removed. The scaling attributes are set
	 * afterwards, so any content-width or content-height copied from the HTML is overwritten with
	 * scale-to-fit.
	 */
	private static NodePair htmlImgToXslfoNode(Document doc, Element node) {
		Element graphic = createFoElement(doc, EXTERNAL_GRAPHIC);
		transplantFoAttributes(node, graphic);
		{
			String srcAtt = node.getAttribute("src");
	        graphic.setAttribute("src", srcAtt);
		}
		htmlToXslfoHeightHelper(node, graphic);
		htmlToXslfoWidthHelper(node, graphic);
		//The image is first scaled to fit within the available box
		//and then scaled uniformly to keep its aspect ratio.
		graphic.setAttribute(CONTENT_WIDTH, SCALE_DOWN_TO_FIT);
		graphic.setAttribute(CONTENT_HEIGHT, SCALE_DOWN_TO_FIT);
		graphic.setAttribute(SCALING, "uniform");
	 	return new NodePair(graphic, graphic);
	}

	/**
	 * Converts a dd element into an indented block; a following dd gets less space after.
	 * 
	 * @param doc
	 * @param node
	 * @return
	 */
	private static NodePair htmlDdToXslfoNode(Document doc, Element node) {
		Element block = createFoElement(doc, BLOCK);
		transplantFoAttributes(node, block);
		block.setAttribute(START_INDENT, "10mm");
		// Only the immediately following node counts: a whitespace text node between two dd
		// elements makes this test fail, so the block gets 12pt space after instead of 3pt.
		if (node.getNextSibling() != null && node.getNextSibling().getNodeName().equals("dd")) {
			block.setAttribute(SPACE_AFTER, "3pt");
		} else {
			block.setAttribute(SPACE_AFTER, "12pt");
		}
		return new NodePair(block, block);
	}

	/**
	 * A dl becomes a bare inline without transplanted attributes; its converted children are
	 * appended to it.
	 */
	private static NodePair htmlDlToXslfoNode(Document doc, Element node) {
		Element inline = createFoElement(doc, INLINE);
		return new NodePair(inline, inline);
	}

	/**
	 * The term is set bold with keep-with-next=always, which keeps it together with what follows.
	 */
	private static NodePair htmlDtToXslfoNode(Document doc, Element node) {
		Element inline = createFoElement(doc, INLINE);
		transplantFoAttributes(node, inline);
		inline.setAttribute(FONT_WEIGHT, BOLD);
		inline.setAttribute(SPACE_AFTER, "2pt");
		inline.setAttribute(KEEP_WITH_NEXT, "always");
		return new NodePair(inline, inline);
	}

	/**
	 * Named anchors become an empty block carrying the name as id, links become
	 * an fo:basic-link containing an inline; anything else becomes an empty block.
	 * 
	 * @param doc
	 * @param node
	 * @return
	 */
	private static NodePair htmlAToXslfoNode(Document doc, Element node) {
		// The second test treats the name value as a regular expression and is true when it
		// matches the empty string. That covers both an absent name (getAttribute yields the empty
		// string) and an empty one, and such anchors are handled as links.
		if (node.getAttribute(NAME) == null || "".matches(node.getAttribute(NAME))) {
			if (node.hasAttribute(HREF)) {
				String href = node.getAttribute(HREF);
				// An href that is empty or only whitespace falls through to the plain empty block
				// at the end.
				if (StringUtil.isNonWhitespace(href)) {
					Element basicLink = createFoElement(doc, BASIC_LINK);
					// "#sec2" becomes internal-destination "sec2"; any other href is used
					// unchanged as external-destination.
					if (href.startsWith("#")) {
						basicLink.setAttribute(INTERNAL_DESTINATION,
								href.substring(1));
					} else {
						basicLink.setAttribute(EXTERNAL_DESTINATION, href);
					}
					// The inline is the container, so the link text and any nested formatting end
					// up inside basic-link/inline.
					Element inline = createFoElement(doc, INLINE);
					basicLink.appendChild(inline);
					return new NodePair(basicLink, inline);
				}
			}
		} else if (node.getNextSibling() instanceof Element) {
			String tempName = ((Element) node.getNextSibling()).getAttribute(NAME);
			if (tempName != null && tempName.equals("h1")) {
				//do nothing -> this will be handled by helpers for heading tags
			} else {
				// A zero-height, zero-size block that only carries the anchor name as id, so an
				// internal-destination can point at this spot.
				Element block = createFoElement(doc, BLOCK);
				transplantFoAttributes(node, block);
				block.setAttribute(LINE_HEIGHT, "0");
				block.setAttribute(SPACE_AFTER, "0pt");
				block.setAttribute(FONT_SIZE, "0pt");
				block.setAttribute("id", node.getAttribute(NAME));
				return new NodePair(block, block);

			}
		}
 		// Fallback block without any attributes; the converted children are still appended to it.
 		Element b = createFoElement(doc, BLOCK);
		return new NodePair(b, b);
	}

	/**
	 * @param doc
	 * @param node
	 * @return
	 */
	private static NodePair htmlSpanToXslfoNode(Document doc, Element node) {
		// Handled like font: transplanted attributes plus the size attribute mapped through the
		// font size table.
		Element inline = createFoElement(doc, INLINE);
		transplantFoAttributes(node, inline);
		htmlToXslfoSizeHelper(node, inline);
		return new NodePair(inline, inline);
	}

	/**
	 * Translates the HTML size attribute (decimals cut off) into an XSL FO font size.
	 */
	private static void htmlToXslfoSizeHelper(Element node, Element inline) {
		String size = null;
		if (node.hasAttribute(SIZE)) {
			size = node.getAttribute(SIZE);
			if (size != null) {
				// A size such as "12.7" is cut to "12" and becomes 10pt; "abc" is logged and
				// ignored, and sizes missing from the table set nothing.
				if (size.contains(".")) {
					size = size.substring(0, size.indexOf("."));
				}
				try {
					// The document may be null here because asXslAttribute is false.
					convertSizeAndSetFontSize(null, inline, Integer.valueOf(size), false);
				} catch (NumberFormatException e) {
					LOGGER.warn("Invalid rich text size attribute: " + size);	
				}
			}
		}
	}

	/**
	 * Maps a known HTML font size to its XSL FO point size and sets it;
	 * unknown sizes are ignored.
	 * 
	 * @param document
	 * @param inline
	 * @param size
	 * @param asXslAttribute
	 */
	private static void convertSizeAndSetFontSize(Document document, Element inline, Integer size, boolean asXslAttribute) {
		// Maps a size to points with a fixed table, for example 14 to 11pt and 24 to 20pt; 13 or
		// any other value not listed leaves the element unchanged. The document is used only when
		// asXslAttribute is true.
		if (size != null) {
			boolean failed = false;
			switch (size) {
			case 8: { size = 6; break; }
			case 9: { size = 7; break; }
			case 10: { size = 8; break; }
			case 11: { size = 9; break; }
			case 12: { size = 10; break; }
			case 14: { size = 11; break; }
			case 16: { size = 12; break; }
			case 18: { size = 16; break; }
			case 20: { size = 18; break; }
			case 24: { size = 20; break; }
			case 32: { size = 28; break; }
			case 36: { size = 30; break; }
			case 48: { size = 32; break; }
			case 72: { size = 48; break; }
			default:{
				failed = true;
			}
			}
			if (!failed) {
				setAttribute(document, inline, FONT_SIZE, size.toString() + "pt", asXslAttribute);
			}
		}
	}

	/**
	 * With asXslAttribute the value is not set directly: an xsl:attribute element holding the name
	 * and value is appended as a child, which needs a non-null document. Otherwise a plain
	 * attribute is set.
	 */
	public static void setAttribute(Document document, Element element, String attributeName, String attributeValue, boolean asXslAttribute) {
		if (asXslAttribute) {
			Element att = document.createElementNS(XmlNamespace.XSL.getUri(), "attribute");
			att.setAttribute("name", attributeName);
			att.setTextContent(attributeValue);
			element.appendChild(att);
		} else {
			element.setAttribute(attributeName, attributeValue);
		}
	}

	/**
	 * Each supported CSS declaration is detected by substring and copied to the FO attribute of
	 * the same name, with margin-left converted from px to mm. Values are taken verbatim up to the
	 * next semicolon and not trimmed, so "color: red" yields " red".
	 */
	private static void htmlToXslfoStyleHelper(Element node, Element inline) {
		if (node.hasAttribute(STYLE)) {
			String style = node.getAttribute(STYLE);
			if (style.matches(COLOR_WHOLE_STYLE)) { // contains color style?
				transplantStyle(inline, style, COLOR_, COLOR);
			}
			// Checked separately from color because COLOR_ excludes the hyphen-prefixed form.
			if (style.contains(BACKGROUND_COLOR_)) { // contains
														// background-color
														// style?
				transplantStyle(inline, style, BACKGROUND_COLOR_, BACKGROUND_COLOR);
			}
			if (style.contains(CSS_ATTRIBUTE_MARGIN_LEFT_)) {
				//margin-left in css is given in pixels, in xsl fo in mm.
				transplantStyleConvertPxToMm(inline, style, CSS_ATTRIBUTE_MARGIN_LEFT_, MARGIN_LEFT);
			}
			// "background:" does not occur inside "background-color:", so both can be copied from
			// one style.
			if (style.contains(CSS_ATTRIBUTE_BACKGROUND_)) {
				// The FO attribute name is the CSS name without its trailing colon: "font-size:"
				// gives "font-size".
				transplantStyle(inline, style, CSS_ATTRIBUTE_BACKGROUND_, CSS_ATTRIBUTE_BACKGROUND_.substring(0, CSS_ATTRIBUTE_BACKGROUND_.length() - 1));
			}
			if (style.contains(CSS_ATTRIBUTE_FONT_SIZE_)) {
				transplantStyle(inline, style, CSS_ATTRIBUTE_FONT_SIZE_, CSS_ATTRIBUTE_FONT_SIZE_.substring(0, CSS_ATTRIBUTE_FONT_SIZE_.length() - 1));
			}
			if (style.contains(CSS_ATTRIBUTE_FONT_WEIGHT_)) {
				transplantStyle(inline, style, CSS_ATTRIBUTE_FONT_WEIGHT_, CSS_ATTRIBUTE_FONT_WEIGHT_.substring(0, CSS_ATTRIBUTE_FONT_WEIGHT_.length() - 1));
			}
			if (style.contains(CSS_ATTRIBUTE_TEXT_ALIGN_)) {
				transplantStyle(inline, style, CSS_ATTRIBUTE_TEXT_ALIGN_, CSS_ATTRIBUTE_TEXT_ALIGN_.substring(0, CSS_ATTRIBUTE_TEXT_ALIGN_.length() - 1));
			}
		}
	}

	/**
	 * Sets foAttributeName on the given element to the value that follows splitString in the style
	 * string.
	 */
	private static void transplantStyle(Element from, String styleAttributeValueString, String splitString, String foAttributeName) {
		from.setAttribute(foAttributeName, getStyleAttributeValue(styleAttributeValueString, splitString));
	}

	private static void transplantStyleConvertPxToMm(Element from, String styleAttributeValueString, String splitString, String foAttributeName) {
		from.setAttribute(foAttributeName, convertAllPxToMm(styleAttributeValueString, splitString));
	}
	
	/**
	 * Example: style "margin-left:20px;color:red" with split "margin-left:" gives "20px" and then
	 * "7.0mm".
	 */
	public static String convertAllPxToMm(String styleAttributeValueString, String splitString) {
		return convertAllPxToMmInValueForMargins(getStyleAttributeValue(styleAttributeValueString, splitString));
	}

	/**
	 * Values without "px" come back unchanged, such as "5mm".
	 */
	private static String convertAllPxToMmInValueForMargins(String value) {
		if (value.contains(PX_UNIT)) {
			Matcher m = PX_VALUE_REGEX.matcher(value);
			StringBuilder sb = new StringBuilder();
			int lastPos = 0;
			// Each match first copies the text since the previous match, then the converted
			// number; lastPos skips the "px" suffix. "10px 20px" becomes "3.5mm 7.0mm".
			while (m.find()) {
				MatchResult res = m.toMatchResult();
				sb.append(value.substring(lastPos, res.start(1)));
				lastPos = res.end(1) + PX_UNIT.length();
				float num = Float.parseFloat(m.group(1));
				sb.append(Float.toString(num * MARGIN_PX_TO_MM) + MM_UNIT);
			}
			// Appends the text after the last match.
			sb.append(value.substring(lastPos));
			value = sb.toString();
		}
		return value;
	}

	/**
	 * splitString is a regular expression. The value is whatever follows its first match, up to
	 * the next semicolon or the end: "color:red;font-size:12px" split by COLOR_ gives ["",
	 * "red;font-size:12px"] and so "red". The caller must make sure splitString occurs, otherwise
	 * index 1 does not exist.
	 */
	private static String getStyleAttributeValue(String styleAttributeValueString, String splitString) {
		String[] splitStrings = styleAttributeValueString.split(splitString);
		int to = splitStrings[1].indexOf(';');
		if (to < 0) {
			// last declaration without a terminating semicolon
			to = splitStrings[1].length();
		}
		String value = splitStrings[1].substring(0, to);
		return value;
	}

	private static NodePair htmlFontToXslfoNode(Document doc, Element node) {
		Element inline = createFoElement(doc, INLINE);
		transplantFoAttributes(node, inline);
		htmlToXslfoSizeHelper(node, inline);
		return new NodePair(inline, inline);
	}

	private static NodePair htmlIToXslfoNode(Document doc, Element node) {
		Element inline = createFoElement(doc, INLINE);
		transplantFoAttributes(node, inline);
		inline.setAttribute(FONT_STYLE, ITALIC);
		return new NodePair(inline, inline);
	}

	private static NodePair htmlUToXslfoNode(Document doc, Element node) {
		Element inline = createFoElement(doc, INLINE);
		transplantFoAttributes(node, inline);
		inline.setAttribute(TEXT_DECORATION, UNDERLINE);
		return new NodePair(inline, inline);
	}

	private static NodePair htmlBToXslfoNode(Document doc, Element node) {
		Element inline = createFoElement(doc, INLINE);
		transplantFoAttributes(node, inline);
		inline.setAttribute(FONT_WEIGHT, BOLD);		
		return new NodePair(inline, inline);
	}

	/**
	 * Paragraphs are converted exactly like div.
	 */
	private static NodePair htmlPToXslfoNode(Document doc, Element node) {
		return htmlDivToXslfoNode(doc, node);
	}

	/**
	 * Block with transplanted attributes; width and height values lose their "px".
	 */
	private static NodePair htmlDivToXslfoNode(Document doc, Element node) {
		Element block = createFoElement(doc, BLOCK);
		transplantFoAttributes(node, block);
		
		// Explicitly add the width and height attribute values
		// if they are defined with the div element
		htmlToXslfoWidthHelper(node, block);
		htmlToXslfoHeightHelper(node, block);
		
		return new NodePair(block, block);
	}

	/**
	 * Maps the align attribute onto the Align enum, passing left as the fallback, and writes the
	 * result as text-align.
	 */
	private static void htmlToXslfoAlignHelper(Element node, Element block) {
		if (node.hasAttribute(ALIGN)) {
			block.setAttribute(TEXT_ALIGN, EnumUtil.fromStringOrDefault(FormatConstants.Align.class,
					node.getAttribute(ALIGN).toString(), FormatConstants.Align.left).toString());
		}
	}
	
	/**
	 * Transplants the width set in the HTML element to the XSL FO element with the
	 * unit "px" stripped. It is, hence, assumed that the width value is given in px, as
	 * also assumed in the {@link #stripUnitPx(String)} method.  
	 * 
	 * @param node
	 * @param block
	 */
	private static void htmlToXslfoWidthHelper(Element node, Element block) {
		// "100px" becomes "100"; "50%" is copied unchanged.
		if (node.hasAttribute(WIDTH)) {
			block.setAttribute(WIDTH, stripUnitPx(node.getAttribute(WIDTH)));
		}
		if (node.hasAttribute(MAX_WIDTH)) {
			block.setAttribute(MAX_WIDTH, stripUnitPx(node.getAttribute(MAX_WIDTH)));
		}
		if (node.hasAttribute(CONTENT_WIDTH)) {
			block.setAttribute(CONTENT_WIDTH, stripUnitPx(node.getAttribute(CONTENT_WIDTH)));
		}
	}
	
	/**
	 * Transplants the height set in the HTML element to the XSL FO element with the
	 * unit "px" stripped. It is, hence, assumed that the height value is given in px, as
	 * also assumed in the {@link #stripUnitPx(String)} method.  
	 * 
	 * @param node
	 * @param block
	 */
	private static void htmlToXslfoHeightHelper(Element node, Element block) {
		if (node.hasAttribute(HEIGHT)) {
			block.setAttribute(HEIGHT, stripUnitPx(node.getAttribute(HEIGHT)));
		}
		if (node.hasAttribute(MAX_HEIGHT)) {
			block.setAttribute(MAX_HEIGHT, stripUnitPx(node.getAttribute(MAX_HEIGHT)));
		}
		if (node.hasAttribute(CONTENT_HEIGHT)) {
			block.setAttribute(CONTENT_HEIGHT, stripUnitPx(node.getAttribute(CONTENT_HEIGHT)));
		}
	}
	
	/**
	 * This method will remove the unit "px" if applied first to an attribute whose unit is px. 
	 * 
	 * @param attribute
	 * @return
	 */
	public static String stripUnitPx(String attribute) {
		// Every occurrence of "px" is removed, not only a trailing one: "10px" gives "10".
		return attribute.replace(PX_UNIT, "");
	}

	/**
	 * Only a list whose direct parent is ul or ol is wrapped into a list item. A list inside an li
	 * has an li parent, so it gets its own list-block with 12pt margins above and below.
	 */
	private static NodePair htmlUlToXslfoNode(Document doc, Element node) {
		if (hasParentOfName(node, "ul") || hasParentOfName(node, "ol")) {
			return htmlListsToXslfoNodeHelper(doc, node);
		} else {
			Element listBlock = createFoElement(doc, LIST_BLOCK);
			transplantFoAttributes(node, listBlock);
			listBlock.setAttribute(MARGIN_TOP, "12pt");
			listBlock.setAttribute(MARGIN_BOTTOM, "12pt");
			setLabelSeparations(listBlock);
			return new NodePair(listBlock, listBlock);
		}
	}

	private static void setLabelSeparations(Element listBlock) {
		listBlock.setAttribute(PROVISIONAL_LABEL_SEPARATION, "2mm");
		// Labels get a 7mm start-to-start distance to the body, with 2mm between label and body.
		listBlock.setAttribute(PROVISIONAL_DISTANCE_BETWEEN_STARTS, Integer.toString(STANDARD_LABEL_SEPARATION_MM) + "mm");
	}

	private static NodePair htmlOlToXslfoNode(Document doc, Element node) {
		return htmlUlToXslfoNode(doc, node);
	}

	/**
	 * Wraps a list that is directly nested in another list into a list item
	 * with an empty label, whose body holds the nested list-block.
	 * 
	 * @param doc
	 * @param node
	 * @return
	 */
	private static NodePair htmlListsToXslfoNodeHelper(Document doc,
			Element node) {
		// The label holds a single no-break space so the label block is not empty. Transplanted
		// attributes go on the body block, and the new list-block inside it is the container, so
		// the nested items land in that list-block.
		Element listItem = createFoElement(doc, LIST_ITEM);
		
		Element listItemLabel = createFoElement(doc, LIST_ITEM_LABEL);
		listItemLabel.setAttribute(END_INDENT, "label-end()");
		listItem.appendChild(listItemLabel);

		Element block = createFoElement(doc, BLOCK);
		block.setTextContent(NBSP);
		listItemLabel.appendChild(block);

		Element listItemBody = createFoElement(doc, LIST_ITEM_BODY);
		listItemBody.setAttribute(START_INDENT, "body-start()");
		listItem.appendChild(listItemBody);

		Element block2 = createFoElement(doc, BLOCK);
		transplantFoAttributes(node, block2);
		listItemBody.appendChild(block2);

		Element listBlock = createFoElement(doc, LIST_BLOCK);
		listBlock.setAttribute(MARGIN_TOP, "12pt");
		listBlock.setAttribute(MARGIN_BOTTOM, "12pt");
		setLabelSeparations(listBlock);
		block2.appendChild(listBlock);

		return new NodePair(listItem, listBlock);
	}

	/**
	 * The HTML parent decides the label: a ul parent gives a bullet, and any other parent is read
	 * as an ordered list and cast to Element for its type and start attributes.
	 */
	private static NodePair htmlLiToXslfoNode(Document doc, Element node) {
		Node parent = node.getParentNode();

		Element listItem = createFoElement(doc, LIST_ITEM);
				
		Element listItemLabel = createFoElement(doc, LIST_ITEM_LABEL);
		listItemLabel.setAttribute(END_INDENT, "label-end()");
		listItem.appendChild(listItemLabel);

		Element block = createFoElement(doc, BLOCK);
		listItemLabel.appendChild(block);

		Element listItemBody = createFoElement(doc, LIST_ITEM_BODY);
		listItemBody.setAttribute(START_INDENT, "body-start()");
		listItem.appendChild(listItemBody);

		Element block2 = createFoElement(doc, BLOCK);
		listItemBody.appendChild(block2);

		if (parent.getNodeName().equals("ul")) {

			// Items that contain a nested ul or ol keep an empty label block. Otherwise the bullet
			// depends on how many ul ancestors the item has: 1 gives a disk, 2 a hyphen, 3 or more
			// a disk again. The parent is a ul, so the count is at least 1.
			if (countDescendantsOfName(node, "ul") <= 0
					&& countDescendantsOfName(node, "ol") <= 0) {
				int count;
				count = countAncestorOfName(node, "ul", 3);
				switch (count) {
				case 0: {
					break;
				}
				case 1: {
					block.setTextContent(BULLET_DISK);
					break;
				}
				case 2: {
					block.setTextContent("-");
					break;
				}
				default: {
					block.setTextContent(BULLET_DISK);
					break;
				}
				}
			}
		} else {
			// A missing type falls back to "x", which takes the decimal default branch. A type
			// that is not exactly one character long, such as "" or "disc", leaves the label
			// empty.
			String type = null;
			if (((Element)parent).hasAttribute("type")) {
				type = ((Element)parent).getAttribute("type");
			}
			if (type == null) {
				// no type given: decimal numbering
				type = "x";
			}
			if (type != null && type.length() == 1) {
				// The position is 1-based within this list and shifted by start. With type="i" and
				// start="3", the second item gets position 1 + 1 + 3 - 1 = 4 and the label "iv.".
				// A start that is not an integer is logged and ignored.
				int position = getPrecedingListItemCountForNumbering(node) + 1;
				if (((Element)parent).hasAttribute("start")) {
					try {
						int start = Integer.parseInt(((Element)parent).getAttribute("start"));
						position += start - 1; 
					} catch (NumberFormatException e) {
						LOGGER.warn("Start attribute of ordered list could not be parsed.");
					}
				}
				switch (type.charAt(0)) {
				case 'a': {
					// Letters use numberToExcelColumn, so the 27th item is "aa.". Roman labels
					// need a position from 1 to 3999; outside that range numberToRoman throws
					// NumberFormatException, which is not caught here.
					block.setTextContent(numberToExcelColumn(position).toLowerCase() + ".");
					break;
				}
				case 'A': {
					block.setTextContent(numberToExcelColumn(position) + ".");
					break;
				}
				case 'i': {
					block.setTextContent(numberToRoman(position).toLowerCase() + ".");
					break;
				}
				case 'I': {
					block.setTextContent(numberToRoman(position) + ".");
					break;
				}
				default: {
					block.setTextContent(Integer.toString(position) + ".");
					break;
				}
				}
			}
		}
		
		return new NodePair(listItem, block2);
	}

	/**
	 * With a width, the rule is a bordered block of that width, with the value copied including
	 * its unit and no content. Otherwise a thin solid top border sits on a 4pt block holding a
	 * no-break space, so the block is not empty.
	 */
	private static NodePair htmlHrToXslfoNode(Document doc, Element node) {
		Element block = createFoElement(doc, BLOCK);
		transplantFoAttributes(node, block);
		if (node.hasAttribute(WIDTH)) {
			String width = node.getAttribute(WIDTH);
			block.setAttribute(WIDTH, width);
			block.setAttribute(BORDER, "2px black");
			return new NodePair(block, block);
		}
		block.setAttribute(BORDER_BEFORE_STYLE, "solid");
		block.setAttribute(BORDER_BEFORE_WIDTH, "thin");
		block.setAttribute(FONT_SIZE, "4pt");
		block.setTextContent(NBSP);
		return new NodePair(block, block);
	}

	/**
	 * Headings differ only in font size and spacing (h1 22pt, h2 20pt, h3 17pt). htmlHToXslfoNode
	 * transplants the attributes again and adds bold, keep-with-next and the id.
	 */
	private static NodePair htmlH3ToXslfoNode(Document doc, Element node) {
		Element block = createFoElement(doc, BLOCK);
		transplantFoAttributes(node, block);
		block.setAttribute(FONT_SIZE, "17pt");
		block.setAttribute(SPACE_AFTER, "6pt");
		block.setAttribute(SPACE_BEFORE, "4pt");
		Node intermediate = htmlHToXslfoNode(doc, node, block);
		return new NodePair(intermediate, intermediate);
	}

	private static NodePair htmlH2ToXslfoNode(Document doc, Element node) {
		Element block = createFoElement(doc, BLOCK);
		transplantFoAttributes(node, block);
		block.setAttribute(FONT_SIZE, "20pt");
		block.setAttribute(SPACE_AFTER, "6pt");
		block.setAttribute(SPACE_BEFORE, "4pt");
		Node intermediate = htmlHToXslfoNode(doc, node, block);
		return new NodePair(intermediate, intermediate);
	}

	private static NodePair htmlH1ToXslfoNode(Document doc, Element node) {
		Element block = createFoElement(doc, BLOCK);
		transplantFoAttributes(node, block);
		block.setAttribute(FONT_SIZE, "22pt");
		block.setAttribute(SPACE_AFTER, "8pt");
		block.setAttribute(SPACE_BEFORE, "4pt");
		Node intermediate = htmlHToXslfoNode(doc, node, block);
		return new NodePair(intermediate, intermediate);
	}

	/**
	 * The id comes from the heading's own id, otherwise from a directly preceding <a name>
	 * element; a whitespace text node in between stops that look-up. keep-with-next=always keeps
	 * the heading on the page of the content that follows.
	 */
	private static Node htmlHToXslfoNode(Document doc, Element node,
			Element intermediateResult) {
		intermediateResult = transplantFoAttributes(node, intermediateResult);
		intermediateResult.setAttribute(KEEP_WITH_NEXT, "always");
        if (node.hasAttribute(ID_ATTRIBUTE_NAME)) {
        	intermediateResult.setAttribute(ID_ATTRIBUTE_NAME, node.getAttribute(ID_ATTRIBUTE_NAME));
        } else if (node.getPreviousSibling() != null) { 
         	if ("a".equals(node.getPreviousSibling().getNodeName()) && node.getPreviousSibling().getNodeType() == Node.ELEMENT_NODE
        			&& ((Element)node.getPreviousSibling()).hasAttribute("name")) {
        		Element a = (Element)node.getPreviousSibling();
        		intermediateResult.setAttribute(ID_ATTRIBUTE_NAME, a.getAttribute("name"));
        	}
        }
		intermediateResult.setAttribute(FONT_WEIGHT, BOLD);
		return intermediateResult;
	}

	/**
	 * Empty text nodes before the br are skipped, but whitespace-only text is not. If the nearest
	 * remaining sibling is a br or a block-level element (div, ul, ol, hr, h1 to h3), a block
	 * holding a space leader produces an empty line; otherwise an empty block with zero spacing
	 * only ends the current line. "a<br/>b" takes the first branch; the second br of "<br/><br/>"
	 * takes the leader branch.
	 */
	private static NodePair htmlBrToXslfoNode(Document doc, Element node) {
		Node previous = node.getPreviousSibling();
		while (previous != null && previous.getNodeType() == Node.TEXT_NODE && "".equals(previous.getTextContent())) {
			previous = previous.getPreviousSibling();
		}
		if (previous == null || previous.getNodeType() != Node.ELEMENT_NODE || 
				!previous.getNodeName().matches("(br|div|ul|ol|hr|h1|h2|h3)")) {
			Element block = createFoElement(doc, BLOCK);
			transplantFoAttributes(node, block);
			block.setAttribute(SPACE_BEFORE, "0.0");
			block.setAttribute(SPACE_AFTER, "0.0");
			return new NodePair(block, block);
		} else { 
			// generate empty line as "real" linebreak was used by user
			Element block = createFoElement(doc, BLOCK);
			transplantFoAttributes(node, block);
			Element leader = createFoElement(doc, LEADER);
			leader.setAttribute(LEADER_PATTERN, "space");
			block.appendChild(leader);
			return new NodePair(block, block);
		}
	}

	/**
	 * 
	 * @param doc
	 * @param qualifiedName
	 * @return a new element in the XSL FO namespace
	 */
	private static Element createFoElement(Document doc, String qualifiedName) {
		// Creates the element in the XSL-FO namespace under the plain name given, without prefix,
		// so its node name is for example "block", which is what the name comparisons elsewhere
		// test.
		return doc.createElementNS("http://www.w3.org/1999/XSL/Format", qualifiedName);
	}

	/**
	 * Copies the supported formatting attributes (including align and style)
	 * from the source HTML element to the XSL FO element.
	 * 
	 * @param from
	 * @param to
	 * @return the target element
	 */
	private static Element transplantFoAttributes(Element from, Element to) {
		// Attributes are handled in the order of the attribute map. When both a color attribute
		// and a color inside style are present, whichever is handled later wins. A style attribute
		// triggers parsing of the whole style string of from.
		for (int i = 0; i < from.getAttributes().getLength(); i++) {
			Node att = from.getAttributes().item(i);
			String nodeName = att.getNodeName();
			if (ALLOWED_HTML_FORMATTING_ATTRIBUTES.contains(nodeName)) {
				to.setAttribute(nodeName, att.getNodeValue());
			} else if (nodeName.equals(ALIGN)) {
				to.setAttribute(TEXT_ALIGN, att.getNodeValue());
			} else if (nodeName.equals(STYLE)) {
				htmlToXslfoStyleHelper(from, to);
			}
		}
		return to;
	}

	/**
	 * This method will return a placeholder element that is meant to be replaced
	 * by a generated unique ID, set as the attribute asThisAttribute on the element
	 * selected by xpathToReferencedElement.
	 * 
	 * @param doc
	 * @param asThisAttribute
	 * @param xpathToReferencedElement
	 * @return
	 */
	private static Element insertGeneratedIdWorkaroundNode(Document doc,
			String asThisAttribute, String xpathToReferencedElement) {
		// Placeholder element with no namespace; selector holds the XPath and attributeToSet the
		// attribute name, for a later step to replace.
		Element el = doc
				.createElement("replaceThisWithAnIdGeneration");
		el.setAttribute("selector", xpathToReferencedElement);
		el.setAttribute("attributeToSet", asThisAttribute);
		return el;
	}

	/**
	 * Only the direct parent is checked, and the node must have one.
	 */
	private static boolean hasParentOfName(Element node, String name) {
		Node parent = node.getParentNode();
		if (name.equals(parent.getNodeName())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Counts ancestors with the given name up to the Document. The loop runs while counter <=
	 * limit, so the result can reach limit + 1: with limit 0 it returns 0 or 1, which works as an
	 * existence test, and Integer.MAX_VALUE counts every such ancestor.
	 */
	private static int countAncestorOfName(Node node, String name, int limit) {
		Node parent = node.getParentNode();
		int counter = 0;
		while (parent != null && !(parent instanceof Document) && counter <= limit) {
			if (name.equals(parent.getNodeName())) {
				counter++;
			}
			parent = parent.getParentNode();
		}
		return counter;
	}

	/**
	 * The node itself is counted too if it matches; the recursion then visits element children
	 * only.
	 */
	private static int countDescendantsOfName(Node node, String name) {
		int counter = 0;
		if (name.equals(node.getNodeName())) {
			counter++;
		}
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node child = node.getChildNodes().item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				counter += countDescendantsOfName((Element) child, name);
			}
		}

		return counter;
	}

	/**
	 * 1-based position among all preceding siblings of any node type, text included; a node with
	 * two earlier siblings gets 3.
	 */
	private static int xsltPosition(Node node) {
		Node sibling = node.getPreviousSibling();
		int counter = 1;
		while (sibling != null) {
			counter++;
			sibling = sibling.getPreviousSibling();
		}
		return counter;
	}

	/**
	 * Counts preceding element siblings that satisfy the predicate xPathQuery, which is inserted
	 * into the expression as is; a compile or evaluation error is logged and counted as 0.
	 */
	private static int xsltPrecedingSiblingNodesFulfillingConditionCount(Node node,
			String xPathQuery) {
		XPath xp = XPathUtil.getXPath();
		try {
			XPathExpression expr = xp.compile("preceding-sibling::*[" + xPathQuery + "]");
			return ((NodeList) expr.evaluate(node, XPathConstants.NODESET)).getLength();
		} catch (XPathExpressionException e) {
			LOGGER.warn("Exception when calculating xsltPreviousSiblingNodesFulfillingConditionCount(...).");
			return 0;
		}
	}

	/**
	 * 1-based position among preceding siblings with the same node name: the third li in a row
	 * gets 3.
	 */
	private static int xsltPrecedingSiblingNodesOfSameNameCount(Node node) {
		Node sibling = node.getPreviousSibling();
		int counter = 1;
		while (sibling != null) {
			if (sibling.getNodeName().equals(node.getNodeName())) {
				counter++;
			}
			sibling = sibling.getPreviousSibling();
		}
		return counter;
	}

	/**
	 * RCODE and BVAL are parallel arrays in descending value order, with subtractive pairs such as
	 * CM (900) and IV (4) between the plain letters, which lets numberToRoman work greedily.
	 */
	private static final String[] RCODE = {
		"M",
		"CM",
		"D",
		"CD",
		"C",
		"XC",
		"L",
		"XL",
		"X",
		"IX",
		"V",
		"IV",
		"I"
	};
	private static final int[] BVAL = {
		1000,
		900,
		500,
		400,
		100,
		90,
		50,
		40,
		10,
		9,
		5,
		4,
		1
	};

	/**
	 * Converts an integer to its representation in Roman numerals.
	 * numberToRoman(9) returns IX
	 * 
	 */
	public static String numberToRoman(int number) {

		if (number <= 0 || number >= 4000) { // only 1 to 3999 can be
												// converted to Roman
												// numerals
			throw new NumberFormatException("Value outside roman numeral range.");
		}

		String roman = "";

		// Greedy conversion: the largest value that still fits is subtracted as often as possible.
		// 1994 gives M (994 left), CM (94), XC (4), IV, so "MCMXCIV".
		for (int i = 0; i < RCODE.length; i++) {
			while (number >= BVAL[i]) {
				number -= BVAL[i];
				roman += RCODE[i];
			}
		}

		return roman;
	}

	/**
	 * Converts a number to an excel column
	 * 
	 * @param number
	 * @return String representation of number
	 */
	public static String numberToExcelColumn(int number) {
		// short-circuit for any number less than the number of letters
		if (number <= 26) {
			// 1 to 26 map onto 'A' to 'Z' because 'A' is code 65; callers must pass at least 1,
			// since 0 gives '@'.
			char c = (char) (number + 64);
			return new String(new char[] { c });
		}

		// Find the remainder to extract the letter
		int remainder = number % 26;
		// the quotient is converted recursively
		int mod = (int) (number / 26);

		// Bijective base 26 has no zero digit, so a remainder of 0 stands for Z and borrows one
		// from the quotient. 52 gives numberToExcelColumn(1) + "Z" = "AZ"; 27 gives "A" + "A" =
		// "AA"; 703 gives numberToExcelColumn(27) + "A" = "AAA".
		if (remainder == 0) {
			// when remainder is zero, reduce the letter by one and add Z to the
			// end of the recursive call
			return numberToExcelColumn(mod - 1) + "Z";
		} else {
			char c = (char) (remainder + 64);
			return numberToExcelColumn(mod) + new String(new char[] { c });
		}
	}

	/**
	 * Walks up from the given node's parent and splits every block ancestor around
	 * the given node (meaning: no recursion into other children).
	 * Calls the continue helper.
	 * 
	 * @param document
	 * @param n
	 */
	public static void splitUpAroundPageBreak(Document document, Node n) {
		Node parent;
		Node currentNode = n.getParentNode();
		// Trace: n sits in block P, P in block G, and G in a non-block. The first pass replaces P
		// in G by [P1 (children before n), n, P2 (children after n)]. The next pass splits G the
		// same way, since n is now G's child, so n rises until its parent is no longer named
		// "block". The original blocks are dropped in favour of shallow clones.
		while (continuePageBreakSplittingAtNode(currentNode)) {
			parent = currentNode.getParentNode();
			// All children are detached and re-appended in order, with currentNode replaced by its
			// split parts.
			List<Node> parentChildren = DomUtil.toList(parent.getChildNodes());
			for (Node child : parentChildren) {
				parent.removeChild(child);
			}
			for (Node child : parentChildren) {
				// only splits _that_ node which contains the desired node,
				// i.e., what is meant by saying "no recursion"
				if (child == currentNode) {
					List<Node> newChildren = splitNodeIntoPotentiallyMany(document,
							currentNode, DomUtil.toList(currentNode.getChildNodes()),
							Arrays.asList(n));
					for (Node newChild : newChildren) {
						parent.appendChild(newChild);
					}					
				} else {
					parent.appendChild(child);
				}
			}
			currentNode = parent;
		}
	}

	/**
	 * Splitting continues only while the node is non-null and its node name is exactly "block";
	 * ObjectUtils.equals copes with a null name.
	 */
	private static boolean continuePageBreakSplittingAtNode(Node currentNode) {
		if (currentNode == null) {
			return false;
		} else {
			return ObjectUtils.equals(BLOCK, currentNode.getNodeName());
		}

	}

	/**
	 * Seeds the inherited attribute map with the root node's own attributes before the recursive
	 * walk.
	 */
	public static void traverseXslfoTreeAndSplitWhenNecessary(Document doc, Node node) {
		Map<String, Node> tempAttributes = new HashMap<String, Node>();
		tempAttributes = overwriteAttributesIfNecessary(node, tempAttributes);
		traverseXslfoTreeAndSplitWhenNecessary(doc, node, tempAttributes);
	}

	/**
	 * Report of one visited node to its parent. returnChildren are the nodes that replace it, and
	 * allAttributesApplied tells whether its subtree took over passed-down attributes (text nodes
	 * do not). mustBeSplitAt together with childrenToSplitAt names the nodes (blocks and
	 * non-inline elements) around which an enclosing inline has to be split.
	 */
	private static class TraverseReturnValue {
		public TraverseReturnValue(boolean allAttributesApplied,
				boolean canBeMerged, boolean mustBeSplitAt,
				List<Node> returnChildren) {
			this.allAttributesApplied = allAttributesApplied;
			this.canBeMerged = canBeMerged;
			this.returnChildren = returnChildren;
			this.mustBeSplitAt = mustBeSplitAt;
			// Without a split, childrenToSplitAt stays null.
			if (mustBeSplitAt) {
				childrenToSplitAt = new ArrayList<Node>();
			}
		}
		public TraverseReturnValue(boolean allAttributesApplied,
				boolean canBeMerged, boolean mustBeSplitAt,
				List<Node> returnChildren, List<Node> childrenToBeSplitAt) {
			this.allAttributesApplied = allAttributesApplied;
			this.canBeMerged = canBeMerged;
			this.returnChildren = returnChildren;
			this.mustBeSplitAt = mustBeSplitAt;
			childrenToSplitAt = new ArrayList<Node>();
			childrenToSplitAt.addAll(childrenToBeSplitAt);
		}
		public TraverseReturnValue(boolean allAttributesApplied,
				boolean canBeMerged, boolean mustBeSplitAt,
				Node returnChild) {
			this.allAttributesApplied = allAttributesApplied;
			this.canBeMerged = canBeMerged;
			returnChildren = new ArrayList<Node>();
			returnChildren.add(returnChild);
			this.mustBeSplitAt = mustBeSplitAt;
			// A split node reports itself as the split point.
			if (mustBeSplitAt) {
				childrenToSplitAt = new ArrayList<Node>();
				childrenToSplitAt.add(returnChild);
			}
		}
		public boolean allAttributesApplied = false;
		public boolean canBeMerged = false;
		public boolean mustBeSplitAt = false;
		public List<Node> returnChildren;
		public List<Node> childrenToSplitAt;
	}

	/**
	 * Three element cases: an inline takes passed-down attributes and splits around block-like
	 * descendants; a block applies them and starts its children with an empty map; any other
	 * element passes them through unchanged.
	 */
	private static TraverseReturnValue traverseXslfoTreeAndSplitWhenNecessary(Document doc, Node node, Map<String, Node> attributesPassedDown) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			if (node.getNodeName().equals(INLINE)) {
				if (node.hasChildNodes()) {
					// tempAttributes stays the caller's map unless this inline has attributes, in
					// which case overwriteAttributesIfNecessary copies it.
					// removeUninheritableAttributes edits the map it is given, so for an inline
					// with no attributes of its own, the caller's map loses its spacing, margin
					// and id entries here.
					Map<String, Node> tempAttributes = attributesPassedDown;
					tempAttributes = overwriteAttributesIfNecessary(node, tempAttributes);
					// Own attributes override inherited ones of the same name, and the combined
					// set is written onto the inline.
					applyTempAttributes(node, tempAttributes);
					boolean allAttributesAppliedByChildren = true;
					boolean allChildrenCanBeMerged = true;
					List<Node> newNodes = new ArrayList<Node>();
					boolean splitNecessary = false;
					List<Node> childrenToSplitAt = new ArrayList<Node>();
					for (Node child : DomUtil.toList(node.getChildNodes())) {
						// Each child is detached before its visit; every returned node is put back
						// below, either into this inline or into its split clones.
						node.removeChild(child); //re-appending must be last in all processing.
						// Spacing, margin and id are removed before passing down, so they stay on
						// this inline and are not repeated on children.
						TraverseReturnValue trv = traverseXslfoTreeAndSplitWhenNecessary(doc, child, removeUninheritableAttributes(tempAttributes));
						if (!trv.allAttributesApplied) {
							allAttributesAppliedByChildren = false;
						} else {
							if (!trv.canBeMerged) {
								allChildrenCanBeMerged = false;
							}
						}
						if (trv.returnChildren != null) {
							newNodes.addAll(trv.returnChildren);
						}
						if (trv.mustBeSplitAt) {
							splitNecessary = true;
							childrenToSplitAt.addAll(trv.childrenToSplitAt);
						}
					}
					// Example: inline(t1, block B, t2) becomes [clone(t1), B, clone(t2)]. B
					// received the inline's formatting on its own visit, so its text keeps the
					// look. The inline itself is not returned.
					if (splitNecessary) {
						newNodes = splitNodeIntoPotentiallyMany(doc, node, newNodes, childrenToSplitAt);
					} else {
						for (Node newChild : newNodes) {
							node.appendChild(newChild);
						}
						newNodes = new ArrayList<Node>();
						newNodes.add(node);
						// If every child reported allAttributesApplied, which no text child does,
						// the inline's own attributes are redundant and are removed.
						if (allAttributesAppliedByChildren) {
							removeAttributes(node);
						}
					}
					boolean hasTextChildren = false;
					for (int i = node.getChildNodes().getLength() - 1; i >= 0; i--) {
						Node child = node.getChildNodes().item(i);
						if (child.getNodeType() == Node.TEXT_NODE) {
							hasTextChildren = true;
						}
					}
					// The split points found below are passed up, so an enclosing inline splits
					// around the same blocks and they rise through nested inlines.
					return new TraverseReturnValue(true, true, splitNecessary, newNodes, childrenToSplitAt);
				} else {
					// An empty inline is returned unchanged, without the passed-down attributes.
					return new TraverseReturnValue(true, true, false, node);
				}
			} else if (node.getNodeName().equals(BLOCK)) {
				Map<String, Node> tempAttributes = attributesPassedDown;
				tempAttributes = overwriteAttributesIfNecessary(node, tempAttributes);
				applyTempAttributes(node, tempAttributes);
				// Children are visited from last to first because addReturnChildren inserts
				// replacements before the child and removes it, so indices of the earlier,
				// unvisited children stay valid. The empty map stops inheritance at the block.
				for (int i = node.getChildNodes().getLength() - 1; i >= 0; i--) {
					Node child = node.getChildNodes().item(i);
					TraverseReturnValue trv = traverseXslfoTreeAndSplitWhenNecessary(doc, child, new HashMap<String, Node>());
					addReturnChildren(node, child, trv);
				}
				// Blocks always report themselves as split points.
				return new TraverseReturnValue(true, true, true, node);
			} else {
				// Other elements such as list-blocks and list-items pass the attributes on
				// unchanged, do not apply them to themselves and report themselves as split
				// points. They count as applied only if every child did.
				boolean attributesApplied = true;
				for (int i = node.getChildNodes().getLength() - 1; i >= 0; i--) {
					Node child = node.getChildNodes().item(i);
					TraverseReturnValue trv = traverseXslfoTreeAndSplitWhenNecessary(doc, child, attributesPassedDown);
					attributesApplied = attributesApplied && trv.allAttributesApplied;
					addReturnChildren(node, child, trv);
				}
				return new TraverseReturnValue(attributesApplied, false, true, node);
			}
		} else if (node.getNodeType() == Node.TEXT_NODE) {
			// Text cannot carry attributes, so it reports them as not applied, which keeps them on
			// the enclosing inline.
			return new TraverseReturnValue(false, false, false, node);
		} else {
			return new TraverseReturnValue(true, false, false, node);
		}
	}

	/**
	 * Removes space-before, margin-top, id, space-after, margin-bottom and margin from the given
	 * map in place and returns that same map.
	 */
	private static Map<String, Node> removeUninheritableAttributes(Map<String, Node> tempAttributes) {
		for (String attName : ONLY_BEFORE_ATTRIBUTE_NAMES) {
			tempAttributes.remove(attName);
		}
		for (String attName : ONLY_ATFER_ATTRIBUTE_NAMES) {
			tempAttributes.remove(attName);
		}
		tempAttributes.remove(MARGIN);
		return tempAttributes;
	}

	private static void applyTempAttributes(Node node,
			Map<String, Node> tempAttributes) {
		// The map's values are attribute nodes of this element or its ancestors; only name and
		// value are copied.
		for (Node att : tempAttributes.values()) {
			((Element) node).setAttribute(att.getNodeName(), att.getNodeValue());
		}
	}

	/**
	 * Children in childrenToSplitAt go straight into the result, each followed by a fresh shallow
	 * clone of node; the other children fill the current clone. [B, t] gives [clone(), B,
	 * clone(t)], so empty clones can appear. The top spacing and id go only onto the first clone,
	 * the bottom spacing only onto the last.
	 */
	private static List<Node> splitNodeIntoPotentiallyMany(Document doc, Node node,
			List<Node> childrenList, List<Node> childrenToSplitAt) {
		List<Node> resultList = new ArrayList<Node>();
		Node current = cloneAndRemoveOnlyBeforeAndOnlyAfterAttributes(node);
		resultList.add(current);
		Node firstSplitPart = current;
		Node lastSplitPart = current;
		for (Node child : childrenList) {
			short type = child.getNodeType();
			if (type == Node.ATTRIBUTE_NODE ) {
				continue;
			}
			if (childrenToSplitAt.contains(child)) {
				resultList.add(child);
				current = cloneAndRemoveOnlyBeforeAndOnlyAfterAttributes(node);
				lastSplitPart = current;
				resultList.add(current);
			} else {
				current.appendChild(child);
			}
		}
		// A margin shorthand is first turned into a margin-top attribute on node, so the loop
		// below carries its top value to the first part; the bottom value is handled the same way
		// afterwards.
		if (((Element)node).hasAttribute(MARGIN)) {
			Attr temp = extractTopMargin(doc, ((Element)node).getAttributeNode(MARGIN));
			if (temp != null) {
				((Element)node).setAttributeNode(temp);
			}
		}
		for (String attName : ONLY_BEFORE_ATTRIBUTE_NAMES) {
			if (((Element)node).hasAttribute(attName)) {
				((Element)firstSplitPart).setAttribute(attName, ((Element)node).getAttribute(attName));
			}
		}
		if (((Element)node).hasAttribute(MARGIN)) {
			Attr temp = extractBottomMargin(doc, ((Element)node).getAttributeNode(MARGIN));
			if (temp != null) {
				((Element)node).setAttributeNode(temp);
			}
		}
		for (String attName : ONLY_ATFER_ATTRIBUTE_NAMES) {
			if (((Element)node).hasAttribute(attName)) {
				((Element)lastSplitPart).setAttribute(attName, ((Element)node).getAttribute(attName));
			}
		}
		return resultList;
	}

	/**
	 * Shallow clone: no children, all other attributes kept, and space-before, margin-top, id,
	 * space-after and margin-bottom dropped.
	 */
	private static Node cloneAndRemoveOnlyBeforeAndOnlyAfterAttributes(Node node) {
		Element resultNode = (Element) node.cloneNode(false);
		for (String attName : ONLY_BEFORE_ATTRIBUTE_NAMES) {
			resultNode.removeAttribute(attName);
		}
		for (String attName : ONLY_ATFER_ATTRIBUTE_NAMES) {
			resultNode.removeAttribute(attName);
		}
		return resultNode;
	}

	/**
	 * Replaces child in node by the returned nodes in order. A node cannot be inserted before
	 * itself, so when child is among them a deep copy takes its place. A null list leaves child
	 * where it is.
	 */
	private static void addReturnChildren(Node node, Node child, TraverseReturnValue trv) {
		if (trv.returnChildren != null) {
			if (!trv.returnChildren.isEmpty()) {
				for (Node n : trv.returnChildren) {
					if (n == child) {
						node.insertBefore(n.cloneNode(true), child);
					} else {
						node.insertBefore(n, child);
					}
				}
			}
			node.removeChild(child);
		}
	}

	/**
	 * Walks from the end so removing an attribute does not shift the ones still to be visited.
	 */
	private static void removeAttributes(Node node) {
		for (int j = node.getAttributes().getLength() - 1; j >= 0; j--) {
			Node tempAtt = node.getAttributes().item(j);
			((Element) node).removeAttribute(tempAtt.getNodeName());
		}
	}

	/**
	 * Copy on write: the map is copied only when node has attributes, so the caller's map is not
	 * changed, and node's own attributes replace inherited ones of the same name. The values are
	 * the live attribute nodes, not copies.
	 */
	private static Map<String, Node> overwriteAttributesIfNecessary(Node node, Map<String, Node> attributesPassedDown) {
		if (node.hasAttributes() && node.getAttributes().getLength() > 0) {
			attributesPassedDown = new HashMap<String, Node>(attributesPassedDown);
			for (int i = 0; i < node.getAttributes().getLength(); i++) {
				Node att = node.getAttributes().item(i);
				attributesPassedDown.put(att.getNodeName(), att);
			}
		}
		return attributesPassedDown;
	}

	/**
	 * Wraps text and non-list-item children of list-blocks into indented blocks
	 * and moves them out of the surrounding list.
	 * 
	 * @param xpath
	 * @param doc
	 * @param xslfoOutput
	 */
	public static void postProcessTextAndNonListItemsInListBlocks(XPath xpath, Document doc, Node xslfoOutput) {
		try {
			// Selects elements other than list-item, and text other than "" or a single space,
			// placed directly inside a list-block; the fo prefix must be bound in the namespace
			// context of the given XPath.
			String xpathQuery = "descendant::fo:list-block/child::*[not(name() = 'list-item')]" +
					"|descendant::fo:list-block/text()[not(string() = '') and not (string() = ' ')]";
			NodeList result = (NodeList) xpath.compile(xpathQuery).evaluate(xslfoOutput, XPathConstants.NODESET); 
			for (int i = 0; i < result.getLength(); i++) {
				Node n = result.item(i);
				Node parent = n.getParentNode();
				if (parent != null) {
					// Counted before wrapping: a node in a top-level list-block is indented by one
					// step (7mm), deeper ones get 0mm.
					int sublevel = countAncestorOfName(n, LIST_BLOCK, Integer.MAX_VALUE);
					Element replacement;
					if (sublevel == 1) {
						replacement = createReplacementBlockWithIndentation(doc, 1);
					} else {
						replacement = createReplacementBlockWithIndentation(doc, 0);
					}
					// The wrapper takes the node's place and then receives it.
					// postProcessSingleListWithinList then splits the list-block around the
					// wrapper, which finally takes the list-block's place.
					parent.replaceChild(replacement, n);
					replacement.appendChild(n);
					// Debug output of the whole document before and after each move.
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("=-=");
						LOGGER.debug(DomUtil.createStringFromDocument(doc));
					}
					postProcessSingleListWithinList(doc, n, false);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("=+=");
						LOGGER.debug(DomUtil.createStringFromDocument(doc));
					}
				} else {
					LOGGER.warn("unexpected null parent");
				}
			}
		} catch (XPathExpressionException e) {
			LOGGER.warn("postProcessTextAndNonListItemsInListBlocks(...) skipped due to an exception", e);
		}
		
	}
	
	private static Element createReplacementBlockWithIndentation(Document doc, int sublevel) {
		Element replacement = createFoElement(doc, BLOCK);
		// sublevel 1 gives margin-left "7mm", 0 gives "0mm".
		int margin = sublevel * STANDARD_LABEL_SEPARATION_MM;
		replacement.setAttribute(MARGIN_LEFT, Integer.toString(margin) + MM_UNIT);
		return replacement;
	}

	/**
	 * Removes nested list-blocks without list items and replaces top-level ones by
	 * blocks that keep their formatting, margins and children.
	 */
	public static void postProcessEmptyListBlocks(XPath xpath, Document doc, Node xslfoOutput) {
		try {
			// List-blocks that have no list-item child at all.
			String xpathQuery = "descendant::fo:list-block[not(child::fo:list-item)]";
			NodeList result = (NodeList) xpath.compile(xpathQuery).evaluate(xslfoOutput, XPathConstants.NODESET); 
			for (int i = 0; i < result.getLength(); i++) {
				Element n = (Element) result.item(i); 
				Node parent = n.getParentNode();
				if (parent != null) {
						// limit 0 makes this a yes/no test for any list-block ancestor.
						if (countAncestorOfName(n, LIST_BLOCK, 0) > 0) {
							parent.removeChild(n);
						} else {
							Element replacement = createFoElement(doc, BLOCK);
							// Only margin values that are not blank are carried over; the children
							// are moved in order before the replacement takes the list-block's
							// place.
							transplantFoAttributes(n, replacement);
							if (n.hasAttribute(MARGIN_TOP)) {
								String temp = n.getAttribute(MARGIN_TOP);
								if (StringUtil.isNonWhitespace(temp)) {
									replacement.setAttribute(MARGIN_TOP, temp);
								}
							}
							if (n.hasAttribute(MARGIN_BOTTOM)) {
								String temp = n.getAttribute(MARGIN_BOTTOM);
								if (StringUtil.isNonWhitespace(temp)) {
									replacement.setAttribute(MARGIN_BOTTOM, temp);
								}
							}
							while (n.getFirstChild() != null) {
								replacement.appendChild(n.getFirstChild());
							}
							parent.replaceChild(replacement, n);
						}
				}
			}	
		} catch (XPathExpressionException e) {
			LOGGER.warn("postProcessEmptyListBlocks(...) skipped due to an exception", e);
		}
		
	}
	
	/**
	 * Replaces list items outside of a list-block: items with text become an indented
	 * block, the others are wrapped into a new list-block with a bullet label.
	 */
	public static void postProcessParentlessListItems(XPath xpath, Document doc, Node xslfoOutput) {
		try {
			// List items whose parent is not an FO list-block.
			String xpathQuery = "descendant::fo:list-item[not(parent::fo:list-block)]";
			NodeList result = (NodeList) xpath.compile(xpathQuery).evaluate(xslfoOutput, XPathConstants.NODESET); 
			for (int i = 0; i < result.getLength(); i++) {
				Element n = (Element) result.item(i); 
				Node parent = n.getParentNode();
				if (parent != null) {
					String text = getListItemText(n);
					// An item with non-blank body text is replaced by a block indented one step
					// that holds only that text; the label and any markup in the body are dropped.
					// An item without such text is wrapped into a new list-block, and its label's
					// first block gets a bullet.
					if (StringUtil.isNonWhitespace(text)) {
						Element replacement = createReplacementBlockWithIndentation(doc, 1);
						replacement.setTextContent(text);
						parent.replaceChild(replacement, n);						
					} else {
						Element listBlock = createFoElement(doc, LIST_BLOCK);
						setLabelSeparations(listBlock);
						parent.replaceChild(listBlock, n);
						listBlock.appendChild(n);

						
						Element label = getFirstChildWithNodeName(n, LIST_ITEM_LABEL);
						if (label != null) {
							Element block = getFirstChildWithNodeName(label, BLOCK);
							if (block != null) {
								block.setTextContent(BULLET_DISK);
							}
						}
					}
				}


			}
			
		} catch (XPathExpressionException e) {
			LOGGER.warn("postProcessParentlessListItems(...) skipped due to an exception", e);
		}
		
	}
	
	/**
	 * Relies on the layout built by this class: label first, body second, with no whitespace text
	 * between them. The result is the full text content of the body's first child; any other
	 * layout gives "".
	 */
	private static String getListItemText(Element foListItem) {
		Node temp = foListItem.getFirstChild(); //<list-item-label>
		if (temp != null) {
			temp = temp.getNextSibling(); // => <list-item-body>
			if (temp != null && "list-item-body".equals(temp.getNodeName())) {
				temp = temp.getFirstChild(); // => <block>
				if (temp != null) {
					return temp.getTextContent();
				}
			}
		}
		return "";
	}

	/**
	 * Removes list items whose parent is not a list-block.
	 * @param xslfoOutput
	 */
	public static void postProcessListItemsOutsideOfList(Node xslfoOutput) {
		try {
			// name() yields the qualified name, so this compares with the unprefixed "list-block"
			// that createFoElement produces. Matching list-items are removed with their whole
			// content.
			String xpathCheck = "descendant::fo:list-item[parent::*[name() != 'list-block']]";
			XPath xpath = XPathUtil.getXPathZenvolor();
			XPathExpression expr = xpath.compile(xpathCheck);
			Object result = expr.evaluate(xslfoOutput, XPathConstants.NODESET);
			List<Node> list = DomUtil.toList((NodeList) result);
			for (Node listItemOutsideOfList : list) {
				Node parent = listItemOutsideOfList.getParentNode();
				if (parent != null) {
					parent.removeChild(listItemOutsideOfList);
				}
			}

		} catch (XPathExpressionException e) {
			LOGGER.warn("XslfoFormatUtil#postProcessListItemsOutsideOfList "
					+ "skipped due to an XPath exception:" + e.getMessage());
		}
	}

	/**
	 * Blocks are only allowed as children of list-item in a fo:list-block. In case they are
	 * not so and not within a list-item, the immediately preceding list-item of the current
	 * list-block will be scouted and, if found, this list-item will be appended to.
	 * Otherwise the following list-item is used; if there is none either, the list-block
	 * is removed.
	 * 
	 * @param xslfoOutput
	 */
	public static void postProcessBlockInListBlock(Node xslfoOutput) {
		try {
			// Element children of a list-block other than list-item; descendant-or-self includes
			// xslfoOutput itself when it is a list-block.
			String xpathCheck = "descendant-or-self::fo:list-block/child::*[name() != 'list-item']";
			XPath xpath = XPathUtil.getXPathZenvolor();
			List<Node> listBlocksToRemove = new ArrayList<Node>();
			XPathExpression expr = xpath.compile(xpathCheck);
			Object result = expr.evaluate(xslfoOutput, XPathConstants.NODESET);
			for (Node blockInListBlock : DomUtil.toList((NodeList) result)) {
				Node parent = blockInListBlock.getParentNode();
				Node previous = blockInListBlock.getPreviousSibling();
				// The stray child moves to the end of the last child (the body) of the nearest
				// preceding list-item; without one, to the end of the nearest following
				// list-item's last child. That list-item must have at least one child.
				while (previous != null && !LIST_ITEM.equals(previous.getNodeName())) {
					previous = previous.getPreviousSibling();
				}
				if (previous == null) {
					Node next = blockInListBlock.getNextSibling();
					while (next != null && !LIST_ITEM.equals(next.getNodeName())) {
						next = next.getNextSibling();
					}
					if (next != null) {
						if (parent != null) {
							parent.removeChild(blockInListBlock);
						}						
						next.getLastChild().appendChild(blockInListBlock);
					} else {
						// With no list-item on either side, the whole list-block is removed after
						// the loop, so its other stray children are still visited. A list-block
						// collected twice is skipped the second time because its parent is then
						// null.
						listBlocksToRemove.add(parent);
					}
				} else {
					if (parent != null) {
						parent.removeChild(blockInListBlock);
					}
					previous.getLastChild().appendChild(blockInListBlock);					
				}
			}
			for (Node listBlock : listBlocksToRemove) {
				Node parent = listBlock.getParentNode();
				if (parent != null) {
					parent.removeChild(listBlock);
				}
			}
		} catch (XPathExpressionException e) {
			LOGGER.warn("XslfoFormatUtil#postProcessBlockInListBlock skipped due to an XPath exception:"
					+ e.getMessage());
		}
	}

	/**
	 * Removes all attributes from blocks that only contain a space leader.
	 * 
	 * @param xpath
	 * @param xslfoOutput
	 */
	public static void postProcessSpaceLeadersWithFormatting(XPath xpath, Node xslfoOutput) {
		try {
			// Blocks whose only element child is a space leader, as produced for an empty line by
			// htmlBrToXslfoNode; text children do not count towards count(child::*).
			String xpathCheck = "descendant-or-self::fo:block[" +
					"count(child::*) = 1 and child::fo:leader[@" + LEADER_PATTERN + " = 'space']" +
					"]";
			XPathExpression expr = xpath.compile(xpathCheck);
			Object result = expr.evaluate(xslfoOutput, XPathConstants.NODESET);
			for (Node leaderBlock : DomUtil.toList((NodeList) result)) {
				// 1 is Node.ELEMENT_NODE. Removal runs from the last attribute down so indices
				// stay valid.
				if (leaderBlock.getNodeType() == 1) {
					for (int i = leaderBlock.getAttributes().getLength() - 1; i >= 0; i--) {
						Node att = leaderBlock.getAttributes().item(i);
						((Element)leaderBlock).removeAttribute(att.getNodeName());
					}	
				}	
			}
		} catch (XPathExpressionException e) {
			LOGGER.warn("XslfoFormatUtil#postProcessSpaceLeadersWithFormatting skipped due to an XPath exception:"
					+ e.getMessage());
		}
	}

	public static void postProcessListsWithinLists(Document doc, Node xslfoOutput) {
		try {
			// This finds ONLY _FIRST_ sublevel lists (meaning lists in list items in lists):
			String xpathCheck
					= "descendant-or-self::fo:list-block[count(ancestor::*[name() = 'list-block']) = 1]";
			XPath xpath = XPathUtil.getXPathZenvolor();
			XPathExpression expr = xpath.compile(xpathCheck);
			Object result = expr.evaluate(xslfoOutput, XPathConstants.NODESET);
			List<Node> nestedFoListBlockFirstSublevel = DomUtil.toList((NodeList) result);
			// Lifting a list can turn a deeper list into a first-sublevel one, so the query is run
			// again after each pass until it finds nothing. Within one pass, later nodes may
			// already have been moved by earlier ones.
			while (!nestedFoListBlockFirstSublevel.isEmpty()) {
				for (Node x : nestedFoListBlockFirstSublevel) {
					postProcessSingleListWithinList(doc, x, true);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("===");
						LOGGER.debug(DomUtil.createStringFromDocument(doc));	
					}			
				}
				result = expr.evaluate(xslfoOutput, XPathConstants.NODESET);
				nestedFoListBlockFirstSublevel = DomUtil.toList((NodeList) result);
			}
		} catch (XPathExpressionException e) {
			LOGGER.error("XslfoFormatUtil#postProcessListsWithinLists skipped due to an XPath exception:"
					+ e.getMessage());
		}
	}
	
	/**
	 * Lifts x out of its ancestor list-block. With isSplitAroundListBlock, x is a nested
	 * list-block and the split point is its nearest list-item ancestor; otherwise x is a node
	 * whose parent, a wrapper block directly in the list-block, is the split point. Earlier
	 * siblings of the split point can go into a copy of the list-block before it and later ones
	 * into a copy after it. The lifted node then takes the list-block's place, with the top and
	 * bottom margins ending on the first and last parts.
	 */
	private static void postProcessSingleListWithinList(Document doc, Node x,
			boolean isSplitAroundListBlock) {
		Element nestedListBlock = null;
		if (x instanceof Element) {
			nestedListBlock = (Element) x;
		}
		if (isSplitAroundListBlock) {
			cleanMarginsFromNestedListBlock(nestedListBlock);			
		}

		Node ancestorListItemOrSplitParent;
		if (isSplitAroundListBlock) {
			// A nested list-block with no list-item ancestor is left alone.
			ancestorListItemOrSplitParent = getFirstAncestorWithNodeName(nestedListBlock, LIST_ITEM);
			if (ancestorListItemOrSplitParent == null) {
				return;
			}
		} else {
			ancestorListItemOrSplitParent = x.getParentNode();
		}
		// The nearest list-block above the split point must exist; its parent receives all the
		// parts.
		Element ancestorListBlock = getFirstAncestorWithNodeName(ancestorListItemOrSplitParent, LIST_BLOCK);
		//parent of listitem => original listblock
		Node ancestorListBlocksParent = ancestorListBlock.getParentNode();
		List<Attr> marginTopAttributes = new ArrayList<Attr>();
		List<Attr> marginBottomAttributes = new ArrayList<Attr>();
		List<Attr> universalAttributes = new ArrayList<Attr>(); 
		List<Attr> indentationAttributes = new ArrayList<Attr>();
		getAncestorAttributesForCategories(doc, ancestorListBlock,
				marginTopAttributes, marginBottomAttributes,
				universalAttributes, indentationAttributes);
		// Sibling lists are taken before anything is moved, so they describe the original
		// positions.
		List<Node> listItemPrecedingSiblings = getPrecedingSiblings(ancestorListItemOrSplitParent);
		List<Node> listItemFollowingSiblings = getFollowingSiblings(ancestorListItemOrSplitParent);
		List<Node> blockPrecedingSiblings = getPrecedingSiblings(x);
		List<Node> blockFollowingSiblings = getFollowingSiblings(x);
		//split preceding and following siblings off into their own list-blocks,
		//margin top and margin bottom are split as well
		Element potentialPrecedingSiblingsListBlock = null;
		if (isSplitAroundListBlock) {
			potentialPrecedingSiblingsListBlock =
					processPrecedingSiblingsForListsWithinLists(x, ancestorListItemOrSplitParent, 
						ancestorListBlock, ancestorListBlocksParent, marginTopAttributes,
						marginBottomAttributes, listItemPrecedingSiblings, !blockPrecedingSiblings.isEmpty());
			// Start-indent gets the 7mm step. A list-block without one gets
			// "inherited-property-value(start-indent) + 7mm". If it already has one, both sums are
			// joined and normalised, so an existing "inherited-property-value(start-indent) + 7mm"
			// becomes "7mm + 7mm + inherited-property-value(start-indent)".
			for (Attr att : indentationAttributes) {
				if (!nestedListBlock.hasAttribute(att.getName())) {
					nestedListBlock.setAttribute(att.getName(), att.getValue());					
				} else {
					nestedListBlock.setAttribute(att.getName(), removeAllButOneInheritedPropertyValue(
							att.getValue() + " + " + nestedListBlock.getAttribute(att.getName())));
				}
			}
			// Other attributes of the ancestor list-block are copied only where the lifted list
			// has none, so its own label separations stay.
			for (Attr att : universalAttributes) {
				if (!nestedListBlock.hasAttribute(att.getName())) {
					nestedListBlock.setAttribute(att.getName(), att.getValue());
				}
			}
		} else {
			potentialPrecedingSiblingsListBlock =
					processPrecedingSiblingsForListsWithinLists(ancestorListItemOrSplitParent, ancestorListItemOrSplitParent, 
						ancestorListBlock, ancestorListBlocksParent, marginTopAttributes,
						marginBottomAttributes, listItemPrecedingSiblings, !blockPrecedingSiblings.isEmpty());
		}
		if (isSplitAroundListBlock) {
			processFollowingSiblingsForListsWithinLists(x, ancestorListItemOrSplitParent, ancestorListBlock, 
					ancestorListBlocksParent, marginTopAttributes, marginBottomAttributes, listItemFollowingSiblings);
		} else {
			processFollowingSiblingsForListsWithinLists(ancestorListItemOrSplitParent, ancestorListItemOrSplitParent, ancestorListBlock, 
					ancestorListBlocksParent, marginTopAttributes, marginBottomAttributes, listItemFollowingSiblings);
		}
		if (isSplitAroundListBlock) {
			// Trace: list-block L holds items I1, I2, I3, and I2 holds text T followed by the
			// nested list N. The result is L1(I1, I2 with T), N, an indented block with anything
			// that followed N inside I2, then L3(I3). If I2 holds only N, I2 stays in L and leaves
			// the tree with it.
			if ( !blockPrecedingSiblings.isEmpty() || !blockFollowingSiblings.isEmpty()) {
				if (potentialPrecedingSiblingsListBlock != null) {
					potentialPrecedingSiblingsListBlock.appendChild(ancestorListItemOrSplitParent);				
				}
				if ( !blockFollowingSiblings.isEmpty()) {
					Element replacement = createReplacementBlockWithIndentation(doc, 1);
					for (Node n : blockFollowingSiblings) {
						replacement.appendChild(n);
					}
					ancestorListBlocksParent.insertBefore(replacement, ancestorListBlock.getNextSibling());
				}
			}
			// N takes L's place; L, with whatever is still in it, leaves the tree.
			ancestorListBlocksParent.replaceChild(x, ancestorListBlock);
		} else {
			// The wrapper block takes the list-block's place.
			ancestorListBlocksParent.replaceChild(ancestorListItemOrSplitParent, ancestorListBlock);
		}	
	}

	/**
	 * The nested list-block drops its own space-before, margin-top, space-after and margin-bottom;
	 * where it ends up first or last, it receives the ancestor list-block's margins instead.
	 */
	private static void cleanMarginsFromNestedListBlock(Element nestedListBlock) {
		for (String mta : MARGIN_TOP_ATTRIBUTE_NAMES) {
			nestedListBlock.removeAttribute(mta);
		}
		for (String mta : MARGIN_BOTTOM_ATTRIBUTE_NAMES) {
			nestedListBlock.removeAttribute(mta);
		}
	}

	private static void getAncestorAttributesForCategories(
			Document doc, Element ancestorListBlock,
			List<Attr> marginTopAttributes,
			List<Attr> marginBottomAttributes,
			List<Attr> universalAttributes,
			List<Attr> indentationAttributes) {
		// The first indentation entry is synthesised: inherited start-indent plus the 7mm step.
		Attr temp = doc.createAttribute(START_INDENT);
		temp.setValue("inherited-property-value("
				+ START_INDENT
				+ ") + " + Integer.toString(STANDARD_LABEL_SEPARATION_MM) + MM_UNIT);
		indentationAttributes.add(temp);
		// Sorts the ancestor list-block's attributes: space-before and margin-top are top margins,
		// and space-after and margin-bottom are bottom margins. A margin shorthand is split into
		// new margin-top and margin-bottom attributes, start-indent is indentation, and everything
		// else is universal.
		for (int i = ancestorListBlock.getAttributes().getLength() - 1; i >= 0; i--) {
			Attr att = (Attr) ancestorListBlock.getAttributes().item(i);
			if (MARGIN_TOP.equals(att.getNodeName())) {
				marginTopAttributes.add(att);
			} else if (SPACE_BEFORE.equals(att.getNodeName())) {
				marginTopAttributes.add(att);
			} else if (MARGIN_BOTTOM.equals(att.getNodeName())) {
				marginBottomAttributes.add(att);
			} else if (SPACE_AFTER.equals(att.getNodeName())) {
				marginBottomAttributes.add(att);
			} else if (MARGIN.equals(att.getNodeName())) {
				Attr marginAtt = XslfoFormatUtil.extractTopMargin(doc, att);
				if (marginAtt != null) {
					marginTopAttributes.add(marginAtt);
				}
				marginAtt = XslfoFormatUtil.extractBottomMargin(doc, att);
				if (marginAtt != null) {
					marginBottomAttributes.add(marginAtt);
				}
			} else if (START_INDENT.equals(att.getNodeName())) {
				indentationAttributes.add(att);
			} else {
				universalAttributes.add(att);
			}
		}
	}

	/**
	 * With following siblings, a shallow copy of the list-block (same attributes) receives them
	 * right after the original. The original then loses its bottom margins and the copy its top
	 * margins, so the pair keeps one margin above and one below. Without following siblings, the
	 * bottom margins move from the list-block onto x.
	 */
	private static void processFollowingSiblingsForListsWithinLists(Node x,
			Node ancestorListItemOrSplitParent,
			Element ancestorListBlock,
			Node ancestorListBlocksParent,
			List<Attr> marginTopAttributes,
			List<Attr> marginBottomAttributes,
			List<Node> listItemFollowingSiblings) {
		if (!listItemFollowingSiblings.isEmpty()) {
			Element listBlockWithFollowingSiblings
				= (Element)ancestorListBlock.cloneNode(false);
			for (Node sibling : listItemFollowingSiblings) {
				ancestorListBlock.removeChild(sibling);
				listBlockWithFollowingSiblings.appendChild(sibling);						
			}
			ancestorListBlocksParent.insertBefore(listBlockWithFollowingSiblings,
					ancestorListBlock.getNextSibling());
			for (Attr att : marginBottomAttributes) {
				ancestorListBlock.removeAttribute(att.getName());
			}
			for (Attr att : marginTopAttributes) {
				listBlockWithFollowingSiblings.removeAttribute(att.getName());
			}
		} else {
			// the bottom margins move from the ancestor list-block to x
			if (x instanceof Element) {
				for (Attr att : marginBottomAttributes) {
					ancestorListBlock.removeAttribute(att.getName());
					((Element) x).setAttribute(att.getName(), att.getValue());
				}	
			}	
		}
	}

	/**
	 * Mirrors the following-siblings case. A copy receiving all earlier siblings of the split
	 * point, text included, is made when a list-item or list-block precedes it or
	 * additionalPreceding is set; the original then loses its top margins, the copy loses its
	 * bottom margins, and the copy is returned. Otherwise the top margins move onto
	 * attributeReceiver and null is returned.
	 */
	private static Element processPrecedingSiblingsForListsWithinLists(
			Node attributeReceiver,
			Node ancestorListItem,
			Element ancestorListBlock,
			Node ancestorListBlocksParent,
			List<Attr> marginTopAttributes,
			List<Attr> marginBottomAttributes,
			List<Node> listItemPrecedingSiblings,
			boolean additionalPreceding) {
		if (hasPrecedingElementSiblingsOfName(ancestorListItem, LIST_ITEM)
				|| hasPrecedingElementSiblingsOfName(ancestorListItem, LIST_BLOCK) || additionalPreceding) {
			Element listBlockWithPrecedingSiblings
			= (Element)ancestorListBlock.cloneNode(false);
			for (Node sibling : listItemPrecedingSiblings) {
				ancestorListBlock.removeChild(sibling);
				listBlockWithPrecedingSiblings.appendChild(sibling);						
			}
			ancestorListBlocksParent.insertBefore(listBlockWithPrecedingSiblings,
					ancestorListBlock);
			for (Attr att : marginTopAttributes) {
				ancestorListBlock.removeAttribute(att.getName());
			}
			for (Attr att : marginBottomAttributes) {
				listBlockWithPrecedingSiblings.removeAttribute(att.getName());
			}
			return listBlockWithPrecedingSiblings;
		} else {
			// the top margins move from the ancestor list-block to the receiver
			if (attributeReceiver instanceof Element) {
				for (Attr att : marginTopAttributes) {
					ancestorListBlock.removeAttribute(att.getName());
					((Element) attributeReceiver).setAttribute(att.getName(), att.getValue());
				}
			}	
			return null;
		}
	}

	public static Attr extractBottomMargin(Document doc, Attr att) {
		return extractMargin(doc, att, true);
	}

	public static Attr extractTopMargin(Document doc, Attr att) {
		return extractMargin(doc, att, false);
	}

	/**
	 * Reads a CSS-style margin shorthand. Each measure must start with a digit and have at least
	 * one more non-space character, like "12pt"; "0" or "auto" do not match and give null. One or
	 * two values give top and bottom from the first; three or four give top from the first and
	 * bottom from the third, so "10pt 5pt 20pt" yields margin-top 10pt and margin-bottom 20pt.
	 */
	private static Attr extractMargin(Document doc, Attr att,
			boolean isBottom) {
		String s = att.getValue().trim();
		String up = null;
		String down = null;
		String measure = "\\d+[^ ]+";
		Pattern p = Pattern.compile("(" + measure + ")"
				+ "(?:\\s+(" + measure + ")"
				+ "(?:\\s+(" + measure + ")"
				+ "(?:\\s+(" + measure + "))?)?)?"
				+ ".*?");
		Matcher m = p.matcher(s);
		if (m.matches()) {
			// groupCount is always 4; the null checks below reduce it to the number of values
			// actually present.
			int count = m.groupCount();
			String one = m.group(1);
			String two = m.group(2);
			String three = m.group(3);
			String four = m.group(4);
			if (one == null) {
				count = 0;
			} else if (two == null) {
				count = 1;
			} else if (three == null) {
				count = 2;
			} else if (four == null) {
				count = 3; 
			}
			switch (count) {
				case 1: {
					up = m.group(1);
					down = m.group(1);
					break;
				}
				case 2: {
					up = m.group(1);
					down = m.group(1);
					break;
				}
				case 3: {
					up = m.group(1);
					down = m.group(3);
					break;
				}
				case 4: {
					up = m.group(1);
					down = m.group(3);
					break;
				}
				default: {
					return null;
				}
			}
		}
		if (isBottom && down != null) {
			Attr tempAtt = doc.createAttribute(MARGIN_BOTTOM);
			tempAtt.setNodeValue(down);
			return tempAtt;
		} else if (!isBottom && up != null) {
			Attr tempAtt = doc.createAttribute(MARGIN_TOP);
			tempAtt.setNodeValue(up);
			return tempAtt;
		}
		return null;
	}

	/**
	 * Counts the li before this one in the same list, for the label position. The node must be an
	 * li, or every count is 0. When every li sits in a ul or ol, the first two counts differ by
	 * exactly the number of preceding sibling li, since the subtracted items are the ones in
	 * nested lists. When the parent is a ul or ol, the last two expressions select the same
	 * ancestor items and cancel, so the third item of a list gets 2.
	 */
	public static int getPrecedingListItemCountForNumbering(Node node) {
		XPath xp = XPathUtil.getXPathZenvolor();
		try {
			XPathExpression expr = xp.compile(
					"count(self::li/preceding-sibling::li"
					+ "/descendant-or-self::li)");
			// NUMBER results come back as Double and are truncated to int.
			int beforesLength = ((Double) expr.evaluate(node, XPathConstants.NUMBER)).intValue();
			expr = xp.compile(
					"count(self::li/preceding-sibling::li"
					+ "/descendant::*[name() = 'ul' or name() = 'ol']"
					+ "/descendant::li)");
			int beforesSubtractsLength = ((Double) expr.evaluate(node, XPathConstants.NUMBER)).intValue();
			expr = xp.compile(
					"count(ancestor::li/self::*|ancestor::li/preceding-sibling::li)"
				);
			int upsLength = ((Double) expr.evaluate(node, XPathConstants.NUMBER)).intValue();
			expr = xp.compile(
					"count(ancestor::*[name() = 'ul' or name() = 'ol']/ancestor::li/self::*|"
					+ "ancestor::*[name() = 'ul' or name() = 'ol']/ancestor::li/preceding-sibling::li)"
				);
			int upsSubtractsLength = ((Double) expr.evaluate(node, XPathConstants.NUMBER)).intValue();
			return beforesLength + upsLength - beforesSubtractsLength - upsSubtractsLength;
		} catch (IllegalArgumentException e) {
			LOGGER.warn("IllegalArgumentException thrown when computing "
					+ "getPrecedingLiCountForNumbering(...)", e);
			return 0;
		} catch (XPathExpressionException e) {
			LOGGER.warn("XPathExpressionException thrown when computing "
					+ "getPrecedingLiCountForNumbering(...)", e);
			return 0;
		}
	}

	private static List<Node> getPrecedingSiblings(Node node) {
		return getSiblings(node, true, false);
	}

	private static List<Node> getFollowingSiblings(Node node) {
		return getSiblings(node, false, true);
	}

	/**
	 * Preceding siblings are collected in document order by inserting each at the front; node
	 * types are not filtered, so text nodes are included.
	 */
	private static List<Node> getSiblings(Node node, boolean preceding, boolean following) {
		List<Node> returnList = new ArrayList<Node>();
		if (preceding) {
			Node sibling = node.getPreviousSibling();
			while (sibling != null) {
				returnList.add(0, sibling);
				sibling = sibling.getPreviousSibling();
			}
		}
		if (following) {
			Node sibling = node.getNextSibling();
			while (sibling != null) {
				returnList.add(sibling);
				sibling = sibling.getNextSibling();
			}
		}
		return returnList;
	}


 	private static boolean hasPrecedingElementSiblingsOfName(Node node, String nodeName) {
		return hasElementSiblingsOfName(node, nodeName, true, false);
	}

	private static boolean hasFollowingElementSiblingsOfName(Node node, String nodeName) {
		return hasElementSiblingsOfName(node, nodeName, false, true);
	}

	/**
	 * Compares node names only; the first match in the chosen direction ends the search.
	 */
	private static boolean hasElementSiblingsOfName(Node node, String nodeName,
			boolean preceding, boolean following) {
		if (preceding) {
			Node sibling = node.getPreviousSibling();
			while (sibling != null) {
				if (nodeName.equals(sibling.getNodeName())) {
					return true;
				} else {
					sibling = sibling.getPreviousSibling();
				}
			}
		}
		if (following) {
			Node sibling = node.getNextSibling();
			while (sibling != null) {
				if (nodeName.equals(sibling.getNodeName())) {
					return true;
				} else {
					sibling = sibling.getNextSibling();
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first direct child with that node name, cast to Element, or null.
	 */
	public static Element getFirstChildWithNodeName(Node node, String nodeName) {
		Node child = node.getFirstChild();
		while (child != null) {
			if (nodeName.equals(child.getNodeName())) {
				return (Element) child;
			} else {
				child = child.getNextSibling();
			}
		}
		return null;
	}

	/**
	 * Starts at the parent, so the node itself never matches.
	 */
	public static Element getFirstAncestorWithNodeName(Node node, String nodeName) {
		Node ancestor = node.getParentNode();
		while (ancestor != null) {
			if (nodeName.equals(ancestor.getNodeName())) {
				return (Element) ancestor;
			} else {
				ancestor = ancestor.getParentNode();
			}
		}
		return null;
	}

	/**
	 * Moves all inherited-property-value(...) terms to the end of the sum, keeping each
	 * distinct one only once, and cleans up superfluous " + " separators.
	 * 
	 * @param propertyValue
	 * @return
	 */
	public static String removeAllButOneInheritedPropertyValue(String propertyValue) {
		Set<String> inheriteds = new HashSet<String>();
        // Each term's argument ends at the first ')'. Example:
        // "inherited-property-value(start-indent) + 7mm + inherited-property-value(start-indent) +
        // 7mm" loses both terms, leaving " + 7mm +  + 7mm". Its plus runs collapse to " + 7mm +
        // 7mm", the leading plus goes, giving "7mm + 7mm", and the one distinct term is appended.
        // Distinct terms come from a HashSet, so their order is not defined.
        Pattern p = Pattern.compile( "inherited-property-value\\((.*?)\\)" );
        Matcher m = p.matcher( propertyValue );
        while ( m.find() ) {
        	inheriteds.add(m.group(1));
        }
		propertyValue = propertyValue.replaceAll("inherited-property-value\\(.*?\\)", "");
		propertyValue = propertyValue.replaceAll("(\\s*\\+\\s*)+", " + ");
		propertyValue = propertyValue.replaceAll("^\\s*(\\+\\s*)*", "");
		propertyValue = propertyValue.replaceAll("(\\s*\\+)*\\s*$", "");
		// If nothing else remains, the result is just the inherited terms joined with " + ", with
		// no leading plus.
		if (!propertyValue.matches("\\s*")) {
	        for (String temp : inheriteds) {
				propertyValue += " + " + INHERITED_PROPERTY_VALUE + "("
						+ temp + ")";
			}
		} else {
	        Iterator<String> it = inheriteds.iterator();
	        if (it.hasNext()) {
	    		String temp = it.next();
	    		propertyValue = INHERITED_PROPERTY_VALUE
	    				+ "(" + temp + ")";
	        }
	        while (it.hasNext()) {
	        	String temp = it.next();
	    		propertyValue += " + " + INHERITED_PROPERTY_VALUE + "("
						+ temp + ")";
	        }
		}
		return propertyValue;
	}
	
	/**
	 * For each font-size value, decrease it by {@link #XSLFO_SMALL_FONT_ADJUSTMENT_DELTA} points.
	 *
	 * @param xslfoOutput
	 */
	public static void postProcessForSmallerFontSize(Node xslfoOutput) {
        // Lowers every font-size attribute by 2pt through simpleSumUpValuesInSumString. A value
        // whose sum cannot be computed, such as "1.2em" (its unit differs from pt) or "larger", is
        // logged and left as it is.
        try {
            // The path starts at "/", so it selects elements in the whole document that contains
            // xslfoOutput, not only below it.
            NodeList x = XPathUtil.getQueryResult(xslfoOutput, "/descendant-or-self::*[@font-size]");
            for (int i = 0; i < x.getLength(); i++) {
                Element e = (Element) x.item(i);
                String value = e.getAttribute(FONT_SIZE);
                if (value != null && !"".equals(value)) {
                	  String value2 = value + " + " + Integer.toString(XSLFO_SMALL_FONT_ADJUSTMENT_DELTA)
                			  + "pt";
                	  String temp = simpleSumUpValuesInSumString(value2);
                	  if (temp != null) {
	                	  e.setAttribute(FONT_SIZE, temp);
                	  } else {
                		  LOGGER.error("Could not process property sum: "+ value2);
                	  }
                } else {
                	LOGGER.warn("Will be ignored: Unexpected empty font-size property (" + value + ").");
                }
            }
        } catch (XPathExpressionException e) {
        	LOGGER.warn("XslfoFormatUtil#postProcessForSmallerFontSize "
        			+ "skipped due to an XPath exception:"
    				+ e.getMessage());
        }
	}
	
	/**
	 * Adds up a sum of lengths: "12pt + -2pt" gives "10.0pt". Each summand must be an optional
	 * minus, a number with a point as decimal separator, and a unit of letters. "12 + 2pt" fails
	 * on the unitless "12 " and yields null, as do mixed units, which are compared
	 * case-insensitively. Summands containing inherited-property-value are left out, so "12pt +
	 * inherited-property-value(font-size)" gives "12.0pt".
	 */
	public static String simpleSumUpValuesInSumString(String sumString) {
		double accumulator = 0d;
		String unit = null;
		String[] parts = sumString.split("\\+");
		//N.B.: The decimal separator has to be a point '.'
		Pattern p = Pattern.compile("\\s*((?:-)?\\d+(?:\\.\\d*)?)\\s*([A-Za-z]+)\\s*");
		for (String part : parts) {
			if (!part.contains(INHERITED_PROPERTY_VALUE)) {
				Matcher m = p.matcher(part);
				if (!m.matches()) {
            		LOGGER.warn("Skipping String due to wrong summand (e.g., no unit given): " + part);
            		return null;
				}
				if (m.groupCount() > 1) {
					String tempValue = m.group(1);
					String tempUnit = m.group(2);
					if (unit == null) {
						if (tempUnit == null) {
		            		LOGGER.warn("Skipping String due to <null> unit usage: " + sumString);
		            		return null;
						}
						unit = tempUnit;
					} else {
						if (!unit.trim().toLowerCase().equals(tempUnit.trim().toLowerCase())) {
		            		LOGGER.warn("Skipping String due to inconsistent unit usage: " + sumString);
		            		return null;
						}
					}
					try {
						double d = Double.parseDouble(tempValue);
						accumulator += d;
					} catch (NumberFormatException e) {
	            		LOGGER.warn("Skipping String due to false number format: " + sumString);
	            		return null;
					}
				}
			}
		}
		// The unit of the first summand is kept; mm is used only when no literal summand existed,
		// so a sum of inherited terms alone gives "0.0mm".
		return Double.toString(accumulator) + (unit == null? "mm" : unit);
	}


	/**
	 * Creates an fo:block (or fo:inline) with the given label text and style.
	 * 
	 * @param doc
	 * @param labelText
	 * @param fontSize
	 * @param bold
	 * @param italic
	 * @param doLineSplitting splits the text at line breaks
	 * @param additiveToExistingFormatting
	 * @param asFoInline
	 * @param fontColor
	 * @return
	 */
	public static Element labelStyleAndTextToFoBlock(Document doc, String labelText,
			Double fontSize, boolean bold, boolean italic, boolean doLineSplitting,
			boolean additiveToExistingFormatting, boolean asFoInline, Color fontColor) {
		// The element is an inline or a block; the style goes on as plain attributes before the
		// text is added, and with doLineSplitting each newline becomes an FO line break.
		Element foBlock;
		if (asFoInline) {
			foBlock = createFoElement(doc, INLINE);
		} else {
			foBlock = createFoElement(doc, BLOCK);
		}
		applyStyleToElement(doc, fontSize, bold, italic, foBlock, additiveToExistingFormatting, fontColor);
		if (doLineSplitting) {
			performSimplisticLineSplitting(doc, labelText, foBlock);
		} else {
			foBlock.setTextContent(labelText);
		}
		return foBlock;
	}

	/**
	 * Sets the font size, color, weight and style on the element as plain attributes.
	 * 
	 * @param doc
	 * @param fontSize
	 * @param bold
	 * @param italics
	 * @param elementToFormat
	 * @param additiveToExistingFormatting
	 * @param fontColor optional font color
	 */
	public static void applyStyleToElement(Document doc, Double fontSize,
			boolean bold, boolean italics, Element elementToFormat, boolean additiveToExistingFormatting,
			Color fontColor) {
		// Delegates with asXslAttribute false, so attributes are set directly.
		applyStyleToElement(doc, fontSize, bold, italics, elementToFormat,
				additiveToExistingFormatting, fontColor, false);
	}
	
	/**
	 * Sets the font size, color, weight and style on the element.
	 * 
	 * @param doc
	 * @param fontSize
	 * @param bold
	 * @param italics
	 * @param elementToFormat
	 * @param additiveToExistingFormatting
	 * @param fontColor optional font color
	 * @param asXslAttribute
	 */
	public static void applyStyleToElement(Document doc, Double fontSize,
			boolean bold, boolean italics, Element elementToFormat, boolean additiveToExistingFormatting,
			Color fontColor, boolean asXslAttribute) {
		// fontSize is truncated before the table look-up: 10.9 becomes 10 and then 8pt, and values
		// not in the table set no size.
		if (fontSize != null) {
			convertSizeAndSetFontSize(doc, elementToFormat, fontSize.intValue(), asXslAttribute);
		}		
		if (fontColor != null) {
			setAttribute(doc, elementToFormat, COLOR, 
					ColorUtil.getHexStringFromColor(fontColor), asXslAttribute);
		}
		// Without additiveToExistingFormatting, false sets an explicit normal weight or style,
		// overriding anything inherited; with it, the attribute is left unset.
		if (bold) {
			setAttribute(doc, elementToFormat, FONT_WEIGHT, BOLD, asXslAttribute);
		} else if (!additiveToExistingFormatting) {
			setAttribute(doc, elementToFormat, FONT_WEIGHT, NORMAL, asXslAttribute);
		}
		if (italics) {
			setAttribute(doc, elementToFormat, FONT_STYLE, ITALIC, asXslAttribute);
		} else if (!additiveToExistingFormatting) {
			setAttribute(doc, elementToFormat, FONT_STYLE, NORMAL, asXslAttribute);
		}
	}
	
	/**
	 * Writes the lines as text nodes with a plain br element between each pair, then converts each
	 * br through htmlBrToXslfoNode. The brs are converted last to first, so an earlier br is still
	 * an unconverted br when a later one checks its predecessor. For "a", two newlines, "b", the
	 * empty middle text is skipped, the second br sees the first and becomes an empty line, and
	 * the first br, after "a", becomes a plain break. String.split drops trailing empty parts, so
	 * a final newline adds nothing.
	 */
	private static void performSimplisticLineSplitting(Document doc, String labelText,
			Element foElementToAppendTo) {
		List<Element> brs = new ArrayList<Element>();
		String[] parts = labelText.split("\n");
		for (int i = 0; i < parts.length - 1; i++) {
			Text t = doc.createTextNode(parts[i]);
			foElementToAppendTo.appendChild(t);
			Element br = doc.createElement("br");
			foElementToAppendTo.appendChild(br);
			brs.add(0, br);
		}
		Text t = doc.createTextNode(parts[parts.length - 1]);
		foElementToAppendTo.appendChild(t);
		for (Element br : brs) {
			Node bla = htmlBrToXslfoNode(doc, br).rootNode;
			foElementToAppendTo.replaceChild(bla, br);
		}
	}
	

}
