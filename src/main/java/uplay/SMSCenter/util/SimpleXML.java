/*
 * Wraps a DOM element from the JDK parser. loadXml parses a whole string and returns the root,
 * getChildren then walks one level down, and getText reads the text below an element. Navigating
 * deeper means calling getChildren again on each child returned.
 */
package uplay.SMSCenter.util;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A parsed XML element: its direct children by tag name and its text.
 */
public class SimpleXML {

	private final Element element;

	private SimpleXML(Element element) {
		this.element = element;
	}

	/**
	 * Parses a document and returns its root element, or null when the text is not XML.
	 */
	public static SimpleXML loadXml(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With expansion off, entity references stay in the tree as reference nodes instead of
			// being replaced by their text.
			factory.setExpandEntityReferences(false);
			Element root = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			return new SimpleXML(root);
		} catch (Exception e) {
			// Any parser or configuration failure returns null, so callers must check for it
			// before navigating.
			return null;
		}
	}

	/**
	 * The direct child elements named tag, in document order.
	 */
	public Vector<SimpleXML> getChildren(String tag) {
		Vector<SimpleXML> children = new Vector<SimpleXML>();
		// Only direct children are visited, and text and comment nodes are skipped, so matching
		// elements nested deeper are not returned.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName()))
				children.add(new SimpleXML((Element) n));
		return children;
	}

	public String getText() {
		// getTextContent joins the text of all descendants, so an element with children returns
		// their text run together.
		return element.getTextContent();
	}
}
