package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionClassScanner;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import com.fenvetra.ee.util.spi.Scheduler;
import org.apache.log4j.Logger;

/**
 * Task that scans, verifies, and instruments classes that are loaded in batches
 */
class ClassBatchTask implements ScheduledTask {

    /**
     * Scheduler
     */
    private Scheduler scheduler;

    /**
     * The processor
     */
    private final InstrumentationService processor;

    /**
     * The array of classes to process
     */
    private final Class<?>[] classes;

    /**
     * The current location in the classes array
     */
    private int index;

    /**
     * The number of classes to process in each call
     */
    private final int batchSize;

    /**
     * Class filter
     */
    private final TransactionClassScanner filter;

    /**
     * Handle to the batch task as it was scheduled in the scheduler
     */
    private volatile ScheduledHandle handle;

    /**
     * Creates a new <code>ClassBatchTask</code>
     *
     * @param classes    The array of classes to process
     * @param timer      Timer with which to schedule the task
     * @param filter     The filter consulted for each class before it is processed
     * @param processor  The processor to use to process instrumentable classes
     * @param batchSize  The number of classes to process on each invocation
     */
    ClassBatchTask(Class<?>[] classes, Scheduler timer, TransactionClassScanner filter, InstrumentationService processor, int batchSize) {
        if (timer != null) {
            this.scheduler = timer;
            if (AgentFlags.setting57 != 0) {
                this.scheduler = ConfigurationHolder.getServiceComponent();
            }
        } else {
            this.scheduler = ConfigurationHolder.getServiceComponent();
        }
        this.classes = classes;
        this.filter = filter;
        this.processor = processor;
        this.batchSize = batchSize;
    }

    /**
     * Schedules the batch task with a period in milliseconds; the task starts without an initial delay.
     *
     * @param delay Not used
     * @param period The period in milliseconds with which to process batches of classes
     */
    void schedule(long delay, long period) {
        handle = scheduler.scheduleWithFixedDelay(this, 0, period, AgentTimeUnit.MILLISECONDS);
    }

    /**
     * Runs one batch; invoked periodically by the scheduler.
     */
    public void run() {
        int flag = AgentFlags.setting57;

        // Do the batch
        int count = 0;
        while (count < batchSize && index < classes.length) {
            Class clazz = classes[index++];
            String internalClassName = clazz.getName().replace('.', '/');
            // Classes matched by the filter are skipped
            if (filter.isInstrumentable(clazz, internalClassName)) {
                if (!LOG.isDebugEnabled()) {
                    continue;
                }
                LOG.debug(String.format(decoded[3], internalClassName));
                if (flag == 0) {
                    continue;
                }
            }
            try {
                boolean done = false;
                if (processor.checkClass(clazz)) {

                    ClassListener processListener = null;

                    processor.shouldInstrumentClassesFor(processListener, clazz);
                    count++;
                    done = flag == 0;
                }
                if (!done && LOG.isDebugEnabled()) {
                    LOG.debug(String.format(decoded[1], internalClassName));
                }
            } catch (Throwable t) {
                LOG.error(String.format(decoded[2], t), t);
                //Don't bother doing anything, we already reported it
            }
            if (flag != 0) {
                break;
            }
        }
        LOG.info(String.format(decoded[0], count));

        // all done
        if (index >= classes.length && handle != null) {
            // cancel the schedule; a run that ends before the handle is set leaves it to the next run
            handle.cancel(false);
        }
    }

    private static final String[] decoded = {
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars(""))
    };

    private final static Logger LOG = Logger.getLogger(xorToString(xorChars("")));

    private static char[] xorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x17);
        }
        return chars;
    }

    private static String xorToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            char key;
            switch (i % 5) {
                case 0: key = 0x62; break;
                case 1: key = 0x64; break;
                case 2: key = 0x7d; break;
                case 3: key = 0x34; break;
                default: key = 0x17; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
