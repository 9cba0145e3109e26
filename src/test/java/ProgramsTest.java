/*
 * Runs the two example programs against the local FTP and HTTP servers and checks what they print.
 * Each test puts a 5000-byte file of zeros in the working directory and captures System.out while
 * the program runs. It then looks for the created location, a progress event covering all 5000
 * bytes, and a check-in message that lists the files XML before the sent file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import provider.UploadProviderStandIn;

class ProgramsTest {

	@BeforeAll
	static void startProvider() throws Exception {
		UploadProviderStandIn.start(Files.createTempDirectory("archive").toFile());
	}

	@Test
	void testArchiveUploadsAndChecksIn() throws Exception {
		String out = run("myimage.bmp", () -> TestArchive.main(new String[0]));
		assertTrue(out.contains("Archive Location Created: localhost:21237/"), out);
		assertTrue(out.contains("EVENT - File: myimage.bmp(5000/5000)"), out);
		assertTrue(out.contains("Completed Contribution: Checked in "), out);
		assertTrue(out.contains("_files.xml, myimage.bmp"), out);
	}

	@Test
	void testArchiveBlipUploadsAndChecksIn() throws Exception {
		String out = run("test.avi", () -> TestArchiveBlip.main(new String[0]));
		assertTrue(out.contains("EVENT - File: test.avi(5000/5000)"), out);
		assertTrue(out.contains("Completed Contribution: Checked in "), out);
		assertTrue(out.contains("_files.xml, test.avi"), out);
	}

	/**
	 * Runs a program with a file to send in the working directory and returns what it printed.
	 */
	static String run(String fileName, Runnable program) throws Exception {
		File file = new File(fileName);
		Files.write(file.toPath(), new byte[5000]);
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			program.run();
		} finally {
			System.setOut(console);
			file.delete();
		}
		return out.toString();
	}
}
