package com.seltario.merge.sdt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.model.sdt.QueryString;
import org.docx4j.wml.Body;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.SectPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** After document has been processed, where SdtBlocks contain sectionbreaks,
 *  move the sections outside the SdtBlock.  
 * 
 */
public class SdtSectionMerger {
	
	private static final String[] STRINGS;

	static {
		String[] strings = new String[38];
		int count = unpack("\u007f\u001d#\"BrUC\u001fs/W1UC\u001c66\u0003'n\u0017=:F\u007fH\r\u001b< WcSAX=!W1ZB\r=*\u0003xR\r\u0011'=\u0003a]_\u001d=:\"n\u0019!<ZxRJX'&F1RH\u0000'nPt_Y\u0011< \u0003sNH\u00198nJ\u007f\u0006k\u0017& G1\u0018c\u0017s-L\u007fHH\u0016'nE~N\r\u0014<-BeUB\u0016s\u0006\r\u0011=:L1 a\u00170/WxSCX=!W1ZB\r=*\u0003xR\r\u0011'=\u0003a]_\u001d=:\u001ex\u001666St_Y\u001d7nDtH~\u001c'\rL\u007fHH\u0016'nWhLHX\u001bl\u001c7'Mv\u001cLX +@eUB\u0016s,Qt]FX :Vs a\u0017<%J\u007f[\r\u001e<<\u0003eTHX$<BaLH\u001cs\"Lr]Y\u0011< \u0018n\u0019= Le\u001c]\u00142-F1_B\u0016'+Me\u001cD\u0016s\"~\u001c'\rL\u007fHH\u0016'nKpO\r\u0016<n@~RY\u001d=:\u0003p_N\u001d =Lc\u0012l\u0014:/P1U^X: \u0003p\u001cA\u0011 :\u0014^\u001c'`QtPB\u001b2:F?OH\u001b''L\u007f\u0018\u007f\u001d>!UxRJX2\"JpO\r\u0019'nJ\u007fXH\u0000s\u0006\r\u001e!!N1!a\u00170/WxSCX:=\u0003xR\r\u0019s-L\u007fHH\u0016'nBr_H\u000b !Q\u0011n\u0017=:F\u007fH\r\u0016<:\u0003pXI\u001d7\u0014a\u00170/WxSCX#/QtRYX=!T1\u000f\u007f\u001d>!UxRJX2\"JpO\r\u0014}\u0019!+Me\u001cB\u001es\"Lr]Y\u0011< \u00191", '\u0013', strings, 0);
		unpack("J\u001d'\u001dGe\u007fB\u0016'+Me\u001cD\u000bs/\u0003RSC\u000c6 WP_N\u001d =Lc\u0019B\n4`G~_UL9`T|P\u0003+7:`~RY\u001d=:\u000f`\u0017%'Mv\u001cN\u0017=:F\u007fH\r\u0011n\u0017=:F\u007fH\r\u000c<nN~JHBs\u001c\u007f\u001d#\"BrUC\u001fs\"Lr]Y\u0011< \u0003pH\r\u0011=*Fi\u001c\u0019n\u0019= Le\u001c_\u001d>!Ut\u001cL\u0014:/P1Z_\u0017>n\rJ\u001d'\u001dGe\u007fB\u0016'+Me\u0012k\u0011!=W1QB\u000e6*\u0003xHH\u0015in\u001da\u0017<%J\u007f[\r\u001e<<\u0003eTHX$<BaLH\u001cs,O~_F\u0015a\u00170/WxSCX:=\u0003xR\r\u0019s\"JbH\nJ\u001d'\rL\u007fHH\u0016'\u000fl\u0014:/P1_B\u0016'+Me\u0006\r\u0012x\u0016$<BaLH\u001cs>BcYC\u000cin\u001a\r\u001b< WtRYX0!MeNB\u0014s\"Lr]Y\u0011< P\u001el\u0014:/P1U^X: \u0003p\u001cN\u0017=:F\u007fH\r\u00190-FbOB\n+c\u0017s=FrHD\u0017=nAcYL\u0013s/EeY_X'&Jb\u001cN\u0017=:F\u007fH\r\u001b< WcSA\"\u007f\u001d>!UxRJX2\"JpO\r\u001e!!N1PD\u000b'nBe\u001cD\u00167+[1", '"', strings, count);
		STRINGS = strings;
	}

