package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.AsmType;
import com.fenvetra.ee.agent.appagent.services.bciengine.AsmTypeFactory;
import com.fenvetra.ee.util.string.StringConfigParser;

/**
 * A class name together with a method signature truncated after the parameter
 * list, usable as a {@link java.util.Map} or {@link java.util.Set} key.
 */
public class MethodSignature
{

    private String className = null;
    private String signature = null;

    private static final String[] TEXT = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int[] key = {101, 43, 12, 18, 30};
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a new MethodSignature object by parsing the className, return type and parameter types 
     * @param className
     * @param returnClassName
     * @param parameterClassNames
     */
    public MethodSignature(String className, String returnClassName, String[] parameterClassNames) 
    {
    	if (className == null || returnClassName == null || parameterClassNames == null)
    	{
    		throw new IllegalArgumentException(String.format(TEXT[0], className, returnClassName, StringConfigParser.join2(parameterClassNames)));
    	}
    	this.className = className;
    	
    	AsmType returnType = returnClassName.length() == 0 ? AsmTypeFactory.getInstance().voidType : AsmTypeFactory.getInstance().getTypeOfName(returnClassName);
    	AsmType[] parameterTypes = new AsmType[parameterClassNames.length];
    	for (int i = 0; i < parameterClassNames.length; i++)
    	{
    		parameterTypes[i] = AsmTypeFactory.getInstance().getTypeOfName(parameterClassNames[i]);
    	}
    	String rawSignature = AsmTypeFactory.getInstance().getMethodDescriptor(returnType, parameterTypes);    	
    	this.signature = truncateToParams(rawSignature);
    }

    /**
     * Creates a new MethodSignature from the passed in className and method
     * signature.
     *
     * @param className the className of the class containing a method with the
     *                  supplied signature
     * @param signature the signature; everything after the closing parenthesis
     *                  is dropped
     */
    public MethodSignature(String className, String signature)
    {
        if (className == null || signature == null)
        {
            throw new IllegalArgumentException(TEXT[1]);
        }
        this.className = className;
        this.signature = truncateToParams(signature);
    }

    /**
     * Checks the input desc to remove everything after the right paren.
     */
    private String truncateToParams(String desc)
    {
        return desc.substring(0, desc.indexOf(')') + 1);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof MethodSignature))
        {
            return false;
        }

        MethodSignature sig = (MethodSignature) obj;
        return sig.className.equals(className) &&
                sig.signature.equals(signature);
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        result = 37 * result + className.hashCode();
        result = 37 * result + signature.hashCode();
        return result;
    }

    @Override
    public String toString()
    {

        return TEXT[3] + className + TEXT[2] + signature;
    }
}
