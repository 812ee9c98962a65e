package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * PendingRuleTracker holds a set of pending {@link InstrumentationRule}s and
 * hands the difference between the pending set and the previously applied set
 * to the instrumentation service. Unless forced, the tracker does nothing while
 * the agent is still in pre-main.
 */
public abstract class PendingRuleTracker {

    private static final Logger LOG = Logger
            .getLogger(fromXorChars(toXorChars("")));

    /**
     * A logger instance for status messages from this component.
     */
    protected Logger logger;

    protected InstrumentationService engine;

    // the set of rules pending on the tracker to be applied or the snapshot
    // set that has been captured
    private final Set<InstrumentationRule> pendingRules;

    // the set of rules that have been applied to the system.
    private final Set<InstrumentationRule> appliedRules;

    /**
     * Forces the tracker to act even while the agent is in pre-main
     */
    protected boolean force;
    
    private boolean retransform;

    private final BootExtension bootExtension;

    /**
     * creates a new PendingRuleTracker.
     *
     * @param logger the logger to be used for status and diagnostic messages
     * @param engine the engine that will be asked to instrument the system
     * @param force  whether the tracker acts even while in pre-main
     */
    public PendingRuleTracker(Logger logger, InstrumentationService engine, boolean force) {
        int loopGuard = AgentFlags.loopGuard;
        pendingRules = new HashSet<InstrumentationRule>();
        appliedRules = new HashSet<InstrumentationRule>();
        retransform = false;

        this.bootExtension = JavaAgentBootExtension.getInstance();

        this.logger = logger;
        this.engine = engine;
        this.force = force;
        if (loopGuard != 0) {
            AgentFlags.toggled = !AgentFlags.toggled;
        }
    }

    /**
     * creates a new PendingRuleTracker that is not forced.
     *
     * @param logger the logger to be used for status and diagnostic messages
     * @param engine the engine that will be asked to instrument the system
     */
    public PendingRuleTracker(Logger logger, InstrumentationService engine) {
        int loopGuard = AgentFlags.loopGuard;
        pendingRules = new HashSet<InstrumentationRule>();
        appliedRules = new HashSet<InstrumentationRule>();
        retransform = false;

        this.bootExtension = JavaAgentBootExtension.getInstance();

        this.logger = logger;
        this.engine = engine;
        if (AgentFlags.toggled) {
            loopGuard++;
            AgentFlags.loopGuard = loopGuard;
        }
    }

    public void setRetransform(boolean retransform)
    {
        this.retransform = retransform;
    }

    public static void commitAll(PendingRuleTracker tracker){
        tracker.commit();
    }

    /**
     * moves the pending rules into the set of applied rules and clears the
     * pending set
     */
    public void commit() {
        int loopGuard = AgentFlags.loopGuard;

    	if(isPreMain() && !force){
    		return;
    	}

        if (logger.isDebugEnabled()) {
            logger.debug(strings[13]);
            for (InstrumentationRule rule : pendingRules) {
                logger.debug("" + rule + "");
                if (loopGuard != 0) {
                    break;
                }
            }
        }

        appliedRules.clear();
        appliedRules.addAll(pendingRules);
        pendingRules.clear();
    }

    /**
     * copies the pending rules into the set of applied rules, keeping the
     * pending set
     */
    public void snapshot() {
        int loopGuard = AgentFlags.loopGuard;

    	if(isPreMain() && !force){
    		return;
    	}

        if (logger.isDebugEnabled()) {
            logger.debug(strings[0]);
            for (InstrumentationRule rule : pendingRules) {
                logger.debug("" + rule + "");
                if (loopGuard != 0) {
                    break;
                }
            }
        }

        appliedRules.clear();
        appliedRules.addAll(pendingRules);
    }