	protected static Logger logger = LoggerFactory.getLogger(SdtSectionMerger.class);

	// Decodes the length-prefixed, XOR-masked chunks of packed into out, from index count on
	private static int unpack(String packed, char firstLength, String[] out, int count) {
		int length = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			int k = 0;
			do {
				int mask;
				switch (k % 7) {
				case 0:
					mask = 45;
					break;
				case 1:
					mask = 120;
					break;
				case 2:
					mask = 83;
					break;
				case 3:
					mask = 78;
					break;
				case 4:
					mask = 35;
					break;
				case 5:
					mask = 17;
					break;
				default:
					mask = 60;
					break;
				}
				chars[k] = (char) (chars[k] ^ mask);
				k++;
			} while (k < chars.length);
			out[count++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			length = packed.charAt(pos);
		}
	}

	public static void relocateSdtSections(Document dMain) {
		
		Body b = dMain.getBody();
		
		List<Object> body = b.getContent();
		
		// Collect
		SdtCollector collector = new SdtCollector();		
		new TraversalUtil(body, collector);
		
		Set<String> keys = collector.byKey.keySet();
		logger.info(STRINGS[3] + keys.size() + STRINGS[34]);

		if (b.getSectPr()!=null) {
			collector.order.add(b.getSectPr());
		}
		
		int i = -1;
		for (Object o : collector.order ) {
			i++;
			if (o instanceof SectPr) continue;
			
			String alias = (String)o;
			
			SdtCollector.SdtEntry aliasEntry = collector.byAlias.get(alias);
			
			if (aliasEntry==null) {
				logger.error(STRINGS[4] + alias);
				continue;
			}
			
			List<Object> keyContent = aliasEntry.block.getSdtContent().getContent();
			
			// Dump keyContent
			logger.debug(STRINGS[32] + XmlUtils.marshaltoString(aliasEntry.block));
			
			// Tagged SDTs get a stub paragraph carrying the next section break at the front
			if (aliasEntry.block.getSdtPr()!=null
					&&aliasEntry.block.getSdtPr().getTag()!=null
					&&aliasEntry.block.getSdtPr().getTag().getVal()!=null
					&&aliasEntry.block.getSdtPr().getTag().getVal().contains(STRINGS[13])) {
				
				logger.debug(STRINGS[2]);
				// first section break at or after this position
				SectPr sectPr = findSectPr(collector.order, i);
				
				if (sectPr==null) {
					logger.warn(STRINGS[36]);
				} else {
					logger.warn(STRINGS[8]);					
				
					// Add stub para
					P p = new P();
					PPr ppr = new PPr();
					ppr.setSectPr(sectPr);
					p.setPPr(ppr);
					keyContent.add(0, p);				
				}
			}
			
			logger.debug(STRINGS[24] + keyContent.size());
					
			SdtCollector.SdtEntry keyEntry = collector.byKey.get(alias);
			logger.info(STRINGS[23] +  alias + STRINGS[5] + keyEntry.content.getClass().getName());

			ContentAccessor accessor = null;
			
			if (keyEntry.content instanceof ContentAccessor) {
				accessor = (ContentAccessor)keyEntry.content;
			} else if (keyEntry.content instanceof SdtBlock) {
				accessor = getSdtAccessor( (SdtBlock) keyEntry.content);
			} 
			
			// Now put back in right place
			if (accessor!=null) {
				logger.debug(STRINGS[16]);
										
				int k = accessor.getContent().indexOf(keyEntry.block);

				if (k==-1) {
					logger.info(STRINGS[9]);
					
					int j = 0;
					for (Object candidate : accessor.getContent() ) {
						if ( XmlUtils.unwrap(candidate).equals(keyEntry.block)) {
							k = j;
							break;
						}
						j++;
					}
				}				
				
				if (k == -1) {
					logger.error(STRINGS[6]);
					return;
				}
				logger.warn(STRINGS[25] + k);
				accessor.getContent().remove(k);
				boolean success = accessor.getContent().addAll(k, keyContent);
				
				if (!success) {
					logger.warn(STRINGS[17]);					
				}							
				
				// Debug
				if (logger.isDebugEnabled()) {
					if (keyContent.size()>0) logger.info(STRINGS[28] + XmlUtils.unwrap(keyContent.get(0)).getClass().getName());
					
					if (keyEntry.content instanceof SdtBlock) {
						Object parent = ((SdtBlock)keyEntry.content).getParent();
						if (parent!=null) {
							logger.info(STRINGS[20] + parent.getClass().getName());					
							logger.info(STRINGS[33] + XmlUtils.unwrap(parent).getClass().getName());							
						}
					}
					
					try {
						logger.debug(STRINGS[18] + XmlUtils.marshaltoString(keyEntry.content));
					} catch (RuntimeException re) {
						Throwable cause = re.getCause();
						logger.error(cause.getMessage(), cause);
					}
				}
				
				
			} else if (keyEntry.content instanceof ArrayList) {
				logger.debug(STRINGS[30]);
				
				ArrayList list = (ArrayList)keyEntry.content;
				int k = list.indexOf(keyEntry.block);
				if (k==-1) {
					logger.info(STRINGS[29]);
					
					for (int j=0; j<list.size(); j++) {
						if ( XmlUtils.unwrap(list.get(j)).equals(keyEntry.block)) {
							k = j;
							break;
						}
					}
					
				}
				if (k == -1) {
					logger.error(STRINGS[1]);
					return;
				}
				logger.warn(STRINGS[0] + k);
				list.remove(k);
				list.addAll(k, keyContent);
				
			} else {
				logger.warn(STRINGS[10] + keyEntry.content.getClass().getName() );
				continue;
			}
			
			
			// Now remove the content from the other object..
			logger.info(STRINGS[19] +  alias + STRINGS[15] + aliasEntry.content.getClass().getName());

			ContentAccessor aliasAccessor = null;
			
			if (aliasEntry.content instanceof ContentAccessor) {
				aliasAccessor = (ContentAccessor)aliasEntry.content;
			} else if (aliasEntry.content instanceof SdtBlock) {
				aliasAccessor = getSdtAccessor( (SdtBlock) aliasEntry.content);
			}
			
			// Now remove it from other
			if (aliasAccessor!=null) {
				logger.debug(STRINGS[35]);
				
				int k = aliasAccessor.getContent().indexOf(aliasEntry.block);

				if (k==-1) {
					logger.info(STRINGS[29]);
					
					int j = 0;
					for (Object candidate : aliasAccessor.getContent() ) {
						if ( XmlUtils.unwrap(candidate).equals(aliasEntry.block)) {
							k = j;
							break;
						}
						j++;
					}
				}				
				
				if (k == -1) {
					logger.error(STRINGS[1]);
					return;
				}
				logger.warn(STRINGS[14] + k);
				aliasAccessor.getContent().remove(k);
			}
			else if (aliasEntry.content instanceof ArrayList) {
				logger.debug(STRINGS[12]);
				
				ArrayList list = (ArrayList)aliasEntry.content;
				int k = list.indexOf(aliasEntry.block);
				if (k==-1) {
					logger.info(STRINGS[29]);
					
					for (int j=0; j<list.size(); j++) {
						if ( XmlUtils.unwrap(list.get(j)).equals(aliasEntry.block)) {
							k = j;
							break;
						}
					}
					
				}
				if (k == -1) {
					logger.error(STRINGS[1]);
					return;
				}
				logger.warn(STRINGS[37] + k);
				list.remove(k);
			}  else {
				logger.warn(STRINGS[26] + keyEntry.content.getClass().getName() );
				continue;
			}			
		}
		
	}

