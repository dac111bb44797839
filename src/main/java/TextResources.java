/*
 * Loads a table of strings from a class-path resource into the static texts array and serves them
 * by index. Placeholder substitution replaces one "%U" per call. loadTexts must run before getText
 * or getFormattedText, since both read texts.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class TextResources {

	public static TextResources instance = new TextResources();
	public static String[] texts;

	public TextResources() {
		instance = this;
	}
	
	public static int loadTexts(String resourcePath) throws Exception {
		texts = null;
		texts = readStrings(resourcePath);
		return texts.length;
	}

	public static String[] readStrings(String resourcePath) throws Exception {
		InputStream resourceStream = instance.getClass().getResourceAsStream(resourcePath);
		DataInputStream dataInputStream = new DataInputStream(resourceStream);
		// Resource format is a big-endian int count followed by that many modified-UTF-8 strings,
		// each as written by DataOutputStream.writeUTF.
		String[] strings = new String[dataInputStream.readInt()];
		for (int i = 0; i < strings.length; ++i) {
			strings[i] = dataInputStream.readUTF();
		}
		dataInputStream.close();
		return strings;
	}

	public static String getText(int textIndex) {
		// An index at or past the end yields a visible "No text: n" marker instead of throwing.
		if (textIndex < texts.length) {
			return texts[textIndex];
		}
		return "No text: " + textIndex;
	}

	public static String getFormattedText(int textIndex, String[] replacements) {
		String text = new String(getText(textIndex));
		if (replacements.length == 1) {
			text = replace(text, "%U", replacements[0]);
		} else {
			// Since replace changes only the first "%U", each replacement fills the next
			// placeholder left to right. "%U of %U" with {"3", "5"} becomes "3 of 5", and extra
			// replacements are ignored once no "%U" remains.
			for (int i = 0; i < replacements.length; i++) {
				text = replace(text, "%U", replacements[i]);
			}
		}
		return text;
	}

	public static String replace(String source, String searchString, String replacement) {
		String result = "";
		int foundIndex = source.indexOf(searchString);
		if (foundIndex != -1) {
			result = source.substring(0, foundIndex) + replacement
					+ source.substring(foundIndex + searchString.length());
		} else {
			result = source;
		}
		return result;
	}

}
