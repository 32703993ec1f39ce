package com.seltario.ole.preview;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.docx4j.org.capaxit.imagegenerator.Alignment;
import org.docx4j.org.capaxit.imagegenerator.Margin;
import org.docx4j.org.capaxit.imagegenerator.TextImage;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageType;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriter;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriterFactory;
import org.docx4j.org.capaxit.imagegenerator.impl.TextImageImpl;

/** 
 * Creates a placeholder image for an embedded object, optionally captioned with its name (e.g. TXT)
 */
public class TextImagePlaceholder {
	public static int callCount=0;
	private static final String[] STRINGS;
	private final int imageHeight = 44;
	private int width;
	private String mimeType;

	// Decodes the packed string table: length-prefixed chunks, each XORed with a 7-value key
	static {
		String[] decoded = new String[33];
		int count = 0;
		String[] packedParts = { "\u001e'F<\r\u0013+J\r6t4\u0009,\u000b\u0013+<\u0006\u0013+J\r6t\u0004\n,C<\u0009\u0013%D\u0004 t2\u0014/\u0004\u0017'S<\u0004\r%S<\u0004\u0000!U<\u0004T8K\u0004\u0004T8K\u0004\u0004\u0019;S<\u0004\u0002%I<\u0005\u001e'F\u001b\u001a\n\u0013+J\r6t-\u001e.\n\u0005\u0002$V\u001b\u001a\u0011\u0013+J\r6t%\u001f&@\u0011,8l\n&B\u0009\u0013%D\u0004 t2\u0014/\u001f4'\u0005\u0017 62\u0016)Q\u0006e=-\u0008h@\u000e'>&\u001e!K\u0004e/;\n-\u0005", "\u0017 Q<\u0005\n8Q\u001b\u001a\u0007\u0015,UM55%\u0004\n8Q<\u0004\u0015&@<\r\u0013+J\r6t/\u0009/\u000b\u0013+<\u0004\u00178U<\u0004\u000e0Q<\u0005\u0012<H\u000f\u001a\u0007\u0015,QM55%\u0007\u0015,VM55%\r\u0013+J\r6t2\u001e.\u000b\u0013+<\u0004\r)S<\u0004\u0002$V<\u000e\u0013+J\r6t/\u0017)UM55%" };
		for (String packed : packedParts) {
			int packedLength = packed.length();
			char chunkLength = '\u0004';
			int index = -1;
			while (true) {
				index++;
				char[] chars = packed.substring(index, index + chunkLength).toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int key;
					switch (i % 7) {
						case 0:
							key = 122;
							break;
						case 1:
							key = 72;
							break;
						case 2:
							key = 37;
							break;
						case 3:
							key = 99;
							break;
						case 4:
							key = 69;
							break;
						case 5:
							key = 91;
							break;
						default:
							key = 66;
							break;
					}
					chars[i] = (char) (chars[i] ^ key);
				}
				decoded[count++] = new String(chars).intern();
				index += chunkLength;
				if (index >= packedLength) {
					break;
				}
				chunkLength = packed.charAt(index);
			}
		}
		STRINGS = decoded;
	}
		
	public int getImageHeight() {
		return imageHeight;
	}
	
	public int getWidth(){
		return width;
	}
	
	public String getMimeType() {
		return mimeType;
	}
	
	public String getSizeString(){
		return UnitConverter.format(width, imageHeight, 96.0);
	}
	
	/**
	 * Renders an image from a stream and adds the object name as a caption
	 * 
	 * @param iStream - The image stream
	 * @param name - The object name, e.g. TXT
	 * @return A byte array of the composed image
	 * @throws IOException 
	 */
	public byte[] renderStream(InputStream iStream, String name) throws IOException{		
			BufferedImage image = ImageIO.read(iStream);
			return renderTextImage(image, name);
	}
	
	/**
	 * Loads the cover template of the embedding type and, if a name is given, adds it as a caption
	 * 
	 * @param name - The object name, e.g. TXT
	 * @return A byte array of the composed image
	 * @throws IOException if template is not found
	 */
	public byte[] renderEmbedding(EmbeddingType type, String name) throws IOException{
		InputStream iStream = null;
		byte[] result;
		boolean captioned;
		try {
			iStream = openTemplate(type);
			
			if(iStream == null){
				throw new IOException(STRINGS[17]+type.name());
			} else {
				captioned = name != null && !name.equals("");
				if(!captioned){
					width = imageHeight;
					result = IOUtils.toByteArray(iStream);
				} else {
					BufferedImage image = ImageIO.read(iStream);
					result = renderTextImage(image, name);	
				}					
			}	
		} finally {
			if(iStream != null) iStream.close();
		}
		if(captioned && OLEException.countingEnabled) callCount++;
		return result;
	}
	
	private byte[] renderTextImage(Image image, String name) throws IOException{
		ByteArrayOutputStream arrayStream = null;
		try {
			//40 is the minimum width
			width = Math.max(40, name.length()*6);
			TextImage ti = new TextImageImpl(width, imageHeight, new Margin(0, -5));
			ti.write(image, (width / 2) - 16, 0);
		    ti.setTextAligment(Alignment.CENTER);
		    ti.write(name, 36);
			ImageType type = ImageType.PNG;
			ImageWriter imageWriterPng = ImageWriterFactory.getImageWriter(type);
			arrayStream = new ByteArrayOutputStream();
			imageWriterPng.writeImageToOutputStream(ti, arrayStream);
			return arrayStream.toByteArray();
		} finally {
			if(arrayStream != null) arrayStream.close();
		}		
	}
	
	private InputStream openTemplate(EmbeddingType type) throws IOException {
		String cover = null;
		mimeType = STRINGS[4];
		if(type.equals(EmbeddingType.ODT)) cover = STRINGS[27];
		else if(type.equals(EmbeddingType.ODP)) cover = STRINGS[20];
		else if(type.equals(EmbeddingType.ODS)) cover = STRINGS[28];
		
		if(cover != null) return ResourceLoader.load(STRINGS[13]+cover);
	
		if(type.equals(EmbeddingType.MMAP)) return ResourceLoader.load(STRINGS[32]);
		else if(type.equals(EmbeddingType.MSG)) return ResourceLoader.load(STRINGS[23]);
		else if(type.equals(EmbeddingType.PDF)){
			mimeType = STRINGS[16];
			return ResourceLoader.load(STRINGS[29]);
		} else if(type.equals(EmbeddingType.VSD) || type.equals(EmbeddingType.VSDX) || type.equals(EmbeddingType.VSDM)){
			return ResourceLoader.load(STRINGS[1]);
		} else {
			int number = 32;
			if(type.equals(EmbeddingType.DOC)) cover = STRINGS[0]+number+STRINGS[9];
			else if(type.equals(EmbeddingType.PPT)) cover = STRINGS[21]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.XLS)) cover = STRINGS[31]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.DOCX)) cover = STRINGS[12]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.MPP)) cover = STRINGS[24]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.ONE) || type.equals(EmbeddingType.ONE_PKG)) cover = STRINGS[22]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.PPTX)) cover = STRINGS[19]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.XLSX)) cover = STRINGS[14]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.PDF)) cover = STRINGS[3]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.TXT)) cover = STRINGS[25]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.CSV)) cover = STRINGS[10]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.XML)) cover = STRINGS[11]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.HTML)) cover = STRINGS[26]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.MHT)) cover = STRINGS[18]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.ZIP)) cover = STRINGS[7]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.MOV)) cover = STRINGS[5]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.WAV)) cover = STRINGS[30]+number+STRINGS[8];
			else if(type.equals(EmbeddingType.WMV)) cover = STRINGS[6]+number+STRINGS[8];
		}
		
		if(cover == null){
			return ResourceLoader.load(STRINGS[15]);
		} else {
			return ResourceLoader.load(STRINGS[2]+cover);
		}
	}
}
