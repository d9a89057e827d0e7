/*
 * Reads an XML property list from a stream, once, at construction, into nested LinkedHashMap and
 * ArrayList values reachable from whichever root container appears first. parse walks pull-parser
 * events: opening a dict or array pushes it on a stack and makes it the current container, scalars
 * are appended to the current array or put into the current map under the last key read, and
 * closing a container pops the stack and restores its parent. Parsing ends at the closing plist
 * tag or at end of document; an exception stops it and keeps what was built so far.
 */
package com.valteno.android.common.xml;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

public final class PlistParser
{
	/**
	 * Set from the first dict opened while no root exists; stays null when the top container is an
	 * array, just as rootArray stays null when it is a dict.
	 */
	private LinkedHashMap<String, Object> rootDict = null;
	private ArrayList<Object> rootArray = null;
	
	/**
	 * @param is The input stream.
	 */
    public PlistParser(InputStream is)
    {
    	parse(is);
    }
    
    public LinkedHashMap<String, Object> getRootDict()
    {
    	return rootDict;
    }
    
    public ArrayList<Object> getRootArray()
    {
    	return rootArray;
    }
    
    @SuppressWarnings("unchecked")
	private void parse(InputStream is)
    {
		XmlPullParser parser = Xml.newPullParser();
		
		LinkedHashMap<String, Object> currentMap = null;
		ArrayList<Object> currentArray = null;
		String currentKey = null;
		boolean isArray = false;
		
		try
		{
			parser.setInput(is, null);
			int eventType = parser.getEventType();
			Stack<Object> parents = new Stack<Object>();
			String tagName;
			boolean done = false;
			
			while (eventType != XmlPullParser.END_DOCUMENT && done == false)
			{
				tagName = parser.getName();
				
				switch (eventType)
				{
					case XmlPullParser.START_TAG:	
						if (tagName.equalsIgnoreCase("dict"))
						{
							LinkedHashMap<String, Object> map;
							
							// Only the first container of the document becomes a root; every later
							// one is attached to the current container, appended inside an array
							// or stored under currentKey inside a dict.
							if (rootArray != null || rootDict != null)
							{
								map = new LinkedHashMap<String, Object>();
								parents.push(map);
								
								if (isArray)
									currentArray.add(map);
								else 
									currentMap.put(currentKey, map);
							}
							else
							{
								rootDict = new LinkedHashMap<String, Object>();
								rootDict.clear();
								parents.push(rootDict);
								map = rootDict;
							}
							
							currentMap = map;
							isArray = false; // no longer need to know if we are in an array
						}
						else if (tagName.equalsIgnoreCase("key"))
						{
							// nextText leaves the parser on the key's end tag, so the following
							// next() moves past it; the key is kept until the next key element
							// replaces it.
							currentKey = parser.nextText(); // returns key value as string
						}
						else if (tagName.equalsIgnoreCase("integer"))
						{
							// Text that is not a valid integer throws NumberFormatException, which
							// ends parsing through the catch below.
							if (isArray)
								currentArray.add(Integer.valueOf(parser.nextText()));
							else
								currentMap.put(currentKey, Integer.valueOf(parser.nextText()));
						}
						else if (tagName.equalsIgnoreCase("real"))
						{
							if (isArray)
								currentArray.add(Double.valueOf(parser.nextText()));
							else
								currentMap.put(currentKey, Double.valueOf(parser.nextText()));
						}
						else if (tagName.equalsIgnoreCase("true") || tagName.equalsIgnoreCase("false"))
						{
							// The value comes from the tag name, since true and false are empty
							// elements; Boolean.valueOf ignores case, so TRUE also yields true.
							if (isArray)
								currentArray.add(Boolean.valueOf(tagName));
							else
								currentMap.put(currentKey, Boolean.valueOf(tagName));
						}
						else if (tagName.equalsIgnoreCase("string"))
						{
							if (isArray)
								currentArray.add(parser.nextText());
							else 
								currentMap.put(currentKey, parser.nextText());
						}
						else if (tagName.equalsIgnoreCase("array"))
						{
							ArrayList<Object> array;
							
							if (rootArray != null || rootDict != null)
							{
								array = new ArrayList<Object>();
								parents.push(array);
								
								if (isArray)
									currentArray.add(array);
								else 
									currentMap.put(currentKey, array);
							}
							else
							{
								rootArray = new ArrayList<Object>();
								rootArray.clear();
								parents.push(rootArray);
								array = rootArray;
							}
							
							currentArray = array;
							isArray = true;
						}
						break;
					
					case XmlPullParser.END_TAG:
						if (tagName.equalsIgnoreCase("dict") || tagName.equalsIgnoreCase("array"))
						{
							parents.pop();
							
							if (parents.empty() == false)
							{
								Object parent = parents.peek();
							
								// The parent counts as a map only if its class matches currentMap;
								// while no dict has been opened currentMap is null and the parent
								// is taken as an array. Example: in
								// <dict><key>a</key><array/></dict> closing the array peeks the
								// root map and resumes putting into it.
								if (currentMap != null && parent.getClass() == currentMap.getClass())
								{
									currentMap = (LinkedHashMap<String, Object>)parent;
									isArray = false;
								}
								else
								{
									currentArray = (ArrayList<Object>)parent;
									isArray = true;
								}
							}
						}
						else if (tagName.equalsIgnoreCase("plist"))
							done = true;
						break;
					
					default: break;
				}
				
				eventType = parser.next();
			}
			
			// input stream closing is left up to the application
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }
}
