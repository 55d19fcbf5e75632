/*
 * A SAX handler that turns SVG drawing elements into the editor's shape items, collected in
 * document order. startElement picks a parse method by local name, but only for elements in the
 * SVG namespace, so the parser must be namespace-aware. Each parse method reads attributes,
 * converts them to ints and colors, and appends one item to result. Between the start and end of a
 * text element, textElement is set and characters appends content to the Text item just added.
 * After parsing, getResult hands back the list; it is never cleared, so reusing one handler adds
 * each document's items to the earlier ones.
 */
package cx.ath.kgslab.svgeditor.parser;

import cx.ath.kgslab.svgeditor.items.Circle;
import cx.ath.kgslab.svgeditor.items.Ellipse;
import cx.ath.kgslab.svgeditor.items.Line;
import cx.ath.kgslab.svgeditor.items.Rect;
import cx.ath.kgslab.svgeditor.items.Stroke;
import cx.ath.kgslab.svgeditor.items.Text;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SVGParser extends DefaultHandler{

	public static final String SVG_NS = "http://www.w3.org/2000/svg";
	/**
	 * Items in the order their elements start; characters relies on the newest Text being last.
	 */
	List result = new ArrayList();
	/**
	 * True only between a text start tag and its end tag.
	 */
	boolean textElement = false;
	
    /**
     * Elements of any other name or namespace are skipped. A NumberFormatException is rethrown as
     * a SAXException, so one bad number aborts the whole parse.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    	if(SVG_NS.equals(uri)){
    		if("text".equals(localName)){
    			try{
    				parseText(attributes);
    				// Set only after parseText has added the Text item that characters will
    				// extend.
    				textElement = true;
    			}catch(NumberFormatException e){
    				throw new SAXException("NumberFormatException in Text", e);
    			}
    		}else if("line".equals(localName)){
    			try{
    				parseLine(attributes); 
    			}catch(NumberFormatException e){
    				throw new SAXException("NumberFormatException in Line", e);
    			}
    		}else if("polyline".equals(localName)){
    			try{
    				parseStroke(attributes); 
    			}catch(NumberFormatException e){
    				throw new SAXException("NumberFormatException in Line", e);
    			}
    		}else if("rect".equals(localName)){
    			try{
    				parseRect(attributes); 
    			}catch(NumberFormatException e){
    				throw new SAXException("NumberFormatException in Rect", e);
    			}
    		}else if("circle".equals(localName)){
    			try{
    				parseCircle(attributes); 
    			}catch(NumberFormatException e){
    				throw new SAXException("NumberFormatException in Circle", e);
    			}
    		}else if("ellipse".equals(localName)){
    			try{
    				parseEllipse(attributes); 
    			}catch(NumberFormatException e){
    				throw new SAXException("NumberFormatException in Ellipse", e);
    			}
    		}
    	}
    }
    
	/**
	 * The points list is split on spaces and commas, so "10,20 30,40" gives the start point
	 * (10,20) and a single addPath(30,40).
	 */
	private void parseStroke(Attributes attributes) {
		
		String points = attributes.getValue("", "points");
    	String stroke = attributes.getValue("", "stroke");
    	String stroke_width = attributes.getValue("", "stroke-width");
		
    	Stroke line = new Stroke();
    	StringTokenizer tokens = new StringTokenizer(points, " ,");
    	
    	String x = tokens.nextToken();
    	String y = tokens.nextToken();
    	line.setX(Integer.parseInt(x));
    	line.setY(Integer.parseInt(y));

    	// Tokens are read in pairs, so each later x is matched with the next token as its y.
    	while(tokens.hasMoreTokens()){
        	x = tokens.nextToken();
        	y = tokens.nextToken();
        	line.addPath(Integer.parseInt(x), Integer.parseInt(y));
    	}

    	line.setColor(stringToColor(stroke));
    	line.setLineWidth(Integer.parseInt(stroke_width));
    	
    	result.add(line);
	}

	/**
	 * Missing stroke and fill attributes leave the item's own values, while "none" sets them to
	 * null.
	 */
	private void parseEllipse(Attributes attributes) {
    	String cx = attributes.getValue("", "cx");
    	String cy = attributes.getValue("", "cy");
    	String rx = attributes.getValue("", "rx");
    	String ry = attributes.getValue("", "ry");
    	String fill = attributes.getValue("", "fill");
    	String stroke = attributes.getValue("", "stroke");
    	String stroke_width = attributes.getValue("", "stroke-width");
    	
    	Ellipse ellipse  = new Ellipse();
    	ellipse.setX(Integer.parseInt(cx));
    	ellipse.setY(Integer.parseInt(cy));
    	ellipse.setRx(Integer.parseInt(rx));
    	ellipse.setRy(Integer.parseInt(ry));

    	if(stroke != null){
        	ellipse.setColor(stringToColor(stroke));
    	}
    	// stroke-width is required here and in every shape, because Integer.parseInt(null) throws
    	// NumberFormatException.
    	ellipse.setLineWidth(Integer.parseInt(stroke_width));
    	
    	if(fill != null){
    		ellipse.setFill(stringToColor(fill));
    	}
    	
    	result.add(ellipse);
	}

	/**
	 * Works like parseEllipse, with a single radius r.
	 */
	private void parseCircle(Attributes attributes) {
    	String cx = attributes.getValue("", "cx");
    	String cy = attributes.getValue("", "cy");
    	String r = attributes.getValue("", "r");
    	String fill = attributes.getValue("", "fill");
    	String stroke = attributes.getValue("", "stroke");
    	String stroke_width = attributes.getValue("", "stroke-width");
    	
    	Circle circle  = new Circle();
    	circle.setX(Integer.parseInt(cx));
    	circle.setY(Integer.parseInt(cy));
    	circle.setR(Integer.parseInt(r));

    	if(stroke != null){
        	circle.setColor(stringToColor(stroke));
    	}
    	circle.setLineWidth(Integer.parseInt(stroke_width));
    	
    	if(fill != null){
    		circle.setFill(stringToColor(fill));
    	}
    	
    	result.add(circle);
	}

	/**
	 * Reads x and y as the corner, plus width and height; stroke and fill are optional as in
	 * parseEllipse.
	 */
	private void parseRect(Attributes attributes) {
		String x = attributes.getValue("", "x");
		String y = attributes.getValue("", "y");
		String width = attributes.getValue("", "width");
		String height = attributes.getValue("", "height");
		String fill = attributes.getValue("", "fill");
		String stroke = attributes.getValue("", "stroke");
		String stroke_width = attributes.getValue("", "stroke-width");
		
		Rect rect = new Rect();
		rect.setX(Integer.parseInt(x));
		rect.setY(Integer.parseInt(y));
		rect.setWidth(Integer.parseInt(width));
		rect.setHeight(Integer.parseInt(height));
		if(stroke != null){
			rect.setColor(stringToColor(stroke));
		}
		rect.setLineWidth(Integer.parseInt(stroke_width));
		
		if(fill != null){
			rect.setFill(stringToColor(fill));
		}
		
		result.add(rect);
	}

	/**
	 * Unlike the closed shapes, stroke is passed to stringToColor without a null check.
	 */
	private void parseLine(Attributes attributes) {
		String x1 = attributes.getValue("", "x1");
    	String y1 = attributes.getValue("", "y1");
    	String x2 = attributes.getValue("", "x2");
    	String y2 = attributes.getValue("", "y2");
    	String stroke = attributes.getValue("", "stroke");
    	String stroke_width = attributes.getValue("", "stroke-width");
    	
    	Line line = new Line();
    	line.setX(Integer.parseInt(x1));
    	line.setY(Integer.parseInt(y1));
    	// Line keeps its end point relative to the start, as it writes it back out.
    	line.setX2(Integer.parseInt(x2) - line.getX());
    	// For x1=10, y1=5, x2=50, y2=5 this stores X2=40 and Y2=0.
    	line.setY2(Integer.parseInt(y2) - line.getY());
    	line.setColor(stringToColor(stroke));
    	line.setLineWidth(Integer.parseInt(stroke_width));
    	
    	result.add(line);
	}

	/**
	 * Only position, color, font and size are read here; the string itself arrives later through
	 * characters.
	 */
	private void parseText(Attributes attributes) {
		String x = attributes.getValue("", "x");
		String y = attributes.getValue("", "y");
		String stroke = attributes.getValue("", "stroke");
		// Drawings saved before the attribute was named font-family carry it as "font-famiry".
		String font_family = attributes.getValue("", "font-family");
		if (font_family == null) {
			font_family = attributes.getValue("", "font-famiry");
		}
		String font_size = attributes.getValue("", "font-size");
		
		Text text = new Text();
		text.setX(Integer.parseInt(x));
		text.setY(Integer.parseInt(y));
		text.setColor(stringToColor(stroke));
		text.setFontFamily(font_family);
		// "12pt" sets size 12, while a size in any other unit leaves the Text's own value.
		if(font_size.endsWith("pt")){
			text.setFontSize(Integer.parseInt(font_size.substring(0, font_size.length()-2)));
		}
		result.add(text);
	}

	// Parses a "#rrggbb" color; "none" yields null.
	private Color stringToColor(String stroke) throws NumberFormatException{
		// Compared ignoring case, so "None" also returns null.
		if("none".equalsIgnoreCase(stroke)){
			return null;
		}
		// Characters 1 to 6 after the leading '#' are read as hex pairs, so "#ff8000" gives red
		// 255, green 128, blue 0.
		return new Color(
				Integer.parseInt(stroke.substring(1,3), 16),
				Integer.parseInt(stroke.substring(3,5), 16),
				Integer.parseInt(stroke.substring(5,7), 16));
	}
	
	/**
	 * Returns the handler's own list, so later parses also change what the caller holds.
	 */
	public List getResult() {
		return result;
	}
	
	/**
	 * SAX may split one run of text into several calls, so each chunk is appended to the current
	 * text rather than replacing it.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(textElement){
			Text text = (Text) result.get(result.size()-1);
			text.setText(text.getText()+new String(ch, start, length));
		}
	}

	/**
	 * Clearing the flag stops whitespace after the text element from being added to its string.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
    	if(SVG_NS.equals(uri)){
    		if("text".equals(localName)){
    			textElement = false;
    		}
    	}
	}
}
