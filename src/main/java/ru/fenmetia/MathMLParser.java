/*
 * Converts a MathML string into a one-line plain-text formula. MathMLToString cleans the markup,
 * parses it into a DOM and hands the first math element to parseNode, which walks the tree
 * recursively and writes ^ for msup, _ for msub, / for mfrac, ")^(1/" for mroot, " root of(" for
 * msqrt and (base_lower)^upper for munderover, adding parentheses around arguments that need them.
 * A composite element is rendered in one of two ways: inline by its parent's switch, which pulls
 * out its element children directly, or by a recursive call on the element itself, whose child
 * loop writes the operator between arguments through a small state counter. All methods are static
 * and keep no state between calls.
 */
package ru.fenmetia;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MathMLParser {

	private final static String TAG = "MathMLParser";
	
	/**
	 * Returns "" when the XML cannot be parsed or holds no <math> element. The first <math>
	 * element is the root of the conversion.
	 */
	public static String MathMLToString(String mathml){
		String result;
		try{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not expand entity references from the input document.
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder;
			
			dBuilder = dbFactory.newDocumentBuilder();
			
			// Line breaks and tabs are removed before parsing because text nodes are later copied
			// with only spaces stripped, so they would otherwise end up inside the formula.
			mathml = mathml.replace("\n", "");
			mathml = mathml.replace("\r","");
			mathml = mathml.replace("\t","");
			// mstyle tags, with any attributes in the opening tag, are cut out so their children
			// sit directly under the enclosing element and count as its arguments.
			mathml = mathml.replaceAll("<mstyle[^>]*>","");
			mathml = mathml.replaceAll("</mstyle>","");
			
			// Java's UTF-16 charset writes a byte-order mark ahead of the text, letting the parser
			// detect the encoding from the bytes; an unsupported-encoding error is an IOException
			// and lands in the catch below.
			InputStream st = new ByteArrayInputStream(mathml.getBytes("UTF-16"));
	    	
			Document doc = dBuilder.parse(st);
			// normalize merges adjacent text nodes, so each token's text reaches parseNode in one
			// piece.
			doc.getDocumentElement().normalize();
		 
	        //Parse root node;
	        Node root = doc.getElementsByTagName("math").item(0);
	        // The math element is passed without bracketsRequired, so the top level never gets an
	        // outer pair of parentheses.
	        result = (root == null) ? "" : parseNode(root, false);

	        // The substitution runs once on the finished text, after all nodes are joined.
	        result = replaceBadUnicodeSymbols(result);
	        
		} catch (ParserConfigurationException e) {
			// mathml must be non-null: the replace calls above throw NullPointerException, which
			// none of these catches handle.
			Log.d(TAG, "Parser fail:" + e.getMessage());
			result = "";
		} catch (SAXException e) {
			Log.d(TAG, "Parser fail:" + e.getMessage());
			result = "";
		} catch (IOException e) {
			Log.d(TAG, "Parser fail:" + e.getMessage());
			result = "";
		}
		return result;
	}
	
	/**
	 * Element names the switch in parseNode distinguishes; getTagName maps every other name to MI.
	 */
	enum TagName {
		  MI, MN, MO, MSUP, MSUB, MROW, MSQRT, MROOT, MFRAC, MUNDEROVER
	}
	
	/**
	 * Matches exact lowercase names. Unknown elements such as mtext or mspace fall back to MI, so
	 * they are rendered like a token: their content is parsed recursively without brackets and
	 * appended flat.
	 */
	private static TagName getTagName(String stringTag){
		return 	(stringTag.equals("mi")) ? TagName.MI:
				(stringTag.equals("mn")) ? TagName.MN:
				(stringTag.equals("mo")) ? TagName.MO:
				(stringTag.equals("msup")) ? TagName.MSUP:
				(stringTag.equals("msub")) ? TagName.MSUB:
				(stringTag.equals("mrow")) ? TagName.MROW:
				(stringTag.equals("msqrt")) ? TagName.MSQRT:
				(stringTag.equals("mroot")) ? TagName.MROOT:
				(stringTag.equals("mfrac")) ? TagName.MFRAC: 
				(stringTag.equals("munderover")) ? TagName.MUNDEROVER : TagName.MI;
	}
	
	/**
	 * Renders node and its subtree as text. bracketsRequired asks for the result to be grouped:
	 * composite nodes in the list below get one outer pair, while inside other nodes each leaf or
	 * inline structure longer than one character is wrapped on its own.
	 */
	private static String parseNode(Node node, Boolean bracketsRequired){
		StringBuilder result = new StringBuilder();
		
		String nodeName = node.getNodeName();
		int currentArgNumber = 0; //Номер текущего элемента.
		final int currentArgState_Start = 0x00; //Когда никакие тэги логики не встретились, просто обрабатываем дочерние ноды.
		final int currentArgState_OperatorInserted = 0x01; //Добавлено действие (^, _, /, root, etc).
		int currentArgState = currentArgState_Start;
		
		Boolean breakSubExpression = true;
		
		Boolean bracketsProcessed = false; //Если уже обработали необходимость скобок (опредленна необходимость с одной стороны), то исключаем генерацию скобок на нижнем хуровне. 

		// The matching ")" is appended after the loop.
		if (bracketsRequired && (nodeName.equals("mrow") || nodeName.equals("msub") || nodeName.equals("msup") || nodeName.equals("munderover") || nodeName.equals("mfrac"))) { 
			result.append("(");
			bracketsProcessed = true;
		}
		
		// msqrt is not in the list above, so its pair comes from here and bracketsProcessed stays
		// false; with bracketsRequired each multi-character leaf inside is also wrapped, e.g.
		// msqrt of mn 10 as an exponent gives " root of((10))".
		if (nodeName.equals("msqrt")){
			result.append(" root of(");	
		}

		// The child loop closes this pair with ")^(1/" after the base, and the final ")" closes
		// the index, e.g. mroot of x and 3 gives "(x)^(1/3)".
		if (nodeName.equals("mroot")){
			result.append("(");
			bracketsProcessed = true;
		}
		
		// A second pair besides the one from bracketsRequired; the loop closes it with ")^" after
		// the lower limit, giving "((base_lower)^upper)" when brackets were asked for.
		if (nodeName.equals("munderover")){
			bracketsProcessed = true;
			result.append("(");
		}
		
		// getChildNodes includes text nodes; only elements advance currentArgNumber, but the
		// operator checks after the switch run after every child.
		NodeList tokens = node.getChildNodes();
		
	    for (int i = 0; i < tokens.getLength(); i++) {
	    	/*
	    	- math
	    	-- mrow
	    	--- mn
	    	--- mo
	    	-- mrow
	    	--- mn
	    	--- msup
	    	---- mn
	    	---- mn
	    	 
	    	 * */
	    	Node token = tokens.item(i);
	    	
	    	// Node types other than text and element, such as comments, match no case and add
	    	// nothing.
	    	switch(token.getNodeType()){
	    	case Node.TEXT_NODE:
	    		// Text directly under math is dropped; anywhere else it is copied with spaces
	    		// removed.
	    		if (!nodeName.equals("math")){
		    		String v = token.getNodeValue();
		    		v = v.replace(" ", "");
		    		
		    		// Multi-character text is wrapped when brackets were asked for and no outer
		    		// pair was opened: "10" becomes "(10)", while "x" stays "x".
		    		if (bracketsRequired && !bracketsProcessed && v.length() > 1)
		    			result.append("(" + v + ")");
		    		else
						result.append(v);
	    		}
				break;
	    	case Node.ELEMENT_NODE:
	    		// When this call is for the node itself (from an mrow, or as another node's
	    		// argument), its arguments are bracketed as in the cases below: both of an mfrac,
	    		// and all but the first of the others.
	    		if (nodeName.equals("mfrac") || currentArgNumber > 0 && (nodeName.equals("msup") || nodeName.equals("msub") || nodeName.equals("mroot") || nodeName.equals("munderover"))) {
	    			result.append(parseNode(token, true));
	    			// Counting the argument here is what makes the checks after the switch write
	    			// the operator after the first one.
	    			currentArgNumber++;
	    			break;
	    		}
	    		// Reached for every element child of math, mrow, msqrt, the token tags and unknown
	    		// tags, and for the first child of msup, msub, mroot and munderover; composite
	    		// children met here are rendered inline.
	    		TagName tagName = getTagName(token.getNodeName());
	    		
	    		switch(tagName){
	    		case MI:
	    		case MN:
	    		case MO:
	    			// Tokens recurse without brackets to get their flat text, and this level
	    			// decides the wrapping, so a multi-character token is wrapped once, not twice.
	    			String tmp = parseNode(token, false);
	    			if (bracketsRequired && !bracketsProcessed && tmp.length() > 1)
	    				result.append("(" + tmp + ")");
	    			else
	    				result.append(tmp);
	    			
	    			currentArgNumber++;
	    			break;
	    		case MSUP:
	    			// Inline msup: the first element child is the base, parsed bare; the second is
	    			// the exponent, parsed with brackets, and the scan stops there. Base mi x with
	    			// exponent mrow of 2 and n gives "x^(2n)".
	    			NodeList arguments = token.getChildNodes();
	    			
	    			Boolean firstArgument = true;
	    			
	    			// Both stay "" when an argument is missing, so a lone base gives "x^".
	    			String op1 = "";
	    			String op2 = "";
	    			
	    			for(int j = 0; j < arguments.getLength(); j++){
	    				Node arg = arguments.item(j);
	    				
	    				if (arg.getNodeType() == Node.ELEMENT_NODE){
		    				if (firstArgument){
		    					op1 = parseNode(arg, false);
		    					firstArgument = false;
		    				}
		    				else
		    				{
		    					op2 = parseNode(arg, true);
		    					break;
		    				}
	    				}
	    			}
	    			// The whole power is wrapped only when brackets were asked for and no outer
	    			// pair was opened, e.g. as a child of an msqrt rendered with brackets.
	    			if (bracketsRequired && !bracketsProcessed)
	    				result.append("(" + op1 + "^" + op2 + ")");
	    			else
	    				result.append(op1 + "^" + op2);
	    			
	    			currentArgNumber++;
	    			break;
	    		case MSUB:
	    			// Same scan as msup with _ between base and subscript; x with subscript mn 12
	    			// gives "x_(12)".
	    			arguments = token.getChildNodes();
	    			
	    			firstArgument = true;
	    			
	    			op1 = "";
	    			op2 = "";
	    			
	    			for(int j = 0; j < arguments.getLength(); j++){
	    				Node arg = arguments.item(j);
	    				
	    				if (arg.getNodeType() == Node.ELEMENT_NODE){
		    				if (firstArgument){
		    					op1 = parseNode(arg, false);
		    					firstArgument = false;
		    				}
		    				else
		    				{
		    					op2 = parseNode(arg, true);
		    					break;
		    				}
	    				}
	    			}
	    			if (bracketsRequired && !bracketsProcessed)
	    				result.append("(" + op1 + "_" + op2 + ")");
	    			else
	    				result.append(op1 + "_" + op2);
	    			
	    			currentArgNumber++;
	    			break;
	    		case MROW:
	    			// Inline mrow: children are rendered one by one, text between them is kept
	    			// with spaces removed, and one optional pair wraps the whole row.
	    			NodeList elements = token.getChildNodes();
	    			if (bracketsRequired && !bracketsProcessed)
	    				result.append("(");
	    			
	    			for(int j = 0; j < elements.getLength(); j++){
	    				Node elem = elements.item(j);
	    				// Element children go through the recursive call, so a composite child
	    				// such as msup is rendered by its own loop, not by the inline cases here.
	    				if (elem.getNodeType() == Node.ELEMENT_NODE)
	    					result.append(parseNode(elem, false));
	    				
	    				if (elem.getNodeType() == Node.TEXT_NODE)
	    					result.append(elem.getNodeValue().replace(" ", ""));
	    			}
	    			if (bracketsRequired && !bracketsProcessed)
	    				result.append(")");
	    			
	    			currentArgNumber++;
	    			break;
	    		case MSQRT:
	    			// msqrt always takes the recursive path, which writes " root of(" and the
	    			// closing parenthesis itself.
	    			result.append(parseNode(token, false));
	    			currentArgNumber++;
	    			break;
	    		case MROOT:
	    			// Inline mroot: the base is parsed bare and the index with brackets, and the
	    			// output is parenthesized whatever bracketsRequired says.
	    			arguments = token.getChildNodes();
	    			
	    			firstArgument = true;
	    			
	    			op1 = "";
	    			op2 = "";
	    			
	    			for(int j = 0; j < arguments.getLength(); j++){
	    				Node arg = arguments.item(j);
	    				
	    				if (arg.getNodeType() == Node.ELEMENT_NODE){
		    				if (firstArgument){
		    					op1 = parseNode(arg, false);
		    					firstArgument = false;
		    				}
		    				else
		    				{
		    					op2 = parseNode(arg, true);
		    					break;
		    				}
	    				}
	    			}
	    			
	    			result.append("(" + op1 + ")^(1/" + op2 + ")");
	    			currentArgNumber++;
	    			break;
	    		case MFRAC:
	    			// Both numerator and denominator are parsed with brackets, so a multi-symbol
	    			// side keeps its grouping: mrow a+b over mn 2 gives "(a+b)/2".
	    			arguments = token.getChildNodes();
	    			
	    			firstArgument = true;
	    			
	    			op1 = "";
	    			op2 = "";
	    			
	    			for(int j = 0; j < arguments.getLength(); j++){
	    				Node arg = arguments.item(j);
	    				
	    				if (arg.getNodeType() == Node.ELEMENT_NODE){
		    				if (firstArgument){
		    					op1 = parseNode(arg, true);
		    					firstArgument = false;
		    				}
		    				else
		    				{
		    					op2 = parseNode(arg, true);
		    					break;
		    				}
	    				}
	    			}
	    			
	    			if (bracketsRequired && !bracketsProcessed)
	    				result.append("(" + op1 + "/" + op2 + ")" );
	    			else
	    				result.append(op1 + "/" + op2);
	    			
	    			currentArgNumber++;
	    			break;
	    		case MUNDEROVER:
	    			// Inline munderover: the first element child is the base, parsed bare; the
	    			// second is the lower limit and the third the upper, both with brackets, and
	    			// currentSecond tells them apart. Base b, lower mrow i=1 and upper mi n give
	    			// "(b_(i=1))^n".
	    			arguments = token.getChildNodes();
	    			
	    			firstArgument = true;
	    			Boolean currentSecond = false;
	    			
	    			op1 = "";
	    			op2 = "";
	    			String op3 = "";
	    			
	    			for(int j = 0; j < arguments.getLength(); j++){
	    				Node arg = arguments.item(j);
	    				
	    				if (arg.getNodeType() == Node.ELEMENT_NODE){
		    				if (firstArgument)
		    				{
		    					op1 = parseNode(arg, false);
		    					firstArgument = false;
		    					currentSecond = true;
		    				}
		    				else
		    				{
		    					if (currentSecond)
		    					{
		    						op2 = parseNode(arg, true);
		    						currentSecond = false;
		    					}
		    					else
		    					{
		    						op3 = parseNode(arg, true);
		    						break;
		    					}
		    				}
	    				}
	    			}
	    			
	    			if (bracketsRequired && !bracketsProcessed)
	    				result.append("((" + op1 + "_" + op2 + ")^" + op3 + ")");
	    			else
		    			result.append("(" + op1 + "_" + op2 + ")^" + op3);
	    			
	    			currentArgNumber++;
	    			break;
	    		}
	    		
	    	}
	    	
	    	// Operator insertion for the recursive path: once the first argument is counted, the
	    	// state leaves Start, so the operator is written once, between the first and second
	    	// arguments; msup of x and 2 writes "x", then "^", then "2".
	    	if (nodeName.equals("msup") && currentArgNumber > 0 && currentArgState == currentArgState_Start){
	    		result.append("^");
				currentArgState = currentArgState_OperatorInserted;
			}
			
			if (nodeName.equals("msub") && currentArgNumber > 0 && currentArgState == currentArgState_Start){
				result.append("_");
				currentArgState = currentArgState_OperatorInserted;
			}
			
			// Closes the base and opens the index, pairing with the "(" written before the loop
			// and the ")" appended after it.
			if (nodeName.equals("mroot") && currentArgNumber > 0 && currentArgState == currentArgState_Start){
				result.append(")^(1/");
				currentArgState = currentArgState_OperatorInserted;
			}

			// Both mfrac arguments come through the first branch of the switch, so the count rises
			// after the numerator and "/" lands before the denominator.
			if (nodeName.equals("mfrac") && currentArgNumber > 0 && currentArgState == currentArgState_Start){
				result.append("/");
				currentArgState = currentArgState_OperatorInserted;
			}
			
			// munderover needs two separators: "_" after the base, then ")^" after the lower
			// limit, closing the pair opened before the loop.
			if (nodeName.equals("munderover")){
				if (currentArgNumber > 0 && currentArgState == currentArgState_Start){
					result.append("_");
					currentArgState = currentArgState_OperatorInserted;
				}
				if (currentArgNumber > 1 && currentArgState == currentArgState_OperatorInserted){
					result.append(")^");
					// A third state used only here; it matches neither check, so nothing more is
					// written after the upper limit.
					currentArgState = 0x02;
				}
			}
			
			// Under math, a munderover is followed by a space so the next item does not run into
			// its upper limit.
			if (nodeName.equals("math") && token.getNodeName().equals("munderover")){
				result.append(" ");
			}

	    }//For token loop
	    
	    
		if (bracketsRequired && (nodeName.equals("mrow") || nodeName.equals("msub") || nodeName.equals("msup") || nodeName.equals("munderover") || nodeName.equals("mfrac")))
			result.append(")");
		
		if (nodeName.equals("mroot"))
			result.append(")");
		
		if (nodeName.equals("msqrt")){
			result.append(")");
		}
		return result.toString();
	}
	
	/**
	 * Every U+2216 character in the finished text becomes a backslash; all other characters pass
	 * through unchanged.
	 */
	private static String replaceBadUnicodeSymbols(String input){
		String result = input;
		char ch = 0x2216;
		result = result.replace(String.valueOf(ch), "\\");
		return result;
	}
	
	/**
	 * Replaces each character found in the map with its text, key by key in HashMap iteration
	 * order, then trims the spaces left at the ends by values such as " sum ".
	 */
	private static String replaceUnicodeSymbols(String input){
		StringBuilder result = new StringBuilder(input);
		
		// Every key is a single character; the map is rebuilt on each call.
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("\u2212", "-");
		map.put("\u00d7", "*");
		map.put("\u00f7", "/");
		map.put("\u2212", "-");
		map.put("|", "|");
		map.put("\u2260", "!=");
		map.put("\u2248", "~=");
		map.put("<", "<");
		map.put("\u2264", "<=");
		map.put(">", ">");
		map.put("\u2265", ">=");
		map.put("\u00b1", "{+-}");
		map.put("\u221d", "~");
		map.put("\u2211", " sum ");
		map.put("\u220f", " product ");
		map.put("\u2032", "'");
		map.put("\u2033", "''");
		map.put("\u2034", "'''");
		map.put("\u2057", "''''");
		map.put("\u2202", " differential ");
		map.put("\u0394", " delta ");
		map.put("\u2207", " gradient ");
		map.put("\u222b", " integral ");
		map.put("\u222c", " double integral ");
		map.put("\u222d", " triple integral ");
		map.put("\u2a0c", " quadriple integral ");
		map.put("\u222e", " contour integral ");
		map.put("\u222e", " contour integral ");
		map.put("\u2232", " contour clockwise integral ");
		map.put("\u2233", " contour anticlockwise integral ");
		map.put("\u222f", " surface integral ");
		map.put("\u2230", " volume integral ");
		map.put("\u221e", "inf");
		map.put("\u2292", "->");
		map.put("\u2294", "<->");
		map.put("\u0391", "A");
		map.put("\u0392", "B");
		map.put("\u0393", "Gamma");
		// This key was already put with " delta "; HashMap keeps the later value, "Delta".
		map.put("\u0394", "Delta");
		map.put("\u0395", "E");
		map.put("\u0396", "Z");
		map.put("\u0397", "H");
		map.put("\u0398", "Theta");
		map.put("\u0399", "I");
		map.put("\u039a", "K");
		map.put("\u039b", "Lambda");
		map.put("\u039c", "M");
		map.put("\u039d", "N");
		map.put("\u039e", "Xi");
		map.put("\u039f", "O");
		map.put("\u03a0", "Pi");
		map.put("\u03a1", "P");
		map.put("\u03a3", "Sigma");
		map.put("\u03a4", "T");
		map.put("\u03a5", "Upsilon");
		map.put("\u03a6", "Phi");
		map.put("\u03a7", "X");
		map.put("\u03a8", "Psi");
		map.put("\u03a9", "Omega");
		map.put("\u03b1", "alpha");
		map.put("\u03b2", "beta");
		map.put("\u03b3", "gamma");
		map.put("\u03b4", "delta");
		map.put("\u03b5", "epsilon");
		map.put("\u03b6", "zeta");
		map.put("\u03b7", "eta");
		map.put("\u03b8", "theta");
		map.put("\u03b9", "i");
		map.put("\u03ba", "k");
		map.put("\u03bb", "lambda");
		map.put("\u03bc", "mu");
		map.put("\u03bd", "nu");
		map.put("\u03be", "xi");
		map.put("\u03bf", "o");
		map.put("\u03c0", "pi");
		map.put("\u03c1", "rho");
		map.put("\u03c3", "sigma");
		map.put("\u03c4", "tau");
		map.put("\u03c5", "upsilon");
		map.put("\u03c6", "phi");
		map.put("\u03c7", "chi");
		map.put("\u03c8", "psi");
		map.put("\u03c9", "omega");
		map.put("\u00ac", " not ");
		map.put("\u2227", " and ");
		map.put("\u2228", " or ");
		map.put("\u22bb", " xor ");
		map.put("\u2200", " forall ");
		map.put("\u2203", " exist ");
		map.put("\u21d2", " implication ");
		map.put("\u21d4", " equivalent ");
		map.put("\u25fb", " necessarily ");
		map.put("\u25ca", " poissible ");
		map.put("\u22a2", " provable: "); //перепроверить. 
		map.put("\u22a8", " entails ");
		map.put("\u2234", " therefore ");
		map.put("\u2205", " empty ");
		map.put("\u2208", " is in ");
		map.put("\u2209", " not in ");
		map.put("\u2286", " subset of ");
		map.put("\u2288", " not subset of ");
		map.put("\u2282", " strict subset of ");
		map.put("\u2284", " not strict subset of ");
		map.put("\u2287", " superset of ");
		map.put("\u2289", " not superset of ");
		map.put("\u2283", " strict superset of ");
		map.put("\u2285", " not strict superset of ");
		map.put("\u2229", " intersection ");
		map.put("\u222a", " union ");
		map.put("\u2216", " complement ");
		
		Iterator<String> iter = map.keySet().iterator();
	
		while (iter.hasNext()){
			String key = iter.next(); 
			int pos = result.indexOf(key);
			
			while (pos != -1){
				// Each key is one character, so replacing pos to pos+1 swaps exactly the match;
				// indexOf then searches again from the start.
				result.replace(pos, pos + 1, map.get(key));
				pos = result.indexOf(key);
			}
		}
		
		return result.toString().trim();
	}
	
}
