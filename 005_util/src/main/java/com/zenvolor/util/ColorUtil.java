/*
 * Turns color strings into java.awt.Color values and derives lighter shades of colors.
 * getColorFromString accepts six- or three-digit hex, rgb() with integer or percent components, or
 * a keyword from PREDEFINED_COLORS, which initializeColorNameLookup fills once when the class
 * loads and which isSvgColorString also consults. The lightening methods convert to HSL with
 * rgbToHsl, replace only the lightness, and convert back with hslToRgb, which computes each
 * channel through hue2rgb. areSimilarColors compares two colors channel by channel in RGB.
 */
package com.zenvolor.util;

import com.zenvolor.util.formatting.StringUtil;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorUtil {
	
	/**
	 * Used only to warn about hex strings whose length is neither 7 nor 4.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ColorUtil.class);
	/**
	 * String.matches requires the whole input to fit this pattern, so surrounding whitespace or
	 * extra text sends a string on to the keyword lookup instead.
	 */
	private static final String REGEXP_SVG_RGB_COLOR = "rgb\\(\\s*\\d+%?\\s*,\\s*\\d+\\%?s*,\\s*\\d+%?\\s*\\)";

	/**
	 * Largest per-channel difference, on the 0 to 255 scale, at which areSimilarColors still
	 * treats two unequal colors as similar.
	 */
	private static final double MAX_COMPONENT_DELTA = 1.0;
	
	/**
	 * Keys are lowercase and are looked up exactly, so 'red' is found while 'Red' yields null.
	 */
	private static final Map<String, Color> PREDEFINED_COLORS = initializeColorNameLookup();
	
	/**
	 * Converts the given color from RGB to HSL.
	 */
	public static float[] rgbToHsl(Color rgb) {
		// Channels are scaled to 0..1, so hue comes out in degrees 0..360 and saturation and
		// lightness as fractions 0..1.
		float r = rgb.getRed() / 255f;
		float g = rgb.getGreen() / 255f;
		float b = rgb.getBlue() / 255f;

		float max = Math.max(Math.max(r, g), b);
		float min = Math.min(Math.min(r, g), b);
		
		// Lightness is the midpoint of the strongest and weakest channel, e.g. pure red (1, 0, 0)
		// gives (1 + 0) / 2 = 0.5.
		float l = (max + min) / 2;
		float s = 0;
		float h = 0;
		
		// Equal channels mean a gray with no hue; this branch also keeps d from being zero in the
		// divisions below.
		if (max == min) {
			h = s = 0; // achromatic
		} else {
			float d = max - min;
			// Saturation divides the channel spread by the largest spread this lightness allows:
			// for red, l = 0.5 takes the first form, 1 / (2 - 1 - 0) = 1.
			s = (l >= 0.5) ? d / (2 - max - min) : d / (max + min);
			// The hue sector is chosen by which channel is the maximum, each sector offset by 2
			// units (120 degrees); e.g. pure blue gives (0 - 0) / 1 + 4 = 4, times 60 = 240.
			if (NumberUtil.areNumbersSame(max, r)) {
				h = (g - b) / d;
			} else if (NumberUtil.areNumbersSame(max, g)) {
				h = (b - r) / d + 2;
			} else if (NumberUtil.areNumbersSame(max, b)) {
				h = (r - g) / d + 4;
			}
			h *= 60;
			// Only the red sector can give a negative value: for (255, 0, 128), (0 - 0.502) / 1 *
			// 60 is about -30.1, and adding 360 wraps it to about 329.9.
			if (h < 0) {
				h += 360;
			}
		}
        
		// The order is hue, saturation, lightness, the same layout hslToRgb reads.
		return new float[]{h,s,l};
	}
	
	/**
	 * Converts the given color from HSL to RGB.
	 */
	public static Color hslToRgb(float[] hsl) {
	    float r, g, b;

	    // achromatic
	    if (hsl[1] == 0) {
	    	b = hsl[2];
	    	g = hsl[2];
	    	r = hsl[2];
	    } else {
	      
	    	// q and p are the upper and lower channel levels for this lightness and saturation;
	    	// for l = 0.5 and s = 1, q = 0.5 + 1 - 0.5 = 1 and p = 2 * 0.5 - 1 = 0.
	    	float q = hsl[2] < 0.5 ? 
	    			hsl[2] * (1 + hsl[1]) 
	    			: 
	    			hsl[2] + hsl[1] - hsl[2] * hsl[1]; 
	    	float p = 2 * hsl[2] - q;
	    	// Hue is scaled to 0..1, and red and blue are sampled one third of the circle ahead of
	    	// and behind green.
	    	float h = hsl[0]/360;
	    	
	    	// For pure red (h = 0, p = 0, q = 1) this yields r = hue2rgb(0, 1, 1/3) = 1, g =
	    	// hue2rgb(0, 1, 0) = 0 and b = hue2rgb(0, 1, -1/3) = 0.
	    	r = hue2rgb(p, q, h + 1f/3f);
	    	g = hue2rgb(p, q, h);
	    	b = hue2rgb(p, q, h - 1f/3f);
	    }
	    // The float constructor of Color needs each channel in 0..1; for saturation and lightness
	    // in 0..1, p and q both lie in that range and hue2rgb only returns values between them.
	    return new Color(r,g,b);
	}

	/**
	 * Evaluates the channel curve at position t on the hue circle: rising linearly from p to q
	 * over the first sixth, staying at q up to one half, falling back to p by two thirds, and p
	 * for the rest.
	 */
	private static float hue2rgb(float p, float q, float t) {
	    // When h lies in 0..1 the offsets keep t within one third outside that range, so a single
	    // step of 1 brings it back, e.g. h - 1/3 for h = 0 becomes 2/3.
	    if(t < 0){
	    	t += 1;
	    } else if (t > 1){
	    	t -= 1;
	    }
	    
	    // Multiples of t are compared with 1 and 2 to test t < 1/6, t < 1/2 and t < 2/3 without
	    // dividing.
	    if(6 * t < 1){
	    	return p + (q - p) * 6 * t;
	    } else if(2 * t < 1){
	    	return q;
	    } else if(3 * t < 2){
	    	return p + (q - p) * (2f/3f - t) * 6;
	    }
	    
	    return p;
	}
	
	/**
	 * 
	 * Accepted color strings:
	 * - #8bed4c (full length)
	 * 	 or #f00 (short hex notation)
	 * - "silver", "purple", ...
	 * - rgb(88, 88, 88) // integers
	 * - rgb(35%, 100%, 7%) // percentage
	 * 
	 * For string with invalid contents, null is returned.
	 * 
	 * @throws NumberFormatException
	 */
	public static Color getColorFromString(String colorString) throws NumberFormatException{
		// Input rejected by StringUtil.isNullOrEmpty yields null before any parsing.
		if(StringUtil.isNullOrEmpty(colorString)){
			return null;
		}
		if(colorString.startsWith("#")){
			
			// Seven characters are # plus two hex digits per channel; Color.decode throws
			// NumberFormatException for other characters, which this method passes on to the
			// caller.
			if(colorString.length()==7){
				return Color.decode(colorString);
			} else if (colorString.length()==4){
				return getColorFromShortenedHex(colorString); // #f00
			} else {
				// error
				LOGGER.warn("Could not parse color from string: invalid length for hex color '" + colorString + "'");
				// Any other length after # ends here, including a bare '#' or eight digits
				// carrying alpha.
				return null;
			}
		} else if (colorString.matches(REGEXP_SVG_RGB_COLOR)){
			
			// Splitting 'rgb(88, 88, 88)' on parentheses and commas gives 'rgb', '88', ' 88', '
			// 88'; String.split drops the empty piece after ')', so the loop below visits only the
			// three components.
			String[] parts = colorString.split("\\(|\\)|,");
			int[] rgb = new int[3];
			
			// parts[0] is "rgb", parts[1..3] are the components
			for(int i = 1; i < parts.length; i++){
				// convert "35%" to 89 or rather "200" to 200
				String numString = parts[i].trim();
				int num;
				if(numString.endsWith("%")){
					// Integer arithmetic truncates the scaled percentage: 35% gives 35 * 255 / 100
					// = 8925 / 100 = 89, and 100% gives 255.
					num = Integer.parseInt(numString.substring(0, numString.length() - 1));
					// normalize, as input values are in range of [0, 100]
					num = num * 255 / 100;
				} else {
					num = Integer.parseInt(numString);
				}
				// Component i of the split lands at index i - 1, since parts[0] holds 'rgb'.
				rgb[i - 1] = num;
			}
			// Components outside 0..255, such as rgb(300, 0, 0) or 200% (scaled to 510), make the
			// Color constructor throw IllegalArgumentException.
			return new Color(rgb[0], rgb[1], rgb[2]);
		} else {
			// color keyword
			// color could not be matched? -> null
			return PREDEFINED_COLORS.get(colorString);
		}
	}
	
	/**
	 * Method expects string in hex notation (e.g. #f00).
	 * If contained characters are not valid, an exception is thrown.
	 */
	private static Color getColorFromShortenedHex(String colorString){
		// Wrong lengths fail here with IllegalArgumentException, while non-hex characters fail
		// later as NumberFormatException from Color.decode.
		if(colorString.length() != 4){
			throw new IllegalArgumentException("Expected color string of length 4, but got '" + colorString + "'");
		}
		char[] hexChars = new char[7];
		// duplicate elements: e.g. #f0a -> #ff00aa
		hexChars[0] = colorString.charAt(0);
		hexChars[1] = colorString.charAt(1);
		hexChars[2] = colorString.charAt(1);
		hexChars[3] = colorString.charAt(2);
		hexChars[4] = colorString.charAt(2);
		hexChars[5] = colorString.charAt(3);
		hexChars[6] = colorString.charAt(3);
		
		String fullColor = String.valueOf(hexChars);
		return Color.decode(fullColor); // throws NumberFormatException
	}
	
	
	/**
	 * Color.getRGB packs alpha above red, green and blue; for an opaque color the hex string has
	 * eight digits, e.g. red gives ffff0000, and substring(2) drops the alpha pair to leave
	 * #ff0000.
	 */
	public static String getHexStringFromColor(Color color){
		return "#" + Integer.toHexString(color.getRGB()).substring(2);
	} 
	
	/**
	 * Only the exact values 1 and 0 of lightness are checked: 1 returns the color unchanged and 0
	 * returns white; for any other value the new lightness is derived from the color's own
	 * lightness alone.
	 */
	public static Color adjustLightness(Color color, Float lightness){
		
		if(color == null) {
			return null;
		}
		
		if(lightness.compareTo(1F) == 0){
			// same-value
			return color;
		} else if (lightness.compareTo(0F) == 0){
			return Color.WHITE;
		}			
		
		// convert to HSL
		float[] hsl = rgbToHsl(color);
		
		// lighten up; keep the old lightness if the result exceeds 1
		float old = hsl[2];
		// The tangent argument runs from 1.8 to 4.2, between two poles, so the curve rises
		// steadily: old lightness 0 maps to about 0.157, and 0.5 maps to 0.8 + 0.15 * tan(3.0),
		// about 0.779.
		hsl[2] = (float) (0.15*Math.tan(2.4*hsl[2] + 1.8) + 0.8);
		
		// Above an old lightness of about 0.945 the curve passes 1 (at 1 it gives about 1.067), so
		// those colors keep their lightness instead of leaving the HSL range.
		if(hsl[2] > 1){
			hsl[2] = old;
		}
		
		// convert to RGB
		return hslToRgb(hsl);	
	}
	
	/**
	 * 
	 * Returns a lighter version of the given color, i.e. 90% lighter than the given color.
	 * If the color is to dark to get significantly lighter, it's made whiter.
	 * 
	 * @param color
	 * @return
	 */
	public static Color getLighterColor(Color color){
		
		if(color == null){
			return null;
		}
		// The new lightness is 1.9 times the old, plus (2 - l) * 0.2 when l is at most 0.2, capped
		// at 1: l = 0.4 gives 0.76, l = 0.1 gives 0.19 + 0.38 = 0.57, black gives 0.4, and any l
		// of about 0.527 or more reaches 1, which hslToRgb turns into white.
		float[] hsl = rgbToHsl(color);
		// get 90% lighter
		hsl[2] = (float) Math.min(hsl[2] + 0.9 * hsl[2] + (hsl[2] <= 0.2 ? (2 - hsl[2]) * 0.2 : 0), 1);

		return hslToRgb(hsl);
	}
	
	public static boolean isSvgColorString(String string){
		// Hex and rgb forms are checked by prefix only, so a string accepted here, such as '#12',
		// may still make getColorFromString return null or throw; keywords must match a key
		// exactly.
		return string.startsWith("#") || string.startsWith("rgb(") || PREDEFINED_COLORS.containsKey(string);
	}
	
	/**
	 * 
	 * Checks the given Colors for same-value and if they are not same then on
	 * basis of 
	 * 
	 * 1./ all RGB components are within MAX_COMPONENT_DELTA of each other.
	 * 
	 */
	public static boolean areSimilarColors(Color color1, Color color2){
		// equals=r/g/b-components equal (on (A)RGB basis)
		if (color1 == null || color2 == null){
			// A null on either side counts as not similar, even when both are null.
			return false;
		} else if(color1.equals(color2)){
			// Color.equals compares the packed ARGB value, so equal channels with different alpha
			// fall through to the channel test below.
			return true;
		}
		
		// Only red, green and blue are read here, so alpha plays no part; whether a difference of
		// exactly 1, such as 100 against 101, passes depends on the boundary rule of
		// NumberUtil.areNumbersWithinDelta.
		if(NumberUtil.areNumbersWithinDelta(color1.getRed(), color2.getRed(), MAX_COMPONENT_DELTA) && 
				NumberUtil.areNumbersWithinDelta(color1.getGreen(), color2.getGreen(), MAX_COMPONENT_DELTA) &&
					NumberUtil.areNumbersWithinDelta(color1.getBlue(), color2.getBlue(), MAX_COMPONENT_DELTA)){
			return true;
		}
		
		return false;
	}

	/**
	 * Runs once, while the class initializes PREDEFINED_COLORS; no code in this class changes the
	 * map afterwards.
	 */
	private static Map<String, Color> initializeColorNameLookup() {
		Map<String, Color> colorMap = new HashMap<>();

		colorMap.put("aliceblue", Color.decode("#f0f8ff"));
		colorMap.put("antiquewhite", Color.decode("#faebd7"));
		colorMap.put("aqua", Color.decode("#00ffff"));
		colorMap.put("aquamarine", Color.decode("#7fffd4"));
		colorMap.put("azure", Color.decode("#f0ffff"));
		colorMap.put("beige", Color.decode("#f5f5dc"));
		colorMap.put("bisque", Color.decode("#ffe4c4"));
		colorMap.put("black", Color.decode("#000000"));
		// German names map to the same values as their English neighbours, so either spelling
		// resolves to one color.
		colorMap.put("schwarz", Color.decode("#000000"));
		colorMap.put("blanchedalmond", Color.decode("#ffebcd"));
		colorMap.put("blue", Color.decode("#0000ff"));
		colorMap.put("blau", Color.decode("#0000ff"));
		colorMap.put("blueviolet", Color.decode("#8a2be2"));
		colorMap.put("blauviolet", Color.decode("#8a2be2"));
		colorMap.put("brown", Color.decode("#a52a2a"));
		colorMap.put("braun", Color.decode("#a52a2a"));
		colorMap.put("burlywood", Color.decode("#deb887"));
		colorMap.put("cadetblue", Color.decode("#5f9ea0"));
		colorMap.put("chartreuse", Color.decode("#7fff00"));
		colorMap.put("chocolate", Color.decode("#d2691e"));
		colorMap.put("schokolade", Color.decode("#d2691e"));
		colorMap.put("coral", Color.decode("#ff7f50"));
		colorMap.put("cornflowerblue", Color.decode("#6495ed"));
		colorMap.put("cornsilk", Color.decode("#fff8dc"));
		colorMap.put("crimson", Color.decode("#dc143c"));
		// Different keys may share a value, as cyan does with aqua and magenta with fuchsia.
		colorMap.put("cyan", Color.decode("#00ffff"));
		colorMap.put("darkblue", Color.decode("#00008b"));
		colorMap.put("dunkelblau", Color.decode("#00008b"));
		colorMap.put("darkcyan", Color.decode("#008b8b"));
		colorMap.put("darkgoldenrod", Color.decode("#b8860b"));
		colorMap.put("darkgray", Color.decode("#a9a9a9"));
		colorMap.put("dunkelgrau", Color.decode("#a9a9a9"));
		colorMap.put("darkgreen", Color.decode("#006400"));
		colorMap.put("dunkelgrün", Color.decode("#006400"));
		colorMap.put("darkkhaki", Color.decode("#bdb76b"));
		colorMap.put("darkmagenta", Color.decode("#8b008b"));
		colorMap.put("darkolivegreen", Color.decode("#556b2f"));
		colorMap.put("dunkelolivegrün", Color.decode("#556b2f"));
		colorMap.put("darkorange", Color.decode("#ff8c00"));
		colorMap.put("dunkelorange", Color.decode("#ff8c00"));
		colorMap.put("darkorchid", Color.decode("#9932cc"));
		colorMap.put("darkred", Color.decode("#8b0000"));
		colorMap.put("dunkelrot", Color.decode("#8b0000"));
		colorMap.put("darksalmon", Color.decode("#e9967a"));
		colorMap.put("darkseagreen", Color.decode("#8fbc8f"));
		colorMap.put("darkslateblue", Color.decode("#483d8b"));
		colorMap.put("darkslategray", Color.decode("#2f4f4f"));
		colorMap.put("darkturquoise", Color.decode("#00ced1"));
		colorMap.put("darkviolet", Color.decode("#9400d3"));
		colorMap.put("deeppink", Color.decode("#ff1493"));
		colorMap.put("deepskyblue", Color.decode("#00bfff"));
		colorMap.put("dimgray", Color.decode("#696969"));
		colorMap.put("dodgerblue", Color.decode("#1e90ff"));
		colorMap.put("feldspar", Color.decode("#d19275"));
		colorMap.put("firebrick", Color.decode("#b22222"));
		colorMap.put("floralwhite", Color.decode("#fffaf0"));
		colorMap.put("forestgreen", Color.decode("#228b22"));
		colorMap.put("fuchsia", Color.decode("#ff00ff"));
		colorMap.put("gainsboro", Color.decode("#dcdcdc"));
		colorMap.put("ghostwhite", Color.decode("#f8f8ff"));
		colorMap.put("gold", Color.decode("#ffd700"));
		colorMap.put("goldenrod", Color.decode("#daa520"));
		colorMap.put("goldrot", Color.decode("#daa520"));
		colorMap.put("gray", Color.decode("#808080"));
		colorMap.put("grau", Color.decode("#808080"));
		colorMap.put("green", Color.decode("#008000"));
		colorMap.put("grün", Color.decode("#008000"));
		colorMap.put("greenyellow", Color.decode("#adff2f"));
		colorMap.put("grüngelb", Color.decode("#adff2f"));
		colorMap.put("honeydew", Color.decode("#f0fff0"));
		colorMap.put("hotpink", Color.decode("#ff69b4"));
		colorMap.put("indianred", Color.decode("#cd5c5c"));
		colorMap.put("indigo", Color.decode("#4b0082"));
		colorMap.put("ivory", Color.decode("#fffff0"));
		colorMap.put("khaki", Color.decode("#f0e68c"));
		colorMap.put("lavender", Color.decode("#e6e6fa"));
		colorMap.put("lavenderblush", Color.decode("#fff0f5"));
		colorMap.put("lawngreen", Color.decode("#7cfc00"));
		colorMap.put("lemonchiffon", Color.decode("#fffacd"));
		colorMap.put("lightblue", Color.decode("#add8e6"));
		colorMap.put("leichtblau", Color.decode("#add8e6"));
		colorMap.put("lightcoral", Color.decode("#f08080"));
		colorMap.put("lightcyan", Color.decode("#e0ffff"));
		colorMap.put("lightgoldenrodyellow", Color.decode("#fafad2"));
		colorMap.put("lightgrey", Color.decode("#d3d3d3"));
		colorMap.put("leichtgrau", Color.decode("#d3d3d3"));
		colorMap.put("lightgreen", Color.decode("#90ee90"));
		colorMap.put("leichtgrün", Color.decode("#90ee90"));
		colorMap.put("lightpink", Color.decode("#ffb6c1"));
		colorMap.put("lightsalmon", Color.decode("#ffa07a"));
		colorMap.put("lightseagreen", Color.decode("#20b2aa"));
		colorMap.put("lightskyblue", Color.decode("#87cefa"));
		colorMap.put("lightslateblue", Color.decode("#8470ff"));
		colorMap.put("lightslategray", Color.decode("#778899"));
		colorMap.put("lightsteelblue", Color.decode("#b0c4de"));
		colorMap.put("lightyellow", Color.decode("#ffffe0"));
		colorMap.put("leichtgelb", Color.decode("#ffffe0"));
		colorMap.put("lime", Color.decode("#00ff00"));
		colorMap.put("limone", Color.decode("#00ff00"));
		colorMap.put("limegreen", Color.decode("#32cd32"));
		colorMap.put("limonengrün", Color.decode("#32cd32"));
		colorMap.put("linen", Color.decode("#faf0e6"));
		colorMap.put("magenta", Color.decode("#ff00ff"));
		colorMap.put("maroon", Color.decode("#800000"));
		colorMap.put("mediumaquamarine", Color.decode("#66cdaa"));
		colorMap.put("mediumblue", Color.decode("#0000cd"));
		colorMap.put("mittelblau", Color.decode("#0000cd"));
		colorMap.put("mediumorchid", Color.decode("#ba55d3"));
		colorMap.put("mediumpurple", Color.decode("#9370d8"));
		colorMap.put("mediumseagreen", Color.decode("#3cb371"));
		colorMap.put("mediumslateblue", Color.decode("#7b68ee"));
		colorMap.put("mediumspringgreen", Color.decode("#00fa9a"));
		colorMap.put("mediumturquoise", Color.decode("#48d1cc"));
		colorMap.put("mediumvioletred", Color.decode("#c71585"));
		colorMap.put("midnightblue", Color.decode("#191970"));
		colorMap.put("mintcream", Color.decode("#f5fffa"));
		colorMap.put("mistyrose", Color.decode("#ffe4e1"));
		colorMap.put("moccasin", Color.decode("#ffe4b5"));
		colorMap.put("navajowhite", Color.decode("#ffdead"));
		colorMap.put("navy", Color.decode("#000080"));
		colorMap.put("oldlace", Color.decode("#fdf5e6"));
		colorMap.put("olive", Color.decode("#808000"));
		colorMap.put("olivedrab", Color.decode("#6b8e23"));
		colorMap.put("orange", Color.decode("#ffa500"));
		colorMap.put("orangered", Color.decode("#ff4500"));
		colorMap.put("orangerot", Color.decode("#ff4500"));
		colorMap.put("orchid", Color.decode("#da70d6"));
		colorMap.put("palegoldenrod", Color.decode("#eee8aa"));
		colorMap.put("palegreen", Color.decode("#98fb98"));
		colorMap.put("paleturquoise", Color.decode("#afeeee"));
		colorMap.put("palevioletred", Color.decode("#d87093"));
		colorMap.put("papayawhip", Color.decode("#ffefd5"));
		colorMap.put("peachpuff", Color.decode("#ffdab9"));
		colorMap.put("peru", Color.decode("#cd853f"));
		colorMap.put("pink", Color.decode("#ffc0cb"));
		colorMap.put("plum", Color.decode("#dda0dd"));
		colorMap.put("powderblue", Color.decode("#b0e0e6"));
		colorMap.put("purple", Color.decode("#800080"));
		colorMap.put("red", Color.decode("#ff0000"));
		colorMap.put("rot", Color.decode("#ff0000"));
		colorMap.put("rosybrown", Color.decode("#bc8f8f"));
		colorMap.put("royalblue", Color.decode("#4169e1"));
		colorMap.put("saddlebrown", Color.decode("#8b4513"));
		colorMap.put("salmon", Color.decode("#fa8072"));
		colorMap.put("sandybrown", Color.decode("#f4a460"));
		colorMap.put("seagreen", Color.decode("#2e8b57"));
		colorMap.put("seashell", Color.decode("#fff5ee"));
		colorMap.put("sienna", Color.decode("#a0522d"));
		colorMap.put("silver", Color.decode("#c0c0c0"));
		colorMap.put("silber", Color.decode("#c0c0c0"));
		colorMap.put("skyblue", Color.decode("#87ceeb"));
		colorMap.put("himmelblau", Color.decode("#87ceeb"));
		colorMap.put("slateblue", Color.decode("#6a5acd"));
		colorMap.put("slategray", Color.decode("#708090"));
		colorMap.put("snow", Color.decode("#fffafa"));
		colorMap.put("schnee", Color.decode("#fffafa"));
		colorMap.put("springgreen", Color.decode("#00ff7f"));
		colorMap.put("steelblue", Color.decode("#4682b4"));
		colorMap.put("tan", Color.decode("#d2b48c"));
		colorMap.put("teal", Color.decode("#008080"));
		colorMap.put("thistle", Color.decode("#d8bfd8"));
		colorMap.put("tomato", Color.decode("#ff6347"));
		colorMap.put("tomate", Color.decode("#ff6347"));
		colorMap.put("turquoise", Color.decode("#40e0d0"));
		colorMap.put("violet", Color.decode("#ee82ee"));
		colorMap.put("violetred", Color.decode("#d02090"));
		colorMap.put("wheat", Color.decode("#f5deb3"));
		colorMap.put("white", Color.decode("#ffffff"));
		colorMap.put("weiß", Color.decode("#ffffff"));
		colorMap.put("whitesmoke", Color.decode("#f5f5f5"));
		colorMap.put("yellow", Color.decode("#ffff00"));
		colorMap.put("gelb", Color.decode("#ffff00"));
		colorMap.put("yellowgreen", Color.decode("#9acd32"));
		colorMap.put("gelbgrün", Color.decode("#9acd32"));
		
		// custom color names
		colorMap.put("taskgelb", Color.decode("#FFFFCC"));
		colorMap.put("zenvolor", Color.decode("#af356f"));

		return colorMap;
	}
}
