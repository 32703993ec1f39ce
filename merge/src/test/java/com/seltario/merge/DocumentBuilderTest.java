/*
 * Drives DocumentBuilder.build end to end on small packages built in memory from WordprocessingML
 * snippets, then inspects the merged package. It checks the order of merged content, style merging
 * under each style handler, sharing and adding of lists, picture bullets, bookmark and range
 * completion, relocation of content controls, and the carrying over of related parts, comments and
 * theme fonts. Several tests save the merged package and load it again, so relationships are
 * checked as they resolve from the saved form. Most checks run regular expressions over the
 * marshalled body XML through the helper all.
 */
package com.seltario.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.docx4j.TextUtils;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsExtendedPart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.PeoplePart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.relationships.Relationship;
import org.docx4j.w15.CTCommentsEx;
import org.docx4j.w15.CTPeople;
import org.docx4j.wml.Comments;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tag;
import org.junit.Test;

public class DocumentBuilderTest {

	/**
	 * Namespace declarations for the w, r and v prefixes, which xml injects so that snippets can
	 * be written without them.
	 */
	private static final String NAMESPACES = " xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
			+ " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
			+ " xmlns:v=\"urn:schemas-microsoft-com:vml\"";

	private static Object xml(String xml) throws Exception {
		// The anchored pattern inserts the declarations after the first tag name only when the
		// string starts with a w: element. For example, "<w:p>" becomes "<w:p xmlns:w=… xmlns:r=…
		// xmlns:v=…>".
		return XmlUtils.unmarshalString(xml.replaceFirst("^(<w:\\w+)", "$1" + NAMESPACES));
	}

