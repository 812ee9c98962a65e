package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.io.File;

/**
	A class resource file loader to find and read the class bytes from a class path entry.
*/
abstract class ResourceLoader {
	public abstract byte[] loadBytes(String __qualifiedName, File __source);
}
