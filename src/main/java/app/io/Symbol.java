/*
 * Makes symbols whose key and text both start as the given name. intern shares one instance per
 * name through the static cache and counts each new entry. create and internAll return fresh
 * objects that are neither cached nor counted.
 */
package app.io;

import java.util.Hashtable;

public class Symbol
{
	public static int count;
	public static Hashtable cache = new Hashtable();
	
	public String key, text;

	/** Icon (texture) drawn before the text, 0 for none. */
	public int image;
	
	// ----------------------------------------------------------
	
	public static Symbol intern(String name)
	{
		// Repeated calls with one name return the same object, so a change to its text is seen by
		// every holder.
		Symbol ret = (Symbol) cache.get(name);
		
		if (ret == null)
		{
			ret = new Symbol();
			ret.key = name;
			ret.text = name;
		
			cache.put(name, ret);
			++count;
		}
		
		return ret;
	}
	
	// ----------------------------------------------------------
	
	public static Symbol[] internAll(String[] names)
	{
		int i;
		Symbol[] ret = new Symbol[names.length];
		
		for (i = 0; i < names.length; ++i)
		{
			ret[i] = create(names[i]);
		}
		
		return ret;
	}
	
	// ----------------------------------------------------------
	
	public static Symbol create(String name)
	{
		Symbol ret = new Symbol();
		ret.key = name;
		ret.text = name;
		return ret;
	}
	
	// ----------------------------------------------------------
}
