package com.wellerix.jdbc.utils;

/**
 * Helpers for the text of queries.
 */
public class ParseQueryUtils {

  /**
   * Returns the query unchanged when the server supports comment hints; else drops its -- and
   * slash-star comments that stand outside quoted strings and identifiers.
   */
  public static String parseCommentsOnSingleQuery(String in_query, boolean in_supportsHints) {
    if (in_supportsHints) {
      return in_query;
    }
    StringBuilder out = new StringBuilder(in_query.length());
    char quote = 0;
    for (int i = 0; i < in_query.length(); ++i) {
      char c = in_query.charAt(i);
      if (0 != quote) {
        // A backslash inside quotes escapes the next character, so an escaped quote does not end
        // the string; both characters are kept.
        if ('\\' == c && i + 1 < in_query.length()) {
          out.append(c);
          c = in_query.charAt(++i);
        } else if (c == quote) {
          quote = 0;
        }
      } else if ('\'' == c || '"' == c || '`' == c) {
        quote = c;
      } else if (in_query.startsWith("--", i)) {
        int end = in_query.indexOf('\n', i);
        // Stops just before the newline, so the loop's ++i lands on it and the newline is kept;
        // with no newline the rest of the query is dropped.
        i = (-1 == end) ? in_query.length() : end - 1;
        continue;
      } else if (in_query.startsWith("/*", i)) {
        int end = in_query.indexOf("*/", i + 2);
        i = (-1 == end) ? in_query.length() : end + 1;
        continue;
      }
      out.append(c);
    }
    return out.toString();
  }
}
