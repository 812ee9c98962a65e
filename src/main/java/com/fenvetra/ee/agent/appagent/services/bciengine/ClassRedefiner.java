/*
 * Redefines already loaded classes by running the stored transformer over each target's saved
 * bytes and passing the changed results to Instrumentation.redefineClasses in one batch. Targets
 * whose loader is gone, interfaces, unchanged results and transformer format errors are dropped or
 * only logged. Only targets with no matching loaded class come back as failed. When memory for
 * retransformation is short, every target is returned instead.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.apache.log4j.Logger;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A ClassRetransformer used with java agents Instrumentation.redefineClasses().
 */
class ClassRedefiner extends ClassRetransformer {

	private static final Logger logger = Logger.getLogger(decode(prepare("")));
	private static final String logPrefix = decode(prepare(""));
	
	ClassRedefiner(Instrumentation __instrumentation, ClassFileTransformer p_transformer) {
		super(__instrumentation, p_transformer);
	}

	@Override
    public Collection<TransformableClass> filterTargets(Collection<TransformableClass> __targets) {
		Collection<TransformableClass> failed = new ArrayList<TransformableClass>();
		List<ClassDefinition> rewrittenClasses = new ArrayList<ClassDefinition>();
		Map<TransformableClass, Class> classMap = null;

		for (TransformableClass target : __targets) {
			try {
				// throws when the target's class loader has been garbage collected
				target.getLoader();

				// The class map is built once, on the first target whose loader is still alive,
				// and reused for the rest of the loop. A target whose loader was collected jumps
				// to the outer catch and is neither redefined nor counted as failed.
				if (classMap == null) {
					classMap = loadClassMap();
				}

				Class existingClass = lookupClass(target, classMap);
				if (existingClass == null) {
					// The class is not loaded, so it cannot be
					// retransformed, and will be skipped here.
					failed.add(target);
					continue;
				}
				if (existingClass.isInterface()) {
					// interfaces are not redefined
					continue;
				}
				try {
					byte[] originalBytes = target.getBytes();
					byte[] rewrittenClassBytes = transformer.transform(existingClass.getClassLoader(), target.getName().replace('.','/'),
							existingClass, existingClass.getProtectionDomain(),
							originalBytes);
					// Only real changes are queued. A null result, the same array, or an array
					// with equal content all mean the transformer left the class as it was, so
					// there is nothing to redefine.
					if (rewrittenClassBytes != null &&
							rewrittenClassBytes != originalBytes && !Arrays.equals(rewrittenClassBytes,originalBytes)) {
						rewrittenClasses.add(new ClassDefinition(existingClass, rewrittenClassBytes));
					}
				} catch (IllegalClassFormatException e) {
					logger.error(logPrefix + target.getName(), e);
				}
			} catch (TransformationException e) {
				// ignore: the class loader of the target is gone
			}
		}
		if (rewrittenClasses.size() > 0) {
			// Without enough PermGen for retransformation nothing is
			// redefined and all targets are reported back.
			if (memoryUsageProvider != null && 
					!memoryUsageProvider.isPermGenAvailableForRetransform()) {
				// Returning __targets rather than failed makes the caller see every target as not
				// done, including interfaces and unchanged classes.
				return __targets;
			}
			ClassDefinition[] rwc = new ClassDefinition[rewrittenClasses.size()];
			rwc = rewrittenClasses.toArray(rwc);
			try {
				// All definitions go into a single call. If it throws, the error is only printed,
				// and failed still lists only the targets with no loaded class.
				instrumentation.redefineClasses(rwc);
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		}
		return failed;
	}

    @Override
    public boolean isSupported() {
        return true;
    }

    // Decodes the masked string constants of this class.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6e;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
