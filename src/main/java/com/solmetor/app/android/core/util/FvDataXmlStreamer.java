/*
 * Converts trees of FvData values to XML text and back, using Android's pull parser and
 * serializer. Every document has one root element holding either a single value element or the
 * items of a list; TagNames supplies the element names for the standard or the light flavor. When
 * reading, readFvData walks the root's children and readList recurses into nested lists, each
 * consuming its element through the end tag before the loop moves on. When writing, a list named
 * "_root_" gets no element of its own, which mirrors how reading wraps several top-level items
 * into such a list. Parse, I/O and serializer errors are logged and the public methods return
 * null.
 */
package com.solmetor.app.android.core.util;

import android.util.Log;
import android.util.Xml;

import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataBase;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stream FvData objects to XML strings and retrieve objects from XML
 * strings. There are two "flavors": standard and "light" where the
 * light version uses shorter tag and attribute names. Does not support
 * namespaces and comments. 
 */
public class FvDataXmlStreamer {    
    /**
     * Passed as the namespace argument to every parser and serializer call; null means no
     * namespace, which matches namespace processing being turned off in unstream.
     */
    private static final String ns = null;
    private static final String TAG = "FvDataXmlStreamer";

    /**
     * XML tag names of datatype elements, serialized form.
     * Feature name is transmitted via attribute value.
     */
    static class TagNames {
    	/**
    	 * Name of the outer element around all data; featureTag, unlike the others, is an
    	 * attribute name that carries each item's feature name.
    	 */
    	String dataTag;
    	String featureTag;
    	String stringTag;
    	String intTag;
    	String floatTag;
    	String arrayTag;
    	String listTag;
    	
    	public TagNames (String dataTag,
    			String featureTag,
    			String stringTag,
    			String intTag,
    			String floatTag,
    			String arrayTag,
    			String listTag) {
    		this.dataTag = dataTag;
    		this.featureTag = featureTag;
    		this.stringTag = stringTag;
    		this.intTag = intTag;
    		this.floatTag = floatTag;
    		this.arrayTag = arrayTag;
    		this.listTag = listTag;    		
    	}
    	
    	static TagNames getStandardTagNames() {
    		// Arguments follow the constructor order: root, feature attribute, string, long,
    		// float, byte array, list.
    		return new TagNames("fvdata", "feat", "fvsz", "fvu32", "fvfp", "fvba", "fvls");
    	}
    	
    	static TagNames getLightTagNames() {
    		// Same order as the standard set; a document written in one flavor is not recognized
    		// by the other, apart from "fvwcs", which both readers accept as a string.
    		return new TagNames("d", "f", "s", "u", "fp", "a", "l");
    	}
    }
    
    /**
     * Return data values from xml string in Java objects.
     * 
     * @param xml    xml representation
     * @return       Java objects
     */
    public static IFvData unstream (Reader xml) {
    	return unstream(xml, TagNames.getStandardTagNames());
    }

    /**
     * Return data values from xml string in Java objects. Uses shorter
     * names for tags and attributes as standard unstream.
     * 
     * @param xml    xml representation
     * @return       Java objects
     */
    public static IFvData unstreamLight (Reader xml) {
    	return unstream(xml, TagNames.getLightTagNames());
    }

