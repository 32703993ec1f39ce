package com.seltario.merge;

import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * One source document's part in a merge: the block-level content of its body,
 * and how its styles and numbering are to be merged.
 */
public class BlockRange {

	/** How a style whose name an earlier document already uses is merged. */
	public enum StyleHandler {
		/** use the earlier document's style */
		USE_EARLIER,
		/** keep a differing style apart, under a new id and name */
		RENAME_RETAIN
	}

	/** How a list whose nsid an earlier document already uses is merged. */
	public enum NumberingHandler {
		/** share the earlier list where the two are the same */
		USE_EARLIER_IFF_SAME,
		/** always add the list as a new one */
		ADD_NEW_LIST,
		/** always share the earlier list */
		USE_EARLIER
	}

	private final WordprocessingMLPackage pkg;

	/** the range's place in the list being merged; set by DocumentBuilder */
	int rangeIndex;

	private StyleHandler styleHandler;

	private NumberingHandler numberingHandler;

	public BlockRange(WordprocessingMLPackage pkg) {
		this.pkg = pkg;
	}

	public WordprocessingMLPackage getUnderlyingPkg() {
		return pkg;
	}

	/** @return the live block-level content of the main document's body */
	public List<Object> getContents() {
		return pkg.getMainDocumentPart().getContent();
	}

	public StyleHandler getStyleHandler() {
		return styleHandler;
	}

	public void setStyleHandler(StyleHandler styleHandler) {
		this.styleHandler = styleHandler;
	}

	public NumberingHandler getNumberingHandler() {
		return numberingHandler;
	}

	public void setNumberingHandler(NumberingHandler numberingHandler) {
		this.numberingHandler = numberingHandler;
	}
}
