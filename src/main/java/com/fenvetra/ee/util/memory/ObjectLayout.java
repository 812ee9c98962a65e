package com.fenvetra.ee.util.memory;

import java.lang.management.ManagementFactory;

/**
 * Sizes of object headers, references and primitive fields in this JVM: 64-bit with or without compressed
 * references, or 32-bit.
 */
class ObjectLayout {
	private final int referenceSize;
	private final int headerSize;

	ObjectLayout() {
		// A missing property counts as 64-bit; only an explicit "32" selects the 32-bit layout.
		final boolean is64 = !"32".equals(System.getProperty("sun.arch.data.model"));
		final boolean compressed = is64 && compressedOops();
		// 64-bit compressed gives reference 4 and header 12, uncompressed 8 and 16, 32-bit 4 and
		// 8.
		this.referenceSize = is64 && !compressed ? 8 : 4;
		this.headerSize = is64 ? (compressed ? 12 : 16) : 8;
	}

	private static boolean compressedOops() {
		// Any failure, such as a JVM without this bean or option, falls back to compressed
		// references.
		try {
			final com.sun.management.HotSpotDiagnosticMXBean bean = ManagementFactory
					.getPlatformMXBean(com.sun.management.HotSpotDiagnosticMXBean.class);
			return Boolean.parseBoolean(bean.getVMOption("UseCompressedOops").getValue());
		} catch (Throwable t) {
			return true; // the default for heaps below 32 GB
		}
	}

	/** Bytes of a field of the given type (a reference for non-primitive types). */
	long fieldSize(final Class<?> type) {
		if (type == long.class || type == double.class) {
			return 8;
		}
		if (type == int.class || type == float.class) {
			return 4;
		}
		if (type == short.class || type == char.class) {
			return 2;
		}
		if (type == byte.class || type == boolean.class) {
			return 1;
		}
		return referenceSize;
	}

	long arrayElementSize(final Class<?> componentType) {
		return fieldSize(componentType);
	}

	long referenceSize() {
		return referenceSize;
	}

	long headerSize() {
		return headerSize;
	}
}
