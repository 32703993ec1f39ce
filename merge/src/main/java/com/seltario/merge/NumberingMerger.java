package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTLongHexNumber;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.Numbering.AbstractNum;
import org.docx4j.wml.Numbering.Num;
import org.docx4j.wml.Numbering.NumPicBullet;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.PPrBase.NumPr;
import org.docx4j.wml.PPrBase.NumPr.NumId;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.seltario.merge.BlockRange.NumberingHandler;

public class NumberingMerger {

    protected static Logger log = LoggerFactory.getLogger(NumberingMerger.class);

	// abstractNums added to the target numbering part, by their new w:abstractNumId
	Map<BigInteger, AbstractNum> abstractNumsById = new HashMap<BigInteger, AbstractNum>();
		
	// abstractNums added to the target numbering part, by their nsid;
	// used to recognise an abstractNum which some earlier source docx already added
	Map<String, AbstractNum> abstractNumsByNsid = new HashMap<String, AbstractNum>();
	
	Map<BigInteger, Num> numsById = new HashMap<BigInteger, Num>();
	
	// nums added to the target numbering part, by the nsid of their abstractNum
	Map<String, Num> numsByNsid = new HashMap<String, Num>();	
	
	private Numbering numbering;

	private static final String[] STRINGS;

	// decode the string table
	static {
		String[] strings = new String[28];
		int count = 0;
		String packed = "\u000f\u0008z\u000bsaH2\u0008z\u0003g~\u0014\u000f\u00127Enm\u001ba\u00095Eiz\r3\u00153\u0001c\u007f\u0006\u0012\u0013#\u0009c, \u0000#\u001e:HI?\u001e+\u00136R6H \u0003>\u0000b,\u0009#\u0014.\u0017go\u001c\u000f\u00127E\u0017 \u0005)\u0011tm\u000b5)/\u0008&d\u00092G4\n&b\u001b(\u0003+\u0005\u000e<\u0003c~\r/\u0013z\u0009o\u007f\u001ca\u00103\u0011n,\u001c)\u0002z\u0016ga\ra\u0009)\u000cb,\u0009%\u0003?\u0001&m\u001ba\u0015\u000c\u000e)\u0016ob\u000fa\u0009/\u0008Ve\u000b\u0003\u00126\u0009cxH<)\u0013.\u0015<#G2\u00042\u0000km\u001bo\u0008*\u0000ht\u0005-\u00015\u0017km\u001c2I5\u0017a#\u001f.\u0015>\u0015tc\u000b$\u0014)\u000chk\u0005-HhU6:G,\u00063\u000b\u0013a\u00066\u0017cm\u000c8G7\u0004v|\r%G.\n&7\u00144\u001f:CM:\r.\u001f7<,\u001a$\u0012)\u000chkH5\u000f?Egn\u001b5\u0015;\u0006rB\u001d,G-\u000crdH5\u000f?Eum\u0005$G4\u0016oh\u000c\u000f\u0008z\u000bsa!%G7\u0004v\u0013 \u0005)\u0011tm\u000b5)/\u0008u,\u001b \n?_&\u0012\u0000\u0003>\u0000b,\u0009#\u0014.\u0017go\u001c\u000f\u00127E\u0013\u0000\u0003>\u0000b,\u00064\n\n\u000ceN\u001d-\u000b?\u0011&\u001c\u000f\u0002-Eh\u007f\u0001%\\z\u0004bh\u0001/\u0000z\u0004d\u007f\u001c3\u00069\u0011Hy\u0005)\u00144\u001f:CM:\r.\u001f7<,\u0006$\u0010z\u000bue\u000czG;\u0001be\u0006&G;\u0007ux\u001a \u0004.+sa\u0018a\u000f;\u0016&b\u001d,7(Eqe\u001c)\u0008/\u0011&b\u001d,.><)\u0013.\u0015<#G2\u00042\u0000km\u001bo\u0008*\u0000ht\u0005-\u00015\u0017km\u001c2I5\u0017a#\u001f.\u0015>\u0015tc\u000b$\u0014)\u000chk\u0005-HhU6:G,\u00063\u000b\n\u0000\u0003>\u0000b,\u00064\nz\u000ba\u00045\u0015oi\u000ca\u0006)E\u000c\u0013\u0002/\u0016ob\u000fa\u0009/\u0008&";
		int packedLength = packed.length();
		int partLength = 13;
		int pos = -1;
		boolean lastBlock = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
					case 0:
						key = 65;
						break;
					case 1:
						key = 103;
						break;
					case 2:
						key = 90;
						break;
					case 3:
						key = 101;
						break;
					case 4:
						key = 6;
						break;
					case 5:
						key = 12;
						break;
					default:
						key = 104;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();
			pos += partLength;
			if (pos < packedLength) {
				partLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "aZz\u0019\u0013\u00027\u0004v|\u0001/\u0000z\u000bsa!%G5\u0003&\u007f\u001c8\u000b?E\u001c\u0012\u00067\u0000&m\n2\u0013(\u0004ex&4\naEti\u001d2\u000e4\u0002&e\u001c\u0016\u0013\u00027\u0004v|\u0001/\u0000z\u0016ru\u0004$G4\u0010kE\u000c2\u000c\u0012\u000e7\u0015jiH/\u00127_&\u000b \u0005)\u0011tm\u000b5)/\u0008\u000b \u0005)\u0011tm\u000b5)/\u0008";
			packedLength = packed.length();
			partLength = 3;
			pos = -1;
			lastBlock = true;
		}
		STRINGS = strings;
	}

