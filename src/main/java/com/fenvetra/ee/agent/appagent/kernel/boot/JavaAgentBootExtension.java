/*
 * Implements the boot extension as a lazily created, replaceable singleton that holds the agent
 * core and the kernel and answers queries by delegating to them. defineAsDTDProvider must run
 * before getDTDInputStream, because it stores the directory and the logger that getDTDInputStream
 * uses to open a file. Methods that delegate to javaAgent need setJavaAgent to have been called
 * first, or they throw NullPointerException. Most state checks that go through the kernel instead
 * return null or false when no kernel is set.
 */
package com.fenvetra.ee.agent.appagent.kernel.boot;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentCore;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.logging.Logger2;
import com.fenvetra.util.org.apache.log4j.xml.IDTDProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class JavaAgentBootExtension
        implements BootExtension, IDTDProvider, DoNotObfuscate
{

   private Logger2 logger;

   private static volatile BootExtension instance = null;

   private volatile AgentCore javaAgent;

   private volatile AgentKernel bootServiceProvider;

   private volatile File loggingDirectory;


   public static BootExtension getInstance()
   {
      // This is an unsynchronized fast path. The volatile field publishes a fully constructed
      // object, and getInstanceSync checks again under the lock, so threads racing on the first
      // call create a single instance.
      if (instance == null)
      {
         getInstanceSync();
      }
      return instance;
   }

   private static synchronized BootExtension getInstanceSync()
   {
      if (instance == null)
      {
         instance = new JavaAgentBootExtension();
      }
      return instance;
   }

   /**
    * This method locks on the same class as getInstanceSync, so a replacement cannot interleave
    * with lazy creation. Passing null makes the next getInstance build a fresh default instance.
    */
   public static synchronized void setInstance(BootExtension ext)
   {
      instance = ext;
   }

   public AgentCore getJavaAgent()
   {
      return javaAgent;
   }

   public void setJavaAgent(AgentCore javaAgent)
   {
      this.javaAgent = javaAgent;
   }

   public void defineAsDTDProvider(File parentDirectory, Logger2 log)
   {
      int counter = AgentFlags.counter;
      loggingDirectory = parentDirectory;
      logger = log;
      // The key comes from the first lookup string. The emptiness check matters because
      // System.setProperty rejects an empty key with IllegalArgumentException.
      if (lookupStrings[0].length() != 0) System.setProperty(lookupStrings[0], getClass().getName());
      // updates the shared AgentFlags state
      if (AgentFlags.flag)
      {
         counter++;
         AgentFlags.counter = counter;
      }
   }

   public InputStream getDTDInputStream()
   {
      int counter = AgentFlags.counter;
      // The name is resolved against the directory stored by defineAsDTDProvider. If that
      // directory is still null, File treats the name as relative to the working directory.
      File dtdFile = new File(loggingDirectory, lookupStrings[2]);
      try
      {
         return new FileInputStream(dtdFile);
      } catch (Exception e)
      {
         // This needs the logger set by defineAsDTDProvider. Any failure to open the file is
         // logged here, and the method then returns null, so callers must cope with having no
         // stream.
         logger.error(String.format(lookupStrings[1], dtdFile, e), e);
         // updates the shared AgentFlags state
         if (counter != 0)
         {
            AgentFlags.flag = !AgentFlags.flag;
         }
      }
      return null;
   }

   public TransactionContext getTransactionMonitor()
   {
      if(bootServiceProvider != null){
         return bootServiceProvider.getTransactionContext();
      }
      return null;
   }

   public String getInstallDir()
   {
      // This returns the same kernel value as getJavaAgentInstallDir.
      return javaAgent.getKernel().getInstallDir();
   }

   public String getJavaAgentInstallDir()
   {
      return javaAgent.getKernel().getInstallDir();
   }


   public AgentKernel getBootServiceProvider()
   {
      return bootServiceProvider;
   }

   public void setBootServiceProvider(AgentKernel bootServiceProvider)
   {
      this.bootServiceProvider = bootServiceProvider;
   }

   public AgentService getServiceForName(String serviceName)
   {
      // Unlike getTransactionMonitor, this throws NullPointerException when no kernel has been
      // set.
      return bootServiceProvider.getService(serviceName);
   }

   public boolean isJava18()
   {
      return javaAgent.isEnabled();
   }

   public String getDefaultLogDirectory()
   {
      return javaAgent.getKernel().getLogsDir();
   }

   public boolean isDeadlockProneJVM()
   {
      // This returns the agent core's isStarted result.
      return javaAgent.isStarted();
   }

   public ClassLoader getJavaAgentClassLoader()
   {
      // Returns the loader of the agent core's concrete class.
      return javaAgent.getClass().getClassLoader();
   }

   public static boolean isInitialized()
   {
      boolean isInitialized = false;
      // Returns false if the instance has not been created yet, has been replaced by another
      // BootExtension implementation, or has no agent core set.
      if( instance instanceof JavaAgentBootExtension )
      {
         JavaAgentBootExtension ext = (JavaAgentBootExtension) instance;
         isInitialized = ext.javaAgent!=null ? ext.javaAgent.isInitialized() : false;
      }
      return isInitialized;
   }

   public boolean isInPreMain()
   {
      // Returns false until setBootServiceProvider supplies a kernel.
      if(bootServiceProvider != null){
         return bootServiceProvider.isRunning();
      }
      return false;
   }

   public boolean isRunningAtJVMInit(){
      if(bootServiceProvider != null){
         return bootServiceProvider.isInitialized();
      }
      return false;
   }

   /**
    * Index 0 is the system property key, index 1 is the format for the file-open error, and index
    * 2 is the DTD file name.
    */
   private static final String[] lookupStrings = new String[]
           {
                   decode(""),
                   decode(""),
                   decode(""),
           };

   // Strings are stored XOR-masked with a repeating five-value key
   private static String decode(String masked)
   {
      char[] chars = masked.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         int key;
         switch (i % 5)
         {
            case 0:
               key = 51;
               break;
            case 1:
               key = 63;
               break;
            case 2:
               key = 80;
               break;
            case 3:
               key = 12;
               break;
            default:
               key = 46;
               break;
         }
         // The key depends on position modulo 5; for example, index 7 gives 7 % 5 = 2 and key 80.
         // Because XOR undoes itself, applying decode twice returns the input. The result is
         // interned, so equal results share one String instance.
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

}
