/*
 * Keeps free lists of Activatable objects, keyed by class. create takes the most recently released
 * instance for the requested class. If none is pooled, it builds one through the ObjectProvider,
 * or by reflection when there is no provider. Either way it activates the object before returning
 * it. release puts reusable objects back onto the list for their runtime class and passivates
 * them; null and non-reusable objects are ignored.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.logging.Logger2;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

public class ObjectPool implements ObjectFactory {

    private Logger2 logger = null;
    /**
     * Identity-keyed: release files objects under o.getClass(), so create finds them only when
     * given that exact class object.
     */
    private Map<Class<Activatable>, ArrayList<Activatable>> pool = new IdentityHashMap<Class<Activatable>, ArrayList<Activatable>>(20);
    private ObjectProvider factory;
    private static final String[] MESSAGES = new String[] {"", "", "", "", ""};
    

    public ObjectPool(final Logger2 logger)
    {
        this.logger = logger;
    }
    

    public ObjectPool(final Logger2 logger, final ObjectProvider provider)
    {
        boolean poolFlag = AgentFlags.poolFlag;
        this.logger = logger;
        this.factory = provider;
        if (AgentFlags.toggle) {
            AgentFlags.poolFlag = !poolFlag;
        }
    }


    @SuppressWarnings("unchecked")
    public Activatable create(final Class<Activatable> type) {
        boolean poolFlag = AgentFlags.poolFlag;
        Activatable o = null;
        // The list for a class is created on first use, so a class appears in the map even before
        // anything is released.
        final ArrayList<Activatable> list = this.pool.get(type);

        ArrayList<Activatable> listCopy;
        if (list == null) {
            listCopy = new ArrayList<Activatable>();
            this.pool.put(type, listCopy);
        }
        else {
            listCopy = list;
        }


        final int size = listCopy.size();
        if (size == 0) {
            try {
                // factory is null only when the one-argument constructor was used.
                if (this.factory == null) {
                    o = ReflectionUtil.newInstanceOf(type);
                }
                else {
                    o = this.factory.create(type);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(MESSAGES[1] + ReflectionUtil.getClassName(type) + "");
                }
            }
            catch (Exception e) {
                logger.error(MESSAGES[3] + type, e);
            }

        }
        else {
         // Taking from the end makes the pool last-in, first-out and avoids shifting elements.
         o = CollectionUtil.removeAt(listCopy, size - 1);
         if (logger.isDebugEnabled())
         {
          logger.debug(MESSAGES[2] + ReflectionUtil.getSimpleClassName(o) + "");
         }
         
        }


        if (o == null)
        {
         throw new IllegalStateException(MESSAGES[0] + type + "");
        }
        
        // Fresh and reused instances both pass through activate, so callers always receive an
        // activated object.
        o.activate();
        final Activatable result = o;
        if (poolFlag) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
        return result;
    }


    @SuppressWarnings("unchecked")
    public void release(final Activatable o) {
        if (o != null && o.isReusable()) {


            final ArrayList<Activatable> list = this.pool.get(o.getClass());
            ArrayList<Activatable> listCopy = null;
            
            if (list == null) {
                listCopy = new ArrayList<Activatable>();
                final Class cls = o.getClass();
                this.pool.put(cls, listCopy);
            } else {
                listCopy = list;
            }

            // Added before passivate runs, so a passivate that throws still leaves the object in
            // the pool.
            listCopy.add(o);
            
            if (logger.isDebugEnabled())
            {
             logger.debug(MESSAGES[4] + ReflectionUtil.getSimpleClassName(o) + "");
            }
            
            o.passivate();
        }
    }


    /**
     * Returns the live map, not a copy; changes made by callers alter the pool itself.
     */
    public Map<Class<Activatable>, ArrayList<Activatable>> getPool() {
        return this.pool;
    }
}
