/*
 * Holds the attached entity and agent type that subclasses persist as protobuf fields 2 and 3, and
 * turns that pair into a HierarchicalConfigKey and back. getHierarchicalConfigKey packs the two
 * fields into a new key, setHierarchicalConfigKey unpacks one, and deepCopy chains the two calls
 * to pass the values to another object.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.HierarchicalConfigKey;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoFile;

@ProtoFile(fileName = "TransactionMonitor.proto")
public abstract class AHierarchicalConfigObject extends APersistentObject
{
    @ProtoExclude
    private static final long serialVersionUID = 1L;
    @ProtoField(2)
    private EntityDefinition attachedEntity;
    @ProtoField(3)
    private AgentType agentType;
    private static final String FORMAT;

    static
    {
        FORMAT = decode("");
    }

    // Reverses the per-position XOR applied to the embedded text
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            // The key repeats every five characters, so positions 0 and 5 use the same key and
            // position 4 falls to the default.
            switch (index % 5)
            {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public AgentType getAgentType()
    {
        return agentType;
    }
    public EntityDefinition getAttachedEntity() 
    {
        return attachedEntity;
    }
    public void setAttachedEntity(EntityDefinition attachedEntity) 
    {
        this.attachedEntity = attachedEntity;
    }
    public void setAgentType(AgentType agentType) 
    {
        this.agentType = agentType;
    }

    public HierarchicalConfigKey getHierarchicalConfigKey()
    {
        // The key holds this object's own references, not copies.
        HierarchicalConfigKey returnValue = new HierarchicalConfigKey();
        returnValue.setAgentType(this.agentType);
        returnValue.setAttachedEntity(this.attachedEntity);

        return returnValue;
    }

    public void setHierarchicalConfigKey(HierarchicalConfigKey keyValue)
    {
        // With no entity in the key, the current attachedEntity is kept, not cleared, while
        // agentType below is always overwritten, even with null.
        if(keyValue.getAttachedEntity() != null)
        {
            // A fresh entity with only id and type copied means this object does not share the
            // key's instance.
            EntityDefinition ed = new EntityDefinition();
            ed.setEntityId(keyValue.getAttachedEntity().getEntityId());
            ed.setEntityType(keyValue.getAttachedEntity().getEntityType());
            this.setAttachedEntity(ed);
        }
        this.setAgentType(keyValue.getAgentType());
    }

    @Override
    public String toString() {
        // FORMAT's placeholders must match this order: parent text, then entity, then agent type.
        return String.format(FORMAT,super.toString(),this.attachedEntity, this.agentType);
    }

    /**
     * Copies sub-object properties into specified object from this object
     *
     * @param hierObj
     */
    public void deepCopy(AHierarchicalConfigObject hierObj) {
        // Passing through a key gives the target its own entity copy, and a target keeps its
        // entity when this object has none.
        hierObj.setHierarchicalConfigKey(this.getHierarchicalConfigKey());
    }

}
