/*
 * Reads a resource holding an int count followed by that many readUTF strings into one static
 * array, then serves entries by index; getString returns table entries only after loadStrings has
 * run.
 */
import java.io.DataInputStream;

public class StringTable
{
	// Accessor functions.
	
	public static final String getString(int index)
	{
		if(stringTable != null)
			return stringTable[index];
		
		return "";
	}
	
	// Loader(s).
	
	public static final void loadStrings(Object resourceHandler, String file)
	{
		DataInputStream is = null;
		try
		{
			// Open the strings file.
			is = new DataInputStream(resourceHandler.getClass().getResourceAsStream(file));
			
			// Store strings in memory.
			int count = is.readInt();
			// The table is replaced before any string is read, so a failure partway leaves the
			// remaining entries null.
			stringTable = new String[count];
			
			for(int i = 0; i < count; ++i)
				stringTable[i] = is.readUTF();
		}
		catch(Exception exception)
		{
			
		}
		finally
		{
			try
			{
				// Close runs whether or not loading failed, and its errors are ignored.
				if(is != null)
					is.close();
			}
			catch(Exception exception)
			{
			}
		}
	}
	
	// Internal data.
	
	// String table.
	private static String[] stringTable = null;
}