	public void setNumbering(Numbering numbering) {
		this.numbering = numbering;
	}
	
	/**
	 * @param numbering	the source docx's numbering part
	 * @return map to map the src num @w:id to new @w:id.
	 */
    protected Map<BigInteger,BigInteger> mergeNumbering(Numbering numbering,
    		WordprocessingMLPackage wmlp, NumberingHandler handler) {
    	
    	Map<BigInteger,BigInteger> abstractNumMap = new java.util.HashMap<BigInteger, BigInteger>();
    	Map<BigInteger,BigInteger> numIdMap = new java.util.HashMap<BigInteger, BigInteger>();
    	Map<BigInteger,BigInteger> picBulletIdMap = new java.util.HashMap<BigInteger, BigInteger>();
		    	
    	// Process AbstractNum elements
    	for (AbstractNum abstractNum : numbering.getAbstractNum()) {

    		CTLongHexNumber incomingAbstractNumNsid = abstractNum.getNsid();

    		if (incomingAbstractNumNsid==null) {
    			// Always add an abstractNum which has no nsid, giving it a random one
    			log.debug(STRINGS[4]);
    			addAbstractNum(abstractNumMap, abstractNum, true);
    			log.debug(STRINGS[12] + abstractNum.getAbstractNumId() );
    			remapPicBullets(numbering, abstractNum, picBulletIdMap);    			
    		} else if (handler==null || handler.equals(NumberingHandler.USE_EARLIER_IFF_SAME)) {
    			AbstractNum existingAbstractNum	= abstractNumsByNsid.get(abstractNum.getNsid().getVal());
    			
    			if (existingAbstractNum==null) {
    				log.debug(STRINGS[14]);
    				addAbstractNum(abstractNumMap, abstractNum, false);
    				remapPicBullets(numbering, abstractNum, picBulletIdMap);
    			} else if (sameAbstractNum(abstractNum, existingAbstractNum)) {
    				// equal, so reuse the earlier one
					log.debug(STRINGS[23]);
					abstractNumMap.put(abstractNum.getAbstractNumId(), existingAbstractNum.getAbstractNumId());
    			} else {					
					addAbstractNum(abstractNumMap, abstractNum, true);
					log.debug(STRINGS[5] + abstractNum.getAbstractNumId() );
					remapPicBullets(numbering, abstractNum, picBulletIdMap);    			
    			}
    		} else if (handler.equals(NumberingHandler.ADD_NEW_LIST)) {
    			addAbstractNum(abstractNumMap, abstractNum, true);
				log.debug(STRINGS[3] + abstractNum.getAbstractNumId() );
				remapPicBullets(numbering, abstractNum, picBulletIdMap);
    		} else if (handler.equals(NumberingHandler.USE_EARLIER)) {
    			AbstractNum abstractNumWithSameNsid	= abstractNumsByNsid.get(abstractNum.getNsid().getVal());
    			
    			if (abstractNumWithSameNsid==null) {
    				log.debug(STRINGS[15]);
    				addAbstractNum(abstractNumMap, abstractNum, false);
    				remapPicBullets(numbering, abstractNum, picBulletIdMap);
    			} else {
    				log.debug(STRINGS[9]);
    				abstractNumMap.put(abstractNum.getAbstractNumId(), 
    					abstractNumWithSameNsid.getAbstractNumId() );
    			}   			
    		}
    	}

    	
    	// Process Num elements
    	for (Num num : numbering.getNum() ) {
    		
    		BigInteger targetAbstractNumId = abstractNumMap.get( num.getAbstractNumId().getVal() );
    		AbstractNum abstractNum = abstractNumsById.get(targetAbstractNumId);
    		String abstractNumNsid = abstractNum.getNsid().getVal();
    				
    		BigInteger origNumId = num.getNumId(); 
    		
    		boolean uniqueNumId = isSimpleNum(num);
    		
    		log.debug(STRINGS[25] + uniqueNumId );

    		if (uniqueNumId) {
    			log.debug(STRINGS[1]);

    			Num existingNum = numsByNsid.get(abstractNumNsid);
        		if (existingNum==null) {
        			log.debug(STRINGS[0]);
        		} else {
        			BigInteger targetNumId = existingNum.getNumId();
        			numIdMap.put(origNumId, targetNumId);
        			log.debug(STRINGS[20] + origNumId + STRINGS[21] + targetNumId );
        			continue; // reuse the existing num rather than adding this one
        		}
    		}
    			
    		BigInteger targetNumId = BigInteger.ONE;
    		for (Num existing : this.numbering.getNum()) {
    			targetNumId = targetNumId.max(existing.getNumId().add(BigInteger.ONE));
    		}
    		num.setNumId( targetNumId  );
    		numIdMap.put(origNumId, targetNumId);
    		
    		if (targetAbstractNumId!=null) {
    			// Fix ref to AbstractNum
    			num.getAbstractNumId().setVal(targetAbstractNumId);
    		}

    		log.debug(STRINGS[18] + targetNumId );

    		this.numbering.getNum().add(num);
			if (uniqueNumId) {
				numsByNsid.put(abstractNumNsid, num);		
			}
    	}

    	return numIdMap;
    }
    
