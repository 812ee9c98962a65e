// Stand-in for the maker's addition to its repackaged log4j (not to be had): the hook through which
// log4j's XML configurator asks the agent for the DTD of its log configuration.
package com.fenvetra.util.org.apache.log4j.xml;

import java.io.InputStream;

public interface IDTDProvider
{
   InputStream getDTDInputStream();
}
