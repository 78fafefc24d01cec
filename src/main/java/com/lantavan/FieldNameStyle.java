/*
 * Maps a reflected field's name to a serialized name in one of five styles, using two helpers.
 * separateWords puts a separator before each uppercase letter except at the start, and capitalize
 * uppercases the first letter. For example, "fooBar" becomes "fooBar", "FooBar", "Foo Bar",
 * "foo_bar" and "foo-bar".
 */
package com.lantavan;

import java.lang.reflect.Field;
import java.util.Locale;

public enum FieldNameStyle implements FieldNameTranslator {

    IDENTITY {
        @Override
        public final String translate(Field field) {
            return field.getName();
        }
    },

    UPPER_CAMEL_CASE {
        @Override
        public final String translate(Field field) {
            return capitalize(field.getName());
        }
    },

    UPPER_CAMEL_CASE_WITH_SPACES {
        @Override
        public final String translate(Field field) {
            return capitalize(separateWords(field.getName(), " "));
        }
    },

    LOWER_CASE_WITH_UNDERSCORES {
        @Override
        public final String translate(Field field) {
            // Lowercasing uses an English locale, so the result does not depend on the default
            // locale.
            return separateWords(field.getName(), "_").toLowerCase(Locale.ENGLISH);
        }
    },

    LOWER_CASE_WITH_DASHES {
        @Override
        public final String translate(Field field) {
            return separateWords(field.getName(), "-").toLowerCase(Locale.ENGLISH);
        }
    };


    /**
     * Inserts the separator before every uppercase character that is not the first one.
     * For example, "fooBar" with " " would become "foo Bar".
     */
    static String separateWords(String fieldName, String separator) {
        StringBuilder translation = new StringBuilder();
        for (int i = 0, length = fieldName.length(); i < length; i++) {
            char character = fieldName.charAt(i);
            // A leading uppercase letter gets no separator, but each following one does. For
            // example, "URLName" with " " gives "U R L Name".
            if (Character.isUpperCase(character) && translation.length() != 0) {
                translation.append(separator);
            }
            translation.append(character);
        }
        return translation.toString();
    }

    /**
     * Uppercases the first letter of a string, keeping any leading non-letter characters.
     */
    static String capitalize(String s) {
        StringBuilder translation = new StringBuilder();
        int i = 0;
        // An empty name throws StringIndexOutOfBoundsException at this point.
        char character = s.charAt(i);
        // Copies leading non-letters and stops at the first letter. For example, "_foo" copies "_"
        // and stops with character 'f'.
        for (int length = s.length(); i < length - 1; i++, character = s.charAt(i)) {
            if (Character.isLetter(character)) {
                break;
            } else {
                translation.append(character);
            }
        }

        // A name whose first letter is already uppercase is returned unchanged.
        if (!Character.isUpperCase(character)) {
            char upper = Character.toUpperCase(character);
            i++;
            // The length check covers a letter in last position. For example, "a" gives "A" and
            // "_foo" gives "_Foo".
            return translation.append(i < s.length() ? upper + s.substring(i) : String.valueOf(upper)).toString();
        }
        return s;
    }
}
