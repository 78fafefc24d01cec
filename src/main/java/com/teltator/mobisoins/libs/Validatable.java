/*
 * Base type whose isValid reports true unless a subclass overrides it.
 */
package com.teltator.mobisoins.libs;

public abstract class Validatable {
	public boolean isValid() { return true; }
}
