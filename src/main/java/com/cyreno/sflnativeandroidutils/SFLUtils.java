package com.cyreno.sflnativeandroidutils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

// Gives the native data loaders the app's Context, and encodes what goes back to Unity

public class SFLUtils
{
	private static Context context;

	/**
	 * Called by the host at start with its activity or application; the application Context is kept.
	 */
	public static void SetContext(Context hostContext)
	{
		context = hostContext.getApplicationContext();
	}

	public static Context GetContext()
	{
		return context;
	}

	public static SharedPreferences GetSharedPreferences(String name)
	{
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Writes every non-ASCII character as a JSON \\uXXXX escape, so that the text reaches Unity as
	 * plain ASCII and parses back to the same JSON.
	 */
	public static String EncodeStringForUnity(String string)
	{
		StringBuilder encoded = new StringBuilder(string.length());
		for (int i = 0; i < string.length(); i++)
		{
			char c = string.charAt(i);
			if (c < 0x80)
			{
				encoded.append(c);
			}
			else
			{
				encoded.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return encoded.toString();
	}
}