    /**
     * The Reader is closed in the finally block whether parsing succeeds or fails, so callers must
     * not use it afterwards; on an XML or I/O error null is returned.
     */
    private static IFvData unstream (Reader xml, TagNames tagNames) {
    	IFvData fvData = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(xml);
            // Moves past the prolog and whitespace to the first start tag, so that the require in
            // readFvData sees the root element.
            parser.nextTag();
            fvData = readFvData(parser, tagNames);
        } catch (XmlPullParserException xppex) {
        	Log.e(TAG, "unstream", xppex);
        } catch (IOException ioex) {
        	Log.e(TAG, "unstream", ioex);
        } finally {
        	try {
            	xml.close();        		
        	} catch (IOException eatex) {
        		// eat exception
        	}
        }
        return fvData;
    }
    
    /**
     * Consumes the root's children up to the root's end tag. A single child is returned as it is;
     * when a second child's start tag appears, the first is wrapped into a new "_root_" list and
     * every later item is appended to it. For example, one fvu32 with feat "a" and text 1 gives
     * FvDataLong("a", 1), two such children give a "_root_" list of both, and an empty root gives
     * null.
     */
    private static IFvData readFvData (XmlPullParser parser, TagNames tagNames)  throws XmlPullParserException, IOException {
    	FvDataBase fvData = null;
    	FvDataList rootList = null;

    	// Throws XmlPullParserException if the root name does not match the flavor, which unstream
    	// turns into a null result.
    	parser.require(XmlPullParser.START_TAG, ns, tagNames.dataTag);
    	// Each branch consumes its whole element, end tag included, so the next END_TAG seen at
    	// this level is the root's own.
    	while (parser.next() != XmlPullParser.END_TAG) {
    		if (parser.getEventType() != XmlPullParser.START_TAG) {
    			continue;
    		}

    		// we have a tag
    		if (fvData != null && rootList == null) {
    			// construct root list into which we can insert all data items
    			rootList = new FvDataList("_root_").insertItem(fvData);
    		}
    		String name = parser.getName();
    		if (name.equals(tagNames.listTag)) {
    			fvData = new FvDataList(parser.getAttributeValue(ns, tagNames.featureTag));
    			readList (parser, (FvDataList)fvData, tagNames);
    		} else if (name.equals(tagNames.stringTag) || name.equals("fvwcs")) {
    			String feat = parser.getAttributeValue(ns, tagNames.featureTag);
    			String val = readText (parser);
    			fvData = new FvDataString(feat, val);
    		} else if (name.equals(tagNames.intTag)) {
    			String feat = parser.getAttributeValue(ns, tagNames.featureTag);
    			// Only XML and I/O exceptions are caught in unstream, so a NumberFormatException
    			// from non-numeric text here leaves unstream uncaught; readList's float branch has
    			// a NaN fallback that this branch lacks.
    			long val = Long.valueOf (readText (parser));
    			fvData = new FvDataLong(feat, val);
    		} else if (name.equals(tagNames.floatTag)) {
    			String feat = parser.getAttributeValue(ns, tagNames.featureTag);
    			float val = Float.valueOf (readText (parser));
    			fvData = new FvDataFloat(feat, val);
    		} else if (name.equals(tagNames.arrayTag)) {
    			String feat = parser.getAttributeValue(ns, tagNames.featureTag);
    			String text = readText (parser);
   			byte[] val = StringUtils.hexStringToByteArray(text);
    			fvData = new FvDataArray(feat, val);
    		} else {
    			// The unknown element's whole subtree is consumed, and the null leaves nothing to
    			// insert for it.
    			skip(parser);
    			fvData = null;
    		}
            // The item that caused the wrap was inserted when rootList was built, before this
            // element was read, so it is not added twice.
            if (fvData!=null && rootList!=null) {
                rootList.insertItem(fvData);
            }
    	}

        if (rootList==null) {
            return fvData;
        } else {
            return rootList;
        }
    }

    /**
     * Fills list with its children in document order until the list's end tag; a nested list is
     * read completely before it is inserted into its parent.
     */
    private static void readList (XmlPullParser parser, FvDataList list, TagNames tagNames) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, tagNames.listTag);
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(tagNames.listTag)) {
            	FvDataList sublist = new FvDataList(parser.getAttributeValue(ns, tagNames.featureTag));
                readList(parser, sublist, tagNames);
                list.insertItem(sublist);
            } else if (name.equals(tagNames.stringTag) || name.equals("fvwcs")) {
                String fname = parser.getAttributeValue(ns, tagNames.featureTag);
                String text = readText (parser);
                list.insertItem(new FvDataString(fname, text));
            } else if (name.equals(tagNames.intTag)) {
                String fname = parser.getAttributeValue(ns, tagNames.featureTag);
                long val = Long.valueOf (readText (parser));
                list.insertItem(new FvDataLong(fname, val));
            } else if (name.equals(tagNames.floatTag)) {
                String fname = parser.getAttributeValue(ns, tagNames.featureTag);
                // An empty element makes readText return "", which Float.valueOf rejects, so such
                // an item ends up as NaN.
                float val = Float.NaN;
                try {
                	val = Float.valueOf (readText (parser));
                } catch (final NumberFormatException nfex) {
                	// unparsable float value: keep NaN
                }
                list.insertItem(new FvDataFloat(fname, val));
            } else if (name.equals(tagNames.arrayTag)) {
                String fname = parser.getAttributeValue(ns, tagNames.featureTag);
                String hexValue = readText (parser);
                byte[] val = null;
                try {
                	// If conversion fails, a string item keeps the raw text under a suffixed
                	// feature, e.g. feature "key" becomes "key_array_error".
                	val = StringUtils.hexStringToByteArray(hexValue);
                	list.insertItem(new FvDataArray(fname, val));
                } catch (Exception ex) {
                	// error parsing Array value: insert a string representation instead
                	list.insertItem(new FvDataString(fname + "_array_error", hexValue));
                	Log.e(TAG, "Exception parsing Array: " + fname);
                } 
            } else {
                Log.w(TAG, "readList: skipping tag: " + name); 
                skip(parser);
            }
        }
    }

    // Extracts the text value of the current element.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Returns "" for an element with no text. Afterwards the parser rests on the element's end
        // tag; nextTag throws if anything other than whitespace and that end tag follows the text.
        String result = "";
        try {
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
        } catch (final XmlPullParserException xmppex) {
            throw xmppex;
        }
        return result;
    }

    /**
     * Precondition: the parser is on a start tag. The depth counter follows nesting until the
     * matching end tag; for <x><y/></x> the y start gives 2, the y end 1 and the x end 0.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
         if (parser.getEventType() != XmlPullParser.START_TAG) {
             throw new IllegalStateException();
         }
         int depth = 1;
         while (depth != 0) {
             switch (parser.next()) {
                 case XmlPullParser.END_TAG:
                     depth--;
                     break;
                 case XmlPullParser.START_TAG:
                     depth++;
                     break;
             }
         }
    }

    
    /**
     * Return xml representation.
     * 
     * @param fvData    Java object
     * @return          xml representation
     */
    public static String stream (IFvData fvData) {
    	return stream (fvData, TagNames.getStandardTagNames());
    }

    /**
     * Return xml representation. Uses shorter
     * names for tags and attributes as standard stream.
     * 
     * @param fvData    Java object
     * @return          xml representation
     */
    public static String streamLight (IFvData fvData) {
    	return stream (fvData, TagNames.getLightTagNames());
    }

    /**
     * A null value or an unhandled IFvData type yields an empty root element, since none of the
     * instanceof checks match.
     */
    private static String stream (IFvData fvData, TagNames tagNames) {
        try {
        	XmlSerializer serializer = Xml.newSerializer();
        	StringWriter sw = new StringWriter();
        	serializer.setOutput(sw);
        	// Writes the XML declaration with UTF-8 encoding and standalone set to true.
        	serializer.startDocument("UTF-8", true);
        	serializer.startTag(ns, tagNames.dataTag);
        	if (fvData instanceof FvDataList) {
        		writeList ((FvDataList)fvData, serializer, tagNames);
        	} else {
        		if (fvData instanceof FvDataString) {
        			serializer.startTag(ns, tagNames.stringTag);
        			serializer.attribute(ns, tagNames.featureTag, fvData.getFeature());
        			serializer.text(((FvDataString)fvData).mValue);
        			serializer.endTag(ns, tagNames.stringTag);
        		} else if (fvData instanceof FvDataLong) {
        			serializer.startTag(ns, tagNames.intTag);
        			serializer.attribute(ns, tagNames.featureTag, fvData.getFeature());
        			serializer.text(String.valueOf(((FvDataLong)fvData).mValue));
        			serializer.endTag(ns, tagNames.intTag);
        		} else if (fvData instanceof FvDataFloat) {
        			serializer.startTag(ns, tagNames.floatTag);
        			serializer.attribute(ns, tagNames.featureTag, fvData.getFeature());
        			// String.valueOf writes NaN as "NaN", which Float.valueOf reads back as NaN.
        			serializer.text(String.valueOf(((FvDataFloat)fvData).mValue));
        			serializer.endTag(ns, tagNames.floatTag);
        		} else if (fvData instanceof FvDataArray) {
        			serializer.startTag(ns, tagNames.arrayTag);
        			serializer.attribute(ns, tagNames.featureTag, fvData.getFeature());
        			// Bytes go out as hex text, which hexStringToByteArray turns back into bytes
        			// when reading.
        			serializer.text(StringUtils.bytesToHex(((FvDataArray)fvData).mValue));
        			serializer.endTag(ns, tagNames.arrayTag);
        		}
        	}
        	serializer.endTag(ns, tagNames.dataTag);
        	// Pushes any buffered serializer output into the StringWriter before its contents are
        	// taken.
        	serializer.flush();
        	return sw.toString();
        } catch (IllegalArgumentException iaex) {
            Log.e(TAG, "stream", iaex);
        } catch (IllegalStateException isex) {
            Log.e(TAG, "stream", isex);
        } catch (IOException ioex) {
            Log.e(TAG, "stream", ioex);
        }
        return null;
    }

    private static void writeList (FvDataList list, XmlSerializer serializer, TagNames tagNames) throws IllegalArgumentException, IllegalStateException, IOException {
    	// A "_root_" list gets no element, so its items become direct children of the root;
    	// reading such a document back with two or more items rebuilds a "_root_" list.
    	if (!list.getFeature().equals("_root_")) {
    		serializer.startTag(ns, tagNames.listTag);
    		serializer.attribute(ns, tagNames.featureTag, list.getFeature());
    	}
    	// Items are written in iteration order, nested lists recursively; an item of a type not
    	// handled here is left out of the output.
    	for (IFvData fvData : list) {
    		if (fvData instanceof FvDataList) {
                writeList ((FvDataList)fvData, serializer, tagNames);
            } else {
            	if (fvData instanceof FvDataString) {
            		serializer.startTag(ns, tagNames.stringTag);
            		serializer.attribute(ns, tagNames.featureTag, fvData.getFeature());
            		serializer.text(((FvDataString)fvData).mValue);
            		serializer.endTag(ns, tagNames.stringTag);
            	} else if (fvData instanceof FvDataLong) {
            		serializer.startTag(ns, tagNames.intTag);
            		serializer.attribute(ns, tagNames.featureTag, fvData.getFeature());
            		serializer.text(String.valueOf(((FvDataLong)fvData).mValue));
            		serializer.endTag(ns, tagNames.intTag);
            	} else if (fvData instanceof FvDataFloat) {
            		serializer.startTag(ns, tagNames.floatTag);
            		serializer.attribute(ns, tagNames.featureTag, fvData.getFeature());
            		serializer.text(String.valueOf(((FvDataFloat)fvData).mValue));
            		serializer.endTag(ns, tagNames.floatTag);
            	} else if (fvData instanceof FvDataArray) {
        			serializer.startTag(ns, tagNames.arrayTag);
        			serializer.attribute(ns, tagNames.featureTag, fvData.getFeature());
        			serializer.text(StringUtils.bytesToHex(((FvDataArray)fvData).mValue));
        			serializer.endTag(ns, tagNames.arrayTag);
            	}
            }
    	}
    	// Uses the same test as the opening tag, so start and end tags always pair up.
    	if (!list.getFeature().equals("_root_")) {
    		serializer.endTag(ns, tagNames.listTag);
    	}
    }
}
