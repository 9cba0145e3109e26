/*
 * Checks how ContributionIdentifier cleans and validates text, and how checkDuplicateIdentifier
 * handles taken names against the local HTTP server. A name counts as taken when a directory of
 * that name exists in the archive folder, so the tests mark names as taken with mkdir. When
 * increment is allowed, a taken name is expected to get the first free _n suffix. When it is not,
 * DuplicateContributionIdentifierException is expected, and an error reply should end the search
 * with UploaderConnectionException.
 */
package com.calsavan.uploader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import provider.UploadProviderStandIn;

class ContributionIdentifierTest {

	static File archive;
	static UploadProvider provider;

	@BeforeAll
	static void startProvider() throws Exception {
		// The servers start once per JVM, so start may return the folder from an earlier test
		// class; keeping its return value makes the mkdir calls below land in the folder that is
		// actually served.
		archive = UploadProviderStandIn.start(Files.createTempDirectory("archive").toFile());
		provider = new UploadProvider("ourmediaProvider.xml");
	}

	@Test
	void normalisesAndValidates() throws Exception {
		assertEquals("Jane_sclip_", new ContributionIdentifier("Jane's clip!").toString());
		assertThrows(InvalidContributionIdentifierException.class, () -> new ContributionIdentifier("a b c"));
		assertThrows(InvalidContributionIdentifierException.class, () -> new ContributionIdentifier("_abcdef"));
		assertThrows(InvalidContributionIdentifierException.class, () -> new ContributionIdentifier("a".repeat(101)));
	}

	@Test
	void takenIdentifierIsIncrementedOrRefused() throws Exception {
		new File(archive, "takenA").mkdir();
		new File(archive, "takenB").mkdir();
		new File(archive, "takenB_0").mkdir();

		assertEquals("freeIdentifier", new ContributionIdentifier("freeIdentifier").checkDuplicateIdentifier(provider, false));
		assertEquals("takenA_0", new ContributionIdentifier("takenA").checkDuplicateIdentifier(provider, true));
		ContributionIdentifier identifier = new ContributionIdentifier("takenB");
		// With takenB and takenB_0 both present, _0 is skipped and _1 is chosen, and the same
		// object is expected to hold the new value afterwards.
		assertEquals("takenB_1", identifier.checkDuplicateIdentifier(provider, true));
		assertEquals("takenB_1", identifier.toString());
		assertThrows(DuplicateContributionIdentifierException.class,
				() -> new ContributionIdentifier("takenA").checkDuplicateIdentifier(provider, false));
	}

	@Test
	void errorReplyStopsTheIncrement() throws Exception {
		// Its checkDuplicate asks createLocation with a wrong password, which answers type error.
		File refusing = new File(archive, "refusingProvider.xml");
		Files.writeString(refusing.toPath(), "<provider><http><method type=\"checkDuplicate\">" +
				"<url>http://localhost:18080/createLocation</url><parameters><parameter name=\"user\">email</parameter>" +
				"<parameter name=\"password\">wrong</parameter></parameters></method></http></provider>");
		UploadProvider errorProvider = new UploadProvider(refusing.getPath());
		// The timeout fails the test instead of letting it hang if the error reply does not end
		// the suffix search.
		UploaderConnectionException e = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(
				UploaderConnectionException.class,
				() -> new ContributionIdentifier("anyIdentifier").checkDuplicateIdentifier(errorProvider, true)));
		assertEquals("Identifier check failed: Invalid username or password.", e.getMessage());
	}
}
