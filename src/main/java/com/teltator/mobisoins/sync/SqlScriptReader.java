package com.teltator.mobisoins.sync;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

/**
 * Splits an SQL script stored in the assets into separate statements.
 */
public final class SqlScriptReader {

    /**
     * Returns the statements in file order, trimmed and without their ';'. An IOException from
     * opening or closing the asset propagates. Any failure while reading or splitting is reported
     * through ACRA and yields null.
     */
    public static List<String> readStatements(String filename, AssetManager assets) throws IOException {

        InputStream sqlScript = assets.open(filename);

        try {

            String script = readSqlText(sqlScript);
            List<String> result = new ArrayList<String>();

            StringBuilder sqlStatement = new StringBuilder();
            boolean lookingForQuoteEnd = false;

            // split statements on the ";" delimiter
            char[] charArray = script.toCharArray();

            // A ';' between single quotes stays part of the text, so 'a;b' is kept whole. A
            // doubled quote flips the flag twice and leaves the state unchanged.
            for(int i = 0; i < script.length(); i++) {

                // check for quotes
                if(charArray[i] == '\'') {
                    // flip the quote state flag
                    //  --> if we previously had a ; in quotes (and therefore ignored it) we will append it anyway
                    lookingForQuoteEnd = !lookingForQuoteEnd;
                }

                if(charArray[i] == ';' && !lookingForQuoteEnd) {
                    // new SQL statement
                    if (sqlStatement.length() > 0) {
                        result.add(sqlStatement.toString().trim());
                        sqlStatement = new StringBuilder();
                    }
                } else {
                    // just another character
                    sqlStatement.append(charArray[i]);
                }
            }

            // add the last one
            if(sqlStatement.length() > 0) {
                result.add(sqlStatement.toString().trim());
            }

            return result;

        } catch (Exception ex) {
            // report the exception
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            sqlScript.close();
        }
        return null;
    }

    /**
     * Drops comment lines, brace blocks and blank lines, then joins the remaining trimmed lines
     * with a space between them. For example, "CREATE TABLE t" followed by "(id INT)" becomes
     * "CREATE TABLE t (id INT)".
     */
    private static String readSqlText(InputStream assetInputStream) throws IOException {

        StringBuilder result = new StringBuilder();

        InputStreamReader inputStreamReader = new InputStreamReader(assetInputStream);

        try {

            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            try {

                String line;

                String lookingFor = null;

                while ((line = bufferedReader.readLine()) != null) {

                    // trimmed line for our comparisons
                    String trimmedLine = line.trim();

                    // Inside a block opened on an earlier line. The line that closes it is skipped
                    // too.
                    if (lookingFor != null) {

                        // inside a multi-line block: ignore lines up to its end
                        if (lookingFor.equals("/*")) {

                            if (trimmedLine.endsWith("*/")) {
                                lookingFor = null;
                            }

                        } else if (lookingFor.equals("{")) {

                            if (trimmedLine.endsWith("}")) {
                                lookingFor = null;
                            }
                        }
                        continue; // ignore line
                    }

                    if (trimmedLine.startsWith("/*")) {
                        if (!trimmedLine.endsWith("*/")) lookingFor = "/*"; // multi-line
                        continue; // ignore line
                    } else if (trimmedLine.startsWith("{")) {
                        if (!trimmedLine.endsWith("}")) lookingFor = "{"; // multi-line
                        continue; // ignore line
                    } else if (trimmedLine.startsWith("--")) {
                        continue; // ignore line
                    }

                    if (trimmedLine.equals("")) { // empty line
                        continue; // ignore line
                    }

                    // append the rest to the result in one line
                    if (result.length() > 0) result.append(' ');
                    result.append(trimmedLine);
                }
            } finally {
                // The buffered reader is closed first, then the underlying reader in the outer
                // finally.
                bufferedReader.close();
            }

        } finally {
            inputStreamReader.close();
        }

        return result.toString();
    }
}
