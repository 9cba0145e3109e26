/*
 * Stand-in for the upload provider's servers, which can't be had here. Not part of the library.
 * FTP (Apache FtpServer) on port 21237 and HTTP on port 18080 over one archive folder given on
 * the command line; the users of stubs/users.properties log in with that folder as home. The
 * HTTP side answers the methods that the provider files name: checkDuplicate, createLocation and
 * checkin.
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UploadProviderStandIn {

	static final int FTP_PORT = 21237;
	static final int HTTP_PORT = 18080;
	static final String USERS_FILE = "stubs/users.properties";

	private static File archive;
	private static Properties users = new Properties();

	public static void main(String[] args) throws Exception {
		File folder = start(new File(args[0]));
		System.out.println("Upload provider stand-in: ftp on port " + FTP_PORT + ", http on port " +
				HTTP_PORT + ", archive " + folder.getAbsolutePath());
	}

	/**
	 * Starts both servers over the folder, once per JVM, and returns the archive folder in use.
	 */
	public static synchronized File start(File folder) throws Exception {
		if (archive != null)
			return archive;
		folder.mkdirs();
		InputStream in = new FileInputStream(USERS_FILE);
		try {
			users.load(in);
		} finally {
			in.close();
		}

		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(FTP_PORT);
		ftpFactory.addListener("default", listener.createListener());
		UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
		for (String name : users.stringPropertyNames()) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword(users.getProperty(name));
			user.setHomeDirectory(folder.getAbsolutePath());
			user.setAuthorities(Collections.singletonList(new WritePermission()));
			userManager.save(user);
		}
		ftpFactory.setUserManager(userManager);
		ftpFactory.createServer().start();

		HttpServer http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
		http.createContext("/checkDuplicate", exchange -> reply(exchange, checkDuplicate(query(exchange))));
		http.createContext("/createLocation", exchange -> reply(exchange, createLocation(query(exchange))));
		http.createContext("/checkin", exchange -> reply(exchange, checkin(query(exchange))));
		http.start();

		archive = folder;
		return archive;
	}

	/**
	 * An identifier is free while the archive holds no directory of that name.
	 */
	static String checkDuplicate(HashMap query) {
		boolean taken = new File(archive, (String)query.get("identifier")).exists();
		return "<result type=\"success\" code=\"" + (taken ? "duplicate" : "available") + "\"/>";
	}

	static String createLocation(HashMap query) {
		if (!validUser(query))
			return error("Invalid username or password.");
		String identifier = (String)query.get("identifier");
		File directory = new File(archive, identifier);
		if (!directory.mkdir() && !directory.isDirectory())
			return error("Cannot create the location " + identifier + ".");
		return "<result type=\"success\"><url>localhost:" + FTP_PORT + "/" + identifier + "</url></result>";
	}

	/**
	 * Both XML documents and every file that the files XML names must be in the identifier's
	 * directory.
	 */
	static String checkin(HashMap query) throws IOException {
		if (!validUser(query))
			return error("Invalid username or password.");
		String identifier = (String)query.get("identifier");
		File directory = new File(archive, identifier);
		ArrayList names = new ArrayList();
		names.add(identifier + "_meta.xml");
		names.add(identifier + "_files.xml");
		File filesXML = new File(directory, identifier + "_files.xml");
		if (filesXML.isFile()) {
			try {
				NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(filesXML).getElementsByTagName("file");
				for (int i = 0; i < files.getLength(); i++)
					names.add(((Element)files.item(i)).getAttribute("name"));
			} catch (Exception e) {
				return error("Cannot read " + filesXML.getName() + ".");
			}
		}
		ArrayList missing = new ArrayList();
		for (int i = 0; i < names.size(); i++) {
			if (!new File(directory, (String)names.get(i)).isFile())
				missing.add(names.get(i));
		}
		if (!missing.isEmpty())
			return error("Missing from " + identifier + ": " + String.join(", ", missing));
		return "<result type=\"success\"><message>Checked in " + identifier + ": " +
				String.join(", ", names) + "</message></result>";
	}

	static boolean validUser(HashMap query) {
		String password = users.getProperty((String)query.get("user"));
		return password != null && password.equals(query.get("password"));
	}

	static String error(String message) {
		return "<result type=\"error\"><message>" + message + "</message></result>";
	}

	static HashMap query(HttpExchange exchange) throws IOException {
		HashMap query = new HashMap();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			String[] pairs = raw.split("&");
			for (int i = 0; i < pairs.length; i++) {
				String[] pair = pairs[i].split("=", 2);
				query.put(URLDecoder.decode(pair[0], "UTF-8"),
						pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
			}
		}
		return query;
	}

	static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
