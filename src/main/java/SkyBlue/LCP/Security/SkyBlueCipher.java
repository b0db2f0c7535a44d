package SkyBlue.LCP.Security;

import java.io.Serializable;

/*
 * Text cipher of the LCP protocol (multicast "z" messages, access tokens).
 * Each character is shifted by (position+3)%5 inside the printable characters
 * that are safe in the line protocols; any other character travels as %XXXX.
 * So SkyBlueEncrypt("guest_token") is "jyetvbxolgq", the guest's token in enduser.sql.
 */
public class SkyBlueCipher implements Serializable
{
	/**
	 * 91 characters: the 94 from '!' to '~', less '%', ':' and ';'.
	 */
	private static final String ALPHABET = buildAlphabet();

	private static String buildAlphabet()
	{
		String chars = "";
		for(char c = '!'; c <= '~'; c++)
		{
			if(c != '%' && c != ':' && c != ';') chars += c;
		}
		return chars;
	}

	private int shift(int position)
	{
		return (position + 3) % 5;
	}

	public String SkyBlueEncrypt(String plain)
	{
		StringBuilder out = new StringBuilder();
		for(int i = 0; i < plain.length(); i++)
		{
			char c = plain.charAt(i);
			int index = ALPHABET.indexOf(c);
			// Four hex digits cover any char, so every escape is exactly five characters; a space,
			// for example, travels as %0020.
			if(index < 0) out.append(String.format("%%%04X", (int)c));
			else out.append(ALPHABET.charAt((index + shift(i)) % ALPHABET.length()));
		}
		return out.toString();
	}

	public String SkyBlueDecrypt(String cipher)
	{
		StringBuilder out = new StringBuilder();
		int p = 0;
		// i counts decoded characters, not cipher positions, so the shifts stay in step after a
		// five-character escape.
		for(int i = 0; p < cipher.length(); i++)
		{
			char c = cipher.charAt(p);
			if(c == '%')
			{
				// A '%' needs four characters after it; a shorter tail makes substring throw.
				out.append((char)Integer.parseInt(cipher.substring(p + 1, p + 5), 16));
				p += 5;
			}
			else
			{
				int index = ALPHABET.indexOf(c);
				out.append(ALPHABET.charAt((index - shift(i) + ALPHABET.length()) % ALPHABET.length()));
				p++;
			}
		}
		return out.toString();
	}
}
