/*
 * Merges the block ranges into one new package, processing them in list order. For each range it
 * rewrites style references and theme fonts in its body, and merges its numbering and comments
 * into parts that are created on the merged main document when first needed. It then carries over
 * its related parts and external relationships, relinks the body's relationship ids, and appends
 * the body content. The merged styles, the single NumberingMerger and the running comment id are
 * shared across ranges, so later ranges depend on what earlier ones added. The source packages are
 * modified in place: their content is rewritten and their document element is replaced.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart.AddPartBehaviour;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.Comments;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import com.seltario.merge.sdt.SdtSectionMerger;

/**
 * Builds one document from the block ranges of several.
 */
public class DocumentBuilder {

	/** Parts of the main document that the merge makes itself, or of which a document holds one only. */
	private static final List<String> NOT_CARRIED = Arrays.asList(Namespaces.STYLES, Namespaces.NUMBERING,
			Namespaces.SETTINGS, Namespaces.FONT_TABLE, Namespaces.WEB_SETTINGS, Namespaces.COMMENTS,
			Namespaces.THEME, Namespaces.FOOTNOTES, Namespaces.ENDNOTES, Namespaces.GLOSSARY_DOCUMENT,
			Namespaces.COMMENTS_EXTENDED, Namespaces.COMMENTS_IDS, Namespaces.OFFICE_2011_PEOPLE);

