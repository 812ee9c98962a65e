package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.security.ProtectionDomain;

/**
 * Bytes of a generated class, kept until the loader is first asked for it.
 */
final class GeneratedClassData
{
   private final byte[] bytes;
   private final ProtectionDomain protectionDomain;

   GeneratedClassData(byte[] bytes, ProtectionDomain protectionDomain)
   {
      this.bytes = bytes;
      this.protectionDomain = protectionDomain;
   }

   /**
    * The stored array is returned as is, not copied; a caller's changes reach every later reader.
    */
   byte[] getBytes()
   {
      return bytes;
   }

   ProtectionDomain getProtectionDomain()
   {
      return protectionDomain;
   }
}
