package com.seltario.merge;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.wml.RFonts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces a run's theme font references with the fonts that its own document's
 * theme gives for them, since the merged document keeps the first document's theme only.
 */
public class FontMapper {

	protected static Logger log = LoggerFactory.getLogger(FontMapper.class);

	private final ThemePart themePart;

	public FontMapper(WordprocessingMLPackage pkg) {
		this.themePart = pkg.getMainDocumentPart().getThemePart();
	}

	public void remapFonts(RFonts rFonts) {
		if (themePart == null) {
			return;
		}
		try {
			if (rFonts.getAsciiTheme() != null) {
				rFonts.setAscii(themePart.getFontFromTheme(rFonts.getAsciiTheme()));
				rFonts.setAsciiTheme(null);
			}
			if (rFonts.getHAnsiTheme() != null) {
				rFonts.setHAnsi(themePart.getFontFromTheme(rFonts.getHAnsiTheme()));
				rFonts.setHAnsiTheme(null);
			}
			if (rFonts.getEastAsiaTheme() != null) {
				rFonts.setEastAsia(themePart.getFontFromTheme(rFonts.getEastAsiaTheme()));
				rFonts.setEastAsiaTheme(null);
			}
			if (rFonts.getCstheme() != null) {
				rFonts.setCs(themePart.getFontFromTheme(rFonts.getCstheme()));
				rFonts.setCstheme(null);
			}
		} catch (Docx4JException e) {
			log.error(e.getMessage(), e);
		}
	}
}
