package com.calsavan.uploader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This object represents the details and http methods of an
 * upload provider, captured as an xml file.
 *
 */
public class UploadProvider {
    
    private String id;

    private String name;

    private String description;

    private String url;

    private String ftp;

    /**
     * Each has-flag is set only when a method element of the matching type was read. The getters
     * throw when the flag is false.
     */
    private boolean hasCheckDuplicate = false;
    private String checkDuplicateUrl;
    private HashMap checkDuplicateParameters;
    
    private boolean hasCreateLocation = false;
    private String createLocationUrl;
    private HashMap createLocationParameters;
    
    private boolean hasCheckinUpload = false;
    private String checkinUploadUrl;
    private HashMap checkinUploadParameters;
    

    static final String PROVIDER_ROOT_ELEMENT = "provider";
    static final String PROVIDER_DETAILS_ELEMENT = "details";
    static final String PROVIDER_HTTP_ELEMENT = "http";
    static final String PROVIDER_HTTP_METHOD = "method";
    static final String PROVIDER_HTTP_METHOD_PARAMETERS = "parameters";
    
    /**
     * Shared by all instances and used for every load; DocumentBuilder is not thread-safe, so
     * loads must not run concurrently.
     */
    private static DocumentBuilder parser;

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
     * Initializes a new UploadProvider instance
     * from the xml schema at the given path.
     *
     * @param xmlSchemaPath The path to load the xml schema from
     * @exception IOException If the schema cannot be loaded
     * @exception SAXException If the XML Schema is invalid XML
     * @exception MetadataSchemaException If the XML Schema is invalid 
     *                                    log file tags
     */
    public UploadProvider(String xmlSchemaPath) throws IOException, SAXException, MetadataSchemaException {
	loadXMLSchema(new FileInputStream(xmlSchemaPath));
    }
    
     /** 
     * Reads in the xml schema from the stream.
     *
     * @param xmlSchemaStream The loaded xml schema stream
     * @exception IOException If the schema cannot be loaded
     * @exception SAXException If the XML Schema is invalid XML
     * @exception MetadataSchemaException If the XML Schema is invalid 
     *                                    provider tags
     */
    private void loadXMLSchema(InputStream xmlSchemaStream) throws
	IOException,SAXException, MetadataSchemaException {

	Document document = parser.parse(xmlSchemaStream);
	// The root element must be <provider>; a comment or processing instruction may precede it.
	Node rootNode = document.getDocumentElement();
	if(!rootNode.getNodeName().equalsIgnoreCase(PROVIDER_ROOT_ELEMENT)) {
	    throw new MetadataSchemaException("Root rootNode must be <"
				   + PROVIDER_ROOT_ELEMENT + "> not <" + rootNode.getNodeName() + ">");
	}

	NodeList mainNodes = rootNode.getChildNodes();
	// Children are processed in document order, and several details or http elements are all read,
	// with later values overwriting earlier ones. Text and comment nodes have names starting with
	// #, so they are skipped without a log line.
	for(int i=0; i < mainNodes.getLength(); i++) {
	    Node node = mainNodes.item(i);
	    if(node.getNodeName().equalsIgnoreCase(PROVIDER_DETAILS_ELEMENT)){
		this.processDetailsXML((Element)node);
	    } else if (node.getNodeName().equalsIgnoreCase(PROVIDER_HTTP_ELEMENT)) {
		this.processMethodsXML((Element)node);
	    } else if (!node.getNodeName().startsWith("#")) {
		Logger.global.info("Ignoring Unknown element type in provider schema: "
				   + node.getNodeName());
	    }
	}
    }

