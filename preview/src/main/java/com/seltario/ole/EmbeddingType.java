package com.seltario.ole;

/**
 * The kinds of embedded object that have a placeholder picture.
 */
public enum EmbeddingType {
	DOC, DOCX, PPT, PPTX, XLS, XLSX, MPP, ONE, ONE_PKG, PDF, TXT, CSV, XML, HTML, MHT,
	ZIP, MOV, WAV, WMV, MSG, MMAP, VSD, VSDX, VSDM, ODT, ODP, ODS
}
