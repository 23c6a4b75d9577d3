package com.zenvolor.util.formatting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Used Formatting Tags:
 *  <a rel="flow/comments/recent" target="_blank" href="...">
 *  <b> 
 *  <blockquote> 
 *  <br>
 *  <div> 
 *  <font align="left" size="3">
 *	<img src="..." width="100px">
 *  <i>
 *  <li>
 *  <ol>
 *  <p> 
 *  <span style="font-weight:bold;font-size: 8px"> 
 *  <u>
 *  <ul>
 */
public class FormatConstants {
	
	/**
	 * Formatting Tag Attributes
	 */
	public static final String HTML_ATTRIBUTE_REL = "rel";
	public static final String HTML_ATTRIBUTE_TARGET = "target";
	public static final String HTML_ATTRIBUTE_HREF = "href";
	
	public static final String HTML_ATTRIBUTE_ALIGN = "align";
	/**
	 * Size is a number from 1 to 7, where 7 is the largest.
	 */
	public static final String HTML_ATTRIBUTE_SIZE  = "size"; 	//	Note: value for size is a number between 1 and 7  (7 is bigest)
	public static final String HTML_ATTRIBUTE_STYLE = "style";
	public static final String HTML_ATTRIBUTE_COLOR = "color";
	
	/**
	 * Not a real HTML attribute. It still travels with the img tag and is matched by name while
	 * the label is built, so it must stay in ALLOWED_HTML_ATTRIBUTES.
	 */
	public static final String ZENVOLOR_ATTRIBUTE_IMG_CAPTION = "caption";	//NOT a valid HTML attribute! The img-caption is displayed as an html parameter but used custom match during the whole build up of the label
	public static final String HTML_ATTRIBUTE_IMG_SRC = "src";
	public static final String HTML_ATTRIBUTE_IMG_WIDTH = "width";	//in pixel
	
	/**
	 * Formatting Tags
	 */
	public static final String HTML_TAG_A = "a";
	public static final String HTML_TAG_B = "b";
	public static final String HTML_TAG_BLOCKQUOTE = "blockquote";
	public static final String HTML_TAG_BR = "br";
	public static final String HTML_TAG_DIV = "div";
	public static final String HTML_TAG_FONT = "font";
	public static final String HTML_TAG_H1 = "h1";
	public static final String HTML_TAG_H2 = "h2";
	public static final String HTML_TAG_H3 = "h3";
	public static final String HTML_TAG_HR = "hr"; 
	public static final String HTML_TAG_I = "i";
	public static final String HTML_TAG_IMG = "img";
	public static final String HTML_TAG_LI = "li";
	public static final String HTML_TAG_OL = "ol";
	public static final String HTML_TAG_P = "p";
	public static final String HTML_TAG_SPAN = "span";
	public static final String HTML_TAG_UL = "ul";
	public static final String HTML_TAG_U = "u";
	
	/**
	 * XSL Formatting Tag Attributes
	 */
	public static final String XSL_ATTRIBUTE_CONTENT_WIDTH = "content-width";
	
	/**
	 * CSS Formatting Tag Attributes
	 */
	public static final String CSS_ATTRIBUTE_FONT_SIZE = "font-size";
	public static final String CSS_ATTRIBUTE_BACKGROUND_COLOR = "background-color";
	public static final String CSS_ATTRIBUTE_COLOR = "color";
	public static final String CSS_ATTRIBUTE_TEXT_ALIGN = "text-align";
	public static final String CSS_ATTRIBUTE_TEXT_DECORATION = "text-decoration";
	public static final String CSS_ATTRIBUTE_WIDTH = "width";
	public static final String CSS_ATTRIBUTE_BACKGROUND = "background";
	public static final String CSS_ATTRIBUTE_FONT_WEIGHT = "font-weight";
	public static final String CSS_ATTRIBUTE_FONT_STYLE = "font-style";
	public static final String CSS_ATTRIBUTE_MARGIN_LEFT = "margin-left";
	
	public static final String FORMATS_CLASS = "class";
	/**
	 * These keys share the same strings as the HTML attribute constants, but they name fields of a
	 * formats entry, not HTML attributes.
	 */
	public static final String FORMATS_HREF = "href";
	public static final String FORMATS_STYLE = "style";
	public static final String FORMATS_TAG = "tag";
	public static final String FORMATS_TO = "to";
	public static final String FORMATS_FROM = "from";
	public static final String FORMATS_CAPTION = "caption";
	public static final String FORMATS_SRC = "src";
	public static final String FORMATS_WIDTH = "width";
	
	
	/**
	 * Placeholder ID prefix that is used to recognize in the LabelFormat of a diagram
	 * which files are used. By prepending FILE_PLACEHOLDER_ID_PREFIX to a file id
	 * a string pattern is added that can later be used to remove the id from the
	 * label again. 
	 */
	public static final String FILE_PLACEHOLDER_ID_PREFIX = "file/";
	
