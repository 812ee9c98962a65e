/*
 * Asks this class's own class loader, through a reflective call whose method name comes from a
 * static string table, whether a named class is loaded or which loader owns it. Both public
 * methods follow the same path. They take the loader, invoke a method by name with a single String
 * argument, and on a ReflectionException log a message formatted from the table and return a
 * default value. The table and the logger name are built once, at class initialisation, by passing
 * each literal through toCharArray and then decodeString.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public abstract class ClassLoaderHelper {

   /**
    * Entry 0 is the format for both error messages, with the exception and the class name as its
    * arguments; entry 1 is the method name used by findClassLoader and entry 2 the one used by
    * isClassLoaded.
    */
   private static final String[] lookupStrings = {
        decodeString(toCharArray("")),

           decodeString(toCharArray("")),
           decodeString(toCharArray("") ) };

   private static Logger logger =
           Logger.getLogger(decodeString(toCharArray("") ));


   public static boolean isClassLoaded(final String classname)
   {
       final ClassLoader myClassLoader = ClassLoaderHelper.class.getClassLoader();
       boolean foundClass = false;
       try
       {
           // The result is cast to Boolean and unboxed, so the invoked method has to return a
           // non-null Boolean.
           foundClass = (Boolean)ReflectionUtil.invokeMethodChecked(myClassLoader, lookupStrings[2], new Class<?>[] { String.class }, new Object[] { classname });
       } catch (ReflectionException e) {
           final String errMsg = String.format(lookupStrings[0], e, classname);
           logger.error(errMsg, e);
       }
       // Stays false when the reflective call failed.
       return foundClass;
   }

   public static ClassLoader findClassLoader(final String classname)
   {
       final ClassLoader myClassLoader = ClassLoaderHelper.class.getClassLoader();
       ClassLoader loader = null;
       try
       {
           loader = (ClassLoader) ReflectionUtil.invokeMethodChecked(myClassLoader, lookupStrings[1], new Class<?>[] { String.class }, new Object[] { classname });
       } catch (ReflectionException e) {
           final String errMsg = String.format(lookupStrings[0], e, classname);
           logger.error(errMsg, e);
       }
       // Null when the reflective call failed or when the invoked method itself returned null.
       return loader;
   }

    private static char[] toCharArray(final String x)
    {
        final char[] carr = x.toCharArray();
        // Only single-character input is changed here; input of any other length passes through
        // unchanged to decodeString.
        if(carr.length != 1) return carr;
        carr[0] = (char)(carr[0] ^ 127);
        return carr;
    }

    private static String decodeString(final char[] carr)
    {
        final int l = carr.length;
        for(int i = 0; i<l; i++)
        {
            int mask;
            // Each character is XORed with a mask chosen by its index modulo 5, so the masks
            // repeat every five characters; for example, index 7 gives 7 % 5 = 2 and uses mask 71.
            switch((i%5))
            {
                case 0: mask = 25; break;
                case 1: mask = 123; break;
                case 2: mask = 71; break;
                case 3: mask = 6; break;
                default: mask = 127; break;
            }
            carr[i] = (char)(carr[i] ^ mask);
        }
        // Interning makes equal results share one pooled String instance.
        return new String(carr).intern();
    }
}