    private boolean isSimpleNum(Num num) {
    	if (num.getLvlOverride().size()>0) {
    		return false;
    	}
    	Num.AbstractNumId abstractNumId = num.getAbstractNumId();    			
    	if (abstractNumId==null) {
    		// Can that be?
			return false;
    	}
    	return true;
    }
    
    private void addAbstractNum(Map<BigInteger,BigInteger> abstractNumMap,
    		AbstractNum abstractNum, boolean generate) {
    	
		BigInteger oldAbstractNumId = abstractNum.getAbstractNumId();
		BigInteger newAbstractNumId = BigInteger.ZERO;
		for (AbstractNum existing : numbering.getAbstractNum()) {
			newAbstractNumId = newAbstractNumId.max(existing.getAbstractNumId().add(BigInteger.ONE));
		}
		abstractNum.setAbstractNumId( newAbstractNumId);
		abstractNumMap.put(oldAbstractNumId, newAbstractNumId);
		
    	abstractNumsById.put(newAbstractNumId, abstractNum);
		this.numbering.getAbstractNum().add(abstractNum);

    	if (generate) {
        	// If current abstractNum has no NSID, create one
        	if (abstractNum.getNsid()==null) {
        		abstractNum.setNsid(Context.getWmlObjectFactory().createCTLongHexNumber() );
        	}
    		
        	// Give it a random nsid
        	abstractNum.getNsid().setVal(java.lang.Long.toHexString(Math.round(Math.random() * 0x00FFFFFF)));
    	}
    	this.abstractNumsByNsid.put(abstractNum.getNsid().getVal(), abstractNum);		
    }
    
    private void remapPicBullets(Numbering numbering, AbstractNum abstractNum, Map<BigInteger,BigInteger> picBulletIdMap) {
    	
        for (Lvl lvl : abstractNum.getLvl()) {
        	if (lvl.getLvlPicBulletId()==null) continue;
        	BigInteger origPicBulletId = lvl.getLvlPicBulletId().getVal();
        	if (picBulletIdMap.get(origPicBulletId)==null) {
        		// Copy the source picture bullet into the target under an unused id
        		NumPicBullet origPic = findPicBullet(numbering.getNumPicBullet(), origPicBulletId);
        		if (origPic==null) {
    	        	log.error(STRINGS[6] + origPicBulletId);
    	        	log.error(XmlUtils.marshaltoString(numbering, true, true));
        		} else {
        			BigInteger newId = nextPicBulletId();
        			log.debug(origPicBulletId + STRINGS[19] + newId );
        			NumPicBullet npb = XmlUtils.deepCopy(origPic);
        			npb.setNumPicBulletId(newId);
        			this.numbering.getNumPicBullet().add(npb);
            		log.debug(STRINGS[13] + npb.getNumPicBulletId() );
            		if (log.isDebugEnabled()) {
            			log.debug(XmlUtils.marshaltoString(npb, true, true));
            		}
            			
        			
        			lvl.getLvlPicBulletId().setVal(newId);
        			picBulletIdMap.put(origPicBulletId, newId);
        		}
        	} else {
        		log.debug(origPicBulletId + STRINGS[8] + picBulletIdMap.get(origPicBulletId) );
            	lvl.getLvlPicBulletId().setVal(picBulletIdMap.get(origPicBulletId));
        	}
        }    	
    }

    private NumPicBullet findPicBullet(List<NumPicBullet> numPicBullet, BigInteger origPicBulletId) {
		for (NumPicBullet npb : numPicBullet) {
			if (npb.getNumPicBulletId().equals(origPicBulletId)) {
				return npb;
			}
		}
		return null;
	}
	/**
     * @return an unused picBulletId in the target numbering part
     */
    private BigInteger nextPicBulletId() {
    	int i=0;
		while (hasPicBulletId(BigInteger.valueOf(++i))) {}
		return  BigInteger.valueOf(i);
    }
    
