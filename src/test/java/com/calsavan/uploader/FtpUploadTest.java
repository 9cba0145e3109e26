/*
 * Exercises FtpUpload against the local FTP server: storing both XML documents and a contribution
 * file, refusing a wrong password at login, and counting bytes in MonitoredInputStream. The calls
 * run in the order connect, login, storeFiles, logout. Progress is read by an observer that
 * records getTotalBytesTransfered at every notification.
 */
package com.calsavan.uploader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import provider.UploadProviderStandIn;

class FtpUploadTest {

	static File archive;

	@BeforeAll
	static void startProvider() throws Exception {
		archive = UploadProviderStandIn.start(Files.createTempDirectory("archive").toFile());
	}

	@Test
	void storesEverythingWithProgressOnce() throws Exception {
		ContributionIdentifier identifier = new ContributionIdentifier("ftpTest");
		byte[] meta = "<metadata/>".getBytes("UTF-8");
		byte[] files = "<files/>".getBytes("UTF-8");
		byte[] content = new byte[70000];
		new Random(1).nextBytes(content);
		ArrayList list = new ArrayList();
		list.add(new ContributionFile("data.bin", new ByteArrayInputStream(content), content.length));

		FtpUpload ftp = new FtpUpload("localhost:21237", identifier, new Credentials("email", "password"));
		ftp.connect();
		ftp.login();
		ArrayList totals = new ArrayList();
		ftp.addObserver((o, arg) -> totals.add(ftp.getTotalBytesTransfered()));
		ftp.storeFiles(meta, files, list, identifier);
		int events = totals.size();
		// The second call reuses the list whose stream the first call already read to the end; the
		// test expects it to raise no further progress events and to leave the total unchanged.
		ftp.storeFiles(meta, files, list, identifier);
		ftp.logout();

		// For example, 11 bytes of metadata XML, 8 of files XML and 70000 of content give 70019,
		// which is expected both from getTotalBytes and as the last reported progress value.
		long total = meta.length + files.length + content.length;
		assertEquals(total, ftp.getTotalBytes());
		assertEquals(total, totals.get(events - 1));
		assertEquals(events, totals.size());
		File directory = new File(archive, "ftpTest");
		assertArrayEquals(meta, Files.readAllBytes(new File(directory, "ftpTest_meta.xml").toPath()));
		assertArrayEquals(files, Files.readAllBytes(new File(directory, "ftpTest_files.xml").toPath()));
		assertArrayEquals(content, Files.readAllBytes(new File(directory, "data.bin").toPath()));
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		FtpUpload ftp = new FtpUpload("localhost:21237", new ContributionIdentifier("refusedLogin"),
				new Credentials("email", "wrong"));
		ftp.connect();
		assertThrows(UploaderLoginException.class, () -> ftp.login());
	}

	@Test
	void singleByteReadCountsTheByte() throws Exception {
		FtpUpload ftp = new FtpUpload("localhost", new ContributionIdentifier("readTest"),
				new Credentials("email", "password"));
		// MonitoredInputStream is built directly on the FtpUpload without connecting; a
		// single-byte read is expected to add one to both counters.
		InputStream in = new FtpUpload.MonitoredInputStream(ftp, new ByteArrayInputStream(new byte[] {7, 8}), "two.bin", 2);
		assertEquals(7, in.read());
		assertEquals(1, ftp.getTotalFileBytesTransfered());
		assertEquals(1, ftp.getTotalBytesTransfered());
	}
}
