package com.seltario.merge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

/**
 * Clones a part of a source document together with the parts it relates to,
 * and adds the clones to the merged package.
 */
class PartContentCopier {

	/** A relationship of a clone's source part, and the clone of its target (null where external). */
	private static class Link {
		final Part source;
		final Relationship relationship;
		final Part target;

		Link(Part source, Relationship relationship, Part target) {
			this.source = source;
			this.relationship = relationship;
			this.target = target;
		}
	}

	private final List<Part> clones = new ArrayList<Part>();
	private final List<Link> links = new ArrayList<Link>();

	/** Clones part by its kind, and the parts it relates to, which copy adds with it. */
	Part extract(Part part) throws InvalidFormatException {
		Part clone;
		if (part instanceof BinaryPart) {
			clone = PartCloner.cloneBinaryPart((BinaryPart) part);
		} else if (part instanceof CustomXmlDataStoragePart) {
			clone = PartCloner.cloneCustomXmlPart((CustomXmlDataStoragePart) part);
		} else if (part instanceof JaxbDmlPart) {
			clone = PartCloner.cloneDmlPart((JaxbDmlPart) part);
		} else if (part instanceof JaxbXmlPart) {
			clone = PartCloner.cloneJaxbPart((JaxbXmlPart) part);
		} else {
			clone = PartCloner.cloneXmlPart((XmlPart) part);
		}
		clones.add(clone);
		RelationshipsPart relationships = part.getRelationshipsPart(false);
		if (relationships != null) {
			for (Relationship r : relationships.getRelationships().getRelationship()) {
				Part target = RelationshipLinker.EXTERNAL.equals(r.getTargetMode()) ? null : extract(relationships.getPart(r));
				links.add(new Link(clone, r, target));
			}
		}
		return clone;
	}

	/**
	 * Adds the extracted part and the clones of its related parts to wmlp under partNameMap's names,
	 * each related under its source relationship's id; the extracted part is the target of the
	 * merged main document part's relationship that RelationshipLinker.linkRelationship made.
	 */
	void copy(WordprocessingMLPackage wmlp, Part extracted, Map<PartName, PartName> partNameMap)
			throws InvalidFormatException {
		for (Part clone : clones) {
			RelationshipLinker.setPartName(clone, partNameMap.get(clone.getPartName()));
			clone.setPackage(wmlp);
			wmlp.getParts().put(clone);
			wmlp.getContentTypeManager().addOverrideContentType(clone.getPartName().getURI(), clone.getContentType());
		}
		RelationshipsPart mainRelationships = wmlp.getMainDocumentPart().getRelationshipsPart();
		extracted.setOwningRelationshipPart(mainRelationships);
		extracted.getSourceRelationships().add(mainRelationships.getRel(extracted.getPartName()));
		for (Link link : links) {
			Relationship rel = new org.docx4j.relationships.ObjectFactory().createRelationship();
			rel.setId(link.relationship.getId());
			rel.setType(link.relationship.getType());
			rel.setTargetMode(link.relationship.getTargetMode());
			rel.setTarget(link.target == null ? link.relationship.getTarget()
					: RelationshipLinker.relativeTarget(link.source.getPartName(), link.target.getPartName()));
			RelationshipsPart relationships = link.source.getRelationshipsPart();
			relationships.addRelationship(rel);
			if (link.target != null) {
				link.target.setOwningRelationshipPart(relationships);
				link.target.getSourceRelationships().add(rel);
			}
		}
	}
}
