/*
 * Tests HttpUpload's calls to the local HTTP server, which answers with result XML typed success
 * or error. createArchiveLocation is expected to return the FTP location as its message on success
 * and the server's error text on refusal, creating the directory only for valid credentials.
 * checkinContribution is expected to fail while the identifier's directory lacks the meta and
 * files XML. It should succeed once FtpUpload has stored both, together with every file the files
 * XML names.
 */
package com.calsavan.uploader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import provider.UploadProviderStandIn;

class HttpUploadTest {

	static File archive;
	static UploadProvider provider;
	static Credentials credentials = new Credentials("email", "password");

	@BeforeAll
	static void startProvider() throws Exception {
		archive = UploadProviderStandIn.start(Files.createTempDirectory("archive").toFile());
		provider = new UploadProvider("ourmediaProvider.xml");
	}

	@Test
	void createArchiveLocationChecksCredentials() throws Exception {
		QueryResult result = HttpUpload.createArchiveLocation(provider,
				new ContributionIdentifier("newLocation"), credentials);
		assertTrue(result.isSuccess(), result.getMessage());
		assertEquals("localhost:21237/newLocation", result.getMessage());
		assertTrue(new File(archive, "newLocation").isDirectory());

		result = HttpUpload.createArchiveLocation(provider,
				new ContributionIdentifier("refusedLocation"), new Credentials("email", "wrong"));
		assertFalse(result.isSuccess());
		assertEquals("Invalid username or password.", result.getMessage());
		assertFalse(new File(archive, "refusedLocation").exists());
	}

	@Test
	void checkinNeedsTheUploadedFiles() throws Exception {
		ContributionIdentifier identifier = new ContributionIdentifier("checkinTest");
		HttpUpload.createArchiveLocation(provider, identifier, credentials);
		QueryResult result = HttpUpload.checkinContribution(provider, identifier, credentials);
		assertFalse(result.isSuccess());
		// Before any upload the directory exists but holds no files XML, so only the two XML names
		// are checked and both are reported missing, in that order.
		assertEquals("Missing from checkinTest: checkinTest_meta.xml, checkinTest_files.xml", result.getMessage());

		MetafileCollection mf = new MetafileCollection();
		mf.addStream("clip.avi", new ByteArrayInputStream(new byte[10]), 10);
		FtpUpload ftp = new FtpUpload("localhost:21237", identifier, credentials);
		ftp.connect();
		ftp.login();
		ftp.storeFiles("<metadata/>".getBytes("UTF-8"), mf.createFilesXML(), mf.getFiles(), identifier);
		ftp.logout();

		result = HttpUpload.checkinContribution(provider, identifier, credentials);
		assertTrue(result.isSuccess(), result.getMessage());
		assertEquals("Checked in checkinTest: checkinTest_meta.xml, checkinTest_files.xml, clip.avi", result.getMessage());
	}
}
