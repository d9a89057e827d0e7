/*
 * Small string helpers: emptiness tests that also treat the literal text "null" as empty,
 * character-set membership, rectangle parsing from four strings, and literal substring operations.
 */
package unnamed;

import android.graphics.RectF;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Exact opposite of isEmptyOrNullString below: "null" counts as having no value, while " "
     * counts as a value.
     */
    public static boolean hasValue(String value) {
        return value != null && value.length() > 0 && !value.equals("null");
    }

    public static boolean isEmptyOrNullString(String value) {
        return value == null || value.length() == 0 || value.equals("null");
    }

    public static String[] toArray(List<String> strings) {
        String[] array = new String[strings.size()];
        return strings.toArray(array);
    }

    private static boolean charIn(char c, String allowedChars) {
        boolean found = false;
        for (int i = 0; found == false && i < allowedChars.length(); i++) {
            found = c == allowedChars.charAt(i);
        }
        return found;
    }

    /**
     * Every character of text must occur in allowedChars. An empty text is accepted, and the loop
     * stops at the first character not found.
     */
    public static boolean allCharsIn(String text, String allowedChars) {
        boolean isAllCharsIn = true;
        for (int i = 0; isAllCharsIn && i < text.length(); i++) {
            isAllCharsIn = charIn(text.charAt(i), allowedChars);
        }
        return isAllCharsIn;
    }

    // Parses top, left, bottom, right values into a RectF; all zero if
    // the array is malformed
    public static RectF parseRect(String[] rectArray) {

        float left = 0f;
        float top = 0f;
        float right = 0f;
        float bottom = 0f;

        try {
            // Any other length leaves all four values at 0, giving an empty RectF. rectArray must
            // not be null.
            if (rectArray.length == 4) {
                top = Float.valueOf(rectArray[0]);
                left = Float.valueOf(rectArray[1]);
                bottom = Float.valueOf(rectArray[2]);
                right = Float.valueOf(rectArray[3]);
            }
        } catch (NumberFormatException nfe) {
            bottom = 0f;
            left = 0f;
            top = 0f;
        }

        return new RectF(left, top, right, bottom);
    }

    /**
     * Cuts at the last occurrence: "icon.png.png" with ".png" gives "icon.png".
     */
    public static String substringBeforeLast(String text, String delimiter) {
        // Allow fail case with exception - delimiter must exist in text
        return text.substring(0, text.lastIndexOf(delimiter));
    }

    public static String replaceAllLiteral(String source, String findText,
                                           String replaceText) {
        if (source != null && findText != null && replaceText != null) {
            // Quoting makes both arguments literal: finding "a.b" matches only that text, not
            // "axb", and "$1" in replaceText is inserted as written. Any null argument returns
            // null.
            String quotedPattern = Pattern.quote(findText);
            String quotedReplacement = Matcher.quoteReplacement(replaceText);
            return source.replaceAll(quotedPattern, quotedReplacement);
        }
        return null;
    }
}
