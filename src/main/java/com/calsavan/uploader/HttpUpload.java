/*
 * Asks an archive server over HTTP GET to check whether an identifier is taken, to create a
 * location for it, and to check in a contribution. Each public method builds a query string from
 * the provider's base URL and parameter map, replacing placeholder values with the identifier or
 * with encoded credentials. It then parses the XML reply with the one static parser. The reply's
 * root element gives the outcome through its type attribute and its message or url children, read
 * by getChildNodeValue. URL, network and parse failures all become UploaderConnectionException,
 * and the NetworkDebug system property turns on logging of each URL and reply.
 */
package com.calsavan.uploader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * HTTP-based helper with methods for querying the archive server to verify
 * information during the upload process.
 */

public class HttpUpload {

	/**
	 * Built once in the static block and shared by every call; it stays null if building it fails.
	 */
	private static DocumentBuilder parser;

	static {

		// The features must be set on the factory before newDocumentBuilder, since the builder
		// takes the factory's settings when it is created.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Do not resolve external entities or DTDs in server replies
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// All three calls share one try, so a feature the parser rejects skips the features
			// after it, while those set before it stay set.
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
	}
	
	/**
	 * Returns true if the identifier matches another identifier in the repository, and false
	 * if it doesn't.
	 * 
	 * @throws UploaderConnectionException 
	 * @throws UnsupportedProviderMethodException 
	 */
	static boolean isDuplicateIdentifier(UploadProvider provider, ContributionIdentifier identifier) 
		throws UploaderConnectionException, UnsupportedProviderMethodException {

		// Only a reply with type "success" and code "available" returns false. A reply of another
		// type is an error and throws; any other success reply counts as a duplicate.
		try {
			StringBuffer url = new StringBuffer(provider.getCheckDuplicateUrl());
			// Keys come from a HashMap, so the parameters appear in hash order, not in the order
			// the provider added them.
			HashMap parameterMap = provider.getCheckDuplicateParameters();

			Iterator parameterList = parameterMap.keySet().iterator();

			// With an empty map the base URL is used unchanged, with no trailing question mark.
			if(parameterList.hasNext()) {
				url.append("?");
			}

			for(;parameterList.hasNext();) {

				String key = (String)parameterList.next();
				url.append(key).append("=");

				// The placeholder is matched ignoring case and replaced by the identifier's string
				// form; a map of {id=[ContributionIdentifier], fmt=xml} with identifier abc gives
				// base?id=abc&fmt=xml or base?fmt=xml&id=abc.
				if(((String)parameterMap.get(key)).equalsIgnoreCase("[ContributionIdentifier]")) {
					url.append(identifier);
				} else {
					// Other values are appended as given, so they must already be valid inside a
					// query string.
					url.append(parameterMap.get(key));
				}

				if(parameterList.hasNext()) {
					url.append("&");
				}
			}

			// Any value of the property, even an empty one, turns on debug output.
			if(System.getProperty("NetworkDebug") != null) {
				Logger.global.info("Check Duplicate Identifier URL: " + url.toString());
			}

			URL location = new URL(url.toString());
			HttpURLConnection connection = (HttpURLConnection)location.openConnection();

			// getInputStream sends the request; an HTTP error status makes it throw IOException,
			// which is reported below as a communication problem.
			Document document = parser.parse(connection.getInputStream());

			if(System.getProperty("NetworkDebug") != null) {
				try {
					Logger.global.info("Archive duplicate identifier check result:");

					// Use a Transformer for output
			        TransformerFactory transFactory = TransformerFactory.newInstance();
			        // Printing the reply runs inside its own catch, so a failure there is printed
			        // and never changes the result.
			        Transformer idTransform = transFactory.newTransformer();

			        DOMSource input = new DOMSource(document);

			        Result output = new StreamResult(System.out);

			        idTransform.transform(input, output);

				} catch(Throwable t) {
					t.printStackTrace();
				}
			}

			Element result = document.getDocumentElement();

			String type = result.getAttribute("type");

			// getAttribute yields an empty string for an absent attribute, so a success reply
			// without a code falls through to the final return true.
			String code = result.getAttribute("code");
			
			// If the reply lacks these attributes, assume there is a problem.
			if(type ==  null || code == null) {
				return true;
			}
			
			if(!type.equalsIgnoreCase("success")) {
				// If the reply has no message child, the text after the colon reads null.
				throw new UploaderConnectionException("Identifier check failed: " + getChildNodeValue(result, "message"));
			}

			if(type.equalsIgnoreCase("success") && code.equalsIgnoreCase("available")) {
				return false;
			}

		} catch(MalformedURLException e) {
			// Caught before IOException, its superclass, so a malformed URL keeps its own message.
			throw new UploaderConnectionException(e.getMessage());
		} catch(IOException e) {
			throw new UploaderConnectionException("Problems communicating with the Internet Archive server.");
		} catch(SAXException e) {
			throw new UploaderConnectionException("Problems understanding reply from Internet Archive server.");
		}

		// Reached for a success reply with any code other than available.
		return true;
	}


