/*
 * Checks that UploadProvider reads a provider file's id, FTP host and, for each HTTP method, its
 * URL and parameter map. Bracketed parameter values are returned exactly as written.
 */
package com.calsavan.uploader;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UploadProviderTest {

	@Test
	void readsDetailsAndMethods() throws Exception {
		UploadProvider provider = new UploadProvider("ourmediaProvider.xml");
		assertEquals("ourmedia", provider.getId());
		assertEquals("http://localhost:18080/checkDuplicate", provider.getCheckDuplicateUrl());
		assertEquals("[ContributionIdentifier]", provider.getCheckDuplicateParameters().get("identifier"));
		assertEquals("http://localhost:18080/createLocation", provider.getCreateLocationUrl());
		assertEquals("[Credentials.password]", provider.getCreateLocationParameters().get("password"));
		assertEquals("http://localhost:18080/checkin", provider.getCheckinUploadUrl());
		assertEquals("[Credentials.username]", provider.getCheckinUploadParameters().get("user"));
	}

	@Test
	void undeclaredMethodThrows() throws Exception {
		UploadProvider provider = new UploadProvider("blipProvider.xml");
		assertEquals("ftp.example:21237", provider.getFtpHost());
		// This provider file declares no createLocation or checkDuplicate method, so asking for
		// its URL or parameters is expected to throw UnsupportedProviderMethodException.
		assertThrows(UnsupportedProviderMethodException.class, () -> provider.getCreateLocationUrl());
		assertThrows(UnsupportedProviderMethodException.class, () -> provider.getCheckDuplicateParameters());
	}
}
