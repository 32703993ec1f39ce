package com.seltario.merge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.Node;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges the styles of one document into another, recording
 * how the ids of the merged-in styles were changed.
 */
public class StyleMerger {

    protected static Logger log = LoggerFactory.getLogger(StyleMerger.class);
    

    Map<String, Style> stylesById = new HashMap<String, Style>();
    Map<String, Style> stylesByName = new HashMap<String, Style>();

    
    private boolean initialized = false;
    
    // used as separator in generated style ids
    private String separator = STRINGS[42];

    private static final String[] STRINGS;

    static {
        // Decodes the packed string table
        String[] decoded = new String[68];
        int count = 0;
        String packed = "A\u0018QO%X$,\rBZ-Q1m\rK\u00088D&i\u0016X\u001cAD)\u00160x\u0004OM?\u0016\"~\u0018\u0003I _(i\u0006B\u0012QE-Z\u0013X\u001cAD)\u00160x\u0004OM?\u0016'e\u001bEM>#6]@G!F\"~\u0014MOlA*x\u0015\u0003\\$Sce\u0013@G!_-k]P\\5Z&\r,\u001aF\\?\u00167d\u0018\u0003A(\u0016\u0018_\u0009ZD)\u00168q]KI?\u00167d\u0018\u0003F-[&,\u0006^/B\u0012\u0003[8O/i]KI?\u00167d\u0014P\u0008\"W.iQ\u0003J9Bce\u0019\u0003S1\u0016*\u007f]V[)Rcn\u0004\u0003S1\u001b\\\u001cQI+D\"|\u0015\u0003X>Y3i\u000fWA)Ech\u0014EN)D#O\u0012QZ)U7e\u0013D\u00088^&,\u000fFN)D&b\u001eF[lY%,\u000eWQ Sc\u0005x\u001cAD)\u0011\\\u000fLK)E0e\u0013D\u0008?B:`\u0018\u0003\u0006_\u0009ZD)\u0016\u0001%\"M\u0011JC)\u00160x\u0004OMv\u00167d\u0018\u0003E)D$i\u0019\u0003G\"Sc\u007f\u0018Q^)E\u0017M]P\\5Z&,\nJ\\$Y6x]BFl_'6]2H\u0018EI9Z7,\rBZ-Q1m\rK\u0008?B:`\u0018\u0003f#D.m\u0011\u000f\u0008;^,\u007f\u0018\u0003A(\u0016*\u007f]JFlC0i\u0006B\u0012QE-Z\r,\u0016FM<Ece\u0009P\u0008%R\u0006_\u0009ZD)\u0016\u001aM\u0019GA\"Qcx\u0015F\u0008%X c\u0010JF+\u00160x\u0004OM?+M\u0019GM(\u0016'i\u001bB] Bc|\u001cQI+D\"|\u0015\u0003[8O/i]XUlA*x\u0015\u0003A(\u00168q(X\u0015F\u0008?B:`\u0018P\u0008-D&,\u001fB[)Rcc\u0013\u0003L%P%i\u000fFF8\u00160x\u0004OM?),\u0015B[lX,,\u0013BE)\rce\u0009P\u0008%Rce\u000e\u0003\\-]&b]B[l_7\u007f]MI!S\u0009|\u001cQI+D\"|\u0015.H\u0018EI9Z7,\rBZ-Q1m\rK\u0008?B:`\u0018\u0003f#D.m\u0011\u000f\u0008\"Y7,\u0010FZ+S',\u0004F\\%X\u0015F\u0008)W1`\u0014FZlE7u\u0011F\u0008#Pcx\u0015J[lX\"a\u0018\u0003[)D5i\u000e\u0009|\u001cQI+D\"|\u0015\rM\u0019GA\"Qc\u007f\u0009ZD)\u0016\u001dB\u0012\u0003E)D$i\u0019\u0003[8O/i]KI?\u00167d\u0014P\u0008\"W.i9N\u0018OG;\u00167d\u0018\u0003L)P\"y\u0011W\u0004lB+i]NM>Q&h]P\\5Z&,\u0006^\u0008dM>%]KI?\u00167d\u0014P\u0008\"W.i2B\u0012\u0003L)P\"y\u0011W\u0008<W1m\u001aQI<^c\u007f\u0009ZD)\rc{\u001cOC%X$,\u0009KMlA+c\u0011F\u00088D&i\u0009$\u0013L\u0008\"W.iT\u0005,UJLl'X\u0015F\u0008(S%m\u0008O\\lF\"~\u001cDZ-F+,\u000eWQ Sco\u0012NM?\u0016%e\u000fP\\\u0007 ]WQ<Sc\u000eH\u0018EI9Z7,\u000eWQ Sc";
        int packedLength = "A\u0018QO%X$,\rBZ-Q1m\rK\u00088D&i\u0016X\u001cAD)\u00160x\u0004OM?\u0016\"~\u0018\u0003I _(i\u0006B\u0012QE-Z\u0013X\u001cAD)\u00160x\u0004OM?\u0016'e\u001bEM>#6]@G!F\"~\u0014MOlA*x\u0015\u0003\\$Sce\u0013@G!_-k]P\\5Z&\r,\u001aF\\?\u00167d\u0018\u0003A(\u0016\u0018_\u0009ZD)\u00168q]KI?\u00167d\u0018\u0003F-[&,\u0006^/B\u0012\u0003[8O/i]KI?\u00167d\u0014P\u0008\"W.iQ\u0003J9Bce\u0019\u0003S1\u0016*\u007f]V[)Rcn\u0004\u0003S1\u001b\\\u001cQI+D\"|\u0015\u0003X>Y3i\u000fWA)Ech\u0014EN)D#O\u0012QZ)U7e\u0013D\u00088^&,\u000fFN)D&b\u001eF[lY%,\u000eWQ Sc\u0005x\u001cAD)\u0011\\\u000fLK)E0e\u0013D\u0008?B:`\u0018\u0003\u0006_\u0009ZD)\u0016\u0001%\"M\u0011JC)\u00160x\u0004OMv\u00167d\u0018\u0003E)D$i\u0019\u0003G\"Sc\u007f\u0018Q^)E\u0017M]P\\5Z&,\nJ\\$Y6x]BFl_'6]2H\u0018EI9Z7,\rBZ-Q1m\rK\u0008?B:`\u0018\u0003f#D.m\u0011\u000f\u0008;^,\u007f\u0018\u0003A(\u0016*\u007f]JFlC0i\u0006B\u0012QE-Z\r,\u0016FM<Ece\u0009P\u0008%R\u0006_\u0009ZD)\u0016\u001aM\u0019GA\"Qcx\u0015F\u0008%X c\u0010JF+\u00160x\u0004OM?+M\u0019GM(\u0016'i\u001bB] Bc|\u001cQI+D\"|\u0015\u0003[8O/i]XUlA*x\u0015\u0003A(\u00168q(X\u0015F\u0008?B:`\u0018P\u0008-D&,\u001fB[)Rcc\u0013\u0003L%P%i\u000fFF8\u00160x\u0004OM?),\u0015B[lX,,\u0013BE)\rce\u0009P\u0008%Rce\u000e\u0003\\-]&b]B[l_7\u007f]MI!S\u0009|\u001cQI+D\"|\u0015.H\u0018EI9Z7,\rBZ-Q1m\rK\u0008?B:`\u0018\u0003f#D.m\u0011\u000f\u0008\"Y7,\u0010FZ+S',\u0004F\\%X\u0015F\u0008)W1`\u0014FZlE7u\u0011F\u0008#Pcx\u0015J[lX\"a\u0018\u0003[)D5i\u000e\u0009|\u001cQI+D\"|\u0015\rM\u0019GA\"Qc\u007f\u0009ZD)\u0016\u001dB\u0012\u0003E)D$i\u0019\u0003[8O/i]KI?\u00167d\u0014P\u0008\"W.i9N\u0018OG;\u00167d\u0018\u0003L)P\"y\u0011W\u0004lB+i]NM>Q&h]P\\5Z&,\u0006^\u0008dM>%]KI?\u00167d\u0014P\u0008\"W.i2B\u0012\u0003L)P\"y\u0011W\u0008<W1m\u001aQI<^c\u007f\u0009ZD)\rc{\u001cOC%X$,\u0009KMlA+c\u0011F\u00088D&i\u0009$\u0013L\u0008\"W.iT\u0005,UJLl'X\u0015F\u0008(S%m\u0008O\\lF\"~\u001cDZ-F+,\u000eWQ Sco\u0012NM?\u0016%e\u000fP\\\u0007 ]WQ<Sc\u000eH\u0018EI9Z7,\u000eWQ Sc"
                .length();
        char partLength = '\u0016';
        int pos = -1;
        boolean lastPacked = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 12;
                        break;
                    case 1:
                        key = 125;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 40;
                        break;
                    case 4:
                        key = 76;
                        break;
                    case 5:
                        key = 54;
                        break;
                    default:
                        key = 67;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += partLength;
            if (pos < packedLength) {
                partLength = packed.charAt(pos);
                continue;
            }
            if (lastPacked) {
                break;
            }
            packed = "_\u0009ZD)\u00168q]J[lB+i\u000fF\u0008-Z1i\u001cGQ\u0006B\u0012QE-Z\u0006B\u0012QE-Z\u0010^\u0018@G>R*b\u001a\u0003[8O/i]\u000c_\u0009ZD)Eca\u001cWK$\u0001S\u0014^\u0008M\u0008<D,|\u0018Q\\%S0,\u0010B\\/^\u0014_\u0009ZD)\u00168q]J[lX\"a\u0018G\u00087K\u000bH\u0012@l)P\"y\u0011W[\u0015^\u0008M\u0008<D,|\u0018Q\\%S0,\u0019JN*S1-G\u0018S\\lW7,\u001fOG/]c`\u0018UM \u001acx\u0015F\u0008)W1`\u0014FZlE7u\u0011F\u0008?S1z\u0018P\u001a\\\u001cQI+D\"|\u0015\u0003X>Y3i\u000fWA)Eca\u001cWK$\u001fX\u0015F\u0008%X c\u0010JF+\u00160x\u0004OMl_0,\u001fB[)Rcc\u0013\u0003\u000e,\u0008ML)Dcx\u0015F\u0008%Rc\u0017X\u0015F\u0008?B:`\u0018\u0003\\>S&,\u0014P\u0008)[3x\u0004\u0019B\u0012\u0003E)D$i\u0019\u0003[8O/i]J[lX\"a\u0018G\u0008\u0013M]P\\5Z&,\u0015B[lX,,\u0009ZX)\u0009b\u0008NJ)D*b\u001a\u0012,\u0014P\u0008\"W.i\u0019\u0003f#D.m\u0011\u0019\u0008\u0009|\u001cQI+D\"|\u0015\u0015O\u0015BZ-U7i\u000f\u0003[8O/i\u000e\u0003\\>S&$X\u0015F\u0008%X c\u0010JF+\u0016'i\u001bB] Bc|\u001cQI+D\"|\u0015\u0003[8O/i:X\u0015F\u0008!S1k\u0018G\u0008?B:`\u0018\u0003A?\u0016!m\u000eFLlY-,\u001c\u0003[8O/iQ\u0003\\$Sce\u0013@G!_-k]LF)\u0016-c\u0009\u0011X\u001cAD)\u00160x\u0004OM?\u00167~\u0018F\u0016X\u0015F\u0008?B:`\u0018\u0003\\5F&\u007f]GA*P&~\u001eO\u0012QZ)U7e\u0013D\u00088^&,\u0014MK#[*b\u001a\u0003[8O/i\u000e\u0018H\u0018EI9Z7,\rBZ-Q1m\rK\u0008?B:`\u0018\u0003\u001fE\u0009P\u0008%Rce\u000e\u0003E-F3i\u0019\u0003I8\u0016!`\u0012@ClZ&z\u0018O\u000c,\u0015B[lX,,\u0013BE)*N\u0018OG;\u00167d\u0018\u0003A\"U,a\u0014MOlR&j\u001cVD8\u00163m\u000fBO>W3d]P\\5Z&$E\u0019\u0003S1\u0016*\u007f]WI'S-,\u001fZ\u00088^&,\u000eWQ Scb\u001cNM(\u00168q";
            packedLength = "_\u0009ZD)\u00168q]J[lB+i\u000fF\u0008-Z1i\u001cGQ\u0006B\u0012QE-Z\u0006B\u0012QE-Z\u0010^\u0018@G>R*b\u001a\u0003[8O/i]\u000c_\u0009ZD)Eca\u001cWK$\u0001S\u0014^\u0008M\u0008<D,|\u0018Q\\%S0,\u0010B\\/^\u0014_\u0009ZD)\u00168q]J[lX\"a\u0018G\u00087K\u000bH\u0012@l)P\"y\u0011W[\u0015^\u0008M\u0008<D,|\u0018Q\\%S0,\u0019JN*S1-G\u0018S\\lW7,\u001fOG/]c`\u0018UM \u001acx\u0015F\u0008)W1`\u0014FZlE7u\u0011F\u0008?S1z\u0018P\u001a\\\u001cQI+D\"|\u0015\u0003X>Y3i\u000fWA)Eca\u001cWK$\u001fX\u0015F\u0008%X c\u0010JF+\u00160x\u0004OMl_0,\u001fB[)Rcc\u0013\u0003\u000e,\u0008ML)Dcx\u0015F\u0008%Rc\u0017X\u0015F\u0008?B:`\u0018\u0003\\>S&,\u0014P\u0008)[3x\u0004\u0019B\u0012\u0003E)D$i\u0019\u0003[8O/i]J[lX\"a\u0018G\u0008\u0013M]P\\5Z&,\u0015B[lX,,\u0009ZX)\u0009b\u0008NJ)D*b\u001a\u0012,\u0014P\u0008\"W.i\u0019\u0003f#D.m\u0011\u0019\u0008\u0009|\u001cQI+D\"|\u0015\u0015O\u0015BZ-U7i\u000f\u0003[8O/i\u000e\u0003\\>S&$X\u0015F\u0008%X c\u0010JF+\u0016'i\u001bB] Bc|\u001cQI+D\"|\u0015\u0003[8O/i:X\u0015F\u0008!S1k\u0018G\u0008?B:`\u0018\u0003A?\u0016!m\u000eFLlY-,\u001c\u0003[8O/iQ\u0003\\$Sce\u0013@G!_-k]LF)\u0016-c\u0009\u0011X\u001cAD)\u00160x\u0004OM?\u00167~\u0018F\u0016X\u0015F\u0008?B:`\u0018\u0003\\5F&\u007f]GA*P&~\u001eO\u0012QZ)U7e\u0013D\u00088^&,\u0014MK#[*b\u001a\u0003[8O/i\u000e\u0018H\u0018EI9Z7,\rBZ-Q1m\rK\u0008?B:`\u0018\u0003\u001fE\u0009P\u0008%Rce\u000e\u0003E-F3i\u0019\u0003I8\u0016!`\u0012@ClZ&z\u0018O\u000c,\u0015B[lX,,\u0013BE)*N\u0018OG;\u00167d\u0018\u0003A\"U,a\u0014MOlR&j\u001cVD8\u00163m\u000fBO>W3d]P\\5Z&$E\u0019\u0003S1\u0016*\u007f]WI'S-,\u001fZ\u00088^&,\u000eWQ Scb\u001cNM(\u00168q"
                    .length();
            partLength = '\u0019';
            pos = -1;
            lastPacked = true;
        }
        STRINGS = decoded;
    }

	public void setSeparator(String separator) {
		this.separator = separator;
	}
    
    protected Map<String, String> mergeStyles(BlockRange.StyleHandler preference, Styles otherStyles, Styles mergedStyles, WordprocessingMLPackage opcOther, int revisionId) {
    	
    	if (preference==null) {
    		preference = BlockRange.StyleHandler.USE_EARLIER;
    	}
    	
        Map<String, Style> baseStylesById = new HashMap<String, Style>();
        for( Style s : otherStyles.getStyle()) {
        	baseStylesById.put(s.getStyleId(), s);
        }
        // styles recorded during the walk, by their new id
        Map<String, Style> recordedStylesById = new HashMap<String, Style>();
        
        // Maintain and return a map of each document's old style id to the corresponding new style id 
        Map<String, String> mainStyleIdMapping = new HashMap<String, String>();
        Map<String, String> tableStyleIdMapping = new HashMap<String, String>();
        
        StyleTree opcOtherStyleTree = opcOther.getMainDocumentPart().getStyleTree(true); 
    	
    	log.debug(STRINGS[60]);
        walkStyleTree(preference, opcOtherStyleTree.getTableStylesTree().getRootElement(), false, revisionId, 
        		baseStylesById, recordedStylesById, mainStyleIdMapping, tableStyleIdMapping );                

    	log.debug(STRINGS[0]);
        if (opcOtherStyleTree.getParagraphStylesTree().getRootElement().getData()==null) {
        	log.debug(STRINGS[31]);
	        walkStyleTree(preference, opcOtherStyleTree.getParagraphStylesTree().getRootElement(), false, revisionId,
	        		baseStylesById, recordedStylesById, mainStyleIdMapping, tableStyleIdMapping );                
        } else {
        	log.debug(STRINGS[34]);
        	if (processStyleNode(preference, opcOtherStyleTree.getParagraphStylesTree().getRootElement(), false, revisionId,
        			baseStylesById, recordedStylesById, mainStyleIdMapping, tableStyleIdMapping )) {
                walkStyleTree(preference, opcOtherStyleTree.getParagraphStylesTree().getRootElement(), true, revisionId,
                		baseStylesById, recordedStylesById, mainStyleIdMapping, tableStyleIdMapping );                        		
        	}
        }
        
    	log.debug(STRINGS[57]);
        walkStyleTree(preference, opcOtherStyleTree.getCharacterStylesTree().getRootElement(), false, revisionId,
        		baseStylesById, recordedStylesById, mainStyleIdMapping, tableStyleIdMapping );                

    	log.debug(STRINGS[62]);        	
        for( Style s : otherStyles.getStyle()) {
        	log.debug(STRINGS[9] + s.getStyleId() );
    		Style.Name mergeeStyleName = s.getName();
        	
			if (mergeeStyleName==null) {
				log.info(STRINGS[19] + s.getStyleId() + STRINGS[23]);
				mergeeStyleName = new Style.Name();
				s.setName(mergeeStyleName);
				s.getName().setVal(s.getStyleId());
			}

        	String newId = resolveStyleId(s.getStyleId(), mainStyleIdMapping, tableStyleIdMapping);
        	 
        	if (newId==null) {
        		if (log.isDebugEnabled()) {
        			log.debug(s.getStyleId() + STRINGS[18] );
        		}
        	} else {
        		log.debug(s.getStyleId() + STRINGS[5] + newId);
        		s.setStyleId(newId);

        		boolean defaultNameMatch = false;
        		if (s.getType().equals(STRINGS[56]) && s.isDefault()) {
        			String styleName = s.getName().getVal();
        			defaultNameMatch = styleName.equals(STRINGS[17]);
        			if (log.isDebugEnabled()) {
        				log.debug(STRINGS[63] + styleName + STRINGS[55] + defaultNameMatch);
        			}
        		}

        		if (preference==BlockRange.StyleHandler.RENAME_RETAIN || defaultNameMatch) {
        			s.getName().setVal(newId);
        		} else {
        			log.debug(preference.name());
        		}
        	}

        	if (s.isDefault()) {
        		s.setDefault(Boolean.FALSE);
        	}
        	
        	// Correct the references to other styles
        	if (s.getBasedOn()!=null) {
        		String basedOnId = resolveStyleId(s.getBasedOn().getVal(), mainStyleIdMapping, tableStyleIdMapping);
        		if (basedOnId!=null) {
        			s.getBasedOn().setVal(basedOnId);
        		}
        	}
        	if (s.getNext()!=null) {        			
        		String nextId = resolveStyleId(s.getNext().getVal(), mainStyleIdMapping, tableStyleIdMapping);
        		if (nextId!=null) {
        			s.getNext().setVal(nextId);
        		}
        	}
        	if (s.getLink()!=null) {
        		String linkId = resolveStyleId(s.getLink().getVal(), mainStyleIdMapping, tableStyleIdMapping);
        		if (linkId!=null) {
        			s.getLink().setVal(linkId);
        		}
        	}
        }            	                    
         
        log.debug(STRINGS[20]);        	
    	for( Style s : otherStyles.getStyle()) {
        	String mergeeStyleName = s.getName().getVal();

        	if (stylesByName.get(mergeeStyleName)==null) {
        		// a new style from the mergee for this doc
        		log.debug(STRINGS[28] + s.getName().getVal());        	
        		mergedStyles.getStyle().add(s);
        		stylesByName.put(s.getName().getVal(), s);
        		stylesById.put(s.getStyleId(), s);
        	} else {
            	log.debug(STRINGS[37], s.getName().getVal());
        	}    		     	
    	}
    	
    	return mainStyleIdMapping;
    }
    
    private String resolveStyleId(String mergeeStyleId, 
    		Map<String, String> mainStyleIdMapping, Map<String, String> tableStyleIdMapping) {
    	
		String newStyleId = tableStyleIdMapping.get(mergeeStyleId);
		if (newStyleId != null ) {
			return newStyleId;
		} else {
			return mainStyleIdMapping.get(mergeeStyleId);
		}    	
    	
    }

    /**
     * Depth first, pre order: the children of a node are walked
     * only when the node itself asks for it.
     */
    private void walkStyleTree(BlockRange.StyleHandler handler, 
    		Node<StyleTree.AugmentedStyle> node, boolean mergeeDefault, 
    		int revisionId, 
    		Map<String, Style> baseStylesById, 
    		Map<String, Style> recordedStylesById, 
    		Map<String, String> mainStyleIdMapping,
    		Map<String, String> tableStyleIdMapping) {
    	
    	if (node==null ) return;
    	
		for(Node<StyleTree.AugmentedStyle> child : node.getChildren() ) {    	
    		if (processStyleNode(handler, child, mergeeDefault, revisionId, baseStylesById, recordedStylesById, 
    				mainStyleIdMapping, tableStyleIdMapping)) {
    			walkStyleTree(handler, child, true, revisionId, baseStylesById, recordedStylesById, 
    					mainStyleIdMapping, tableStyleIdMapping);
    		}
    	}
        
    }

    private boolean processStyleNode(BlockRange.StyleHandler styleHandler, 
    		Node<StyleTree.AugmentedStyle> node, boolean mergeeDefault, 
    		int revisionId, 
    		Map<String, Style> baseStylesById, 
    		Map<String, Style> recordedStylesById, 
    		Map<String, String> mainStyleIdMapping,
    		Map<String, String> tableStyleIdMapping) {
    	
    	if (node==null ) {
    		// Whole tree is empty
    		log.debug(STRINGS[51]);
    		return false;
    	}

    	Style mergeeStyle = node.getData().getStyle();
    	
		log.debug(STRINGS[11] + mergeeStyle.getStyleId());
		
    	if (mergeeStyle.getType().equals(STRINGS[54])) return false;	

    	if (log.isDebugEnabled()) {
    		if (mergeeStyle.getName()!=null) {
    			log.debug(STRINGS[44], mergeeStyle.getStyleId(), mergeeStyle.getName().getVal());
    		} else {
    			log.debug(STRINGS[6], mergeeStyle.getStyleId(), STRINGS[32]);
    		}
    	}
    	
    	// 1. Is there already a style with the relevant w:name?
    	Style matchedStyle = null;
    	if (mergeeStyle.getName()==null) {
    		log.warn(STRINGS[12] + mergeeStyle.getStyleId() + STRINGS[65]);
    	} else {
    		matchedStyle = stylesByName.get(mergeeStyle.getName().getVal());
    		if (log.isDebugEnabled() && matchedStyle==null) {
    			log.debug(STRINGS[52] + mergeeStyle.getName().getVal());
    		}
    	}
    	// 2. Now for the id-based check
    	Style sameIdStyle = stylesById.get(mergeeStyle.getStyleId());
    	
    	boolean defaultParaStylesDiffer = false;
		boolean forceToBlockLevel = false;
		boolean defaultNameMatch = false;
    	
    	if (mergeeStyle.getType().equals(STRINGS[56]) && mergeeStyle.isDefault()) {
    		defaultNameMatch = mergeeStyle.getName()!=null && mergeeStyle.getName().getVal().equals(STRINGS[39]);
    		log.debug(STRINGS[58]);
    	}

    	if (mergeeDefault) {
    		log.debug(STRINGS[66]);
    		if (matchedStyle!=null) {
    			log.debug(STRINGS[30], matchedStyle.getStyleId(), matchedStyle.getName().getVal());
    			defaultParaStylesDiffer = true;
    			if (styleHandler==BlockRange.StyleHandler.USE_EARLIER) {
    				log.debug(STRINGS[47]);
    				mainStyleIdMapping.put(mergeeStyle.getStyleId(), matchedStyle.getStyleId());
    				forceToBlockLevel = true;
    			}
    		}
    	} else if (matchedStyle==null && !defaultNameMatch) {
    		log.debug(STRINGS[29]);
    		if (sameIdStyle==null) {
    			walkStyleTree(styleHandler, node, false, revisionId,
    					baseStylesById, recordedStylesById, mainStyleIdMapping, tableStyleIdMapping);
    			return false;
    		}
    		log.debug(STRINGS[7], mergeeStyle.getStyleId(), sameIdStyle.getName().getVal());
    	} else if (matchedStyle==null) {
    		log.debug(STRINGS[25]);
    	} else if (styleHandler==BlockRange.StyleHandler.USE_EARLIER) {
    		log.debug(STRINGS[26]);
    		if (matchedStyle==sameIdStyle) {
    			walkStyleTree(styleHandler, node, false, revisionId,
    					baseStylesById, recordedStylesById, mainStyleIdMapping, tableStyleIdMapping);
    			return false;
    		}
    		if (sameIdStyle==null) {
    			recordedStylesById.put(matchedStyle.getStyleId(), mergeeStyle);
    			mainStyleIdMapping.put(mergeeStyle.getStyleId(), matchedStyle.getStyleId());
    			return true;
    		}
    		if (defaultNameMatch) {
    			log.debug(STRINGS[16]);
    		} else {
    			log.debug(STRINGS[67], mergeeStyle.getStyleId(), sameIdStyle.getName().getVal());
    		}
    	} else if (stylesMatch(matchedStyle, mergeeStyle)) {
    		log.debug(STRINGS[14]);
    		walkStyleTree(styleHandler, node, false, revisionId,
    				baseStylesById, recordedStylesById, mainStyleIdMapping, tableStyleIdMapping);
    		return false;
    	}

		recordStyle(mergeeStyle, revisionId, 
        		baseStylesById, recordedStylesById, 
        		mainStyleIdMapping, tableStyleIdMapping,
        		defaultParaStylesDiffer, forceToBlockLevel );
		return true;
        
	}
    
    private void recordStyle(Style mergeeStyle, int revisionId, 
    		Map<String, Style> baseStylesById, 
    		Map<String, Style> recordedStylesById, 
    		Map<String, String> mainStyleIdMapping,
    		Map<String, String> tableStyleIdMapping,
    		boolean defaultParaStylesDiffer, boolean forceToBlockLevel) {

		// In any case, we need to store this style, under a new id.
		String targetStyleId = generateStyleId(mergeeStyle.getStyleId(), revisionId, 
        		baseStylesById, recordedStylesById);
		
		log.debug(STRINGS[40] + mergeeStyle.getStyleId() + STRINGS[50] + targetStyleId);
		
		recordedStylesById.put(targetStyleId, mergeeStyle);

		if (forceToBlockLevel) {
			log.debug(STRINGS[64]);
			tableStyleIdMapping.put(mergeeStyle.getStyleId(), targetStyleId);
		} else {
			mainStyleIdMapping.put(mergeeStyle.getStyleId(), targetStyleId );
		}
	}
	
    public static boolean stylesMatch(Style bws, Style ws ) {
        if (bws.getStyleId() ==null ) {
        	log.error(STRINGS[15] + XmlUtils.marshaltoString(bws) );
        }
        log.debug(bws.getStyleId() + STRINGS[4] );
     
    	if (bws.getBasedOn()==null && ws.getBasedOn()==null) {
    		// skip
    	} else if (bws.getBasedOn()==null) {
    		if (!ws.getBasedOn().getVal().equals(STRINGS[45])) {
    			log.debug( STRINGS[49] + ws.getBasedOn() ); 			
    			return false;
    		}
    	} else if (ws.getBasedOn()==null) {
    		log.debug( STRINGS[59] ); 			
    		return false;    		
    	} else if (!bws.getBasedOn().getVal().equals(ws.getBasedOn().getVal()) ) {
    		log.debug( STRINGS[22] ); 			
    		return false;
    	}    		

    	if (bws.getType()==null || ws.getType()==null) {
    		log.warn(STRINGS[53]);
    		return false;
    	} else if (!bws.getType().equals(ws.getType()) ) {
    		log.debug(STRINGS[61]);
    		return false;
    	}

       if (bws.getType().equals(STRINGS[10])) {
    		if (sameStyleXml(bws, ws)) {
            	log.debug(STRINGS[1]); 			
    			return true;
    		} else {
            	log.debug(STRINGS[3]); 			
    			return false;
    		}
       } else if (bws.getType().equals(STRINGS[24])) {
    		if (!paragraphPropsMatch(bws.getPPr(), ws.getPPr())) {
    			log.debug(STRINGS[8]);
    			return false;
    		}
    		log.debug(STRINGS[48]);
    	}

       if (runPropsMatch(bws.getRPr(), ws.getRPr()) ) {
    	   log.debug(STRINGS[43]);
    	   log.debug(STRINGS[41]);
    	   return true;
       } else {
    	   log.debug(STRINGS[46]);
    	   return false;
       }
    }
	
    public static boolean sameStyleXml(Style s1, Style s2) {
    	
    	if (s1==null && s2==null) {
    		return true;
    	}
    	if (s1==null || s2==null) {
    		// avoid NPE
    		return false;
    	}
    	
    	// rsids are cleared, so that they don't affect the comparison
    	s1.setRsid(null);
    	s2.setRsid(null);
    	
    	return XmlUtils.marshaltoString(s1, true, true)
    			.equals(XmlUtils.marshaltoString(s2, true, true));
    	
	}

	public static boolean paragraphPropsMatch(PPr ppr1, PPr ppr2) {

		if (ppr1==null && ppr2==null) {
			return true;
		}
		if (ppr1==null || ppr2==null){
			// Avoid NPE
			return false;
		}
			
		String ms1 = XmlUtils.marshaltoString(ppr1, true, true);
		String ms2 = XmlUtils.marshaltoString(ppr2, true, true);

		log.debug(ms1);
		log.debug(ms2);
		
		return ms1.equals(ms2);
	}

	public static boolean runPropsMatch(RPr ppr1, RPr ppr2) {

		if (ppr1==null && ppr2==null) {
			return true;
		}
		if (ppr1==null || ppr2==null){
			// Avoid NPE
			return false;
		}
			
		String ms1 = XmlUtils.marshaltoString(ppr1, true);
		String ms2 = XmlUtils.marshaltoString(ppr2, true);

		return ms1.equals(ms2);
	}

	/**
	 * Builds a style id from the current id, the separator and the revision id,
	 * adding a counter until the id is free.
	 */
	public String generateStyleId(String currentId, int revisionId, 
    		Map<String, Style> baseStylesById, 
    		Map<String, Style> recordedStylesById) {	    	

	    	int j = 1;
	    	String candidateName;
	    	while (true) {
	    		if (j>1) {
	    			candidateName = currentId + j  + "" + separator + revisionId; // +""  since j can increment, which we want to reflect in name
	    		} else {
		    		candidateName = currentId + "" + separator + revisionId;
	    		} 
	    		j++;
	    		if (isIdFree(candidateName, baseStylesById, recordedStylesById)) {
	    			return candidateName;
	    		}
	    	}
	}
    
	
	/**
	 * Check that the supplied style ID isn't used by
	 * baseStylesById, stylesById, or recordedStylesById
	 */
	public boolean isIdFree(String candidateName,
    		Map<String, Style> baseStylesById, 
    		Map<String, Style> recordedStylesById) {

		if (stylesById.get(candidateName)!=null) {
			return false;
		} else if (baseStylesById.get(candidateName)!=null) {
			return false;
		} else if (recordedStylesById.get(candidateName)!=null) {
			return false;
		}
		// No conflict
		return true;
	}

	public static Style findDefaultStyle(Styles styles, String styleType) {
    	
    	for (Style ts : styles.getStyle() ) {
    		
    		if (ts.isDefault()) {
		    	if (ts.getType().equals(styleType)) {
    			
	    			log.debug(STRINGS[36] + ts.getName().getVal() 
	    					+ STRINGS[33] + ts.getStyleId()
	    					+ STRINGS[35] + ts.getType()
	    					+ STRINGS[13]);
    			
		    		return ts;
		    	}
    		}
    	}

    	return null;
	}
    
    /**
     * Adds a new default style, whose id and name are not yet used in the given styles.
     * 
     * @param styles
     * @param revisionId
     */
    public void addDefaultStyle(Styles styles, int revisionId) {
    	
    	Set<String> existingStyleIds = new HashSet<String>();
    	Set<String> existingStyleNames = new HashSet<String>();
    	for ( Style ws : styles.getStyle() ) {
    		existingStyleIds.add( ws.getStyleId() );
    		if (ws.getName()!=null) existingStyleNames.add( ws.getName().getVal() );
    	}
    	
    	String defaultParaStyleId = STRINGS[2];
    	defaultParaStyleId = makeUniqueId(defaultParaStyleId, revisionId, existingStyleIds);
    	
        ObjectFactory factory = Context.getWmlObjectFactory();
        
        Style defaultPStyle = factory.createStyle();
        defaultPStyle.setType(STRINGS[27]);
        defaultPStyle.setStyleId(defaultParaStyleId );
        
        String defaultParaStyleName = STRINGS[38];
        defaultParaStyleName = makeUniqueId(defaultParaStyleName, revisionId, existingStyleNames);
    	
        Style.Name n = factory.createStyleName();
        defaultPStyle.setName(n);
        defaultPStyle.getName().setVal(defaultParaStyleName);
        defaultPStyle.setDefault(Boolean.TRUE);

        styles.getStyle().add(defaultPStyle);
        
        log.debug(STRINGS[21], defaultParaStyleName, defaultParaStyleId);
	}

    private String makeUniqueId(String wantedId, int revisionId, Set<String> existingIds) {
    	
    	boolean force = existingIds.contains(wantedId);
    	if (!force ) return wantedId;
    	
    	int j = 1;
    	
    	String candidateId = null;
    	
    	while (true) {
    		if (j>1) {
    			candidateId = wantedId + j  + "" + this.separator + revisionId; // +""  since j can increment, which we want to reflect in name
    		} else {
    			force = true;
    		}
    		if (force) {
	    		candidateId = wantedId + "" + separator + revisionId;
    		} 

    		if (existingIds.contains(candidateId)) {
    			// 	It is in use
    		} else {
    			break;
    		}    		
    		force = false;
    		j++;
    	}
	
    	return candidateId;
	}


    /**
     * Rewrite references to styles
     */
	public static class StyleReferenceRewriter extends TraversalUtil.CallbackImpl {	
				
		Map<String, String> idMap;
				
		String defaultStyleId;
		Style defaultStyle;
		
		FontMapper fontMapper;
		
		private Map<String, Style> stylesById = null;
		
		public int count = 0;

		private static final String[] STRINGS;

		static {
			// Decodes the packed string table
			String[] decoded = new String[11];
			int count = 0;
			String packed = "\"GR7\u0016L%\u001eE\u0002+$[5\u001cG\u0018{\u0012$C@7\u0012\u000f$\u0011Q\u00025\u0018\u000f?\u0004[N>\u0009P@G8\u0018B)\u0003\u0002\u0006PUK/\u001f\u000f\u0019$C@7\u0012\u000f+\u0015VQ{\u0013J*\u0011WN/W\\8\u0009NG{\u001d CP:\u0010]-\u0000J\u0002(\u0003V \u0015\u0002U2\u0003Gl\u001eM\u0002-\u0016C9\u0015\u0016>M\u0002?\u0012I-\u0005NV{\u0003N.\u001cG\u0002(\u0003V \u0015\u000c$C@7\u0012\u000f?\u0004[N>W $C@7\u0012\u000f+\u0015VQ{\u001aN<\u0000GF{\u0013J*\u0011WN/W\\8\u0009NG{";
			int packedLength = "\"GR7\u0016L%\u001eE\u0002+$[5\u001cG\u0018{\u0012$C@7\u0012\u000f$\u0011Q\u00025\u0018\u000f?\u0004[N>\u0009P@G8\u0018B)\u0003\u0002\u0006PUK/\u001f\u000f\u0019$C@7\u0012\u000f+\u0015VQ{\u0013J*\u0011WN/W\\8\u0009NG{\u001d CP:\u0010]-\u0000J\u0002(\u0003V \u0015\u0002U2\u0003Gl\u001eM\u0002-\u0016C9\u0015\u0016>M\u0002?\u0012I-\u0005NV{\u0003N.\u001cG\u0002(\u0003V \u0015\u000c$C@7\u0012\u000f?\u0004[N>W $C@7\u0012\u000f+\u0015VQ{\u001aN<\u0000GF{\u0013J*\u0011WN/W\\8\u0009NG{"
					.length();
			char partLength = '\u0012';
			int pos = -1;
			boolean lastPacked = false;
			while (true) {
				pos++;
				char[] chars = packed.substring(pos, pos + partLength).toCharArray();
				int index = 0;
				do {
					int key;
					switch (index % 7) {
						case 0:
							key = 112;
							break;
						case 1:
							key = 34;
							break;
						case 2:
							key = 34;
							break;
						case 3:
							key = 91;
							break;
						case 4:
							key = 119;
							break;
						case 5:
							key = 47;
							break;
						default:
							key = 76;
							break;
					}
					chars[index] = (char) (chars[index] ^ key);
					index++;
				} while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += partLength;
				if (pos < packedLength) {
					partLength = packed.charAt(pos);
					continue;
				}
				if (lastPacked) {
					break;
				}
				packed = "\u0004@N\u0008\u0003V \u0015\u0018\u0002\u00154GD:\u0002C8PVC9\u001bJl\u0003V[7\u0012\u0015l";
				packedLength = "\u0004@N\u0008\u0003V \u0015\u0018\u0002\u00154GD:\u0002C8PVC9\u001bJl\u0003V[7\u0012\u0015l"
						.length();
				partLength = '\n';
				pos = -1;
				lastPacked = true;
			}
			STRINGS = decoded;
		}
		
		/**
		 * Indexes the given styles by their id.
		 */
		public void indexStyles(Styles jaxbElementForStyles) {
			
			stylesById = new HashMap<String, Style>();
			for( Style s : jaxbElementForStyles.getStyle()) {
				stylesById.put(s.getStyleId(), s);
			}
			
		}
		
		@Override
		public List<Object> apply(Object o) {	
			
			if (o instanceof Tbl) {

				Tbl tbl = (Tbl)o;
				
				TblPr tblPr = tbl.getTblPr(); 
				if (tblPr==null) {	
					tbl.setTblPr( Context.getWmlObjectFactory().createTblPr() );
				}
				tblPr = tbl.getTblPr();
    
				CTTblPrBase.TblStyle tStyle = tblPr.getTblStyle(); 
				if (tStyle==null) {
					
					log.debug(STRINGS[1]);
					
					if (defaultStyle==null) {
						log.info(STRINGS[6]);
					} else {
						log.debug(STRINGS[10] + defaultStyle.getName().getVal());

						String defaultId = defaultStyle.getStyleId();
						String newId = idMap.get(defaultId);
					
						tbl.getTblPr().setTblStyle( Context.getWmlObjectFactory().createCTTblPrBaseTblStyle());
					
						if (newId!=null) {
							log.debug(STRINGS[8] + newId);
							tbl.getTblPr().getTblStyle().setVal(newId);
						} else {
							log.debug(STRINGS[4] + defaultId);
				    		tbl.getTblPr().getTblStyle().setVal(defaultId);						
						}
					}
			    			    	
				} else {

					log.debug(STRINGS[9] + tStyle.getVal() );
					
					String s = idMap.get(tStyle.getVal());
					if (s!=null) {
						log.debug(STRINGS[7] + tStyle.getVal() + STRINGS[2] + s);
						tStyle.setVal( s );
					}
					
				}
				
			} else if (o instanceof P) {
				P p = (P)o;

				PPr pPr = p.getPPr(); 
				if (pPr==null) {						
					p.setPPr( Context.getWmlObjectFactory().createPPr());
				}
				pPr = p.getPPr();
				
				PPrBase.PStyle pstyle = pPr.getPStyle();
				if (pstyle==null) {	
					
					String s = idMap.get(defaultStyleId);
					if (s==null) {
						s = defaultStyleId;
					}
					p.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle() );
			    	p.getPPr().getPStyle().setVal(s);
				} else {
				
					pstyle = p.getPPr().getPStyle();

					if (pstyle.getVal()==null) {
						log.warn(STRINGS[5]);
						log.warn(XmlUtils.marshaltoString(p));
					}
					// The style we want to use			
					String tgtStyle = idMap.get(pstyle.getVal());
					if (tgtStyle!=null) {
						if (log.isDebugEnabled()) {
							log.debug(STRINGS[0] + pstyle.getVal() 
									+ STRINGS[3] + tgtStyle);
						}
						p.getPPr().getPStyle().setVal(tgtStyle);
					}
				}
					
			} else if (o instanceof R) {
				R r = (R)o;
				
				RPr rPr = r.getRPr(); 
				if (rPr!=null) {						
					
					if (rPr.getRFonts()!=null) {
						fontMapper.remapFonts(r.getRPr().getRFonts());			    				    		
					}
				}									    			
				
				rPr = r.getRPr();			 
				if (rPr==null) {
					r.setRPr(Context.getWmlObjectFactory().createRPr());
				}
				rPr = r.getRPr();
				
				RStyle rstyle = rPr.getRStyle();
				if (rstyle==null) {	
					return null; 
				}
				
				rstyle = r.getRPr().getRStyle();				

				// The style we want to use			
				String tgtStyle = idMap.get(rstyle.getVal());
				if (tgtStyle!=null) {
					rstyle.setVal(tgtStyle);
				} 

			} 				
				
			return null;
		}
		
		@Override
		public boolean shouldTraverse(Object o) {
			return true;
		}

	}

}
