/*
 * Reads a UTF-8 string table from the app's assets into a static array shared by all instances.
 * getString(id) returns line id, counted from zero, of the last table that loaded. A failed load
 * returns false and keeps the previous table.
 */
package com.ea.games.meinfiltrator_na;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Language
{
	private static String[] strings = new String[0];

	// Loads multilang/strings_<locale>.txt, or multilang/strings.txt for "", one string a line.
	public boolean loadStrings(String locale)
	{
		String name = CarrierDRM.RESOURCES_PATH + "strings" + (locale.length() > 0 ? "_" + locale : "") + ".txt";
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(CarrierDRM.getInstance().getAssets().open(name), "UTF-8"));
			ArrayList<String> lines = new ArrayList<String>();
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
			reader.close();
			strings = lines.toArray(new String[lines.size()]);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static String getString(int id)
	{
		// An id past the table throws, and so does any id before a load.
		return strings[id];
	}
}
