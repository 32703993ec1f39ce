/*
 * Tests the placeholder renderer through its public calls only. A named embedding should yield a
 * PNG widened and heightened to fit the caption, with its size also reported as a VML style. A
 * missing or empty name should return the stored template unchanged. The tests also check a static
 * render counter that only advances while the static OLEException.countingEnabled flag is set, so
 * that flag is shared state across tests.
 */
package com.seltario.ole.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

public class TextImagePlaceholderTest {

	/**
	 * Resets the static flag after every test so counting cannot leak into tests that never set
	 * it.
	 */
	@After
	public void stopCounting() {
		OLEException.countingEnabled = false;
	}

	@Test
	public void captionedPlaceholderIsCountedAndSized() throws IOException {
		OLEException.countingEnabled = true;
		// callCount is static and other tests may already have raised it, so only the difference
		// is asserted.
		int before = TextImagePlaceholder.callCount;
		TextImagePlaceholder placeholder = new TextImagePlaceholder();

		BufferedImage image = ImageIO.read(new ByteArrayInputStream(
				placeholder.renderEmbedding(EmbeddingType.DOCX, "Report")));

		assertEquals(40, image.getWidth());
		assertEquals(44, image.getHeight());
		assertEquals("image/png", placeholder.getMimeType());
		// The expected styles equal the pixel sizes at 96 dpi: 40*72/96 = 30, 44*72/96 = 33, and
		// later 132*72/96 = 99.
		assertEquals("width:30pt;height:33pt", placeholder.getSizeString());
		assertEquals(before + 1, TextImagePlaceholder.callCount);

		// Reuses the same instance, so the getters must reflect the latest render, which is wider
		// for the longer name.
		placeholder.renderEmbedding(EmbeddingType.DOCX, "Quarterly figures 2026");
		assertEquals(132, placeholder.getWidth());
		assertEquals("width:99pt;height:33pt", placeholder.getSizeString());
	}

	@Test
	public void withoutNameTheTemplateIsReturnedUnchangedAndNotCounted() throws IOException {
		OLEException.countingEnabled = true;
		int before = TextImagePlaceholder.callCount;
		byte[] template;
		try (InputStream in = ResourceLoader.load("icons/xlsx_32.png")) {
			template = IOUtils.toByteArray(in);
		}

		// Both the empty string and null must give the template byte for byte, and neither may be
		// counted.
		assertArrayEquals(template, new TextImagePlaceholder().renderEmbedding(EmbeddingType.XLSX, ""));
		assertArrayEquals(template, new TextImagePlaceholder().renderEmbedding(EmbeddingType.XLSX, null));
		assertEquals(before, TextImagePlaceholder.callCount);
	}

	@Test
	public void everyTypeHasATemplate() throws IOException {
		for (EmbeddingType type : EmbeddingType.values()) {
			TextImagePlaceholder placeholder = new TextImagePlaceholder();
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(placeholder.renderEmbedding(type, null)));
			// The type name is the failure message, so a failing run names the type whose template
			// is wrong.
			assertEquals(type.name(), 32, image.getWidth());
		}
	}

	@Test
	public void streamedImageIsCaptioned() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Builds a blank 32 by 32 PNG in memory, so the stream case needs no bundled resource.
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);

		BufferedImage image = ImageIO.read(new ByteArrayInputStream(new TextImagePlaceholder()
				.renderStream(new ByteArrayInputStream(png.toByteArray()), "A much longer caption")));

		assertEquals(126, image.getWidth());
		assertEquals(44, image.getHeight());
	}
}