	/**
	 * @return a new document holding the ranges' contents in order
	 */
	public WordprocessingMLPackage build(List<BlockRange> blockRanges) throws Exception {
		ObjectFactory factory = Context.getWmlObjectFactory();
		WordprocessingMLPackage merged = WordprocessingMLPackage.createPackage();
		MainDocumentPart mergedMain = merged.getMainDocumentPart();
		Styles mergedStyles = mergedMain.getStyleDefinitionsPart().getJaxbElement();
		// The new package's built-in styles are dropped, so the merged list holds only the styles
		// the ranges bring in and the default style added after the loop.
		mergedStyles.getStyle().clear();
		StyleMerger styleMerger = new StyleMerger();
		// Created only when some range has a numbering part, so merging documents without lists
		// adds no numbering part.
		NumberingMerger numberingMerger = null;
		// Comment ids run across all ranges from zero. For example, two ranges with one comment
		// each end with ids 0 and 1.
		BigInteger nextCommentId = BigInteger.ZERO;

		for (int i = 0; i < blockRanges.size(); i++) {
			BlockRange range = blockRanges.get(i);
			// Set before any other step, so later steps that are handed the range can read its
			// position in the list.
			range.rangeIndex = i;
			WordprocessingMLPackage pkg = range.getUnderlyingPkg();
			MainDocumentPart main = pkg.getMainDocumentPart();

			Styles styles = main.getStyleDefinitionsPart().getJaxbElement();
			if (i == 0) {
				// Only the first document's doc defaults reach the merged styles; later documents'
				// doc defaults are ignored.
				mergedStyles.setDocDefaults(styles.getDocDefaults());
			}
			Style defaultParagraphStyle = StyleMerger.findDefaultStyle(styles, "paragraph");
			// The rewriter gets this range's default paragraph style id, its default table style
			// and the id map that mergeStyles returns for the range index i. It then walks the
			// body in place, so every style reference is rewritten before the content moves.
			StyleMerger.StyleReferenceRewriter rewriter = new StyleMerger.StyleReferenceRewriter();
			rewriter.defaultStyleId = defaultParagraphStyle == null ? null : defaultParagraphStyle.getStyleId();
			rewriter.defaultStyle = StyleMerger.findDefaultStyle(styles, "table");
			rewriter.idMap = styleMerger.mergeStyles(range.getStyleHandler(), styles, mergedStyles, pkg, i);
			// Resolves theme fonts against this range's own theme, because only the first range's
			// theme part is carried into the merged package.
			rewriter.fontMapper = new FontMapper(pkg);
			new TraversalUtil(range.getContents(), rewriter);

			NumberingDefinitionsPart numberingPart = main.getNumberingDefinitionsPart();
			if (numberingPart != null) {
				if (numberingMerger == null) {
					NumberingDefinitionsPart mergedNumbering = new NumberingDefinitionsPart();
					mergedNumbering.setJaxbElement(factory.createNumbering());
					mergedMain.addTargetPart(mergedNumbering);
					numberingMerger = new NumberingMerger();
					numberingMerger.setNumbering(mergedNumbering.getJaxbElement());
				}
				// Carry the pictures of the picture bullets over, related to the merged numbering part
				Map<String, String> bulletIds = new HashMap<String, String>();
				// Passing false does not create a relationships part, so null means the numbering
				// part relates to no pictures.
				RelationshipsPart bullets = numberingPart.getRelationshipsPart(false);
				if (bullets != null) {
					for (Relationship r : bullets.getRelationships().getRelationship()) {
						// Each bullet picture is cloned and related to the merged numbering part;
						// a clashing part name is renamed. The new relationship id is recorded
						// under the old one.
						Part picture = PartCloner.cloneBinaryPart((BinaryPart) bullets.getPart(r));
						bulletIds.put(r.getId(), mergedMain.getNumberingDefinitionsPart()
								.addTargetPart(picture, AddPartBehaviour.RENAME_IF_NAME_EXISTS).getId());
					}
				}
				// The numbering's r: attributes are pointed at the new picture relationships
				// before merging, so each range's bullets keep their own pictures.
				numberingPart.setJaxbElement(relinked(numberingPart.getJaxbElement(), bulletIds));
				// Level style ids are remapped with this range's style id map before
				// mergeNumbering, so the merged lists refer to merged style ids.
				numberingMerger.remapLvlStyleIds(numberingPart.getJaxbElement(), rewriter.idMap);
				NumberingMerger.ParagraphNumIdCallback numIds = new NumberingMerger.ParagraphNumIdCallback();
				// mergeNumbering returns the old-to-new numId map. That map is applied to the
				// range's styles and then to its body paragraphs.
				numIds.numIds = numberingMerger.mergeNumbering(numberingPart.getJaxbElement(), pkg,
						range.getNumberingHandler());
				numberingMerger.remapStyleNumIds(styles, numIds.numIds);
				new TraversalUtil(range.getContents(), numIds);
			}

			CommentsPart commentsPart = main.getCommentsPart();
			if (commentsPart != null) {
				if (mergedMain.getCommentsPart() == null) {
					CommentsPart mergedComments = new CommentsPart();
					mergedComments.setJaxbElement(factory.createComments());
					mergedMain.addTargetPart(mergedComments);
				}
				// Each comment object is moved into the merged comments part after its id is
				// replaced. The map keeps old id to new id; for example, the second range's
				// comment 0 becomes 1 when the first range held one comment.
				final Map<BigInteger, BigInteger> commentIds = new HashMap<BigInteger, BigInteger>();
				for (Comments.Comment comment : commentsPart.getJaxbElement().getComment()) {
					commentIds.put(comment.getId(), nextCommentId);
					comment.setId(nextCommentId);
					nextCommentId = nextCommentId.add(BigInteger.ONE);
					mergedMain.getCommentsPart().getJaxbElement().getComment().add(comment);
				}
				// Rewrites the ids of comment range starts, range ends and references in the body;
				// ids that no moved comment had are left unchanged.
				new TraversalUtil(range.getContents(), new TraversalUtil.CallbackImpl() {
					@Override
					public List<Object> apply(Object o) {
						if (o instanceof CommentRangeStart && commentIds.containsKey(((CommentRangeStart) o).getId())) {
							((CommentRangeStart) o).setId(commentIds.get(((CommentRangeStart) o).getId()));
						} else if (o instanceof CommentRangeEnd && commentIds.containsKey(((CommentRangeEnd) o).getId())) {
							((CommentRangeEnd) o).setId(commentIds.get(((CommentRangeEnd) o).getId()));
						} else if (o instanceof R.CommentReference && commentIds.containsKey(((R.CommentReference) o).getId())) {
							((R.CommentReference) o).setId(commentIds.get(((R.CommentReference) o).getId()));
						}
						return null;
					}
				});
			}

			RelationshipsPart relationships = main.getRelationshipsPart();
			// Headers and footers are keyed by the source main part's relationship ids and read
			// before relationships are carried over, while those ids still name the source
			// relationships.
			Map<String, HeaderPart> headers = new HashMap<String, HeaderPart>();
			Map<String, FooterPart> footers = new HashMap<String, FooterPart>();
			for (Relationship r : relationships.getRelationships().getRelationship()) {
				if (Namespaces.HEADER.equals(r.getType())) {
					headers.put(r.getId(), (HeaderPart) relationships.getPart(r));
				} else if (Namespaces.FOOTER.equals(r.getType())) {
					footers.put(r.getId(), (FooterPart) relationships.getPart(r));
				}
			}
			new BookmarkRangeCopier().processRange(range, headers, footers);

			// Carry the related parts over, and point the content's relationship ids at their new relationships
			Map<String, String> relIds = new HashMap<String, String>();
			PartCloner cloner = new PartCloner();
			for (Relationship r : relationships.getRelationships().getRelationship()) {
				// An external relationship gets a fresh id in the merged main part's
				// relationships, and the target and target mode are copied unchanged.
				if (RelationshipLinker.EXTERNAL.equals(r.getTargetMode())) {
					Relationship external = new org.docx4j.relationships.ObjectFactory().createRelationship();
					external.setType(r.getType());
					external.setTarget(r.getTarget());
					external.setTargetMode(r.getTargetMode());
					mergedMain.getRelationshipsPart().addRelationship(external);
					relIds.put(r.getId(), external.getId());
				} else if (!NOT_CARRIED.contains(r.getType()) || (i == 0 && Namespaces.THEME.equals(r.getType()))) {
					Part part = relationships.getPart(r);
					relIds.put(r.getId(), cloner.copyRelationship(main, merged, part).getId());
					cloner.transferPart(part, merged);
				}
			}
			// relinked returns a new object, so after this line getContents returns the relinked
			// content; the section break and the final addAll must come after it.
			main.setJaxbElement(relinked(main.getJaxbElement(), relIds));

			SectPr sectPr = main.getJaxbElement().getBody().getSectPr();
			// Every range but the last closes its section with an empty paragraph holding its body
			// sectPr, keeping its page setup and header references. A range without a sectPr gets
			// no break and runs on into the next section.
			if (i < blockRanges.size() - 1) {
				if (sectPr != null) {
					P sectionBreak = factory.createP();
					sectionBreak.setPPr(factory.createPPr());
					sectionBreak.getPPr().setSectPr(sectPr);
					range.getContents().add(sectionBreak);
				}
			} else {
				// The last range's sectPr, possibly null, becomes the merged body's final section.
				mergedMain.getJaxbElement().getBody().setSectPr(sectPr);
			}
			// Moves the same objects into the merged body; the source body list still holds them.
			mergedMain.getContent().addAll(range.getContents());
		}

		// Runs once, after all ranges, with the range count.
		styleMerger.addDefaultStyle(mergedStyles, blockRanges.size());
		SdtSectionMerger.relocateSdtSections(mergedMain.getJaxbElement());
		return merged;
	}