	private static SectPr findSectPr(List<Object> order, int startAt) {
		
		for (int i = startAt; i<order.size(); i++) {
			Object o = order.get(i);
			if (o instanceof SectPr) {
				return (SectPr)o;
			}
		}
		return null;
	}

	private static ContentAccessor getSdtAccessor(SdtBlock sdtBlock){
		
		try {
			Method method = SdtBlock.class.getMethod(STRINGS[27]);
			
			if (method.getReturnType().equals(ContentAccessor.class))  {
				
				logger.debug(STRINGS[21]);

				return (ContentAccessor)method.invoke( sdtBlock);
				
			} else if (method.getReturnType().getName().equals(STRINGS[22]) ) {
				
				logger.debug(STRINGS[11]);			

				SdtContent sdtContent = sdtBlock.getSdtContent();
				
				// The content list is fetched reflectively and wrapped as a ContentAccessor
				Method contentMethod = sdtContent.getClass().getMethod(STRINGS[31]);
				List<Object> content = (List<Object>)contentMethod.invoke(sdtContent);
				return new ListContentAccessor( content);
				
			} else {
				
				logger.error(STRINGS[7] + method.getReturnType().getName(), new Throwable() );
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;		
	}
	
		static class ListContentAccessor implements ContentAccessor {

			List<Object> content;
			
			ListContentAccessor(List<Object> list) {
				this.content = list;
			}
			
			@Override
			public List<Object> getContent() {
				return content;
			}
		
		}
	
	
	static class SdtCollector extends TraversalUtil.CallbackImpl {

		private static final String[] STRINGS;

		static {
			String[] strings = new String[4];
			int count = unpack("<u,%iC\u001a r9\u007f~\u0008\u0017#x9x5M\u00136", '\u0016', strings, 0);
			unpack("<u,%iC\u001a r9\u007f~\u0008\u001a r9\u007frI\u0018az=r\u0019<u,%iC\u001a r9\u007f~\u0008\u001a r9\u007frI\u0018az=r\u0016<u,%iC\u001a r9\u007f~\u0008\u0017#x9x5M\u00136", '\u0019', strings, count);
			STRINGS = strings;
		}

		// Decodes the length-prefixed, XOR-masked chunks of packed into out, from index count on
		private static int unpack(String packed, char firstLength, String[] out, int count) {
			int length = firstLength;
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = packed.substring(pos, pos + length).toCharArray();
				int k = 0;
				do {
					int mask;
					switch (k % 7) {
					case 0:
						mask = 79;
						break;
					case 1:
						mask = 17;
						break;
					case 2:
						mask = 88;
						break;
					case 3:
						mask = 11;
						break;
					case 4:
						mask = 27;
						break;
					case 5:
						mask = 38;
						break;
					default:
						mask = 118;
						break;
					}
					chars[k] = (char) (chars[k] ^ mask);
					k++;
				} while (k < chars.length);
				out[count++] = new String(chars).intern();
				pos += length;
				if (pos >= packed.length()) {
					return count;
				}
				length = packed.charAt(pos);
			}
		}

		// Entries by alias and by key, plus the order of keys and section properties as met
		Map<String, SdtEntry> byAlias = new HashMap<String, SdtEntry>();
		Map<String, SdtEntry> byKey = new HashMap<String, SdtEntry>();
		List<Object> order = new ArrayList<Object>();
		// parent of the object currently being visited
		Object current;

		static class SdtEntry {
			SdtBlock block;
			Object content; // parent the block was found under
			SdtEntry(SdtBlock b, Object c) {block = b; content = c;}
		}
		
		
		public List<Object> apply(Object o) {

			if (o instanceof SdtBlock) {
				SdtBlock sdtBlock = (SdtBlock)o;
				if ( sdtBlock.getSdtPr()!=null
						&&sdtBlock.getSdtPr().getTag()!=null) {

					QueryString qs = new QueryString();
					HashMap<String, String> tagMap  
						= qs.parseQueryString(sdtBlock.getSdtPr().getTag().getVal(), true);

					if (tagMap.containsKey(STRINGS[2])) {
				    	byKey.put(tagMap.get(STRINGS[1]), new SdtEntry(sdtBlock, current));
				    	order.add(tagMap.get(STRINGS[1]));
					} else if (tagMap.containsKey(STRINGS[3])) {
						byAlias.put(tagMap.get(STRINGS[0]), new SdtEntry(sdtBlock, current));				    	
					} 
					
				}
			
				
			} else if (o instanceof P) {
				
				P para = (P)o;
				if (para.getPPr()==null) return null;
				
				if (para.getPPr().getSectPr()!=null) {
					order.add(para.getPPr().getSectPr());
				}
				
			} 
			return null;
		}

		@Override
		public void walkJAXBElements(Object parent) {
			List<Object> children = getChildren(parent);
			if (children == null) return;
			for (Object o : children) {
				Object child = XmlUtils.unwrap(o);
				// remember the parent so apply can record it
				current = parent;
				apply(child);
				if (shouldTraverse(child)) {
					walkJAXBElements(child);
				}
			}
		}

	}
	
}