    public boolean hasPicBulletId( BigInteger picBulletId) {
		for (NumPicBullet npb : numbering.getNumPicBullet()) {
			if (npb.getNumPicBulletId().equals(picBulletId) ) {
				return true;
			}
		}
		return false;
    }
    

    public static boolean sameAbstractNum(AbstractNum abstractNum1, AbstractNum abstractNum2) {
    	if (abstractNum1==null && abstractNum2==null) {
    		return true;
    	}
    	if (abstractNum1==null || abstractNum2==null) {
    		return false;
    	}
    	// the ids differ between documents, so compare under the same id
    	abstractNum1 = XmlUtils.deepCopy(abstractNum1);
    	abstractNum1.setAbstractNumId(abstractNum2.getAbstractNumId());
    	String abstractNum1String = XmlUtils.marshaltoString(abstractNum1, true, true, Context.jc, STRINGS[17], STRINGS[26], AbstractNum.class);
    	String abstractNum2String = XmlUtils.marshaltoString(abstractNum2, true, true, Context.jc, STRINGS[7], STRINGS[27], AbstractNum.class);
    	
    	boolean result = abstractNum1String.equals(abstractNum2String);
    	
    	log.debug(STRINGS[11] + result);
    	return result;
    }
    
    void remapStyleNumIds(Styles styles, Map<BigInteger,BigInteger> numIdMap) {
    	log.debug(STRINGS[24]);
    	if (numIdMap==null) {
    		log.debug(STRINGS[10]);
    		return;
    	}
    	
    	for (Style style : styles.getStyle()) {
    		
    		
    		if (style.getPPr()==null) {
    			continue;
    		}
    		log.debug(STRINGS[22] + style.getStyleId() );
    		PPr pPr = style.getPPr();
    		NumPr numPr = pPr.getNumPr();
    		if (numPr==null) {
    			continue;
    		}
    		NumId numId = numPr.getNumId();
    		if (numId==null) {
    			log.info(STRINGS[2] + style.getStyleId() + STRINGS[16]);
    			continue;
    		}
    		BigInteger numIdNew = numIdMap.get(numId.getVal());
    		
    		if (numIdNew==null) continue;
    		numId.setVal(numIdNew);
    	}
    	
    }

    void remapLvlStyleIds(Numbering numbering, Map<String,String> styleIdMap) {
    	for (AbstractNum abstractNum : numbering.getAbstractNum()) {
    		for (Lvl lvl : abstractNum.getLvl()) {
    			if (lvl.getPStyle()==null) {
    				continue;
    			}
    			String styleIdNew = styleIdMap.get(lvl.getPStyle().getVal());
    			if (styleIdNew!=null) {
    				lvl.getPStyle().setVal(styleIdNew);
    			}
    		}
    	}
    }
    
    /**
     * Traversal callback which remaps the numIds of paragraphs' numbering properties.
     */
    public static class ParagraphNumIdCallback extends TraversalUtil.CallbackImpl {
    	
    	Map<BigInteger, BigInteger> numIds;

    	private static final String WARNING;

    	// decode the warning text
    	static {
    		char[] chars = "\u0009\u0006\u0018\u0015\u000c\u001a')\u000fJ\u001a\u001e\u0005\u0016+G\u0002\u0015\u0018H(6G\u0004\u0001\u0006!\"".toCharArray();
    		int index = 0;
    		do {
    			int key;
    			switch (index % 7) {
    				case 0:
    					key = 89;
    					break;
    				case 1:
    					key = 103;
    					break;
    				case 2:
    					key = 106;
    					break;
    				case 3:
    					key = 116;
    					break;
    				case 4:
    					key = 107;
    					break;
    				case 5:
    					key = 104;
    					break;
    				default:
    					key = 70;
    					break;
    			}
    			chars[index] = (char) (chars[index] ^ key);
    			index++;
    		} while (index < chars.length);
    		WARNING = new String(chars).intern();
    	}
    	
        public List<Object> apply(Object o) {

        	if (!(o instanceof org.docx4j.wml.P) ) return null;	

        	P p = (P)o;
        	if (p.getPPr()==null) {
        		return null;
        	}
        	PPr pPr = p.getPPr();
        	NumPr numPr = pPr.getNumPr();
        	if (numPr==null) {
        		return null;
        	}
        	PPrBase.NumPr.NumId numId = numPr.getNumId();
        	if (numId==null) {
        		log.warn(WARNING);
        		return null;
        	}
			BigInteger numIdNew = numIds.get(numId.getVal());
			if (numIdNew!=null) {
				numId.setVal(numIdNew);			
			}
        	return null;
        }

	};

}