    /** 
     * Processes the details node within the provider xml document.
     * This will process all nodes but it will print which node is processed
     * if the System property SchemaDebug is set.
     *
     * @param details The details node element.
     */
    private void processDetailsXML(Element details) {
	if (System.getProperty("SchemaDebug") != null) {
	    Logger.global.info("Processing details node.");
	}

	NodeList nodes = details.getChildNodes();
	for(int i=0; i < nodes.getLength(); i++){
	    Node node = nodes.item(i);
	    if(node instanceof Element) {
		Element element = (Element)node;
		if(element.getNodeName().equalsIgnoreCase("name")){
		    // Only the first child's value is read, so each detail element must hold its text
		    // directly and must not be empty. A repeated detail element keeps its last value.
		    this.name = element.getFirstChild().getNodeValue();
		    if (System.getProperty("SchemaDebug") != null) {
			Logger.global.info("Got Provider Name: " + this.name);
		    }
		} else if(element.getNodeName().equalsIgnoreCase("description")){
		    this.description = element.getFirstChild().getNodeValue();
		    if (System.getProperty("SchemaDebug") != null) {
			Logger.global.info("Got Provider description: " + this.description);
		    }
		} else if(element.getNodeName().equalsIgnoreCase("url")){
		    this.url = element.getFirstChild().getNodeValue();
		    if (System.getProperty("SchemaDebug") != null) {
			Logger.global.info("Got Provider url: " + this.url);
		    }
		} else if(element.getNodeName().equalsIgnoreCase("id")){
		    this.id = element.getFirstChild().getNodeValue();
		    if (System.getProperty("SchemaDebug") != null) {
			Logger.global.info("Got Provider id: " + this.id);
		    }
		} else if(element.getNodeName().equalsIgnoreCase("ftp")){
		     this.ftp = element.getFirstChild().getNodeValue();
		     if (System.getProperty("SchemaDebug") != null) {
			 Logger.global.info("Got Provider ftp: " + this.ftp);
		     }
		} else if (!node.getNodeName().startsWith("#")) {
		    Logger.global.info("Ignoring Unknown element type in provider schema: "
				       + node.getNodeName());
		}
	    }
	}
    }

    /** 
     * Processes the methods node within the provider xml document.
     * This will process all nodes but it will print which node is processed
     * if the System property SchemaDebug is set.
     *
     * @param methods The methods node element.
     */
    private void processMethodsXML(Element methods) {

	if (System.getProperty("SchemaDebug") != null) {
	    Logger.global.info("Processing methods node.");
	}

	NodeList methodsList = methods.getChildNodes();
	
	for(int i=0; i < methodsList.getLength(); i++) {
	    if(methodsList.item(i) instanceof Element) {
		Element element = (Element)methodsList.item(i);

		// Only method elements count, and their type attribute decides which slot they fill.
		if(element.getNodeName().equalsIgnoreCase("method")) {
		    this.processMethodXML(element);
		} else if (!element.getNodeName().startsWith("#")) {
		    Logger.global.info("Ignoring Unknown element type in provider schema: "
				   + element.getNodeName());
		}
	    }
	}//end for on methods allowed
    }//end processMethodsXML

    /** 
     * Processes a single method node within the provider xml document.
     * This will process all nodes but it will print which node is processed
     * if the System property SchemaDebug is set.
     *
     * @param method The method node element.
     */
    private void processMethodXML(Element method) {
	// These defaults remain when the method has no url or parameters child: an empty url and an
	// empty map.
	String url = "";
	HashMap parameters = new HashMap();
	
	if (System.getProperty("SchemaDebug") != null) {
	    Logger.global.info("Processing method node.");
	}
	NodeList nodes = method.getChildNodes();
	for(int i=0; i < nodes.getLength(); i++) {
	    if(nodes.item(i) instanceof Element){
		Element element = (Element)nodes.item(i);
		if(element.getNodeName().equalsIgnoreCase("url")){
		    url = element.getFirstChild().getNodeValue();
		    if (System.getProperty("SchemaDebug") != null) {
			Logger.global.info("Got Provider method: " +
					   method.getAttribute("type") + " - url: " + url );
		    }
		} else if(element.getNodeName().equalsIgnoreCase("parameters")){
		    parameters = this.processMethodParametersXML(element);
		} else if (!element.getNodeName().startsWith("#")) {
		    Logger.global.info("Ignoring Unknown element type in provider schema: "
				       + element.getNodeName());
		}
	    }
	}
	
	// Type is matched in any case. A second method of the same type overwrites the first, and an
	// unknown or missing type is dropped without a log line.
	if(method.getAttribute("type").equalsIgnoreCase("checkDuplicate")) {
	    this.hasCheckDuplicate = true;
	    this.checkDuplicateUrl = url;
	    this.checkDuplicateParameters = parameters;
	} else if (method.getAttribute("type").equalsIgnoreCase("createLocation")){
	    this.hasCreateLocation = true;
	    this.createLocationUrl = url;
	    this.createLocationParameters = parameters;
	} else if (method.getAttribute("type").equalsIgnoreCase("checkinUpload")) {
	    this.hasCheckinUpload = true;
	    this.checkinUploadUrl = url;
	    this.checkinUploadParameters = parameters;
	}
    }