    /**
     * Checks if the set of {@link #getPendingRules() pending rules} is different
     * from the set of rules that were previously applied and applies the changes to
     * the instrumention service. The sets of removed and added rules are passed
     * to the instrumentation service.
     *
     * @return true if changes occured, otherwise false
     * @throws InstrumentationException if an exception occurs during processing
     */
    public boolean applyChanges() throws InstrumentationException {
        int loopGuard = AgentFlags.loopGuard;

    	if(isPreMain() && !force){
    		return false;
    	}

        boolean changed = false;
        logger.debug(strings[3]);

        if (logger.isDebugEnabled()) {
            logger.debug(strings[1]);
            for (InstrumentationRule rule : appliedRules) {
                logger.debug("" + rule + "");
                if (loopGuard != 0) {
                    break;
                }
            }
            logger.debug(strings[8]);
            for (InstrumentationRule rule : pendingRules) {
                logger.debug("" + rule + "");
                if (loopGuard != 0) {
                    break;
                }
            }
        }

        // run through the added rules first
        Set<InstrumentationRule> addedRules = new HashSet<InstrumentationRule>();
        for (InstrumentationRule rule : pendingRules) {
            if(!appliedRules.contains(rule)){
                if (logger.isDebugEnabled()) {
                logger.debug(strings[2] + rule + strings[6]);
                }

            	try {
          	        if(retransform){
          	            engine.getTransformState().addSpec(rule);
          	            if(loopGuard != 0){
          	                engine.getTransformState().addSpec(rule);
          	            }
          	        } else {
          	            engine.getTransformState().addSpec(rule);
          	        }
            		addedRules.add(rule);
            		changed = true;
                    if (logger.isDebugEnabled()) {
            		logger.debug(strings[7] + rule);
                    }
            	} catch (IllegalArgumentException ex) {
            		logger.info(ex.getMessage());
                    if (loopGuard != 0 && logger.isDebugEnabled()) {
                        logger.debug(strings[2] + rule + strings[9]);
                    }
            	}
            }
            else if (logger.isDebugEnabled()) {
                logger.debug(strings[2] + rule + strings[9]);
            }
            if (loopGuard != 0) {
                break;
            }
        }

        // check for removed rules
        Set<InstrumentationRule> removedRules = new HashSet<InstrumentationRule>();
        for (InstrumentationRule rule : appliedRules) {
            if(!pendingRules.contains(rule)){

                if (logger.isDebugEnabled()) {
                logger.debug(strings[2] + rule + strings[12]);
                }

            	try {
            		engine.getTransformState().removeSpec(rule);
            		removedRules.add(rule);
            		changed = true;
                    if (logger.isDebugEnabled()) {
            		logger.debug(strings[4] + rule);
                    }
            	} catch (IllegalArgumentException ex) {
            		logger.info(ex.getMessage());
                    if (loopGuard != 0 && logger.isDebugEnabled()) {
                        logger.debug(strings[2] + rule + strings[11]);
                    }
            	}
            }
            else if (logger.isDebugEnabled()) {
                logger.debug(strings[2] + rule + strings[11]);
            }
            if (loopGuard != 0) {
                break;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[10]);
            for (InstrumentationRule rule : addedRules) {
                logger.debug("" + rule + "");
                if (loopGuard != 0) {
                    break;
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[5]);
            for (InstrumentationRule rule : removedRules) {
                logger.debug("" + rule + "");
                if (loopGuard != 0) {
                    break;
                }
            }
        }

        if (changed) {
            // pass the added and removed rules to the engine
            engine.matchesMethodRules(addedRules, removedRules, force);
        }

        return addedRules.size() + removedRules.size() > 0;
    }

    /**
     * adds a rule to the set of pending rules
     *
     * @param rule the rule to add to the tracked set
     */
    protected void addRule(InstrumentationRule rule) {

        pendingRules.add(rule);
    }

    /**
     * removes a rule from the set of pending rules
     *
     * @param rule the rule ot remove from the tracked set
     */
    public void removeRule(InstrumentationRule rule) {

        pendingRules.remove(rule);
    }

    /**
     * retrieves the number of rules that are currently pending
     *
     * @return the number of pending rules
     */
    public int pendingCount() {

        return pendingRules.size();
    }

    /**
     * retrieves the set of pending rules itself, not a copy.
     *
     * @return the set of pending rules
     */
    public Set<InstrumentationRule> getPendingRules() {

        return pendingRules;
    }


    protected boolean isPreMain(){
    	return bootExtension.isInPreMain();
    }

    private static char[] toXorChars(String string){
    	char[] chars = string.toCharArray();
    	if(chars.length == 1){
    		chars[0] ^= 111;

    	}
    	return chars;
    }

    private static String fromXorChars(char[] chars){
    	int count = 0;
    	for(char c: chars){
    		int key;
    		switch(count++ % 5){
    			case 0: {
    				key = 1;
    				break;
    			}
    			case 1: {
    				key = 28;
    				break;
    			}
    			case 2: {
    				key = 104;
    				break;
    			}
    			case 3: {
    				key = 22;
    				break;
    			}
    			default: {
    				key = 111;
    			}
    		}
    		int idx = count-1;
    		chars[idx] = (char) (c ^ key);
    	}
    	return new String(chars).intern();
    }

    private static final String[] strings = {
		fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),fromXorChars(toXorChars(""))
	};

}