	/**
	 * An immutable list of Strings containing all (and only!) the Formatting Tags as Strings that are *viewable* by the Label Textbox.
	 */
	public static final List<String> ALLOWED_HTML_TAGS;
	/**
	 * An immutable list of Strings containing all (and only!) the CSS Attributes as Strings that have a visual representation for the Label Textbox.
	 */
	public static final List<String> ALLOWED_CSS_ATTRIBUTES;
	
	/**
	 * An immutable list of Strings containing all (and only!) the HTML-Attributes as Strings that can be generated at Save-Time
	 */
	public static final List<String> ALLOWED_HTML_ATTRIBUTES;
	
	
	/**
	 * Known HTML tags that are empty (do not have a closing tag). This is required when importing html to xml format.
	 */
	public static final List<String> EMPTY_HTML_TAGS;
	
	/**
	 * All Html Tags that add line break/new line behaviour to the text.
	 */
	public static final List<String> HTML_BLOCKS; 
	
	
	
	static{
		//	Allowed HTML-Tags
		ArrayList<String> tempList = new ArrayList<String>();

		tempList.add(HTML_TAG_A);
		tempList.add(HTML_TAG_B);
		tempList.add(HTML_TAG_BLOCKQUOTE);
		tempList.add(HTML_TAG_BR);
		tempList.add(HTML_TAG_DIV);
		tempList.add(HTML_TAG_FONT);
		tempList.add(HTML_TAG_H1);
		tempList.add(HTML_TAG_H2);
		tempList.add(HTML_TAG_H3);
		tempList.add(HTML_TAG_HR);
		tempList.add(HTML_TAG_I);
		tempList.add(HTML_TAG_IMG);
		tempList.add(HTML_TAG_LI);
		tempList.add(HTML_TAG_OL);
		tempList.add(HTML_TAG_P);
		tempList.add(HTML_TAG_SPAN);
		tempList.add(HTML_TAG_U);
		tempList.add(HTML_TAG_UL);
		// Changing any of these lists means changing the static block below, since each public
		// list is a read-only view over a list built only there. "color" is among the HTML
		// attribute constants but is left out of ALLOWED_HTML_ATTRIBUTES.
		ALLOWED_HTML_TAGS = Collections.unmodifiableList(tempList);
		
		// Allowed CSS-Attributes
		ArrayList<String> tempList1 = new ArrayList<String>();
		tempList1.add(CSS_ATTRIBUTE_BACKGROUND);
		tempList1.add(CSS_ATTRIBUTE_BACKGROUND_COLOR);
		tempList1.add(CSS_ATTRIBUTE_COLOR);
		tempList1.add(CSS_ATTRIBUTE_FONT_SIZE);
		tempList1.add(CSS_ATTRIBUTE_FONT_WEIGHT);
		tempList1.add(CSS_ATTRIBUTE_MARGIN_LEFT);
		// Text decoration, font style and width are defined above but are not in this allowed
		// list, so they have no visual form in the label.
		tempList1.add(CSS_ATTRIBUTE_TEXT_ALIGN);

		ALLOWED_CSS_ATTRIBUTES = Collections.unmodifiableList(tempList1);
		

		// Allowed HTML-Attributes that can be generated during save-time
		ArrayList<String> tempList2 = new ArrayList<String>();
				tempList2.add(HTML_ATTRIBUTE_HREF);
				tempList2.add(HTML_ATTRIBUTE_STYLE);
				tempList2.add(HTML_ATTRIBUTE_IMG_WIDTH);
				tempList2.add(ZENVOLOR_ATTRIBUTE_IMG_CAPTION);
				tempList2.add(HTML_ATTRIBUTE_IMG_SRC);
				
				ALLOWED_HTML_ATTRIBUTES = Collections.unmodifiableList(tempList2);
				
		//	Empty HTML-Tags
		ArrayList<String> tempList3 = new ArrayList<String>();
		// Tags with no closing tag. Converting HTML to XML depends on this list to close them, so
		// a new void tag must be added here as well.
		tempList3.add(HTML_TAG_BR);
		tempList3.add(HTML_TAG_HR);
		tempList3.add(HTML_TAG_IMG);
		
		EMPTY_HTML_TAGS = Collections.unmodifiableList(tempList3);	
		
		ArrayList<String> tempList4 = new ArrayList<String>();
		// Each of these tags starts a new line in the text. p, ol, ul and blockquote are not in
		// the list.
		tempList4.add(HTML_TAG_BR);
		tempList4.add(HTML_TAG_DIV);
		tempList4.add(HTML_TAG_H1);
		tempList4.add(HTML_TAG_H2);
		tempList4.add(HTML_TAG_H3);
		tempList4.add(HTML_TAG_HR);
		tempList4.add(HTML_TAG_LI);
		
		HTML_BLOCKS = Collections.unmodifiableList(tempList4);	
	}
	
	/*
	 *  used in ALIGNMENT
	 */
	public enum Align {
		/**
		 * The constant names are lower case, so name() and valueOf() work with the lower-case
		 * text.
		 */
		left, center, right
	}
}
