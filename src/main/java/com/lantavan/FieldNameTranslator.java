package com.lantavan;

import java.lang.reflect.Field;

/**
 * Turns a Java field into the name it is written under; FieldNameStyle gives the usual styles.
 */
public interface FieldNameTranslator {

    String translate(Field field);
}
