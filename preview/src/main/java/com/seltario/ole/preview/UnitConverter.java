package com.seltario.ole.preview;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts picture sizes for use in VML.
 */
public class UnitConverter {

	/**
	 * @return the size as a VML style, e.g. width:30pt;height:33pt for 40 x 44 pixels at 96 dpi
	 */
	public static String format(int widthPx, int heightPx, double dpi) {
		return "width:" + toPoints(widthPx, dpi) + "pt;height:" + toPoints(heightPx, dpi) + "pt";
	}

	private static String toPoints(int px, double dpi) {
		return BigDecimal.valueOf(px * 72 / dpi).setScale(2, RoundingMode.HALF_UP)
				.stripTrailingZeros().toPlainString();
	}
}
