package com.calsavan.uploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The MetafileCollection is a collection of files to be uploaded and
 * the metadata associated with each file. 
 *
 */
public class MetafileCollection {
    /** 
     * The name of the default xml schema file
     */
    final static String DEFAULT_XML_SCHEMA_PATH = "files.xml";

    final static String METAFILES_ROOT_ELEMENT = "files";

    /**
     * Built once in the static block and shared by every instance, both for parsing schemas and
     * for creating the output document. DocumentBuilder is not thread-safe, so schema loads and
     * createFilesXML must not run concurrently.
     */
    private static DocumentBuilder parser;
    
    //the files to add for upload
    ArrayList files = new ArrayList();

    /**
     * Maps each mediatype name attribute to the text of its element children, in document order. A
     * repeated name replaces the earlier entry.
     */
    HashMap mediatypes = new HashMap();

    static {
	//set up a parser factory for linking and instantiations.
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	try{
	    //schema files must not pull in external entities
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    factory.setExpandEntityReferences(false);
	    parser = factory.newDocumentBuilder();
	} catch (ParserConfigurationException e) {
	    Logger.global.severe("Problems initializing DOM factory: " + e.getMessage());
	}
    }
    
    /** 
     * Initializes a new collection using the default xml schema
     * loaded from the system class path.
     *
     * @exception IOException If the schema cannot be loaded
     * @exception SAXException If the XML Schema is invalid XML
     * @exception MetadataSchemaException If the XML Schema is invalid log file tags
     */
    public MetafileCollection () 
	throws IOException,SAXException, MetadataSchemaException
    {
	// If files.xml is not on the system class path, the stream is null and parse rejects it with
	// IllegalArgumentException rather than IOException.
	loadXMLSchema(ClassLoader.getSystemResourceAsStream(DEFAULT_XML_SCHEMA_PATH));
    }

    /**
     * Creates a new collection that uses the schema at the given path.
     *
     * @param xmlSchemaPath The path to load the xml schema from
     * @exception IOException If the schema cannot be loaded
     * @exception SAXException If the XML Schema is invalid XML
     * @exception MetadataSchemaException If the XML Schema is invalid log file tags
     */
    public MetafileCollection(String xmlSchemaPath)
	throws IOException,SAXException, MetadataSchemaException
    {
	loadXMLSchema(new FileInputStream(xmlSchemaPath));
    }

    /**
     * Adds a new file to the list of collection files
     *
     * @param file The file to add
     * @return The added ContributionFile instance
     */
    public ContributionFile addFile(File file) throws FileNotFoundException {
	ContributionFile cFile = new ContributionFile(file);
	files.add(cFile);
	return cFile;
    }

    public ContributionFile addStream(String filename, InputStream stream, long size){
	ContributionFile cFile = new ContributionFile(filename,stream,size);
	files.add(cFile);
	return cFile;
    }

    /**
     * Gets the files to include in this delivery
     *
     * @return the files being added to this delivery
     */
    public ArrayList getFiles() {
	// This is the live list, so changes made by the caller change what createFilesXML writes.
	return files;
    }