    /** 
     * Processes a the parameters node element associated with a given
     * http method. All nodes will be processed, but this will print 
     * out the parameter name if the system property "SchemaDebug" is set.
     * Children of the parameters node that are not elements are skipped.
     *
     * @param parameters The parameters node element.
     * @return HashMap<String,String> The method's parameters.
     */
    private HashMap processMethodParametersXML(Element parameters){
	HashMap parameterList = new HashMap();

	if (System.getProperty("SchemaDebug") != null) {
	    Logger.global.info("Processing parameters node.");
	}

	NodeList keys = parameters.getChildNodes();
	for(int i=0; i < keys.getLength(); i++) {
	    if(keys.item(i) instanceof Element) {
		Element key = (Element)keys.item(i);
		// Every element child counts, whatever its name. The key is its name attribute, which is
		// empty when absent, and a repeated name keeps the last value. Each element needs a child
		// node holding the value.
		parameterList.put(key.getAttribute("name"), key.getFirstChild().getNodeValue());

		if (System.getProperty("SchemaDebug") != null) {
		    Logger.global.info("Adding parameter " + key.getAttribute("name") + " = " +
				       key.getFirstChild().getNodeValue());
		}
	    }
	}

	return parameterList;
    }


    /**
     * @return URL string of Check Duplicate Method
     * @exception UnsupportedProviderMethodException If not registered
     */
    public String getCheckDuplicateUrl() throws UnsupportedProviderMethodException {
	if(this.hasCheckDuplicate) {
	    return this.checkDuplicateUrl;
	} else {
	    throw new UnsupportedProviderMethodException("No Check Duplicate Method supported");
	}
    }

    /**
     * @return HashMap<String,String> parameter key->value pair of checkDuplicate method
     * @exception UnsupportedProviderMethodException If not registered
     */
    public HashMap getCheckDuplicateParameters() throws UnsupportedProviderMethodException {
	if (this.hasCheckDuplicate){
	    // The stored map itself is returned, so a caller's changes affect later reads; the same
	    // applies to the other parameter getters.
	    return this.checkDuplicateParameters;
	} else {
	    throw new UnsupportedProviderMethodException("No Check Duplicate Method supported");
	}
    }

    /**
     * @return URL string of CreateLocation Method
     * @exception UnsupportedProviderMethodException If not registered
     */
    public String getCreateLocationUrl() throws UnsupportedProviderMethodException {
	if(this.hasCreateLocation) {
	    return this.createLocationUrl;
	} else {
	    throw new UnsupportedProviderMethodException("No CreateLocation Method supported");
	}
    }

    /**
     * @return HashMap<String,String> parameter key->value pair of createLocation method
     * @exception UnsupportedProviderMethodException If not registered
     */
    public HashMap getCreateLocationParameters() throws UnsupportedProviderMethodException {
	if (this.hasCreateLocation){
	    return this.createLocationParameters;
	} else {
	    throw new UnsupportedProviderMethodException("No CreateLocation Method supported");
	}
    }

     /**
      * @return URL string of CheckinUpload Method
      * @exception UnsupportedProviderMethodException If not registered
      */
    public String getCheckinUploadUrl() throws UnsupportedProviderMethodException {
	if(this.hasCheckinUpload) {
	    return this.checkinUploadUrl;
	} else {
	    throw new UnsupportedProviderMethodException("No CheckinUpload Method supported");
	}
    }

    /**
     * @return HashMap<String,String> parameter key->value pair of checkinUpload method
     * @exception UnsupportedProviderMethodException If not registered
     */
    public HashMap getCheckinUploadParameters() throws UnsupportedProviderMethodException {
	if (this.hasCheckinUpload){
	    return this.checkinUploadParameters;
	} else {
	    throw new UnsupportedProviderMethodException("No CheckinUpload Method supported");
	}
    }

    /**
     * Null when the details section had no id element.
     */
    public String getId(){
	return this.id;
    }

    /**
     * Null when the details section had no ftp element.
     */
    public String getFtpHost(){
	return this.ftp;
    }
}
