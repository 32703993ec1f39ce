package com.seltario.merge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * Example: merges the .docx files named on the command line, in order, into the last one named.
 */
public class MergeDocuments {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: MergeDocuments IN.docx [IN.docx ...] OUT.docx");
			System.exit(2);
		}
		List<BlockRange> ranges = new ArrayList<BlockRange>();
		for (int i = 0; i < args.length - 1; i++) {
			ranges.add(new BlockRange(WordprocessingMLPackage.load(new File(args[i]))));
		}
		new DocumentBuilder().build(ranges).save(new File(args[args.length - 1]));
		System.out.println(args[args.length - 1] + ": " + ranges.size() + " documents merged");
	}
}
