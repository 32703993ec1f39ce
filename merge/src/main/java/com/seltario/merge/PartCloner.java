package com.seltario.merge;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.bind.JAXBContext;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PartCloner {

    protected static Logger log = LoggerFactory.getLogger(PartCloner.class);
	Map<PartName, PartName> partNameMap = null;
	private static final String[] STRINGS;

	void transferPart(Part part, WordprocessingMLPackage wmlp) throws InvalidFormatException {
		
		try {
			PartContentCopier copier = new PartContentCopier();
			Part extracted = copier.extract(part);
			copier.copy(wmlp, extracted, partNameMap);
				
		} catch (Exception e) {
			throw new InvalidFormatException(STRINGS[8], e);
		}
	}	
	
	Relationship copyRelationship(Part part, WordprocessingMLPackage wmlp, Part item) throws InvalidFormatException {
		log.debug(STRINGS[6] + part.getPartName().getName() );
		
		// First, calculate partNameMap
		partNameMap = RelationshipLinker.linkRelationships(item.getRelationshipsPart(), part, wmlp); 
		
		return RelationshipLinker.linkRelationship(wmlp, item, part);
	}
	

	
	protected static BinaryPart cloneBinaryPart(BinaryPart sourcePart) {
		
		log.debug(STRINGS[11] +  sourcePart.getClass().getName() );
		BinaryPart compositePart=null;
		
		PartName partName = null;
		try {		
			partName = sourcePart.getPartName();
		
			if (sourcePart instanceof org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart) {
				compositePart = new org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart(partName);
				compositePart.setContentType(new org.docx4j.openpackaging.contenttype.ContentType(sourcePart.getContentType())	 );
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.WordprocessingML.ImageEpsPart) {
				compositePart = new org.docx4j.openpackaging.parts.WordprocessingML.ImageEpsPart(partName);
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.WordprocessingML.ImageGifPart) {
				compositePart = new org.docx4j.openpackaging.parts.WordprocessingML.ImageGifPart(partName);
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.WordprocessingML.ImageJpegPart) {
				compositePart = new org.docx4j.openpackaging.parts.WordprocessingML.ImageJpegPart(partName);
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart) {
				compositePart = new org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart(partName);
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.WordprocessingML.ImageTiffPart) {
				compositePart = new org.docx4j.openpackaging.parts.WordprocessingML.ImageTiffPart(partName);
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart) {
				compositePart = new org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart(partName);
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.WordprocessingML.MetafileEmfPart) {
				compositePart = new org.docx4j.openpackaging.parts.WordprocessingML.MetafileEmfPart(partName);
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.WordprocessingML.MetafileWmfPart) {
				compositePart = new org.docx4j.openpackaging.parts.WordprocessingML.MetafileWmfPart(partName);
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.WordprocessingML.ImageBmpPart) {
				compositePart = new org.docx4j.openpackaging.parts.WordprocessingML.ImageBmpPart(partName);
			} else if (sourcePart.getClass().getName().equals(STRINGS[0])) {
				compositePart = new BinaryPart(partName);
				compositePart.setContentType(new org.docx4j.openpackaging.contenttype.ContentType(sourcePart.getContentType())	 );
				compositePart.setRelationshipType(sourcePart.getRelationshipType() );						
			} else {			
				// Fallback: a fresh instance of the source part's class
				compositePart = sourcePart.getClass().newInstance(); 
				compositePart.setContentType(new org.docx4j.openpackaging.contenttype.ContentType(sourcePart.getContentType())	 );
				compositePart.setRelationshipType(sourcePart.getRelationshipType() );										
			}
		} catch (Exception e) {
			log.error(STRINGS[10] + sourcePart.getClass().getName() );
			log.warn(e.getMessage());
			log.info(STRINGS[2]);
			try {
				compositePart = new BinaryPart(partName);
				compositePart.setContentType(new org.docx4j.openpackaging.contenttype.ContentType(sourcePart.getContentType())	 );
				compositePart.setRelationshipType(sourcePart.getRelationshipType() );										
				log.info(STRINGS[3]);
			} catch (InvalidFormatException e1) {
				log.error(e1.getMessage(), e1);
			}
		}
		
		ByteBuffer buf = sourcePart.getBuffer();
		byte[] bytes = new byte[buf.limit()];
		
		buf.get(bytes);
		compositePart.setBinaryData(bytes);
					
		log.debug(STRINGS[13] + compositePart.getClass().getName() );
		
		try {
			RelationshipLinker.setPartName(compositePart, new PartName(sourcePart.getPartName().getName()));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} 
		
		return compositePart;
		
	}

	protected static JaxbXmlPart cloneJaxbPart(JaxbXmlPart sourcePart) throws InvalidFormatException {
		
		log.debug(STRINGS[7] +  sourcePart.getClass().getName() );
		JaxbXmlPart compositePart=null;
		
		PartName partName = sourcePart.getPartName();
		
		try {		
			if (sourcePart instanceof org.docx4j.openpackaging.parts.opendope.ComponentsPart) {
				compositePart = new org.docx4j.openpackaging.parts.opendope.ComponentsPart(partName);
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.opendope.ConditionsPart) {
				compositePart = new org.docx4j.openpackaging.parts.opendope.ConditionsPart(partName);
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.opendope.QuestionsPart) {
				compositePart = new org.docx4j.openpackaging.parts.opendope.QuestionsPart(partName);
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.opendope.XPathsPart) {
				compositePart = new org.docx4j.openpackaging.parts.opendope.XPathsPart(partName);
			} else if (sourcePart.getClass().getName().equals(STRINGS[9])) {
				compositePart = (JaxbXmlPart)Class.forName(STRINGS[14]).getConstructor(partName.getClass()).newInstance(partName); 
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.DocPropsCoverPagePart) {
				compositePart = new org.docx4j.openpackaging.parts.DocPropsCoverPagePart(partName);
			} else if (sourcePart instanceof org.docx4j.openpackaging.parts.relationships.RelationshipsPart) {
				 // Provide a default RelationshipsPart instance
				compositePart = sourcePart.getClass().newInstance();
			} else {			
				// Fallback
				compositePart = sourcePart.getClass().newInstance(); 
				compositePart.setRelationshipType(sourcePart.getRelationshipType() );							
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new InvalidFormatException(e.getMessage(), e);
		}
		
		if (sourcePart instanceof org.docx4j.openpackaging.parts.relationships.RelationshipsPart) {
			compositePart.setJaxbElement(
					XmlUtils.deepCopy(sourcePart.getJaxbElement(), Context.jcRelationships));
		} else if (sourcePart instanceof CustomXmlDataStoragePropertiesPart) {
			
			compositePart.setJaxbElement(
					XmlUtils.deepCopy(sourcePart.getJaxbElement(), Context.jcCustomXmlProperties));			
		} else if (sourcePart instanceof org.docx4j.openpackaging.parts.ThemePart) {
			
			compositePart.setJAXBContext(  Context.jcThemePart );
			compositePart.setJaxbElement(
					XmlUtils.deepCopy(sourcePart.getJaxbElement(), Context.jcThemePart));
		} else {
			copyJaxbContent(sourcePart,  compositePart);
		}
		
		log.debug(STRINGS[1] + compositePart.getClass().getName() );
		
		try {
			RelationshipLinker.setPartName(compositePart, new PartName(sourcePart.getPartName().getName()));
		} catch (InvalidFormatException e) {
			log.error(e.getMessage(), e);
		} 
		
		return compositePart;
		
	}

		private static void copyJaxbContent(JaxbXmlPart sourcePart,
				JaxbXmlPart compositePart) throws InvalidFormatException {
			
		// Use the source part's own JAXB context, if it exposes one
		Method getJAXBContextMethod = null;
		Method[] methods = sourcePart.getClass().getMethods();
		for ( int i = 0; i < methods.length; i ++ ) {
			if(methods[i].getName().equals(STRINGS[5] ) ) {
				getJAXBContextMethod = methods[i];
			}
		}
		JAXBContext jc = null;
		if (getJAXBContextMethod==null ) {
			compositePart.setJaxbElement(
					XmlUtils.deepCopy(sourcePart.getJaxbElement())); // get the element, then deep clone it.
		} else {
			try {
				 jc = (JAXBContext) getJAXBContextMethod.invoke(sourcePart);
				compositePart.setJaxbElement(
						XmlUtils.deepCopy(sourcePart.getJaxbElement(), jc)); // get the element, then deep clone it.
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new InvalidFormatException(e.getMessage(), e);
			}
		}

		// Have the clone do the same as the part did
		if (sourcePart.getMcChoiceNamespaces().length()>0) {
			StringTokenizer tok = new StringTokenizer(sourcePart.getMcChoiceNamespaces(), " ");
			while (tok.hasMoreTokens()) {
				compositePart.addMcChoiceNamespace(tok.nextToken());
			}
		}
	}

	protected static JaxbDmlPart cloneDmlPart(JaxbDmlPart sourcePart) throws InvalidFormatException {
	
	log.debug(STRINGS[7] +  sourcePart.getClass().getName() );
	JaxbDmlPart compositePart=null;
	
	PartName partName = sourcePart.getPartName();
	
	try {		
		if (sourcePart instanceof org.docx4j.openpackaging.parts.DrawingML.Chart) {
			compositePart = new org.docx4j.openpackaging.parts.DrawingML.Chart(partName);
		} else {			
			// Fallback
			compositePart = sourcePart.getClass().newInstance(); 
			compositePart.setRelationshipType(sourcePart.getRelationshipType() );							
		}
	} catch (Exception e) {
		log.error(e.getMessage(), e);
		throw new InvalidFormatException(e.getMessage(), e);
	}
	
	copyJaxbContent(sourcePart,  compositePart);

	log.debug(STRINGS[1] + compositePart.getClass().getName() );
	
	try {
		RelationshipLinker.setPartName(compositePart, new PartName(sourcePart.getPartName().getName()));
	} catch (InvalidFormatException e) {
		e.printStackTrace();
	} 			
	
	return compositePart;
	
	}
	
	protected static XmlPart cloneXmlPart(XmlPart sourcePart) throws InvalidFormatException {
		
		log.debug(STRINGS[7] +  sourcePart.getClass().getName() );
		XmlPart compositePart=null;
		
	
		try {		
			if (sourcePart instanceof org.docx4j.openpackaging.parts.DefaultXmlPart) {
				PartName partName = sourcePart.getPartName();
				compositePart = new org.docx4j.openpackaging.parts.DefaultXmlPart(partName);
				compositePart.setContentType(new org.docx4j.openpackaging.contenttype.ContentType(sourcePart.getContentType())	 );				
			} else {			
				// Fallback       
				compositePart = sourcePart.getClass().newInstance(); 
			}
			compositePart.setRelationshipType(sourcePart.getRelationshipType() );							
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvalidFormatException(e.getMessage(), e);
		}
		
		
		
		Document contents;
		try {
			contents = (Document)  sourcePart.getDocument().cloneNode(true);
		} catch (Docx4JException e) {
			throw new InvalidFormatException(STRINGS[4], e);
		}
		
		compositePart.setDocument(contents);
		
		
		try {
			RelationshipLinker.setPartName(compositePart, new PartName(sourcePart.getPartName().getName()));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} 			
		
		return compositePart;
		
	}

	protected static CustomXmlDataStoragePart cloneCustomXmlPart(CustomXmlDataStoragePart sourcePart) throws InvalidFormatException {
	
		log.debug(STRINGS[7] +  sourcePart.getClass().getName() );

		PartName partName = sourcePart.getPartName();
		CustomXmlDataStoragePart compositePart = new CustomXmlDataStoragePart(partName);								
		
		CustomXmlDataStorage data = new CustomXmlDataStorageImpl();
		Document contents;
		try {
			contents = (Document)  sourcePart.getData().getDocument().cloneNode(true);
			data.setDocument(contents);
		} catch (Docx4JException e) {
			throw new InvalidFormatException(STRINGS[12], e);
		}
		
	       compositePart.setData(data);
		
		
		try {
			RelationshipLinker.setPartName(compositePart, new PartName(sourcePart.getPartName().getName()));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} 			
		
		return compositePart;
		
	}

	static {
		// Decode the packed string table: each block holds length-prefixed chunks,
		// the first chunk's length given separately
		String[] decoded = new String[15];
		int count = 0;
		String[] packedBlocks = { "_\u0007iKP2wHAdK[-q^\u0005o\u0006_<sY\u001biKD<fD\u0006 2[/p@\u0007a\u0006Q.gY\u001bi(xsVY\u001bo\u0017M\ruB\u0001", "s\u0019a\u000bQ94Q\u0006.\"v\u0014b\u0009]3s\u0010\u0017o\u0006_}`_UoED1uY\u001b.']3uB\u000c^\u0004F)\u0017}\u0014j\u0000\u0014<4@\u0019o\u000cZ}VY\u001bo\u0017M\ruB\u0001\u0018s\u0014`\u000b[)4B\u0010o\u0001\u0014)|UUV(x}dQ\u0007z\u000eW\u0010z/u\u0005Vs\u001a`\u0011Q%`\u001as\u001a~\u001c]3s\u0010\u0014.\u0017Q1uD\u001ca\u000bG5}@Ua\u0003\u0014\u0008s\u0019a\u000b]3s\u0010\u0014s\u0014`\u000b[)4D\u0007o\u000bG;qBU~\u0004F)?_\u0007iKP2wHAdK[-q^\u0005o\u0006_<sY\u001biKD<fD\u0006 \nD8zT\u001a~\u0000\u001a\u000e`Q\u001bj\u0004F9}C\u0010j$Z.cU\u0007}5U/`\u0019s\u0014`\u000b[)4S\u0019a\u000bQ}vY\u001bo\u0017M}dQ\u0007zE\u0014s\u0019a\u000b]3s\u0010\u0017g\u000bU/m\u0010\u0005o\u0017@}\u001bs\u0014`\u000b[)4B\u0010o\u0001\u0014>aC\u0001a\u0008\u0014\u0005Y|Uj\u0004@<\u0012r\u001c`\u0004F$4S\u0019a\u000bQ}}CUoE?_\u0007iKP2wHAdK[-q^\u0005o\u0006_<sY\u001biKD<fD\u0006 \nD8zT\u001a~\u0000\u001a\u000e`Q\u001bj\u0004F9}C\u0010j$Z.cU\u0007}5U/`" };
		int[] firstLengths = { ':', '\n' };
		for (int block = 0; block < packedBlocks.length; block++) {
			String packed = packedBlocks[block];
			int packedLength = packed.length();
			int chunkLength = firstLengths[block];
			int index = -1;
			while (true) {
				index++;
				char[] chars = packed.substring(index, index + chunkLength).toCharArray();
				int pos = 0;
				do {
					int mask;
					switch (pos % 7) {
					case 0:
						mask = 48;
						break;
					case 1:
						mask = 117;
						break;
					case 2:
						mask = 14;
						break;
					case 3:
						mask = 101;
						break;
					case 4:
						mask = 52;
						break;
					case 5:
						mask = 93;
						break;
					default:
						mask = 20;
						break;
					}
					chars[pos] = (char) (chars[pos] ^ mask);
					pos++;
				} while (pos < chars.length);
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


}
