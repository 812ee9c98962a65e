package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import org.apache.log4j.Logger;

/**
 * Class loader helpers, including lookup of classes in the bootstrap loader.
 */
public class ClassLoaders
{
    private static final BootExtension bootBridge;
	private static final String[] strings=new String[]{
		xorDecode("".toCharArray()),
		xorDecode("".toCharArray()),
		xorDecode("".toCharArray()),
		xorDecode("".toCharArray()),
		xorDecode("".toCharArray()),
	};
    static
    {

		bootBridge = JavaAgentBootExtension.getInstance();
    }

    /**
     * 
     * Loads a class through the caller's class loader, or through the
     * Java agent class loader when the caller resides in the bootstrap loader.
     * 
     * @param callerClass the class calling the method
     * @param binaryClassName the class name to search for
     * @return the Class that is found
     * 
     * @throws ClassNotFoundException when class is not found 
     */
    public static Class loadBootstrapClass(Class callerClass, String binaryClassName) throws ClassNotFoundException
    {

        ClassLoader callerLoader = callerClass.getClassLoader();

        // Use the caller's own loader when it has one
        if (callerLoader != null)
        {

            return callerLoader.loadClass(binaryClassName);
        }

        // Get the Java agent class loader
        ClassLoader agentClassLoader = ClassLoaders.bootBridge.getJavaAgentClassLoader();

        if (agentClassLoader instanceof IAgentClassLoader)
        {

            // Ask the agent loader to find the bootstrap class by reflection
            Class interceptorClass = ((IAgentClassLoader) agentClassLoader).findBootstrapClassWithReflection(binaryClassName);

            if (interceptorClass != null)
            {

                return interceptorClass;
            }

            throw new ClassNotFoundException(strings[2] + binaryClassName + strings[3]);
        }

        throw new ClassNotFoundException(strings[2] + binaryClassName + strings[4]);
    }

    public static boolean isBootstrapObject(Object o)
    {

        return isBootstrapClass(o.getClass());
    }

    public static boolean isBootstrapClass(Class<?> clazz)
    {

        return clazz.getClassLoader() == null;
    }

    public static String describeLoaderChain(ClassLoader loader, Logger logger)
    {

        StringBuilder str = new StringBuilder("\n");
        StringBuilder sep = new StringBuilder();

        ClassLoader currentLoader = loader;

        do
        {

            str.append(currentLoader.toString());
            ClassLoader parentLoader = currentLoader.getParent();

            if (parentLoader != null)
            {

                str.append(ClassLoaders.strings[1]);
                sep.append(ClassLoaders.strings[0]);
            }

            currentLoader = parentLoader;
        }
        while (currentLoader != null);

        return str.toString();
    }
	private static String xorDecode(char[] chars)
	{
		int i=0;
		int num=chars.length;
		while(num>i)
		{
			int keyIndex = i%5;
			int key = 0;
			switch(keyIndex)
			{
			case 0:
				key = 101;
				break;
			case 1:
				key = 21;
				break;
			case 2:
				key = 105;
				break;
			case 3:
				key = 118;
				break;
			default:
				key = 114;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
