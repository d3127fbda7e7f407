/*
 * Builds an in-memory tree from an XML string with an XmlPull parser. parse turns each start tag
 * into an Element named after the tag, and each text event into a leaf Element whose key is the
 * text itself, linked under the enclosing tag. search and getValue then read that tree. Whitespace
 * between tags is reported as text, so it also becomes leaf children.
 */
package net.zalvovan.m.billing.raven.helper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {
	
	/**
	 * This is an inner, non-static class, so each instance needs an enclosing XMLParser. A text
	 * leaf has no items.
	 */
	public class Element {
		private String key;
        private List<Element> items;
		
		public Element(String key) {
			this.key = key;
            this.items = new ArrayList<Element>();
        }
		
        public void addItem(Element element) {  
            this.items.add(element);  
        }
        
        public List<Element> getItemList() {
        	return items;
		}
		
        public int getItemSize() {
        	return items.size();
		}  
		
		public String getKey() {
			return this.key;
		}
		
		/**
		 * Returns the key of the first child. For <a>5</a> that is "5", but when a nested tag or
		 * whitespace comes first it is that tag's name or the whitespace. Returns null when there
		 * are no children.
		 */
		public String getValue() {
			if (this.items.size() == 0) {
				return null;
			}
			return this.items.get(0).key;
		}
		
		/**
		 * Searches depth-first in pre-order, comparing keys case-insensitively, and the first
		 * match wins. Text leaves are compared too, because they are Elements.
		 */
		public Element search(String key)
		{
			Element result = null;
			if(this.key.equalsIgnoreCase(key))
			{
				return this;
			}
			else
			{
				for(Element item : items)
				{
					result = item.search(key);
					if(result != null)
					{
						break;
					}
				}
			}
			return result;
		}
	}
	
	public Element parse(String xmlString) throws Exception {
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
        factory.setNamespaceAware(true);  
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xmlString));
        
        boolean isMakeTree = false;
        
        Element result = null;
        Element currentElement = null;
        // Acts as a stack of ancestors: a start tag pushes the current element before descending,
        // and an end tag pops back to the parent. At the root's end tag the stack is empty, so
        // currentElement stays on the root.
        List<Element> elementQueue = null;
        
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	switch (eventType) {
        	case XmlPullParser.START_DOCUMENT:  
        		break;
        	
        	case XmlPullParser.START_TAG:
        		String startTag = xpp.getName();
        		// The first start tag becomes the root and creates the stack.
        		if (isMakeTree == false) {
                    result = new Element(startTag);
                    elementQueue = new ArrayList<Element>();
                    currentElement = result;
                    isMakeTree = true;
                } else {
                	Element element = new Element(startTag);
                	currentElement.addItem(element);
                	elementQueue.add(currentElement);
                    currentElement = element;
                } 
                break;
        	
        	case XmlPullParser.TEXT:
        		String text = xpp.getText();
        		Element el = new Element(text);
        		currentElement.addItem(el);
        		break;
        		
        	case XmlPullParser.END_TAG:
        		xpp.getName();
        		
        		int index = elementQueue.size() - 1;  
        		if (index >= 0) {
        			currentElement = elementQueue.get(index);
        			elementQueue.remove(index);
                }
                break;
                
        	default:
        		break;
        	}
        	eventType = xpp.next();
        }
		return result;
	}
}
