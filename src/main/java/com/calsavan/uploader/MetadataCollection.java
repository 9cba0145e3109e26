/*
 * Turns an XML schema into a set of named metadata fields, lets callers set their values, and
 * writes the set fields out as XML. Each constructor first reads the library name and version from
 * publisher.properties, then parses the schema. The root must be metadata; the license and common
 * children, and each mediatype's group children, define fields in data. A mediatype's other
 * children become fixed presets in presetData under that media type's name. setValue,
 * setMultiValue and getValue find fields by exact name and throw MetadataNodeException for names
 * the schema did not define. createMetadataXML then combines application and library info, the
 * license URL, one media type's presets and every field holding a value.
 */
package com.calsavan.uploader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MetadataCollection {

	/**
	 * Looked up on the system class path by the no-argument constructor.
	 */
	static final String DEFAULT_XML_SCHEMA_PATH = "contribution.xml";
	static final String METADATA_ROOT_ELEMENT = "metadata";
	static final String METADATA_COMMON_ELEMENT = "common";
	static final String METADATA_LICENSE_ELEMENT = "license";
	static final String METADATA_MEDIATYPE_ELEMENT = "mediatype";
	
	/**
	 * Compared ignoring case with a field's type attribute; together with selection="multiple" it
	 * makes the field read its child elements as options.
	 */
	public final static String LIST_TYPE = "list";
	public final static String MULTI_SELECTION = "multiple";
	
	/**
	 * Shared by every instance and configured the same way as the reply parser in HttpUpload.
	 */
	private static DocumentBuilder parser;


	static {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Do not resolve external entities or DTDs in schema files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch(ParserConfigurationException e) {
			// Parser does not support these features; keep its defaults.
		}
		try {
			parser = factory.newDocumentBuilder();
		} catch(ParserConfigurationException e) {
			Logger.global.severe("Problems initializing DOM factory: " + e.getMessage());
		}
		// Only defaults: each constructor overwrites these statics from publisher.properties, so
		// the last instance built sets them for all.
		library = "com.calsavan.uploader";
		libraryVersion = "0.0.1";
	}

	/**
	 * Element name to field node, a SingleNode or a MultiNode; the first definition of a name
	 * wins.
	 */
	final HashMap data = new HashMap();
	/**
	 * Media type name to its list of preset SingleNodes, which callers cannot change through
	 * setValue.
	 */
	final HashMap presetData = new HashMap();

	/**
	 * Written as empty attributes on upload_application until setApplicationInfo is called.
	 */
	private String application = "";
	private String applicationVersion = "";

	private static String library;
	private static String libraryVersion;

	/**
	 * While empty, no licenseurl element is written.
	 */
	private String licenseURL = "";

	public MetadataCollection() throws IOException, SAXException, MetadataSchemaException {

		// Properties load before the schema; a failure in either propagates, so no instance is
		// created.
		loadLibraryProperties();
		loadXMLSchema(ClassLoader.getSystemResourceAsStream(DEFAULT_XML_SCHEMA_PATH));
	}

	public MetadataCollection(String xmlSchemaPath) throws IOException, SAXException, MetadataSchemaException {

		loadLibraryProperties();
		// The path is opened as a plain file, relative to the working directory when not absolute.
		loadXMLSchema(new FileInputStream(xmlSchemaPath));
	}

	public void setMultiValue(String name, ArrayList options) throws MetadataNodeException, MetadataNodeOptionException {

		MetadataNode node = getNode(name);

		if(!(node instanceof MultiNode)) {
			throw new MetadataNodeException("Attempting to set multiple values on a single data node.");
		}

		// A node that already holds values is still updated; the call only logs the change.
		if(node.valueSet) {
			Logger.global.info("Updating node value: " + name);
		}

		((MultiNode)node).setData(options);
	}

	/**
	 * Names are matched with exact case here, although the schema's structural elements are
	 * matched ignoring case.
	 */
	public void setValue(String name, String value) throws MetadataNodeException {

		MetadataNode node = getNode(name);

		node.setValue(value);
	}

	public Object getValue(String name) throws MetadataNodeException {

		MetadataNode node = getNode(name);

		return node.getValue();
	}


	public void setApplicationInfo(String appName, String version) {

		this.application = appName;
		this.applicationVersion = version;
	}
	
	public void setLicenseURL(String url) {
		this.licenseURL = url;
	}

	private MetadataNode getNode(String nodeName) throws MetadataNodeException {

		MetadataNode node = (MetadataNode)data.get(nodeName);

		if(node == null) {
			throw new MetadataNodeException("The node (" + nodeName + ") your are attempting to set " +
			"is not defined in the xml schema.");
		}

		return node;
	}


	private void loadXMLSchema(InputStream xmlSchemaStream) 
	throws IOException, SAXException, MetadataSchemaException {

		Document document = parser.parse(xmlSchemaStream);

		// The root element must be <metadata>; a comment or processing instruction may precede it.
		Node rootNode = document.getDocumentElement();

		// Matched ignoring case, so a root named Metadata is accepted too.
		if(!rootNode.getNodeName().equalsIgnoreCase(METADATA_ROOT_ELEMENT)) {
			throw new MetadataSchemaException("Root rootNode must be <" + METADATA_ROOT_ELEMENT + "> not <" + rootNode.getNodeName() + ">");
		}

		NodeList mainNodes = rootNode.getChildNodes();

		Element license = null;
		Element common = null;
		ArrayList mediaTypeNodes = new ArrayList();

		// Only direct children of the root are scanned; a repeated license or common element
		// replaces the earlier one.
		for(int i=0; i<mainNodes.getLength(); i++) {

			Node node = mainNodes.item(i);

			if(node.getNodeName().equalsIgnoreCase(METADATA_LICENSE_ELEMENT)) {
				license = (Element)node;
				if(System.getProperty("SchemaDebug") != null) {
					Logger.global.info("Assigned license node.");
				}
			} else if(node.getNodeName().equalsIgnoreCase(METADATA_COMMON_ELEMENT)) {
				common = (Element)node;
				if(System.getProperty("SchemaDebug") != null) {
					Logger.global.info("Assigned common node.");
				}
			} else if(node.getNodeName().equalsIgnoreCase(METADATA_MEDIATYPE_ELEMENT)) { 
				mediaTypeNodes.add(node);
				// A repeated media type name puts a fresh list, but both mediatype elements later
				// fetch that same list, so their presets merge into it.
				presetData.put(((Element)node).getAttribute("name"), new ArrayList());
				if(System.getProperty("SchemaDebug") != null) {
					Logger.global.info("Assigned mediatype: " + ((Element)node).getAttribute("name"));
				}
			} else if(!node.getNodeName().startsWith("#")) {
				Logger.global.info("Ignoring Unknown element type in contribution schema: " + node.getNodeName());
			}
		}

		// License fields are read before common fields and media type groups, so a license field
		// shadows a same-named field elsewhere.
		processNode(license);
		processNode(common);

		for(int i=0; i<mediaTypeNodes.size(); i++) { 
			Element mediaTypeNode = (Element)mediaTypeNodes.get(i);
			processMediaTypeNode(mediaTypeNode);
		}
	}


	private void processMediaTypeNode(Element mediaTypeNode) {

		NodeList groups = mediaTypeNode.getChildNodes();

		for(int j=0; j<groups.getLength(); j++) {
			Node group = groups.item(j);
			if(group instanceof Element) {
				// Any child other than group is a preset whose text is its first child's value;
				// <collection>items</collection> adds a preset named collection with value items.
				if(!group.getNodeName().equalsIgnoreCase("group")) {
					ArrayList groupPresets = (ArrayList)presetData.get(mediaTypeNode.getAttribute("name"));
					SingleNode presetNode = new SingleNode(group.getNodeName());
					presetNode.setValue(group.getFirstChild().getNodeValue());
					if(System.getProperty("SchemaDebug") != null) {
						Logger.global.info("Processing mediatype: " + mediaTypeNode.getAttribute("name") +
								" group: " + ((Element)group).getAttribute("name") +
								" preset <" + group.getNodeName() + ">" +
								group.getFirstChild().getNodeValue() + "</" + group.getNodeName() + ">");
					}
					groupPresets.add(presetNode);
				} else {
					if(System.getProperty("SchemaDebug") != null) {
						Logger.global.info("Processing mediatype: " + mediaTypeNode.getAttribute("name") +
								" group: " + ((Element)group).getAttribute("name"));
					}
					// Group children become fields through the same path as license and common
					// children.
					processNode((Element)group);
				}
			}
		}
	}

	private void processNode(Element rootElement) {

		NodeList nodes = rootElement.getChildNodes();

		for(int i=0; i<nodes.getLength(); i++) {
			if(nodes.item(i) instanceof Element) {
				Element element = (Element)nodes.item(i);

				// A name seen before is skipped and only logged under SchemaDebug.
				if(!data.containsKey(element.getNodeName())) {
					String type = element.getAttribute("type");

					// An absent selection attribute reads as empty, which makes a single-value
					// field.
					if(element.getAttribute("selection").equalsIgnoreCase(MULTI_SELECTION)) {

						ArrayList options = null;

						// A multiple-selection field without type list gets null options.
						if(type.equalsIgnoreCase(LIST_TYPE)) {

							options = new ArrayList();

							NodeList optionNodes = element.getChildNodes();

							for(int j=0; j<optionNodes.getLength(); j++) { 		
								if(optionNodes.item(j) instanceof Element) {

									// Each element child's text is one option, so <lang
									// selection="multiple" type="list"><o>en</o><o>fr</o></lang>
									// yields options [en, fr].
									String option = optionNodes.item(j).getTextContent();
									options.add(option);
									if(System.getProperty("SchemaDebug") != null) {
										Logger.global.info("Adding Option: " + option + " for node: " + element.getNodeName());
									}
								}
							}
						}
						data.put(element.getNodeName(), new MultiNode(element.getNodeName(), options));
					} else {
						data.put(element.getNodeName(), new SingleNode(element.getNodeName()));
						if(System.getProperty("SchemaDebug") != null) {
							Logger.global.info("Adding Element: " + element.getNodeName());
						}
					}
				} else {
					if(System.getProperty("SchemaDebug") != null) {
						Logger.global.info("***** Duplicate Node: " + element.getNodeName());
					}
				}
			}
		}
	}

	/**
	 * Returns the metadata as XML bytes, including the presets of the given media type
	 * and every node that has a value set.
	 * 
	 * @throws TransformerException 
	 */
	public byte[] createMetadataXML(String presetMediaType) 
		throws TransformerException {

		// Output order: application info, library info, the licence url when set, presets of the
		// matching media type, then every field with a value set, in HashMap order (unspecified).
		Document document = parser.newDocument();
		Element root = document.createElement(METADATA_ROOT_ELEMENT);
		document.appendChild(root);

		Element producer = document.createElement("upload_application");
		producer.setAttribute("appid", this.application);
		producer.setAttribute("version", this.applicationVersion);
		root.appendChild(producer);

		Element libData = document.createElement("uploadLibrary");
		libData.setAttribute("name", this.library);
		libData.setAttribute("version", this.libraryVersion);
		root.appendChild(libData);

		if(this.licenseURL.length() > 0) {
			Element license = document.createElement("licenseurl");
			license.appendChild(document.createTextNode(this.licenseURL));
			root.appendChild(license);
		}

		// Every preset key is compared ignoring case, so keys differing only in case all
		// contribute their presets.
		Iterator i = presetData.keySet().iterator();

		while(i.hasNext()) {
			String mediaType = (String)i.next();
			if(mediaType.equalsIgnoreCase(presetMediaType)) {
				ArrayList presetNodes = (ArrayList)presetData.get(mediaType);
				for(int j=0; j<presetNodes.size(); j++) {
					SingleNode presetNode = (SingleNode)presetNodes.get(j);
					presetNode.generateXML(document, root);
				}
			}
		}

		// Fields come out in HashMap order, after the presets, and only those with a value set.
		i = data.values().iterator();

		while(i.hasNext()) {

			MetadataNode node = (MetadataNode)i.next();

			if(node.isValueSet()) {
				node.generateXML(document, root);
			}
		}

		// Use a Transformer for output
		TransformerFactory transFactory = TransformerFactory.newInstance();
		Transformer idTransform = transFactory.newTransformer();
		// Omitting the declaration makes the bytes start directly with the metadata element.
		idTransform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		// The document's first child is the metadata root appended above.
		DOMSource input = new DOMSource(document.getFirstChild());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Result output = new StreamResult(baos);

		idTransform.transform(input, output);

		return baos.toByteArray();
	}

	private void loadLibraryProperties() throws IOException {

		Properties properties = new Properties();
		InputStream in = ClassLoader.getSystemResourceAsStream("publisher.properties");
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		
		// These overwrite the shared static fields for every instance; a missing key yields null.
		library = properties.getProperty("library.name");
		libraryVersion = properties.getProperty("library.version");
	}

}
