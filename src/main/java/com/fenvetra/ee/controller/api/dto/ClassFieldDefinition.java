/*
 * Names a static field by its class name and field name, serialised as proto fields 2 and 3.
 * getRuleContextID turns that pair plus a salt decoded at class load into an int key. copy()
 * produces a new instance holding the same two names.
 */
package com.fenvetra.ee.controller.api.dto;

@ProtoFile
public class ClassFieldDefinition extends APersistentObject
		implements SingularitySerializable {
	public ClassFieldDefinition() {
	}

	public ClassFieldDefinition(String className, String staticFieldName) {
		this.className = className;
		this.staticFieldName = staticFieldName;
	}

	@ProtoExclude
	private static final long serialVersionUID = 1L;
	@ProtoField(2)
	private String className;
	@ProtoField(3)
	private String staticFieldName;
	/**
	 * Decoded once when the class loads and mixed into every getRuleContextID result.
	 */
	private static final String hashSalt = decode("");

	// XOR-decodes an encoded string literal
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// Keys repeat every five characters, so positions 0 and 5 both use 111.
			switch (index % 5) {
				case 0:
					key = 111;
					break;
				case 1:
					key = 40;
					break;
				case 2:
					key = 120;
					break;
				case 3:
					key = 125;
					break;
				default:
					key = 6;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	public String getClassName() {
		return this.className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getStaticFieldName() {
		return this.staticFieldName;
	}

	public void setStaticFieldName(String staticFieldName) {
		this.staticFieldName = staticFieldName;
	}

	/**
	 * Both names must be non-null, or hashCode() throws. The hashes combine with a multiplier of
	 * 31 in int arithmetic, which wraps on overflow: if the class name hashed to 1 and the field
	 * name to 2, the result is (1*31+2)*31 = 1023 plus the salt's hash.
	 */
	public int getRuleContextID() {
		int result = this.className.hashCode();
		result = result * 31 + this.staticFieldName.hashCode();
		return result * 31 + hashSalt.hashCode();
	}

	@Override
	public APersistentObject copy() {
		// Only the two names are set on the copy; no other field is carried over here.
		ClassFieldDefinition clonedOne = new ClassFieldDefinition();
		clonedOne.setClassName(this.className);
		clonedOne.setStaticFieldName(this.staticFieldName);
		return clonedOne;
	}
}
