/*
 * Checked exception whose fixed message is built once in the static block and shared by every
 * instance; the package-private no-argument constructor is the only way to create one.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class TransformationException
        extends Exception
{
    private static final String message;

    static
    {
        char[] chars = "".toCharArray();
        // Each character is XORed with a key picked by its index mod 5, and the result is
        // interned.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        message = new String(chars).intern();
    }

    TransformationException()
    {
        super(message);
    }
}
