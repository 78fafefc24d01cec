/*
 * Static string helpers for emptiness and blank checks, locale-aware capitalisation, taking a
 * field from pipe-separated text, joining lists, keeping only digits, and quoting an internal
 * message for a reply. The single-string helpers and formatQuotedMessage return null or true for
 * null input, while both join overloads need a non-null list.
 */
package com.teltator.mobisoins.utils;

import android.text.TextUtils;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.entities.MessageInterne;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

public final class StringUtils {

    public static boolean isEmpty(String str) {
        return (str == null || TextUtils.isEmpty(str));
    }

    public static boolean isBlank(String str) {
        if (isEmpty(str)) {
            return true;
        }

        // Uses Character.isWhitespace, so "  \t" counts as blank but a non-breaking space does
        // not.
        for (int strLen = str.length(), i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    public static String capitalize(String str) {
        if (isEmpty(str)) {
            return str;
        }

        // "hELLO" becomes "Hello" and "a" becomes "A", using AppConfig.locale for both case
        // changes.
        return (str.length() < 2) ? str.toUpperCase(AppConfig.locale) : str.substring(0, 1).toUpperCase(AppConfig.locale) + str.substring(1).toLowerCase(AppConfig.locale);
    }

    public static String secondPipeField(String data) {
        String result = null;

        if (!isEmpty(data)) {
            // The pipe is escaped because split takes a regex; "a| b |c" gives "b", "|b" gives
            // "b", and "a|" gives null since split drops trailing empty strings.
            String[] arrayOfData = data.split("\\|");
            result = (arrayOfData.length > 1) ? arrayOfData[1].trim() : null;
        }

        return result;
    }

    /**
     * An empty list gives "" and null elements are appended as the text "null".
     */
    public static String join(List<String> charset, String separator) {
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (String str : charset) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            sb.append(str);
        }

        return sb.toString();
    }

    public static String join(List<String> charset, char separator) {
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (String str : charset) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            sb.append(str);
        }

        return sb.toString();
    }

    public static String digitsOnly(String data) {
        String cleanedData = null;
        if (!isEmpty(data)) {
            // Removes every non-digit character, so "a1-2 3" gives "123"; empty input gives null
            // rather than "".
            cleanedData = data.replaceAll("[^\\d]", "");
        }

        return cleanedData;
    }

    public static String formatQuotedMessage(MessageInterne message) {
        if (message == null) {
            return null;
        }

        // The header starts with two CRLF pairs to leave a blank gap above the quote, then the
        // send time formatted by DateUtils and the sender.
        String header = String.format("\r\n\r\nLe %s, %s a écrit :", DateUtils.formatDateTimeSeconds(message.getDateEmission()), message.getExpediteur());
        String quoted = header;

        try {
            BufferedReader reader = new BufferedReader(new StringReader(message.getMessage()));
            String nextLine;
            // readLine splits on \n, \r or \r\n, and each line is re-emitted after a CRLF with a
            // "> " prefix.
            while ((nextLine = reader.readLine()) != null) {
                quoted += "\r\n> " + nextLine;
            }
        } catch (IOException e) {
            // A read failure drops the whole quote and returns null.
            return null;
        }

        return quoted;
    }
}
