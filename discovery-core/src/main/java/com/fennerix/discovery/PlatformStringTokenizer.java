/*
 * Splits a line on a literal separator but skips separators that sit inside double quotes. The
 * constructor counts quotes and builds the whole token list up front. hasMoreTokens and nextToken
 * then step through that list.
 */
package com.fennerix.discovery;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class splits a string on a separator, ignoring separators that lie inside double quotes, and iterates over the resulting tokens.
 */
public class PlatformStringTokenizer {

    private final int[] numQuotes;
    private final List<String> tokens;
    private int curToken = 0;

    public PlatformStringTokenizer(String line, String split) {
        // numQuotes[i] counts the quote characters at positions 0..i, so an odd count at a
        // separator means an unclosed quote comes before it.
        numQuotes = new int[line.length()];
        int numCharQuotes = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '"') {
                numCharQuotes++;
            }
            numQuotes[i] = numCharQuotes;
        }
        // Pattern.quote makes regex characters in the separator, such as "." or "|", match
        // literally.
        tokens = getTokens(Pattern.compile(Pattern.quote(split)), line);
    }

    private List<String> getTokens(Pattern pattern, String str) {
        final List<String> tokens = new ArrayList<>();
        final Matcher matcher = pattern.matcher(str);
        int start = 0;
        while (matcher.find()) {
            // Example: a,"b,c",d split on ",": the comma at index 1 has count 0 and splits, the
            // one at 4 has count 1 and is skipped, and the one at 7 has count 2 and splits. The
            // tokens are a, "b,c" (quotes kept) and d.
            int splitLoc = matcher.start();
            if (numQuotes[splitLoc] % 2 != 0) {
                continue; // only care if we are NOT inside quotes
            }
            tokens.add(str.substring(start, splitLoc));
            start = matcher.end();
        }
        // A separator at the very end adds no empty final token, while leading or consecutive
        // separators do add empty tokens; an empty line gives no tokens.
        if (start < str.length()) {
            tokens.add(str.substring(start));
        }
        return tokens;
    }

    public boolean hasMoreTokens() {
        if (curToken < tokens.size()) {
            return true;
        }
        return false;
    }

    public String nextToken() {
        // Returns null, not an exception, once every token has been returned.
        if (curToken >= tokens.size()) {
            return null;
        }
        String token = tokens.get(curToken);
        curToken++;
        return token;
    }

}
