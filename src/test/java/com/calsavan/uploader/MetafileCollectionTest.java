/*
 * Tests MetafileCollection and the ContributionFile entries it returns: the files XML written with
 * the default schema, rejection of undeclared nodes and attributes, and the media format options
 * the schema lists for each type.
 */
package com.calsavan.uploader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class MetafileCollectionTest {

	@Test
	void defaultSchemaWritesFilesXML() throws Exception {
		MetafileCollection mf = new MetafileCollection();
		ContributionFile file = mf.addStream("my image!.bmp", new ByteArrayInputStream(new byte[3]), 3);
		// The name attribute is expected to stay the cleaned stream name, so my image!.bmp comes
		// out as myimage.bmp and this call does not show in the XML.
		file.setFileAttribute("name", "ignored");
		file.setFileAttribute("source", "original");
		file.setNodeValue("format", "BMP");
		file.setNodeValue("creator", "Jane Doe");
		String xml = new String(mf.createFilesXML(), "UTF-8");

		assertTrue(xml.startsWith("<files><file "), xml);
		assertTrue(xml.contains("name=\"myimage.bmp\"") && xml.contains("source=\"original\""), xml);
		assertTrue(xml.contains("<format>BMP</format>") && xml.contains("<creator>Jane Doe</creator>"), xml);
	}

	@Test
	void onlyDeclaredNodesAndAttributesAreAccepted() throws Exception {
		MetafileCollection mf = new MetafileCollection();
		ContributionFile file = mf.addStream("a.txt", new ByteArrayInputStream(new byte[0]), 0);
		assertThrows(MetadataNodeException.class, () -> file.setNodeValue("nosuchnode", "x"));
		assertThrows(MetadataNodeException.class, () -> file.setFileAttribute("nosuchattribute", "x"));
	}

	@Test
	void mediaFormatOptionsComeFromSchema() throws Exception {
		MetafileCollection mf = new MetafileCollection();
		assertArrayEquals(new String[] {"WindowsMedia", "MPEG4"}, mf.getMediaFormatOptions("Video"));
		// A type with no options in the schema is expected to give null, not an empty array.
		assertNull(mf.getMediaFormatOptions("Sound"));
	}
}
