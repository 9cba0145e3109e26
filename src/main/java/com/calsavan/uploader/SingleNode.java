package com.calsavan.uploader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class SingleNode stores a single nodevalue.
 *
 */
public class SingleNode extends MetadataNode {
    
    String nodeValue;
    

    //Constructor
    SingleNode(final String name){
	this.nodeName = name;
    }//end constructor

  

    /** 
     * Sets the data for this SingleNode.
     *
     * @param value The value to set.
     */
    void setValue(final String value) {
	// Replaces any earlier value; valueSet stays true once it has been set.
	this.nodeValue = value;
	this.valueSet = true;
    } //setValue

    /** 
     * Gets the data object for this item node. The return object is expected
     *  to be of type String, but this isn't enforced.
     *
     * @return The string value of the item.
     */
    Object getValue() {
	return this.nodeValue;
    }
    
    /**
     * Appends an element holding this node's value to the root element
     * and returns it.
     */
    Element generateXML(Document document, Element rootElement) {
	// The value becomes a text child of the element returned by MetadataNode.generateXML.
	Element nodeElement = super.generateXML(document, rootElement);
	nodeElement.appendChild(document.createTextNode(this.nodeValue));

	return nodeElement;
    }//generateXML
    
}
