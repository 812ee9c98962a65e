package com.fenvetra.ee.util.memory;

import java.lang.reflect.Field;

/**
 * Holds three fields.
 */
class FieldTriple {

	/**
	 * The first field.
	 */
	Field firstField;

	/**
	 * The second field.
	 */
	Field secondField;

	/**
	 * The third field.
	 */
	Field thirdField;
}