	/**
	 * Creates an archive location for the given identifier.  Returns the URL to the location
	 * if successful, otherwise contains the message describing the error condition.
	 * 
	 * @throws UnsupportedProviderMethodException 
	 */
	public static QueryResult createArchiveLocation(UploadProvider provider,
			ContributionIdentifier identifier,
			Credentials credentials) 
	throws UploaderConnectionException, UnsupportedProviderMethodException {

		try {
			// Same URL building as the duplicate check, plus placeholders for the credentials.
			StringBuffer url = new StringBuffer(provider.getCreateLocationUrl());
			HashMap parameterMap = provider.getCreateLocationParameters();

			Iterator parameterList = parameterMap.keySet().iterator();

			if(parameterList.hasNext()) {
				url.append("?");
			}

			for(;parameterList.hasNext();) {

				String key = (String)parameterList.next();
				url.append(key).append("=");

				String value = (String)parameterMap.get(key);

				if(value.equalsIgnoreCase("[ContributionIdentifier]")) {
					url.append(identifier);
				} else if(value.startsWith("[Credentials")) {
					// For [Credentials.password] the brackets are stripped to Credentials.password
					// and split at the dot, so part 1 picks the field; the value is URL-encoded as
					// UTF-8, where a space becomes a plus sign.
					String property = value.substring(1, value.length() - 1);
					String propertyParts [] = property.split("\\.");
					// A credentials placeholder with no dot or with an unknown field name appends
					// nothing, leaving the key with an empty value.
					if(propertyParts != null && propertyParts.length > 1) {
						if(propertyParts[1].equalsIgnoreCase("username")) {
							url.append(URLEncoder.encode(credentials.username, "UTF-8"));
						} else if(propertyParts[1].equalsIgnoreCase("password")) {
							url.append(URLEncoder.encode(credentials.password, "UTF-8"));
						} 
					}
				} else {
					url.append(value);
				}

				if(parameterList.hasNext()) {
					url.append("&");
				}
			}

			if(System.getProperty("NetworkDebug") != null) {
				String loggedUrl = url.toString();
				// Keep the password out of the log
				if(credentials != null && credentials.password != null && credentials.password.length() > 0) {
					// The encoded form is replaced because that is how the password appears in the
					// URL; any other identical text in the URL is masked too.
					loggedUrl = loggedUrl.replace(URLEncoder.encode(credentials.password, "UTF-8"), "****");
				}
				Logger.global.info("Check Create Location URL: " + loggedUrl);
			}

			URL location = new URL(url.toString());
			HttpURLConnection connection = (HttpURLConnection)location.openConnection();

			Document document = parser.parse(connection.getInputStream());

			if(System.getProperty("NetworkDebug") != null) {
				try {
					Logger.global.info("Archive location creation result:");

					// Use a Transformer for output
					TransformerFactory transFactory = TransformerFactory.newInstance();
					Transformer idTransform = transFactory.newTransformer();

					Source input = new DOMSource(document);

					Result output = new StreamResult(System.out);

					idTransform.transform(input, output);

				} catch(Throwable t) {
					t.printStackTrace();
				}
			}

			Element result = document.getDocumentElement();

			String type = result.getAttribute("type");

			// Any type other than success, ignoring case, returns a failed result holding the
			// server's message.
			if(type ==  null || !type.equalsIgnoreCase("success")) {
				return new QueryResult(false, getChildNodeValue(result, "message"));
			} 

			// The url child's text becomes the result; without a url child it is null.
			return new QueryResult(true, getChildNodeValue(result, "url"));

		} catch(MalformedURLException e) {
			throw new UploaderConnectionException(e.getMessage());
		} catch(IOException e) {
			throw new UploaderConnectionException("Problems communicating with the Internet Archive server.");
		} catch(SAXException e) {
			throw new UploaderConnectionException("Problems understanding reply from Internet Archive server.");
		}
	}


