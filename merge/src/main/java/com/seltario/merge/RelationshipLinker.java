package com.seltario.merge;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

/**
 * Works out the names and relationships under which a part of a source document,
 * together with the parts that it relates to, joins the merged package.
 */
class RelationshipLinker {

	static final String EXTERNAL = "External";

	/**
	 * @param relationships the relationships of the part being carried over
	 * @param part the part that relates to it in the source package
	 * @return for the part being carried over and, recursively, each part that it relates to,
	 *  a name that the merged package does not use yet, by the part's name in the source package
	 */
	static Map<PartName, PartName> linkRelationships(RelationshipsPart relationships, Part part,
			WordprocessingMLPackage wmlp) throws InvalidFormatException {
		Map<PartName, PartName> names = new HashMap<PartName, PartName>();
		nameParts((Part) relationships.getSourceP(), wmlp, names);
		return names;
	}

	private static void nameParts(Part part, WordprocessingMLPackage wmlp, Map<PartName, PartName> names)
			throws InvalidFormatException {
		if (names.containsKey(part.getPartName())) {
			return;
		}
		names.put(part.getPartName(), unusedName(part.getPartName(), wmlp, names));
		RelationshipsPart relationships = part.getRelationshipsPart(false);
		if (relationships == null) {
			return;
		}
		for (Relationship r : relationships.getRelationships().getRelationship()) {
			if (!EXTERNAL.equals(r.getTargetMode())) {
				nameParts(relationships.getPart(r), wmlp, names);
			}
		}
	}

	/**
	 * The name itself where the merged package has no part of that name and no other part was
	 * given it yet, else the same name with the lowest free number in place of its trailing digits.
	 */
	private static PartName unusedName(PartName name, WordprocessingMLPackage wmlp, Map<PartName, PartName> names)
			throws InvalidFormatException {
		String path = name.getName();
		int dot = path.lastIndexOf('.');
		int end = dot > path.lastIndexOf('/') ? dot : path.length();
		int start = end;
		while (Character.isDigit(path.charAt(start - 1))) {
			start--;
		}
		PartName candidate = name;
		for (int i = 1; wmlp.getParts().get(candidate) != null || names.containsValue(candidate); i++) {
			candidate = new PartName(path.substring(0, start) + i + path.substring(end));
		}
		return candidate;
	}

	/**
	 * Relates item, under the name that linkRelationships gives it, to the merged main document
	 * part under a new id, with the type of the relationship from part to item.
	 */
	static Relationship linkRelationship(WordprocessingMLPackage wmlp, Part item, Part part)
			throws InvalidFormatException {
		Part mainDocumentPart = wmlp.getMainDocumentPart();
		PartName name = unusedName(item.getPartName(), wmlp, new HashMap<PartName, PartName>());
		Relationship rel = new org.docx4j.relationships.ObjectFactory().createRelationship();
		rel.setType(part.getRelationshipsPart().getRel(item.getPartName()).getType());
		rel.setTarget(relativeTarget(mainDocumentPart.getPartName(), name));
		mainDocumentPart.getRelationshipsPart().addRelationship(rel);
		return rel;
	}

	static String relativeTarget(PartName source, PartName target) {
		return URIHelper.relativizeURI(source.getURI(), target.getURI()).toString();
	}

	static void setPartName(Part part, PartName partName) {
		part.setPartName(partName);
	}
}
