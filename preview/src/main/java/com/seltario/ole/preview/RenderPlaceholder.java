package com.seltario.ole.preview;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.seltario.ole.EmbeddingType;

/**
 * Example: writes the placeholder picture of an embedded object to a file.
 * Arguments: the embedding type (e.g. DOCX), the output file, and optionally the object's name.
 */
public class RenderPlaceholder {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: RenderPlaceholder TYPE OUTPUT.png [NAME]");
			System.exit(2);
		}
		TextImagePlaceholder placeholder = new TextImagePlaceholder();
		byte[] image = placeholder.renderEmbedding(EmbeddingType.valueOf(args[0]), args.length > 2 ? args[2] : null);
		Files.write(Paths.get(args[1]), image);
		System.out.println(args[1] + ": " + placeholder.getMimeType() + ", " + placeholder.getSizeString());
	}
}
