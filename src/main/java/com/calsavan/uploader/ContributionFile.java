/*
 * Represents one file to upload: a filename reduced to letters, digits, underscore and dot, an
 * input stream to read it from, and its size in bytes. Attributes and child values can be set only
 * under names already registered in the static lists that every instance shares. generateXML
 * writes them into a given element. The transfer flag lets FtpUpload.storeFiles skip this file on
 * a repeat call.
 */
package com.calsavan.uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContributionFile {
	/**
	 * Shared by every instance, so a name must be added here before any instance can use it.
	 */
	static ArrayList validNodes = new ArrayList();
	static ArrayList validAttributes = new ArrayList();
	HashMap attributes = new HashMap();
	boolean attributesSet = false;
	HashMap data = new HashMap();
	boolean dataSet = false; 
	private String filename;
	private InputStream stream;
	private long size;
	boolean hasTransfered = false;
	
	public ContributionFile(File file) throws FileNotFoundException {
		// get the filename
		//
		// transform the filename irregular filenames into a standard name
		this.filename = file.getName().replaceAll("[^A-Za-z0-9_.]", "");
		System.out.println("Original Filname: "+ file.getName());
		System.out.println("Converted Filename: "+ this.filename);
		
		// get the InputStream of the file
		this.stream = new FileInputStream(file);
		
		// get the size of the file
		this.size = file.length();
	}

	public ContributionFile(String filename, InputStream stream, long size) {
		// set the filename
		//
		// transform irregular filenames into a standard name
		this.filename = filename.replaceAll("[^A-Za-z0-9_.]", "");		
		System.out.println("Original Filname: "+ filename);
		System.out.println("Converted Filename: "+ this.filename);
		
		// set the stream
		this.stream = stream;
		
		// set the size
		this.size = size;
	}
	
	static void addValidNode(String name) {		
		validNodes.add(name);
	}
	
	static void addValidFileAttribute(String name) {		
		validAttributes.add(name);
	}

	public void setNodeValue(String name, String value) 
		throws MetadataNodeException {

		// A repeated name replaces the earlier value.
		if (validNodes.contains(name)) {
			data.put(name, value);
			dataSet = true;
		}
		else
			throw new MetadataNodeException("Not a valid node: " + name);
	}

	public void setFileAttribute(String name, String value) 
		throws MetadataNodeException {

		if (validAttributes.contains(name)) {
			attributes.put(name, value);
			attributesSet = true;
		}
		else
			throw new MetadataNodeException("Not a valid attribute: " + name);
	}
	
	public String getFilename() {
		return filename;
	}

	public InputStream getInputStream() {
		return stream;
	}

	public long getSize() {
		return size;
	}
	
	/**
	 * HashMap order is not fixed, so the order of attributes and elements in the output can vary.
	 */
	void generateXML(Document document, Element rootElement) {

		if (attributesSet) {
			Iterator attributeList = attributes.keySet().iterator();
			while (attributeList.hasNext()) {
				String key = (String)attributeList.next();
				rootElement.setAttribute(key, (String)attributes.get(key));
			}
		} 
		// Set after the custom attributes, so it always overrides any name attribute given through
		// setFileAttribute.
		rootElement.setAttribute("name", filename);

		if (dataSet) {
			Iterator nodesList = data.keySet().iterator();
			while (nodesList.hasNext()) {
				String key = (String)nodesList.next();
				Element node = document.createElement(key);
				rootElement.appendChild(node);
				node.appendChild(document.createTextNode((String)data.get(key)));
			}
		}
	}
	
	public boolean hasTransfered() {
		return this.hasTransfered;
	}
	
	public void setHasTransfered(boolean hasTransfered) {
		this.hasTransfered = hasTransfered;
	}
}
