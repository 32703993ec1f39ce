package com.seltario.merge;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.docx4j.Docx4jProperties;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookmarkRangeCopier {

	protected static Logger logger = LoggerFactory.getLogger(BookmarkRangeCopier.class);

	private static class RangeEntry {

		// id (or name) read from the collected object
		Object key;

		// new id written to the start and end items
		long sequence;

		Object startNode;

		Object endNode;

		R.CommentReference commentReference;

	}

	Method getIdMethod = null;
	Method getEndIdMethod = null;

	protected void processRange(BlockRange blockRange,
		Map<String, HeaderPart> hdrParts, Map<String, FooterPart> ftrParts) throws Exception {

		copyRange(blockRange, stringTable[9], stringTable[7], stringTable[1], null, null);

		getIdMethod = null;
		getEndIdMethod = null;

		copyRange(blockRange, stringTable[44], stringTable[38], null, hdrParts, ftrParts);
		
		getIdMethod = null;
		getEndIdMethod = null;

		copyRange(blockRange, stringTable[5], stringTable[34], null, null, null);
		
	}

	private void processElements(RangeCollector fCollector, List<Object> rangeContentList, 
			Map<String, HeaderPart> hdrParts,
			Map<String, FooterPart> ftrParts) throws Exception {

		for (CTBookmark bm : fCollector.bookmarks) {

			BigInteger bmId = bm.getId();
			try {
				// Remove the
				// CTBookmark
				// object itself
				List<Object> fromParent;
				if (bm.getParent() instanceof List) {
					fromParent = (List<Object>) bm.getParent();
				} else if (bm.getParent() instanceof SdtElement) {
					fromParent = ((SdtElement) bm.getParent()).getSdtContent().getContent();
				} else {
					fromParent = ((ContentAccessor) bm.getParent()).getContent();
				}

				Object itemToRemove = null;
				for (Object cur : fromParent) {

					Object bmToConsider = XmlUtils.unwrap(cur);

					if (bmToConsider.equals(bm)) {
						itemToRemove = cur;
						break;
					}
				}
				if (itemToRemove != null) {
					fromParent.remove(itemToRemove);
				}
			} catch (ClassCastException e1) {
				logger.error(e1.getMessage(), e1);
			}

			// Now find the item in endItems with the same id (or name)
			// and remove it
			for (Object endObj : fCollector.endItems) {

				if (getEndIdMethod == null) {
					getEndIdMethod = findGetIdMethod(endObj);
				}

				boolean doRemove = false;

				try {
					BigInteger theId = invokeGetId(getEndIdMethod, endObj);

					if (bmId.compareTo(theId) == 0) {

						try {
							CTMarkupRange range = (CTMarkupRange) endObj;

							List<Object> fromParent;
							if (range.getParent() instanceof List) {
								fromParent = (List<Object>) range.getParent();
							} else if (range.getParent() instanceof SdtElement) {
								fromParent = ((SdtElement) range.getParent()).getSdtContent()
										.getContent();
							} else {
								fromParent = ((ContentAccessor) range.getParent()).getContent();
							}

							Object itemToRemove = null;
							for (Object cur : fromParent) {

								Object bmToConsider = XmlUtils.unwrap(cur);

								if (bmToConsider.equals(range)) {
									itemToRemove = cur;
									break;
								}
							}
							if (itemToRemove != null) {
								fromParent.remove(itemToRemove);
							}
						} catch (ClassCastException e2) {
							logger.error(e2.getMessage(), e2);
						}
						doRemove = true;
					}
				} catch (ClassCastException e1) {
					// The id is not a BigInteger; compare it as a string
					String endObjName = invokeGetName(getEndIdMethod, endObj);
					if (bmId.toString().equals(endObjName)) {

						try {
							CTMarkupRange range = (CTMarkupRange) endObj;

							List<Object> fromParent;
							if (range.getParent() instanceof List) {
								fromParent = (List<Object>) range.getParent();
							} else if (range.getParent() instanceof SdtElement) {
								fromParent = ((SdtElement) range.getParent()).getSdtContent()
										.getContent();
							} else {
								fromParent = ((ContentAccessor) range.getParent()).getContent();
							}

							Object itemToRemove = null;
							for (Object cur : fromParent) {

								Object bmToConsider = XmlUtils.unwrap(cur);

								if (bmToConsider.equals(range)) {
									itemToRemove = cur;
									break;
								}
							}
							if (itemToRemove != null) {
								fromParent.remove(itemToRemove);
							}
						} catch (ClassCastException e2) {
							logger.error(e2.getMessage(), e2);
						}
						doRemove = true;
					}
				}

				if (doRemove) {

					fCollector.endItems.remove(endObj);
					break;
				}
			}

		}

	}

	private void copyRange(BlockRange blockRange, String type, String endType, String referenceType,
			Map<String, HeaderPart> hdrParts, Map<String, FooterPart> ftrParts) throws Exception {

		List<Object> rangeContent = blockRange.getContents();

		// Collect the matching elements in the range
		RangeCollector fCollector = new RangeCollector(blockRange.getUnderlyingPkg()
				.getMainDocumentPart(), type, endType, referenceType);
		new TraversalUtil(rangeContent, fCollector);

		List<RangeCollector> partFCollectors = null;
		List<DocumentBuilder.HyperlinkCollector> sourceHelpers = new ArrayList<DocumentBuilder.HyperlinkCollector>();
		if (type.equals(stringTable[10])) {

			partFCollectors = collectPartElements(hdrParts, ftrParts);

			if (Docx4jProperties.getProperty(stringTable[11], true)) {

				// Collect the hyperlinks in the range
				DocumentBuilder.HyperlinkCollector rangeSourceHelper = new DocumentBuilder.HyperlinkCollector(
						blockRange.getUnderlyingPkg().getMainDocumentPart());
				sourceHelpers.add(rangeSourceHelper);
				new TraversalUtil(rangeContent, rangeSourceHelper);

				// Now the parts
				for (HeaderPart part : hdrParts.values()) {
					DocumentBuilder.HyperlinkCollector source = new DocumentBuilder.HyperlinkCollector(part);
					sourceHelpers.add(source);
					new TraversalUtil(part.getContent(), source);
				}

				for (FooterPart part : ftrParts.values()) {
					DocumentBuilder.HyperlinkCollector source = new DocumentBuilder.HyperlinkCollector(part);
					sourceHelpers.add(source);
					new TraversalUtil(part.getContent(), source);
				}

			}

			// Remove the bookmarks set aside by the collector,
			// together with their matching items
			processElements(fCollector, rangeContent, hdrParts, ftrParts);

		}

		Map<Object, RangeEntry> entriesMap = new HashMap<Object, RangeEntry>();

		// first we add from the collector.elements

		int seq = 0;
		for (Object o : fCollector.elements) {

			seq++;

			if (getIdMethod == null) {
				getIdMethod = findGetIdMethod(o);
			}
			Object key = null;

			try {
				key = invokeGetId(getIdMethod, o);
				logger.debug(stringTable[4] + describeId(key));

			} catch (ClassCastException e1) {
				logger.debug(stringTable[23]);
				key = invokeGetName(getIdMethod, o);
			}

			RangeEntry re = new RangeEntry();
			re.key = key;
			re.startNode = o;

			if (o instanceof CommentRangeStart) {
				re.sequence = ((BigInteger) re.key).longValue();
			} else {
				re.sequence = blockRange.rangeIndex * 100000 + seq;
			}

			if (entriesMap.containsKey(key)) {
				logger.warn(stringTable[24] + describeId(key));
			}

			entriesMap.put(key, re);

		}

		// And now the end items
		for (Object endObj : fCollector.endItems) {

			if (getEndIdMethod == null) {
				getEndIdMethod = findGetIdMethod(endObj);
			}

			Object key;
			try {
				key = invokeGetId(getEndIdMethod, endObj);
			} catch (ClassCastException e1) {
				key = invokeGetName(getEndIdMethod, endObj);
			}

			RangeEntry re = entriesMap.get(key);

			if (re == null) {
				seq++;
				logger.debug(stringTable[42]);

				re = new RangeEntry();
				re.key = key;
				re.startNode = null;
				re.endNode = endObj;
				if (endObj instanceof CommentRangeEnd) {
					re.sequence = ((BigInteger) re.key).longValue();
				} else {
					re.sequence = blockRange.rangeIndex * 100000 + seq;
				}
				entriesMap.put(key, re);

			} else {

				if (re.endNode != null) {
					logger.warn(stringTable[32] + describeId(key));
					// Replace the previous one!
				}
				re.endNode = endObj;
			}
		}

		// and now the references
		if (referenceType != null) {

			for (Object referenceItem : fCollector.referenceItems) {

				R.CommentReference aref = (R.CommentReference) referenceItem;

				BigInteger key = aref.getId();

				RangeEntry re = entriesMap.get(key);

				if (re == null) {
					seq++;
					logger.debug(stringTable[33]);

					re = new RangeEntry();
					re.startNode = re.endNode = null;
					if (re.commentReference != null) {
						logger.warn(stringTable[17] + describeId(key));
					}
					re.commentReference = aref;
					re.key = key;
					re.sequence = key.longValue();
					entriesMap.put(key, re);

				} else {

					if (re.commentReference != null) {
						logger.warn(stringTable[43] + describeId(key));
						// Replace the previous one!
					}
					re.commentReference = aref;

				}

			}
		}

		for (RangeEntry r : entriesMap.values()) {
			if (r.startNode == null) {
				logger.debug(stringTable[15] + type);
				if (type.equals(stringTable[19])) {

					RangePermissionStart rps = Context.getWmlObjectFactory()
							.createRangePermissionStart();
					rps.setId(r.sequence + "");
					JAXBElement<RangePermissionStart> rpsw = Context.getWmlObjectFactory()
							.createBodyPermStart(rps);
					rangeContent.add(0, rpsw);
				} else if (type.equals(stringTable[10])) {
					// bookmark 
					Object bookmarkObj = createWmlObject(type, Long.valueOf(r.sequence));
					rangeContent.add(0, bookmarkObj);

					if (bookmarkObj instanceof CTBookmark) {
						// Name the new bookmark from the range index and the counter when its entry was made
						String uniqueId = "" + blockRange.rangeIndex + stringTable[28] + (r.sequence - blockRange.rangeIndex * 100000);
						((CTBookmark) bookmarkObj).setName(uniqueId);
						logger.info(stringTable[14] + uniqueId);
					}

				} else {
					rangeContent.add(0, createWmlObject(type, Long.valueOf(r.sequence)));
				}
			} else {
				if (type.equals(stringTable[19])) {
					((RangePermissionStart) r.startNode).setId(r.sequence + "");
				} else if (type.equals(stringTable[10])) {

					// Need to replace old bookmark name and matching references 

					Method idMethod = findSetIdMethod(r.startNode);

					idMethod.invoke(r.startNode, BigInteger.valueOf(r.sequence));

					if (Docx4jProperties.getProperty(stringTable[8], true)) {
						String oldName = ((CTBookmark) r.startNode).getName();
						String newName = oldName + "" + (blockRange.rangeIndex);
						((CTBookmark) r.startNode).setName(newName);
						replaceInText(fCollector, oldName, newName);

						// Text in the header and footer parts
						for (RangeCollector partFCollector : partFCollectors) {
							replaceInText(partFCollector, oldName, newName);
						}
						// Hyperlinks pointing to the old name
						for (DocumentBuilder.HyperlinkCollector helper : sourceHelpers) {
							if (logger.isDebugEnabled()) {
								logger.debug(stringTable[13] + oldName + stringTable[6]
										+ helper.sourcePart.getPartName());
							}
							updateHyperlinks(helper, oldName, newName);
						}

					}

				} else {
					Method idMethod = findSetIdMethod(r.startNode);

					idMethod.invoke(r.startNode, BigInteger.valueOf(r.sequence));
				}
			}

			if (r.endNode == null) {
				logger.debug(stringTable[3] + endType);
				if (endType.equals(stringTable[20])) {
					JAXBElement<CTMarkupRange> rpsw = Context.getWmlObjectFactory()
							.createBodyBookmarkEnd(Context.getWmlObjectFactory().createCTMarkupRange());
					rangeContent.add(rpsw);
					rpsw.getValue().setId(BigInteger.valueOf(r.sequence));
				} else if (endType.equals(stringTable[12])) {
					JAXBElement<CTPerm> rpsw = Context.getWmlObjectFactory()
							.createBodyPermEnd(Context.getWmlObjectFactory().createCTPerm());
					rangeContent.add(rpsw);
					rpsw.getValue().setId(r.sequence + "");
				} else {
					CommentRangeEnd end = (CommentRangeEnd) createWmlObject(endType, Long.valueOf(r.sequence));
					r.endNode = end;
					rangeContent.add(end);
				}
			} else {
				if (endType.equals(stringTable[20])) {
					((CTMarkupRange) r.endNode).setId(BigInteger.valueOf(r.sequence));
				} else if (endType.equals(stringTable[12])) {
					((CTPerm) r.endNode).setId(r.sequence + "");
				} else {
					((CommentRangeEnd) r.endNode).setId(BigInteger.valueOf(r.sequence));
				}
			}

			if (referenceType != null && r.commentReference == null) {

				// Add a run holding a reference for entries that have none

				R run = Context.getWmlObjectFactory().createR();
				R.CommentReference cr = Context.getWmlObjectFactory().createRCommentReference();
				cr.setId(BigInteger.valueOf(r.sequence));
				run.getContent().add(cr);
				if (logger.isDebugEnabled()) {
					logger.debug(stringTable[39] + XmlUtils.marshaltoString(run));
				}
				Object parent = ((CommentRangeEnd) r.endNode).getParent();
				if (parent instanceof P) {
					((P) parent).getContent().add(run);
				} else {
					P p = new P();
					p.getContent().add(run);
					rangeContent.add(p);
				}
			}
		}

	}

	private void updateHyperlinks(DocumentBuilder.HyperlinkCollector rangeSourceHelper, String oldName, String newName) {

		for (Object item : rangeSourceHelper.importedHyperlinks) {

			P.Hyperlink hl = (P.Hyperlink) item;

			if (hl.getAnchor() != null && hl.getAnchor().equals(oldName)) {

				hl.setAnchor(newName);

				if (logger.isDebugEnabled()) {
					logger.debug(stringTable[36] + newName);
				}

			}

			if (hl.getId() != null) {
				Relationship rel = rangeSourceHelper.sourcePart.getRelationshipsPart()
						.getRelationshipByID(hl.getId());
				if (rel.getTarget().equals("" + oldName)) {
					if (logger.isDebugEnabled()) {
						logger.debug(stringTable[30] + rel.getTarget() + stringTable[27]
								+ newName);
					}
					rel.setTarget("" + newName);
				}
			}

		}
	}

	private String describeId(Object key) {
		if (key instanceof String) {
			return (String) key;
		} else if (key instanceof BigInteger) {
			return ((BigInteger) key).toString();
		} else {
			logger.error(stringTable[16] + key.getClass().getName());
			return "" + key;
		}
	}

	protected static void replaceInText(RangeCollector fCollector, String oldName, String newName) {

		for (Object item : fCollector.referenceItems) {

			Text t = (Text) item;
			String val = t.getValue();
			if (val.contains(stringTable[25]) && val.contains(" " + oldName + " ")) {
				t.setValue(val.replace(oldName, newName));
			}
		}

	}

	private static Method findGetIdMethod(Object o) throws Exception {
		Method[] methods = o.getClass().getMethods();
		for (int x = 0; x < methods.length; x++) {
			if (methods[x].getName().equals(stringTable[18])) {
				return methods[x];
			}
		}
		logger.error(stringTable[41] + o.getClass().getName());
		return null;
	}

	private static Method findSetIdMethod(Object o) throws Exception {
		Method[] methods = o.getClass().getMethods();
		for (int x = 0; x < methods.length; x++) {
			if (methods[x].getName().equals(stringTable[2])) {
				return methods[x];
			}
		}
		logger.error(stringTable[22] + o.getClass().getName());
		return null;
	}

	private static BigInteger invokeGetId(Method fromMethod, Object o) throws Exception {

		if (fromMethod == null) {
			return null;
		} else {
			return (BigInteger) fromMethod.invoke(o);
		}
	}

	private static String invokeGetName(Method fromMethod, Object o) throws Exception {

		if (fromMethod == null) {
			return null;
		} else {
			return (String) fromMethod.invoke(o);
		}
	}

	private static Object createWmlObject(String typeName, Object id) throws Exception {

		ObjectFactory wmlObjectFactory = Context.getWmlObjectFactory();

		logger.debug(stringTable[21] + typeName);

		Method createTypeMethod = wmlObjectFactory.getClass().getDeclaredMethod(stringTable[40] + typeName);

		Object newObject = createTypeMethod.invoke(wmlObjectFactory);

		// Now set id
		Method idMethod = findSetIdMethod(newObject);

		if (idMethod == null) {
			logger.error(stringTable[29] + newObject.getClass().getName());
		} else {
			logger.debug(stringTable[37] + newObject.getClass().getName());
		}

		Class<?> paramType = idMethod.getParameterTypes()[0];

		idMethod.invoke(newObject, convertToParamType(id, paramType));

		return newObject;
	}

	private static Object convertToParamType(Object id, Class<?> paramType) throws Docx4JException {

		if (paramType.isAssignableFrom(id.getClass())) {
			return id;
		} else if (paramType == BigInteger.class && id instanceof Long) {
			return BigInteger.valueOf(((Long) id).longValue());
		} else {
			throw new Docx4JException(stringTable[31] + id.getClass().getName()
					+ stringTable[26] + paramType.getName());
		}
	}

	static class RangeCollector extends TraversalUtil.CallbackImpl {

		String typeName;
		String endTypeName;
		String referenceTypeName;

		List<Object> elements = new ArrayList<Object>();
		List<Object> endItems = new ArrayList<Object>();
		List<Object> referenceItems = new ArrayList<Object>();

		// Bookmarks set aside here, to be removed later
		List<CTBookmark> bookmarks = new ArrayList<CTBookmark>();

		JaxbXmlPart part;

		private static final String[] collectorStrings;

		static {
			String[] table = new String[6];
			int count = 0;
			String data = "\u0009Z\u0006\u001c&j2\u001e\u001c\u000b\u001c5h=Hk5p-j:\u000bI\u0013Y\u0009\u000fF\u0012F0Q4\u001e\\";
			int dataLength = data.length();
			int chunkLength = 25;
			int pos = -1;
			boolean lastBlock = false;
			while (true) {
				pos++;
				char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
				int j = 0;
				do {
					int key;
					switch (j % 7) {
					case 0:
						key = 102;
						break;
					case 1:
						key = 40;
						break;
					case 2:
						key = 97;
						break;
					case 3:
						key = 50;
						break;
					case 4:
						key = 66;
						break;
					case 5:
						key = 5;
						break;
					default:
						key = 81;
						break;
					}
					chars[j] = (char) (chars[j] ^ key);
					j++;
				} while (j < chars.length);
				table[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos < dataLength) {
					chunkLength = data.charAt(pos);
					continue;
				}
				if (lastBlock) {
					break;
				}
				// second block of encoded strings
				lastBlock = true;
				data = "\u0009Z\u0006\u001c&j2\u001e\u001c\u000b\u001c5h=H\u00079o\u000ep#f:\u000f\u0009Z\u0006\u001c&j2\u001e\u001c\u000b\u001c5h=H\u0009\u000fF\u0012F0Q4\u001e\\";
				dataLength = data.length();
				chunkLength = 15;
				pos = -1;
			}
			collectorStrings = table;
		}

		RangeCollector(JaxbXmlPart part, String typeName, String endTypeName, String referenceTypeName) {

			this.part = part;
			this.typeName = collectorStrings[2] + typeName;
			this.endTypeName = collectorStrings[4] + endTypeName;
			this.referenceTypeName = collectorStrings[4] + referenceTypeName;
		}

		@Override
		public List<Object> apply(Object o) {

			if (o.getClass().getName().equals(typeName)) {
				if (o instanceof CTBookmark) {
					CTBookmark bm = (CTBookmark) o;
					if (bm.getName().equals(collectorStrings[3])) {
						bookmarks.add(bm);
					} else {
						elements.add(o);
					}
				} else {
					elements.add(o);
				}
			}
			if (o.getClass().getName().equals(endTypeName)) {
				endItems.add(o);
			}
			if (o.getClass().getName().equals(referenceTypeName)) {
				referenceItems.add(o);
				return null;
			}
			if (typeName.equals(collectorStrings[0])) {

				if (o instanceof JAXBElement<?>) {
					JAXBElement<?> jaxbe = (JAXBElement<?>) o;

					if (jaxbe.getName().getLocalPart().equals(collectorStrings[1])) {
						referenceItems.add(XmlUtils.unwrap(o));
					}
				}
			}

			return null;
		}

		public void walkJAXBElements(Object parent) {

			final List<?> children = getChildren(parent);
			if (children != null) {

				for (Object o : children) {

					if (o instanceof JAXBElement) {
						if (((JAXBElement) o).getName().getLocalPart().equals(collectorStrings[5])) {
							// left wrapped
						} else {
							o = XmlUtils.unwrap(o);
						}
					} else {
						o = XmlUtils.unwrap(o);
					}

					apply(o);

					if (shouldTraverse(o)) {
						walkJAXBElements(o);
					}
				}
			}

		}

	}

	private static List<RangeCollector> collectPartElements(Map<String, HeaderPart> hdrParts,
			Map<String, FooterPart> ftrParts) throws InvalidFormatException {

		List<RangeCollector> partFCollectors = new ArrayList<RangeCollector>();

		for (HeaderPart part : hdrParts.values()) {
			RangeCollector tmpfCollector = new RangeCollector(part, stringTable[10], stringTable[35],
					null);
			partFCollectors.add(tmpfCollector);
			new TraversalUtil(((Hdr) part.getJaxbElement()).getEGBlockLevelElts(), tmpfCollector);
		}

		for (FooterPart part : ftrParts.values()) {
			RangeCollector tmpfCollector = new RangeCollector(part, stringTable[10], stringTable[0],
					null);
			partFCollectors.add(tmpfCollector);
			new TraversalUtil(((Ftr) part.getJaxbElement()).getEGBlockLevelElts(), tmpfCollector);
		}

		return partFCollectors;
	}

	private static final String[] stringTable;
	static {
		String[] table = new String[45];
		int count = 0;
		String data = "*eq+On]\u0019c]$Z`\u0012;\u0015\u007f%PhM\u0007En/[`Z\u000c__/\u0005\u001aTH\u0003Y\u0016(UX#Sb\u0008\u0004XO9TkOITR.\u001djNI\u0014/^I$Y%[\u001dPN>\u001drA\u001dY\u001c#Y%\u0014;PR-XUM\u001b\\U9NlG\u0007bH+Oq\u0012IXRjU|X\u000cCP#Sn[I^Zj\u000f*^Q'Xk\\;PR-X@F\r\u0016\u0004TN-X+J\u0006^W'\\wC\u001a\u001fN/SdE\u000c\u0011*^Q'Xk\\;PR-XV\\\u0008CH\n*e~%RnE\u0008CW\u001a\u0004TN-X+J\u0006^W'\\wC\u001a\u001fT3M`Z\u0005XR!N\u0006*el/Oh\u0012;TR+PlF\u000e\u0011^%RnE\u0008CWj\u001d(UX/Y%E\u0000BO#Sb\u0008\u000b^S!PdZ\u0002\u0011O>\\w\\I\u0018(UX#Sb\u0008\u0004XO9TkOIBH+Oq\u0008\u0006W\u001c\u0014<_Y2M`K\u001dTXjTa\u0008\u001dHL/\u0007%";
		int dataLength = data.length();
		int chunkLength = 13;
		int pos = -1;
		boolean lastBlock = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int key;
				switch (j % 7) {
				case 0:
					key = 105;
					break;
				case 1:
					key = 49;
					break;
				case 2:
					key = 60;
					break;
				case 3:
					key = 74;
					break;
				case 4:
					key = 61;
					break;
				case 5:
					key = 5;
					break;
				default:
					key = 40;
					break;
				}
				chars[j] = (char) (chars[j] ^ key);
				j++;
			} while (j < chars.length);
			table[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			// second block of encoded strings
			lastBlock = true;
			data = ":T_%Sa\u0008\n^Q'Xk\\ICY,XwM\u0007RYj[jZIXXj\u0005\u000eTH\u0003Y\u0014;PR-XUM\u001b\\U9NlG\u0007bH+Oq\r*eq+On]\u0019c]$Z`\u0009*CY+IlF\u000e\u0011\u0013'^\u001c9Xqa\r\u0011Q/ImG\r\u0011S$\u001d$ U\u001c#N%F\u0006E\u001c+\u001dk]\u0004SY8\u0006%]\u001aXR-\u001dl\\IPOjSdE\u000c\u0017-DL&TfI\u001dT\u001c9IdZ\u001d\u0011Z%O%A\r\u0011\u0003;tz\u0018IR]$Sj\\ISYj^jF\u001fTN>Xa\u0008\u001d^\u001c\u0004IESj\u00016\u0011*PR$Rq\u0008\u001aTHjTa\u0008\u0006_\u001c\u001b;TH+ObM\u001dXR-\u001dmQ\u0019TN&TkCIWN%P%\u000b U\u001c%[%\\\u0010AYj\u0015-DL&TfI\u001dT\u001c/Sa\u0008\u000f^NjTa\u0008\u001f*^Q'Xk\\ICY,XwM\u0007RYjJl\\\u0001^I>\u001dwI\u0007VY\u0006*el/Oh\r*eq+On]\u0019c]$Z`\u0018!HL/OiA\u0007Z\u001c$Rr\u0008\u0019^U$Iv\u0008\u001d^\u001c\u000f/^I$Y%[\u000cEu.\u001djFI\r*eq+On]\u0019c]$Z`\u0019(UX#Sb\u0008\n^Q'Xk\\ICY,XwM\u0007RYj\u0006\nCY+I`\u0013'^\u001c-Xqa\r\u0011Q/ImG\r\u0011S$\u001d\u0011,_XjJl\\\u0001^I>\u001dv\\\u0008CH#;TL&\\fA\u0007V\u001c)RhE\u000c_HjO`N\u000cCY$^`\u0008\u000f^NjTa\u0008\n*e~%RnE\u0008CW";
			dataLength = data.length();
			chunkLength = 32;
			pos = -1;
		}
		stringTable = table;
	}
}