	private static WordprocessingMLPackage document(String... contents) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		for (String content : contents) {
			// Snippets starting with a w:style element are appended after createPackage's own
			// styles; every other snippet is appended to the body in argument order.
			if (content.startsWith("<w:style ")) {
				pkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle().add((Style) xml(content));
			} else {
				pkg.getMainDocumentPart().getContent().add(xml(content));
			}
		}
		return pkg;
	}

	private static String paragraph(String style, String text) {
		// A null style leaves out the pPr entirely, so the paragraph takes its document's default
		// paragraph style.
		return "<w:p>" + (style == null ? "" : "<w:pPr><w:pStyle w:val=\"" + style + "\"/></w:pPr>")
				+ "<w:r><w:t>" + text + "</w:t></w:r></w:p>";
	}

	private static String custom(String color) {
		// A paragraph style Custom based on Normal whose only difference is the run colour, so two
		// calls with different colours give styles that share a name but differ.
		return "<w:style w:type=\"paragraph\" w:styleId=\"Custom\"><w:name w:val=\"Custom\"/><w:basedOn w:val=\"Normal\"/>"
				+ "<w:rPr><w:color w:val=\"" + color + "\"/></w:rPr></w:style>";
	}

	private static WordprocessingMLPackage build(BlockRange... ranges) throws Exception {
		return new DocumentBuilder().build(Arrays.asList(ranges));
	}

	private static P paragraphWithText(WordprocessingMLPackage merged, String text) {
		for (Object o : merged.getMainDocumentPart().getContent()) {
			if (o instanceof P && TextUtils.getText(o).equals(text)) {
				return (P) o;
			}
		}
		// Fails with the sought text as its message when no top-level paragraph has exactly that
		// text.
		throw new AssertionError(text);
	}

	private static String styleOf(WordprocessingMLPackage merged, String text) {
		// Assumes the paragraph has a pPr with a pStyle, and throws NullPointerException
		// otherwise.
		return paragraphWithText(merged, text).getPPr().getPStyle().getVal();
	}

	private static List<String> styleNames(WordprocessingMLPackage merged) {
		// Style names in the order of the merged styles list, including duplicates.
		List<String> names = new ArrayList<String>();
		for (Style s : merged.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle()) {
			names.add(s.getName().getVal());
		}
		return names;
	}

	private static List<String> all(String regex, String text) {
		List<String> found = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			// Collects capture group 1 of each match in order of appearance.
			found.add(m.group(1));
		}
		return found;
	}

	private static BlockRange differing(BlockRange.StyleHandler handler) throws Exception {
		// Its Custom is blue, and its Normal gains keepNext, so both styles differ from those of a
		// plain createPackage document with a green Custom.
		BlockRange range = new BlockRange(document(custom("0000FF"), paragraph("Custom", "B1"), paragraph(null, "B2")));
		for (Style s : range.getUnderlyingPkg().getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle()) {
			// Assumes createPackage's styles include one with id Normal; if none does, Normal is
			// left unchanged.
			if (s.getStyleId().equals("Normal")) {
				s.setPPr(Context.getWmlObjectFactory().createPPr());
				s.getPPr().setKeepNext(Context.getWmlObjectFactory().createBooleanDefaultTrue());
			}
		}
		range.setStyleHandler(handler);
		return range;
	}

	@Test
	public void mergesContentsInOrderKeepingEachDefaultParagraphStyle() throws Exception {
		// Ranges A and C share an identical green Custom, while B differs in both Custom and
		// Normal; every style handler is null.
		WordprocessingMLPackage merged = build(
				new BlockRange(document(custom("00AA00"), paragraph("Custom", "A1"), paragraph(null, "A2"))),
				differing(null),
				new BlockRange(document(custom("00AA00"), paragraph("Custom", "C1"))));

		List<String> texts = new ArrayList<String>();
		for (Object o : merged.getMainDocumentPart().getContent()) {
			// Empty paragraphs, such as section breaks, are skipped so that only text order is
			// compared.
			if (!TextUtils.getText(o).isEmpty()) {
				texts.add(TextUtils.getText(o));
			}
		}
		assertEquals(Arrays.asList("A1", "A2", "B1", "B2", "C1"), texts);
		List<String> names = styleNames(merged);
		// indexOf equals lastIndexOf only when the name occurs at most once, so no second Custom
		// was added.
		assertEquals(names.indexOf("Custom"), names.lastIndexOf("Custom"));
		// Each range's default paragraph style is kept under its name plus the range index.
		assertTrue(names.containsAll(Arrays.asList("Normal_0", "Normal_1", "Normal_2")));
		// B1 resolves to the same Custom_0 id as A1 even though B's Custom is blue.
		assertEquals("Custom_0", styleOf(merged, "A1"));
		assertEquals("Custom_0", styleOf(merged, "B1"));
		assertEquals("Normal_0", styleOf(merged, "A2"));
		assertEquals("Normal_1", styleOf(merged, "B2"));
		// The merged default paragraph style has id Normal and is the last style in the list.
		Style added = merged.getMainDocumentPart().getStyleDefinitionsPart().getDefaultParagraphStyle();
		assertEquals("Normal", added.getStyleId());
		assertEquals(names.size() - 1, names.indexOf("Normal"));
	}

	@Test
	public void renameRetainKeepsDifferingStylesApart() throws Exception {
		// %1$s fills both the id and the name, and %2$s names a run property element such as b, i
		// or u.
		String emphasis = "<w:style w:type=\"character\" w:styleId=\"%1$s\"><w:name w:val=\"%1$s\"/><w:rPr><w:%2$s/></w:rPr></w:style>";
		String table = "<w:style w:type=\"table\" w:styleId=\"Grid\"><w:name w:val=\"Grid\"/><w:rPr><w:%s/></w:rPr></w:style>";
		String run = "<w:p><w:r><w:rPr><w:rStyle w:val=\"Emph\"/></w:rPr><w:t>%s</w:t></w:r>"
				+ "<w:r><w:rPr><w:rStyle w:val=\"Alike\"/></w:rPr><w:t>alike</w:t></w:r></w:p>";
		String tbl = "<w:tbl><w:tblPr><w:tblStyle w:val=\"Grid\"/></w:tblPr><w:tr><w:tc><w:p/></w:tc></w:tr></w:tbl>";
		// In B, Emph (italic) and Grid (italic) differ from A's bold versions, Alike (underline)
		// matches A's, and Custom and Normal differ as set up by differing.
		BlockRange b = differing(BlockRange.StyleHandler.RENAME_RETAIN);
		b.getContents().add(xml(String.format(run, "B3")));
		b.getContents().add(xml(tbl));
		b.getUnderlyingPkg().getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle()
				.addAll(Arrays.asList((Style) xml(String.format(emphasis, "Emph", "i")), (Style) xml(String.format(table, "i")),
						(Style) xml(String.format(emphasis, "Alike", "u"))));

		WordprocessingMLPackage merged = build(new BlockRange(document(custom("00AA00"), String.format(emphasis, "Emph", "b"),
				String.format(emphasis, "Alike", "u"), String.format(table, "b"), paragraph("Custom", "A1"),
				String.format(run, "A3"), tbl)), b);

		List<String> names = styleNames(merged);
		// Under RENAME_RETAIN each differing style is kept under its name plus the range index,
		// while the identical Alike appears once.
		assertTrue(names.containsAll(Arrays.asList("Custom", "Custom_1", "Normal_1", "Emph_1", "Grid_1")));
		assertEquals(names.indexOf("Alike"), names.lastIndexOf("Alike"));
		assertEquals("Custom_1", styleOf(merged, "B1"));
		assertEquals("Normal_1", styleOf(merged, "B2"));
		assertEquals("Custom_0", styleOf(merged, "A1"));
		String body = XmlUtils.marshaltoString(merged.getMainDocumentPart().getJaxbElement());
		// A's runs keep Emph and Alike, B's Emph is redirected to Emph_1, and both Alike
		// references share one style.
		assertEquals(Arrays.asList("Emph", "Alike", "Emph_1", "Alike"), all("rStyle w:val=\"(\\w+)\"", body));
		assertEquals(Arrays.asList("Grid", "Grid_1"), all("tblStyle w:val=\"(\\w+)\"", body));
	}

	private static BlockRange numbered(String text, BlockRange.NumberingHandler handler) throws Exception {
		// One paragraph numbered at level 0 with numId 1, plus the docx4j default numbering part.
		WordprocessingMLPackage pkg = document("<w:p><w:pPr><w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"1\"/></w:numPr></w:pPr>"
				+ "<w:r><w:t>" + text + "</w:t></w:r></w:p>");
		NumberingDefinitionsPart numbering = new NumberingDefinitionsPart();
		numbering.unmarshalDefaultNumbering();
		pkg.getMainDocumentPart().addTargetPart(numbering);
		BlockRange range = new BlockRange(pkg);
		range.setNumberingHandler(handler);
		return range;
	}

	@Test
	public void sameListsAreSharedUnlessAddNewList() throws Exception {
		BlockRange b = numbered("B", null);
		Numbering numbering = b.getUnderlyingPkg().getMainDocumentPart().getNumberingDefinitionsPart().getJaxbElement();
		// B's definitions are shifted by ten in both abstractNum ids and references, so its lists
		// match A's except for their ids.
		for (Numbering.AbstractNum abstractNum : numbering.getAbstractNum()) {
			abstractNum.setAbstractNumId(abstractNum.getAbstractNumId().add(BigInteger.TEN));
		}
		for (Numbering.Num num : numbering.getNum()) {
			num.getAbstractNumId().setVal(num.getAbstractNumId().getVal().add(BigInteger.TEN));
		}
		WordprocessingMLPackage merged = build(numbered("A", null), b, numbered("C", BlockRange.NumberingHandler.ADD_NEW_LIST));

		// Counts the abstract lists of a fresh default numbering part. For example, with n of
		// them, A's n are kept, B shares them and C adds n, giving 2n.
		int abstractNums = numbered("X", null).getUnderlyingPkg().getMainDocumentPart().getNumberingDefinitionsPart()
				.getJaxbElement().getAbstractNum().size();
		assertEquals(2 * abstractNums, merged.getMainDocumentPart().getNumberingDefinitionsPart().getJaxbElement().getAbstractNum().size());
		// A and B share one list, while C under ADD_NEW_LIST gets its own.
		assertEquals(numId(merged, "A"), numId(merged, "B"));
		assertNotEquals(numId(merged, "A"), numId(merged, "C"));
	}

	@Test
	public void addedListsTakeIdsNotInUse() throws Exception {
		// The existing ids are 0 and 2 for abstract lists and 1 and 3 for lists, with gaps that a
		// naive counter could collide with.
		Numbering target = (Numbering) xml("<w:numbering><w:abstractNum w:abstractNumId=\"0\"/><w:abstractNum w:abstractNumId=\"2\"/>"
				+ "<w:num w:numId=\"1\"><w:abstractNumId w:val=\"0\"/></w:num><w:num w:numId=\"3\"><w:abstractNumId w:val=\"2\"/></w:num></w:numbering>");
		NumberingMerger merger = new NumberingMerger();
		merger.setNumbering(target);
		// Calls the merger directly with no package and no handler.
		merger.mergeNumbering(numbered("A", null).getUnderlyingPkg().getMainDocumentPart().getNumberingDefinitionsPart().getJaxbElement(),
				null, null);

		Set<BigInteger> ids = new HashSet<BigInteger>();
		for (Numbering.AbstractNum abstractNum : target.getAbstractNum()) {
			// Set.add returns false on a duplicate, so any repeated id fails the test.
			assertTrue(ids.add(abstractNum.getAbstractNumId()));
		}
		ids.clear();
		for (Numbering.Num num : target.getNum()) {
			assertTrue(ids.add(num.getNumId()));
		}
	}

	private static BlockRange bulleted(String text, int rgb) throws Exception {
		BlockRange range = numbered(text, null);
		NumberingDefinitionsPart numbering = range.getUnderlyingPkg().getMainDocumentPart().getNumberingDefinitionsPart();
		// The image part is related to the numbering part, and the relationship id is taken from
		// it to fill the picture bullet.
		String id = BinaryPartAbstractImage.createImagePart(range.getUnderlyingPkg(), numbering, png(rgb)).getRelLast().getId();
		// Replaces the default numbering with one picture bullet whose imagedata refers to that
		// picture, and one list that uses it.
		numbering.setJaxbElement((Numbering) xml("<w:numbering><w:numPicBullet w:numPicBulletId=\"0\"><w:pict><v:shape>"
				+ "<v:imagedata r:id=\"" + id + "\"/></v:shape></w:pict></w:numPicBullet><w:abstractNum w:abstractNumId=\"0\">"
				+ "<w:lvl w:ilvl=\"0\"><w:numFmt w:val=\"bullet\"/><w:lvlPicBulletId w:val=\"0\"/></w:lvl></w:abstractNum>"
				+ "<w:num w:numId=\"1\"><w:abstractNumId w:val=\"0\"/></w:num></w:numbering>"));
		return range;
	}

	@Test
	public void pictureBulletsKeepTheirPictures() throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// Saving and loading again makes the checks see relationships as they resolve from the
		// saved package.
		build(bulleted("A", 1), bulleted("B", 2)).save(saved);
		NumberingDefinitionsPart numbering = WordprocessingMLPackage.load(new ByteArrayInputStream(saved.toByteArray()))
				.getMainDocumentPart().getNumberingDefinitionsPart();

		// Each range contributes one imagedata reference, so exactly two r:id values are expected.
		List<String> ids = all("r:id=\"(\\w+)\"", XmlUtils.marshaltoString(numbering.getJaxbElement()));
		assertEquals(2, ids.size());
		for (int i = 0; i < ids.size(); i++) {
			BinaryPart picture = (BinaryPart) numbering.getRelationshipsPart().getPart(ids.get(i));
			// getRGB returns ARGB; masking keeps the RGB, which must be 1 for the first bullet and
			// 2 for the second.
			assertEquals(i + 1, ImageIO.read(new ByteArrayInputStream(picture.getBytes())).getRGB(0, 0) & 0xFFFFFF);
		}
	}

	private static Object numId(WordprocessingMLPackage merged, String text) {
		return paragraphWithText(merged, text).getPPr().getNumPr().getNumId().getVal();
	}

	private static BlockRange marked(String tag) throws Exception {
		return new BlockRange(document(
				"<w:p><w:bookmarkStart w:id=\"0\" w:name=\"intro\"/><w:r><w:t>" + tag + "</w:t></w:r><w:bookmarkEnd w:id=\"0\"/>"
						+ "<w:bookmarkStart w:id=\"1\" w:name=\"_GoBack\"/><w:bookmarkEnd w:id=\"1\"/></w:p>",
				"<w:p><w:r><w:instrText xml:space=\"preserve\"> REF intro \\h </w:instrText></w:r>"
						+ "<w:hyperlink w:anchor=\"intro\"><w:r><w:t>link</w:t></w:r></w:hyperlink></w:p>",
				"<w:p><w:bookmarkStart w:id=\"5\" w:name=\"open\"/><w:permStart w:id=\"7\" w:edGrp=\"everyone\"/>"
						+ "<w:commentRangeStart w:id=\"3\"/><w:r><w:t>unended</w:t></w:r></w:p>"));
	}

	@Test
	public void bookmarksAreRenamedPerRangeAndRangesCompleted() throws Exception {
		WordprocessingMLPackage merged = build(marked("A"), marked("B"));

		String body = XmlUtils.marshaltoString(merged.getMainDocumentPart().getJaxbElement());
		// Bookmarks are renamed with the range index, and _GoBack does not appear.
		assertEquals(Arrays.asList("intro0", "open0", "intro1", "open1"), all("bookmarkStart w:name=\"(\\w+)\"", body));
		assertEquals(Arrays.asList("intro0", "intro1"), all("w:anchor=\"(\\w+)\"", body));
		// REF field arguments are renamed along with the bookmarks.
		assertEquals(Arrays.asList("intro0", "intro1"), all("REF (\\w+)", body));
		List<String> startIds = all("bookmarkStart w:name=\"\\w+\" w:id=\"(\\d+)\"", body);
		// Four distinct start ids show that ids from the two ranges do not collide; each one must
		// be closed by a bookmarkEnd.
		assertEquals(4, new HashSet<String>(startIds).size());
		assertEquals(new HashSet<String>(startIds), new HashSet<String>(all("bookmarkEnd w:id=\"(\\d+)\"", body)));
		assertEquals(all("permStart w:edGrp=\"\\w+\" w:id=\"(\\d+)\"", body), all("permEnd w:id=\"(\\d+)\"", body));
		// The missing range end and reference are added with id 3 once per range; with no comments
		// part the ids are not renumbered.
		assertEquals(Arrays.asList("3", "3"), all("commentRangeEnd w:id=\"(\\d+)\"", body));
		assertEquals(Arrays.asList("3", "3"), all("commentReference w:id=\"(\\d+)\"", body));
	}

	private static SdtBlock sdt(String tag, String text) throws Exception {
		// A block content control carrying the given tag and one paragraph of the given text.
		SdtBlock block = Context.getWmlObjectFactory().createSdtBlock();
		block.setSdtPr(Context.getWmlObjectFactory().createSdtPr());
		Tag t = Context.getWmlObjectFactory().createTag();
		t.setVal(tag);
		block.getSdtPr().setTag(t);
		SdtContentBlock content = Context.getWmlObjectFactory().createSdtContentBlock();
		content.getContent().add(xml(paragraph(null, text)));
		block.setSdtContent(content);
		return block;
	}

	@Test
	public void aliasContentMovesToItsLocation() throws Exception {
		WordprocessingMLPackage pkg = document();
		// The location control with key X comes first, and the alias control with the same key
		// comes last.
		pkg.getMainDocumentPart().getContent().addAll(Arrays.asList(sdt("sdt.relocate.location.key=X", "placeholder"),
				xml(paragraph(null, "between")), sdt("sdt.relocate.alias.key=X", "moved")));

		List<Object> content = build(new BlockRange(pkg)).getMainDocumentPart().getContent();

		// The alias's content replaces the location control and the alias is gone, leaving two
		// blocks.
		assertEquals(2, content.size());
		assertEquals("moved", TextUtils.getText(content.get(0)));
		assertEquals("between", TextUtils.getText(content.get(1)));
	}

	private static byte[] png(int rgb) throws Exception {
		// A 4×4 image with only pixel (0,0) set to rgb, so the colour identifies which picture a
		// relationship reaches.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static P picture(WordprocessingMLPackage pkg, Part source, int id) throws Exception {
		Drawing drawing = Context.getWmlObjectFactory().createDrawing();
		// The image part is related to source, which is either the main part or a header, so the
		// inline's r:embed names a relationship of that part.
		drawing.getAnchorOrInline().add(BinaryPartAbstractImage.createImagePart(pkg, source, png(id))
				.createImageInline("p", "p", id, id, false));
		R r = Context.getWmlObjectFactory().createR();
		r.getContent().add(drawing);
		P p = Context.getWmlObjectFactory().createP();
		p.getContent().add(r);
		return p;
	}

	private static BlockRange related(String tag, String font) throws Exception {
		// A commented run whose ASCII font is the theme's minorHAnsi, which this document's theme
		// resolves to font.
		WordprocessingMLPackage pkg = document("<w:p><w:commentRangeStart w:id=\"0\"/><w:r><w:rPr><w:rFonts w:asciiTheme=\"minorHAnsi\"/>"
				+ "</w:rPr><w:t>" + tag + "</w:t></w:r><w:commentRangeEnd w:id=\"0\"/><w:r><w:commentReference w:id=\"0\"/></w:r></w:p>");
		MainDocumentPart main = pkg.getMainDocumentPart();
		ThemePart theme = new ThemePart(new PartName("/word/theme/theme1.xml"));
		theme.setJaxbElement((org.docx4j.dml.Theme) XmlUtils.unmarshalString("<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">"
				+ "<a:themeElements><a:fontScheme name=\"f\"><a:majorFont><a:latin typeface=\"Arial\"/></a:majorFont>"
				+ "<a:minorFont><a:latin typeface=\"" + font + "\"/></a:minorFont></a:fontScheme></a:themeElements></a:theme>", Context.jcThemePart));
		main.addTargetPart(theme);
		CommentsPart comments = new CommentsPart();
		comments.setJaxbElement(Context.getWmlObjectFactory().createComments());
		Comments.Comment comment = Context.getWmlObjectFactory().createCommentsComment();
		comment.setId(java.math.BigInteger.ZERO);
		comment.getContent().add(xml(paragraph(null, tag + " comment")));
		comments.getJaxbElement().getComment().add(comment);
		main.addTargetPart(comments);
		// Empty extended comments and people parts, which the builder does not carry over.
		CommentsExtendedPart commentsExtended = new CommentsExtendedPart();
		commentsExtended.setJaxbElement(new CTCommentsEx());
		main.addTargetPart(commentsExtended);
		PeoplePart people = new PeoplePart();
		people.setJaxbElement(new CTPeople());
		main.addTargetPart(people);
		main.getContent().add(picture(pkg, main, 1));
		// An external hyperlink relationship whose target ends in the tag, together with a
		// paragraph that refers to it.
		Relationship link = new org.docx4j.relationships.ObjectFactory().createRelationship();
		link.setType(Namespaces.HYPERLINK);
		link.setTarget("https://example.com/" + tag);
		link.setTargetMode("External");
		main.getRelationshipsPart().addRelationship(link);
		main.getContent().add(xml("<w:p><w:hyperlink r:id=\"" + link.getId() + "\"><w:r><w:t>link</w:t></w:r></w:hyperlink></w:p>"));
		HeaderPart header = new HeaderPart();
		header.setJaxbElement(Context.getWmlObjectFactory().createHdr());
		HeaderReference reference = Context.getWmlObjectFactory().createHeaderReference();
		// The header holds its own picture and is referenced from the body sectPr, so it reaches
		// the merged package only through the section break and relinking.
		reference.setId(main.addTargetPart(header).getId());
		reference.setType(HdrFtrRef.DEFAULT);
		main.getJaxbElement().getBody().getSectPr().getEGHdrFtrReferences().add(reference);
		header.getContent().add(picture(pkg, header, 2));
		// Each range uses the same custom XML part name, so the merged package needs two
		// differently named parts.
		CustomXmlDataStoragePart customXml = new CustomXmlDataStoragePart(new PartName("/customXml/item1.xml"));
		CustomXmlDataStorageImpl data = new CustomXmlDataStorageImpl();
		data.setDocument(new ByteArrayInputStream(("<data>" + tag + "</data>").getBytes("UTF-8")));
		customXml.setData(data);
		main.addTargetPart(customXml);
		return new BlockRange(pkg);
	}

	@Test
	public void relatedPartsReachTheMergedDocument() throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		build(related("A", "Calibri"), related("B", "Georgia")).save(saved);
		WordprocessingMLPackage merged = WordprocessingMLPackage.load(new ByteArrayInputStream(saved.toByteArray()));
		MainDocumentPart main = merged.getMainDocumentPart();

		String body = XmlUtils.marshaltoString(main.getJaxbElement());
		List<String> ids = all("r:(?:id|embed)=\"(\\w+)\"", body);
		// Per range there is one picture embed, one hyperlink id and one header reference, giving
		// six distinct ids in total.
		assertEquals(6, new HashSet<String>(ids).size());
		Set<Part> headers = new HashSet<Part>();
		for (String id : ids) {
			Relationship rel = main.getRelationshipsPart().getRelationshipByID(id);
			if (!"External".equals(rel.getTargetMode())) {
				Part part = main.getRelationshipsPart().getPart(rel);
				if (part instanceof HeaderPart) {
					headers.add(part);
					// Each header's picture must resolve through the header's own relationships in
					// the merged package.
					String imageId = all("r:embed=\"(\\w+)\"", XmlUtils.marshaltoString(((HeaderPart) part).getJaxbElement())).get(0);
					assertNotNull(part.getRelationshipsPart().getPart(imageId));
				}
				assertNotNull(part);
			}
		}
		assertEquals(2, headers.size());
		Set<String> customXml = new HashSet<String>();
		for (Relationship rel : main.getRelationshipsPart().getRelationshipsByType(Namespaces.CUSTOM_XML_DATA_STORAGE)) {
			customXml.add(main.getRelationshipsPart().getPart(rel).getPartName().getName());
		}
		// The same source name /customXml/item1.xml in both ranges must yield two different part
		// names.
		assertEquals(2, customXml.size());
		// The comment start, end and reference of A read 0, and those of B read 1.
		assertEquals(Arrays.asList("0", "0", "0", "1", "1", "1"), all("comment\\w+ w:id=\"(\\d+)\"", body));
		assertEquals(2, main.getCommentsPart().getJaxbElement().getComment().size());
		for (String type : Arrays.asList(Namespaces.COMMENTS_EXTENDED, Namespaces.OFFICE_2011_PEOPLE)) {
			// Neither type is carried, so only a relationship the new package may create itself
			// can appear.
			assertTrue(main.getRelationshipsPart().getRelationshipsByType(type).size() <= 1);
		}
		assertEquals("B comment", TextUtils.getText(main.getCommentsPart().getJaxbElement().getComment().get(1).getContent().get(0)));
		// Each range's theme font is written out as a concrete name taken from its own theme, and
		// no theme reference remains.
		assertEquals(Arrays.asList("Calibri", "Georgia"), all("w:ascii=\"(\\w+)\"", body));
		assertNotNull(main.getThemePart());
		assertFalse(body.contains("asciiTheme"));
	}
}