    /**
     * The root must be named files, in any case, and must hold a file element. That element's
     * children declare attributes, format nodes with their mediatypes, and other allowed nodes.
     */
    private void loadXMLSchema(InputStream xmlSchemaStream) throws IOException, SAXException, MetadataSchemaException {
	Document document = parser.parse(xmlSchemaStream);
	Element rootNode = document.getDocumentElement();
	if(!rootNode.getNodeName().equalsIgnoreCase(METAFILES_ROOT_ELEMENT)) {
	    throw new MetadataSchemaException("Root Node must be <"
				   + METAFILES_ROOT_ELEMENT + "> not <" + rootNode.getNodeName() + ">");
	}

	//this node is the format parent
	NodeList children = rootNode.getChildNodes();

	Element fileNode = null;

	// If several file elements are present, only the last one is used.
	for(int i=0; i < children.getLength(); i++){
	    if(children.item(i).getNodeName().equalsIgnoreCase("file")){
		fileNode = (Element)children.item(i);
	    }
		
	}

	if(fileNode == null){
	    throw new MetadataSchemaException("The nodes within the files schema must be contained in a < " +
					      "file" + "> element.");
	}


	//this list contains the file nodes within the files
	NodeList fileNodes = fileNode.getChildNodes();

	for(int i=0; i < fileNodes.getLength(); i++){
	    // Text and comment children are skipped, so only elements declare anything.
	    if(fileNodes.item(i) instanceof Element){
		Element node = (Element)fileNodes.item(i);
		if(node.getNodeName().equalsIgnoreCase("attribute")){
		    // Registration goes through static calls on ContributionFile, so the result is not
		    // held by this collection instance.
		    ContributionFile.addValidFileAttribute(node.getAttribute("name"));
		    if (System.getProperty("SchemaDebug") != null) {
			Logger.global.info("Adding File Attribute: " +
					   node.getNodeName());
		    }
		}
		else if(node.getNodeName().equalsIgnoreCase("format")){
		    
		    // The format node is declared like any other node, and its mediatype children then
		    // fill mediatypes.
		    ContributionFile.addValidNode(node.getNodeName());

		    NodeList mediaTypeNodes = node.getChildNodes();

		    /*
		     * Now we get the mediatype information
		     * and set the lists.
		     */
		    for(int k = 0; k < mediaTypeNodes.getLength(); k++){
			if(mediaTypeNodes.item(k) instanceof Element
			   && mediaTypeNodes.item(k).getNodeName().equalsIgnoreCase("mediatype")){
			    Element mediaTypeElement = (Element)mediaTypeNodes.item(k);

			    String mediaTypeName = mediaTypeElement.getAttribute("name");

			    NodeList options = mediaTypeElement.getChildNodes();

			    ArrayList optionList = new ArrayList();

			    for(int j=0; j < options.getLength(); j++){
				if(options.item(j) instanceof Element){
				    Element option = (Element)options.item(j);
				    // Each element's text is an option; for example, a child containing mp3 adds
				    // "mp3", and an empty one adds "".
				    optionList.add(option.getTextContent());
				}
			    }
			    if (System.getProperty("SchemaDebug") != null) {
				Logger.global.info("Adding mediatype option list: "
						   + mediaTypeName);
			    }
			    String[] optionArray = new String[optionList.size()];
			    optionList.toArray(optionArray);
			    mediatypes.put(mediaTypeName, optionArray);
			}
		    }
		}
		else {
		    ContributionFile.addValidNode(node.getNodeName());
		    if (System.getProperty("SchemaDebug") != null) {
			Logger.global.info("Adding File Element: " +
					   node.getNodeName());
		    }
		}
	    }
	}

    }//loadXMLSchema

    public String[] getMediaFormatOptions(String mediaType) {
	// Returns null for a media type that the schema did not declare.
	return (String[])mediatypes.get(mediaType);
    }

    /**
     * Writes a files root with one file element per added file, in insertion order. An empty
     * collection gives just the empty root element.
     */
    public byte[] createFilesXML() throws TransformerException {
	Document document = parser.newDocument();

	Element filesNode = document.createElement(METAFILES_ROOT_ELEMENT);
	document.appendChild(filesNode);

	//add a file node for each file
	for(Iterator filesList = files.iterator(); filesList.hasNext();){
	    ContributionFile file = (ContributionFile)filesList.next();
	    
	    Element fileNode = document.createElement("file");
	    
	    filesNode.appendChild(fileNode);
	    
	    file.generateXML(document, fileNode);
	    
	}

	/*
	 * Now we encode the newly generated XML and return it
	 * as a byte array.
	 */
	TransformerFactory xformFactory = TransformerFactory.newInstance();
	Transformer idTransform = xformFactory.newTransformer();

	/*
	 * Without this line, we would get the xml header as well. it isnt pretty as is, but its
	 * better than with.
	 */
	idTransform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

	// The root element is passed instead of the document; with the declaration omitted, the bytes
	// start directly at the files element.
	Source input = new DOMSource(document.getFirstChild());
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	Result output = new StreamResult(baos);
	idTransform.transform(input, output);
	return baos.toByteArray();
	
    }//create filesxml

}
