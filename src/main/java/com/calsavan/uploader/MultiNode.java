package com.calsavan.uploader;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class MultiNode allows for nodes that can contain multiple values of the
 * same type.
 *
 */
public class MultiNode extends MetadataNode {
    
    /**
     * Null means any value is accepted. Otherwise each value must be contained in this list,
     * compared with equals.
     */
    ArrayList validOptions;

    ArrayList data;

    //Constructor
    MultiNode (final String name, final ArrayList options) {
	this.nodeName = name;
	this.validOptions = options;
    }//end constructor


    /** 
     * Replaces the data of this node with the given list of options.
     *
     * @param selectedOptions The new selected options
     * @exception MetadataNodeException If the multi node is invalid
     */
    void setData(final ArrayList selectedOptions) 
	throws MetadataNodeException {	
	//check to see if we need to xml check our list
	if(this.validOptions != null) {
	    /* Make sure the options are all valid.
	     */
	    for(int i=0; i < selectedOptions.size(); i++) {
		// Every option is checked before data is replaced, so a rejected list leaves the previous
		// data in place.
		if(!validOptions.contains(selectedOptions.get(i))) {
		    throw new MetadataNodeException("Selected value is not a valid option.");
		}		
	    }//for
	}
	// The caller's list is kept rather than copied, and later setValue calls append to that same
	// list.
	this.data = selectedOptions;
	this.valueSet = true;
    } //setData
    	
    /** 
     * Adds the passed value to the node list.
     * 
     * @param value The new selected option
     * 
     * @exception MetadataNodeException If the multi node is invalid
     */
    void setValue(final String value) 
	throws MetadataNodeException {
	
	// The first value after construction starts a fresh list, and later values append to it.
	if(!this.valueSet) this.data = new ArrayList();
	/*
	 * If we didnt get a list to validate option at the beginning,
	 * any string is accepted.
	 */
	if(this.validOptions != null) {
	    if(!validOptions.contains(value))
		throw new MetadataNodeException("Selected value is not a valid option.");
	}
	
	this.data.add(value);
	this.valueSet = true;
    }//setValue
    

    /** 
     * Gets the value of this node. The return value is expected to be
     * of type ArrayList(String), but this is not enforced.
     *
     * @return The list of values of the node.
     */
    Object getValue() {
	return this.data;
    }
       
    /**
     * Appends one element per value to the root element and returns
     * the last element created.
     */
    Element generateXML(Document document, Element rootElement) {
	// Returns null when data is empty, because no element is created.
	Element nodeElement = null;
	for(int i=0; i < this.data.size(); i++){
	    nodeElement = super.generateXML(document, rootElement);
	    nodeElement.appendChild(document.createTextNode((String)this.data.get(i)));
	}
	return nodeElement;
    }//generateXML
}
