/*
 * String-keyed map of objects that keeps entries in insertion order.
 */
package com.teltator.mobisoins.libs;

import java.util.LinkedHashMap;

public final class ParameterMap extends LinkedHashMap<String, Object> {}
