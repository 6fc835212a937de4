/*
 * Supplies a random name picked from the non-blank lines of a resource file, falling back to a
 * fixed array when the file yields none. Loading happens lazily on the first request and only
 * once.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.CollectionUtil;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.ResourceFinder;
import de.selvodor.tools.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

/*
 * An encapsulation of where to get name suggestions.
 */
public class NameSuggestion 
{
    private final Logger logger = Logger.getLogger(this.getClass());
		
	protected final ResourceFinder resources;
	protected final String fileName;
	protected final String[] fallback;

	protected ArrayList<String> suggestions = new ArrayList<String>();
	protected boolean wasInitialized = false;
		
	public NameSuggestion(ResourceFinder resources, String FileName, String[] fallback)
	{
		this.resources = resources; 
		this.fileName = FileName;
		this.fallback = fallback;
	}
	
	public String getNameSuggestion()
	{
		String retval = "";
		init();
		// An empty string is returned when neither the file nor the fallback provided a name.
		if (!CollectionUtil.isNullOrEmpty(this.suggestions))
		{
			retval = this.suggestions.get(MathUtil.random(this.suggestions.size()));
		}
		return retval;
	}
	
	protected void init()
	{
		if (!wasInitialized)
		{
			initWithResources();
			// The fallback is used only when the file added nothing, so lines read before an
			// IOException still make up the whole list.
			if (CollectionUtil.isNullOrEmpty(this.suggestions))
			{
				initWithDefault();
			}
			// Set even when both sources were empty, so a failed load is not retried.
			wasInitialized = true;
		}
	}
	
	protected void initWithResources()
	{
		try
		{
			if (!CollectionUtil.isNullOrEmpty(this.fileName))
			{
				URL url = resources.getURLToResource(this.fileName);
				InputStream inputStream = url.openStream();
				InputStreamReader reader = new InputStreamReader(inputStream);
				try (BufferedReader in = new BufferedReader(reader))
				{
					String aLine;
					while (null != (aLine = in.readLine()))
					{
						// Blank lines are skipped, but the kept lines are stored untrimmed.
						if (!aLine.trim().isEmpty())
						{
							this.suggestions.add(aLine);
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			this.logger.warn("Failed to load resources " + this.fileName, e);
		}
	}
	
	protected void initWithDefault()
	{
		for (String name : this.fallback)
		{
			this.suggestions.add(name);
		}
	}
}
