/*
 * A one-shot scheduled task that rebuilds the diagnostics instrumentation from the config file. It
 * drops the rule processor's pending rules, rereads the file, then applies and commits the result.
 * On any exception it logs and calls stop on the loader, which clears the rules again and cancels
 * the polling task.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.util.javaspecific.ScheduledTask;

class ConfigReloadTask
    implements ScheduledTask
    {
        final DiagnosticsConfigLoader loader;
        private static final String ERROR_MESSAGE;

        static
        {
            // Builds the log message by XORing each character with a key that repeats every five
            // positions; for example, index 6 uses 6 % 5 = 1, so key 93.
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 103;
                        break;
                    case 1:
                        key = 93;
                        break;
                    case 2:
                        key = 14;
                        break;
                    case 3:
                        key = 63;
                        break;
                    default:
                        key = 86;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            ERROR_MESSAGE = new String(chars).intern();
        }

        ConfigReloadTask(DiagnosticsConfigLoader loader)
        {
            super();
            this.loader = loader;
        }

        public void run()
        {
            try {
                // Pending rules are emptied before loadConfig registers the rules from the file
                // again.
                DiagnosticsConfigLoader.getRuleProcessor(loader).getPendingRules().clear();

                loader.loadConfig();
                DiagnosticsConfigLoader.getRuleProcessor(loader).applyChanges();
                DiagnosticsConfigLoader.getRuleProcessor(loader).commit();
            } catch (Exception e) {
                DiagnosticsConfigLoader.logger.error(ERROR_MESSAGE, e);
                loader.stop();
            }
        }
    }
