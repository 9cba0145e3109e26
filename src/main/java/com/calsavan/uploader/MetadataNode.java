package com.calsavan.uploader;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the schema fields: subclasses supply setValue and getValue, and isValueSet decides
 * whether createMetadataXML writes the node. generateXML appends an element named nodeName
 * carrying any attributes and returns it for callers to fill.
 */
public abstract class MetadataNode {

	public String nodeName = "";
	boolean valueSet = false;
	/**
	 * Null means the element is written with no attributes; entries map attribute name to string
	 * value.
	 */
	HashMap attributes = null;


	abstract void setValue(String value) throws MetadataNodeException;

	abstract Object getValue();

	boolean isValueSet() {
		return this.valueSet;
	}

	Element generateXML(Document document, Element rootElement) {

		Element nodeElement = document.createElement(this.nodeName);
		rootElement.appendChild(nodeElement);

		if(this.attributes != null) {

			Iterator attributeNames = attributes.keySet().iterator();			
			while(attributeNames.hasNext()) {
				String attributeName = (String)attributeNames.next();
				nodeElement.setAttribute(attributeName, (String)attributes.get(attributeName));
			}

		}

		return nodeElement;
	}

}
