/*
 * Holds one named redirect-page entry made of a name, a StringMatch and a disable flag. The fields
 * are tagged with ProtoField numbers 2 to 4, next to the usual Java serialization id. toString
 * joins them with separator text that it reads by index from a static string table, which is
 * filled once when the class loads.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

@ProtoFile(name = "ErrorMonitor.proto")
public class ErrorRedirectPage extends APersistentObject implements SingularitySerializable
{
    @ProtoExclude
    private static final long serialVersionUID = 1L;

    @ProtoField(2)
    private String name;

    @ProtoField(3)
    private StringMatch match;

    /**
     * Defaults to false, so a page built by either constructor has disable false until
     * setDisable(true) is called.
     */
    @ProtoField(4)
    private boolean disable;

    /**
     * Only toString reads this table. The entries are filled in order 0 to 3, but toString uses
     * them in order 2, 3, 0, 1, so moving an entry changes the printed layout.
     */
    private static final String[] strings;
    // Decodes the XOR-encoded string table
    static {
        String[] str = new String[4];
        char[] ch;
        char[] ch2;
        char[] ch3;
        int i;
        char[] ch4;
        int i2;
        int index;
        ch = "".toCharArray();
        i = ch.length;
        ch2 = ch;
        for (index = 0; index < i; index = index + 1) {
            ch2[index] = (char) (ch2[index] ^ (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 63 : 89 : 56 : 65 : 86));
        }
        str[0] = new String(ch2).intern();
        ch3 = "".toCharArray();
        i2 = ch3.length;
        ch4 = ch3;
        for (index = 0; index < i2; index++) {
            ch4[index] = (char) (ch4[index] ^ (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 63 : 89 : 56 : 65 : 86));
        }
        str[1] = new String(ch4).intern();
        ch = "".toCharArray();
        i = ch.length;
        ch2 = ch;
        for (index = 0; index < i; index++) {
            ch2[index] = (char) (ch2[index] ^ (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 63 : 89 : 56 : 65 : 86));
        }
        str[2] = new String(ch2).intern();
        ch3 = "".toCharArray();
        i2 = ch3.length;
        ch4 = ch3;
        for (index = 0; index < i2; index++) {
            ch4[index] = (char) (ch4[index] ^ (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 63 : 89 : 56 : 65 : 86));
        }
        str[3] = new String(ch4).intern();
        strings = str;
    }

    /**
     * Leaves name and match null and disable false; the setters fill them in later.
     */
    public ErrorRedirectPage()
    {
    }

    /**
     * Stores both references without any checks, so a null name or match is kept as it is, and
     * disable stays false.
     */
    public ErrorRedirectPage(String name, StringMatch match)
    {
        this.name = name;
        this.match = match;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public StringMatch getMatch()
    {
        return match;
    }

    public void setMatch(StringMatch match)
    {
        this.match = match;
    }

    public boolean isDisable()
    {
        return disable;
    }

    public void setDisable(boolean disable)
    {
        this.disable = disable;
    }

    @Override
    public String toString()
    {
        // Builds the text in a fixed order: entry 2, then entry 3 with the name and a closing
        // quote, entry 0 with match, entry 1 with disable, and a closing brace. StringBuilder
        // writes a null name or match as the word null.
        final StringBuilder sb = new StringBuilder();
        sb.append(strings[2]);

        sb.append(strings[3]).append(name).append('\'');
        sb.append(strings[0]).append(match);
        sb.append(strings[1]).append(disable);
        sb.append('}');
        return sb.toString();
    }


}
