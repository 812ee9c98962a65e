/*
 * Holds a method selection used for transaction splitting: class and method names, a return-type
 * flag, an argument count and index, and a chain of getter names, each carried under proto field
 * numbers 2 to 7. The accessors only store and return values. Nothing checks that the index is
 * below the length or that the names are non-null. toString reports only the class and method
 * names.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

@ProtoFile(value="TransactionMonitor.proto")
public class MethodTransactionSplitConfig implements SingularitySerializable
{
    /** For serialization.*/
    @ProtoExclude
    private static final long serialVersionUID = 1L;


    @ProtoField(2)
    private String className;
    @ProtoField(3)
    private String methodName;
    @ProtoField(4)
    private boolean returnType;
    @ProtoField(5)
    private int argumentLength;
    @ProtoField(6)
    private int argumentIndex;
    @ProtoField(7)
    private String[] recursiveGetter;
   
    public String getClassName()
    {
        return className;
    }
    public void setClassName(String className)
    {
        this.className = className;
    }
    public String getMethodName()
    {
        return methodName;
    }
    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }
    public boolean isReturnType()
    {
        return returnType;
    }
    public void setReturnType(boolean returnType)
    {
        this.returnType = returnType;
    }
    public int getArgumentLength()
    {
        return argumentLength;
    }
    public void setArgumentLength(int argumentLength)
    {
        this.argumentLength = argumentLength;
    }
    public int getArgumentIndex()
    {
        return argumentIndex;
    }
    public void setArgumentIndex(int argumentIndex)
    {
        this.argumentIndex = argumentIndex;
    }
    /**
     * The array itself is handed out and stored, not copied, so a caller's later changes to its
     * elements show up in this object.
     */
    public String[] getRecursiveGetter()
    {
        return recursiveGetter;
    }
    public void setRecursiveGetter(String[] recursiveGetter)
    {
        this.recursiveGetter = recursiveGetter;
    }

    private static final String[] toStringParts = new String[] {
        decode(""),
        decode("")
    };

    /** Decodes an XOR-obfuscated string literal. */
    private static String decode(String encoded)
    {
        // Each character is XORed with a key chosen by index % 5, so index 5 wraps back to case 0
        // and key 29. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Joins the two prepared parts with the class and method names. A null name appears as the
     * text "null" through string concatenation, and all other fields are left out.
     */
    @Override
    public String toString()
    {
        return    toStringParts[0] + className + 
                  toStringParts[1] + methodName + "";

    }
}
