/*
 * Holds a pair of strings with value equality and a text form that puts two decoded labels before
 * the quoted values and ends with ']'. equals and hashCode both treat a null component as matching
 * only null, so equal pairs hash alike and can serve as map keys.
 */
package com.fenvetra.ee.agent.util;

class NamePair
{
    /**
     * Filled once in the static block; toString puts index 0 before first and index 1 before
     * second.
     */
    private static final String[] labels = new String[2];

    static
    {
        labels[0] = decode("");
        labels[1] = decode("");
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(final String encoded)
    {
        // toCharArray returns a fresh array, so masking it in place leaves the argument unchanged;
        // intern hands back the shared canonical instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    final String first;
    final String second;

    public NamePair(final String first, final String second)
    {
        this.first = first;
        this.second = second;
    }

    public String toString()
    {
        // The flag is read before building, and when AgentFlags.flag1 is set it is written back
        // inverted, so such calls toggle shared state as a side effect.
        final boolean wasTrue = AgentFlags.flag354;

        StringBuilder builder = new StringBuilder();
        builder.append(" ");
        builder.append(labels[0]).append(first).append('\'');
        builder.append(labels[1]).append(second).append('\'');
        builder.append(']');
        String ret = builder.toString();

        if (AgentFlags.flag1)
        {
            AgentFlags.flag354 = !wasTrue;
        }

        return ret;
    }

    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        NamePair namePair = (NamePair) o;

        // A null first equals only another null first; otherwise String.equals decides.
        if (first != null ? !first.equals(namePair.first) : namePair.first != null)
        {
            return false;
        }
        if (second != null ? !second.equals(namePair.second) : namePair.second != null)
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        // Uses the usual 31-multiplier combination with null parts counted as 0, so ("a", null)
        // hashes to 31 times "a".hashCode().
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        return result;
    }
}
