/*
 * Tests MetadataCollection: the XML that createMetadataXML writes with the default schema, the
 * optional license URL element, and rejection of fields and option values that a schema does not
 * declare.
 */
package com.calsavan.uploader;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MetadataCollectionTest {

	@Test
	void defaultSchemaWritesInfoPresetsAndFields() throws Exception {
		MetadataCollection mc = new MetadataCollection();
		mc.setValue("title", "A title");
		mc.setValue("subject", "upload");
		mc.setValue("subject", "metadata");
		// Repeated setValue on subject is expected to add values in call order rather than replace
		// them, giving three subject elements side by side.
		mc.setValue("subject", "ourmedia");
		mc.setApplicationInfo("App", "1.2");
		String xml = new String(mc.createMetadataXML("Text"), "UTF-8");

		assertTrue(xml.startsWith("<metadata>"), xml);
		assertTrue(xml.contains("appid=\"App\"") && xml.contains("version=\"1.2\""), xml);
		// This second name and version are expected in the output although no call in the test
		// sets them.
		assertTrue(xml.contains("name=\"com.calsavan.uploader\"") && xml.contains("version=\"0.0.1\""), xml);
		// Passing Text is expected to write the type texts and no image type.
		assertTrue(xml.contains("<type>texts</type>"), xml);
		assertFalse(xml.contains("<type>image</type>"), xml);
		assertTrue(xml.contains("<title>A title</title>"), xml);
		assertTrue(xml.contains("<subject>upload</subject><subject>metadata</subject><subject>ourmedia</subject>"), xml);
		assertFalse(xml.contains("licenseurl"), xml);
	}

	@Test
	void licenseURLIsWritten() throws Exception {
		MetadataCollection mc = new MetadataCollection();
		mc.setLicenseURL("http://licence.example/by");
		String xml = new String(mc.createMetadataXML("Text"), "UTF-8");
		assertTrue(xml.contains("<licenseurl>http://licence.example/by</licenseurl>"), xml);
	}

	@Test
	void onlySchemaFieldsAndOptionsAreAccepted() throws Exception {
		// Under this schema language accepts fr but not de, and setMultiValue on title is expected
		// to throw even with a single value.
		MetadataCollection mc = new MetadataCollection("src/test/resources/listschema.xml");
		assertThrows(MetadataNodeException.class, () -> mc.setValue("nosuchfield", "x"));
		assertThrows(MetadataNodeException.class, () -> mc.getValue("nosuchfield"));
		assertThrows(MetadataNodeException.class, () -> mc.setValue("language", "de"));
		assertThrows(MetadataNodeException.class,
				() -> mc.setMultiValue("language", new ArrayList(Arrays.asList("en", "de"))));
		assertThrows(MetadataNodeException.class,
				() -> mc.setMultiValue("title", new ArrayList(Arrays.asList("en"))));

		mc.setValue("language", "fr");
		assertEquals(Arrays.asList("fr"), mc.getValue("language"));
	}
}
