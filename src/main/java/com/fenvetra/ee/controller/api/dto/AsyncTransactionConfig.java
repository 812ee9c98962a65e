/*
 * Holds an asynchronous transaction setting: a config type and a method definition (proto fields 2
 * and 3), plus an application component id that proto output leaves out. These sit on top of the
 * identity fields inherited from the base class. deepCopy builds a fresh instance, copies the
 * shared fields, and lets the config type decide which of the type-specific fields follow.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

@ProtoMessageOptions(value =  true)
@ProtoFile(value = "TransactionMonitor.proto")
public class AsyncTransactionConfig extends AAppConfigObject implements SingularitySerializable
{
    @ProtoExclude
    private static final long serialVersionUID = 1L;

    
    @ProtoField(2)
    private AsyncTransactionConfigType configType;
    
    @ProtoField(3)
    private POJOMethodDefinition methodDefinition;

    
    @ProtoExclude
    private long applicationComponentId;

    public AsyncTransactionConfigType getConfigType()
    {
        return configType;
    }

    public void setConfigType(AsyncTransactionConfigType configType)
    {
        this.configType = configType;
    }

    public POJOMethodDefinition getMethodDefinition()
    {
        return methodDefinition;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition)
    {
        this.methodDefinition = methodDefinition;
    }

    public long getApplicationComponentId()
    {
        return applicationComponentId;
    }

    public void setApplicationComponentId(long applicationComponentId)
    {
        this.applicationComponentId = applicationComponentId;
    }

    /**
     * configType must be non-null, since its ordinal() is read for the switch. Id, name,
     * application id and type are always copied. The mapped ordinal then picks the rest: 1 copies
     * a non-null method definition, 2 copies the component id, and any other value copies neither.
     */
    public AsyncTransactionConfig deepCopy()
    {
        int i = AgentFlags.flag ? 1 : 0;
        AsyncTransactionConfig config = new AsyncTransactionConfig();
        config.setId(getId());
        config.setName(getName());
        config.setApplicationId(getApplicationId());
        
        AsyncTransactionConfigType configType = getConfigType();
        config.setConfigType(configType);

        switch(AsyncTransactionConfigTypeOrdinals.ordinalMap[configType.ordinal()])
        {
            case 1:
                POJOMethodDefinition methodDefinition = getMethodDefinition();
                if(methodDefinition!=null)
                {
                    config.setMethodDefinition(methodDefinition.copy());
                    // With AgentFlags.flag set, a copied method definition falls through to the
                    // component-id copy below; otherwise the copy is returned here.
                    if(i!=0)
                    {
                        break;
                    }
                }
                return config;
            case 2:
                break;
            default:
                return config;
        }

        config.setApplicationComponentId(getApplicationComponentId());
        return config;
    }
}