	/**
	 * Checks in a contribution after all files have been uploaded for the contribution.  On
	 * success the result carries the server's message and, if the reply contains one, a URL;
	 * otherwise it contains the message describing the error condition.
	 * 
	 * @throws UploaderConnectionException 
	 */
	public static QueryResult checkinContribution(UploadProvider provider,
			ContributionIdentifier identifier,
			Credentials credentials) 
	throws UploaderConnectionException, UnsupportedProviderMethodException {

		try {
			// Built the same way as in createArchiveLocation, from the provider's check-in URL and
			// parameters.
			StringBuffer url = new StringBuffer(provider.getCheckinUploadUrl());
			HashMap parameterMap = provider.getCheckinUploadParameters();

			Iterator parameterList = parameterMap.keySet().iterator();

			if(parameterList.hasNext()) {
				url.append("?");
			}

			for(;parameterList.hasNext();) {

				String key = (String)parameterList.next();
				url.append(key).append("=");

				String value = (String)parameterMap.get(key);

				if(value.equalsIgnoreCase("[ContributionIdentifier]")) {
					url.append(identifier);
				} else if(value.startsWith("[Credentials")) {
					String property = value.substring(1, value.length() - 1);
					String propertyParts [] = property.split("\\.");
					if(propertyParts != null && propertyParts.length > 1) {
						if(propertyParts[1].equalsIgnoreCase("username")) {
							url.append(URLEncoder.encode(credentials.username, "UTF-8"));
						} else if(propertyParts[1].equalsIgnoreCase("password")) {
							url.append(URLEncoder.encode(credentials.password, "UTF-8"));
						} 
					}
				} else {
					url.append(value);
				}

				if(parameterList.hasNext()) {
					url.append("&");
				}
			}

			if(System.getProperty("NetworkDebug") != null) {
				String loggedUrl = url.toString();
				// Keep the password out of the log
				if(credentials != null && credentials.password != null && credentials.password.length() > 0) {
					loggedUrl = loggedUrl.replace(URLEncoder.encode(credentials.password, "UTF-8"), "****");
				}
				Logger.global.info("Check Checkin Upload URL: " + loggedUrl);
			}

			URL location = new URL(url.toString());
			HttpURLConnection connection = (HttpURLConnection)location.openConnection();

			Document document = parser.parse(connection.getInputStream());

			if(System.getProperty("NetworkDebug") != null) {
				try {
					Logger.global.info("File checkin result:");

					// Use a Transformer for output
					TransformerFactory transFactory = TransformerFactory.newInstance();
					Transformer idTransform = transFactory.newTransformer();

					Source input = new DOMSource(document);

					Result output = new StreamResult(System.out);

					idTransform.transform(input, output);

				} catch(Throwable t) {
					t.printStackTrace();
				}
			}

			Element result = document.getDocumentElement();

			String type = result.getAttribute("type");

			if(type ==  null || !type.equalsIgnoreCase("success")) {
				return new QueryResult(false, getChildNodeValue(result, "message"));
			} 

			// The url child is optional here: with it the result carries both message and url,
			// without it only the message.
			String fileUrl = getChildNodeValue(result, "url");

			if(fileUrl != null) {
				return new QueryResult(true, getChildNodeValue(result, "message"), fileUrl);
			}

			return new QueryResult(true, getChildNodeValue(result, "message"));

		} catch(MalformedURLException e) {
			// Unlike the other two methods, each failure here also prints its stack trace before
			// being rethrown.
			e.printStackTrace();
			throw new UploaderConnectionException(e.getMessage());
		} catch(IOException e) {
			e.printStackTrace();
			throw new UploaderConnectionException("Problems communicating with the server.");
		} catch(SAXException e) {
			e.printStackTrace();
			throw new UploaderConnectionException("Problems understanding reply from server.");
		}
	}


	/**
	 * Searches direct children only, matching the name case-insensitively. Returns the first
	 * match's text, which is empty for an empty element. Returns null when no child matches.
	 */
	private static String getChildNodeValue(Element node, String nodeName) {

		NodeList nodes = node.getChildNodes();

		for(int i=0; i<nodes.getLength(); i++) {
			// Text and comment children have names such as #text, so whitespace between elements
			// never matches a plain element name.
			if(nodes.item(i).getNodeName().equalsIgnoreCase(nodeName)) {
				// getTextContent joins the text of all descendants, so nested markup is flattened
				// into one string.
				return nodes.item(i).getTextContent();
			}
		}

		return null;
	}
}