	/** A copy of element whose relationship ids are replaced as relIds maps them. */
	@SuppressWarnings("unchecked")
	private static <T> T relinked(T element, Map<String, String> relIds) throws Exception {
		// The element is marshalled to DOM, every attribute in the relationships namespace whose
		// value is a key is replaced, and the DOM is unmarshalled into a new object. For example,
		// r:embed="rId5" with rId5 mapped to rId12 becomes rId12; values absent from the map stay
		// as they are.
		org.w3c.dom.Document dom = XmlUtils.marshaltoW3CDomDocument(element);
		NodeList elements = dom.getElementsByTagNameNS("*", "*");
		for (int e = 0; e < elements.getLength(); e++) {
			NamedNodeMap attributes = ((Element) elements.item(e)).getAttributes();
			for (int a = 0; a < attributes.getLength(); a++) {
				Attr attribute = (Attr) attributes.item(a);
				if (Namespaces.RELATIONSHIPS_OFFICEDOC.equals(attribute.getNamespaceURI())
						&& relIds.containsKey(attribute.getValue())) {
					attribute.setValue(relIds.get(attribute.getValue()));
				}
			}
		}
		return (T) XmlUtils.unmarshal(dom);
	}

	/**
	 * Collects the hyperlinks of a part's content; their relationship ids name relationships of the part.
	 */
	public static class HyperlinkCollector extends TraversalUtil.CallbackImpl {

		/**
		 * Hyperlinks are held in traversal order; apply only records them and returns null.
		 */
		List<Object> importedHyperlinks = new ArrayList<Object>();

		JaxbXmlPart sourcePart;

		public HyperlinkCollector(JaxbXmlPart part) {
			this.sourcePart = part;
		}

		@Override
		public List<Object> apply(Object o) {
			if (o instanceof P.Hyperlink) {
				importedHyperlinks.add(o);
			}
			return null;
		}
	}
}
