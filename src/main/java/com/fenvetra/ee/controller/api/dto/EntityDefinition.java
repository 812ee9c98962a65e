/*
 * Identifies one instance of an entity kind as an EntityType plus a numeric id, with equality,
 * hashing and Java serialization based only on those two values. The static helpers convert
 * between a type-to-id-set map and arrays or sets of definitions, so callers can switch between
 * grouped and flat forms. A caller may set a display string that toString returns in place of its
 * built-in label format.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generic definition of an entity in the system.  This complements the
 * {@link EntityType} definition.  EntityType defines the kind of object
 * while the EntityDefinition identifies a single instance of that kind.
 *
 */
@ProtoFile(value = "DtoBase.proto")
public class EntityDefinition extends APersistentObject implements SingularitySerializable, ProtoMessage
{
    @ProtoExclude
    private static final long serialVersionUID = 1L;

    @ProtoField(2)
    private EntityType entityType;

    @ProtoField(3)
    private long entityId;

    /**
     * Pretty printed version returned by toString when set
     */
    @ProtoExclude
    private transient String prettyToString;

    public EntityDefinition()
    {
    }

    /**
     * Goes through the setters, so a subclass overriding them sees the values set here.
     */
    public EntityDefinition(EntityType agentEntityType,
                            long agentEntityId)
    {
        this.setEntityType(agentEntityType);
        this.setEntityId(agentEntityId);
    }

    /**
     * Leaves entityId at its default of 0.
     */
    public EntityDefinition(EntityType agentEntityType)
    {
        entityType = agentEntityType;
    }

    /**
     * @return the entity type
     */
    public EntityType getEntityType()
    {
        return entityType;
    }

    /**
     * @param agentEntityType entity type to set
     */
    public void setEntityType(EntityType agentEntityType)
    {
        entityType = agentEntityType;
    }

    /**
     * @return the entity ID
     */
    public long getEntityId()
    {
        return entityId;
    }

    /**
     * @param agentEntityId entity ID to set
     */
    public void setEntityId(long agentEntityId)
    {
        entityId = agentEntityId;
    }

    public String getPrettyToString()
    {
        return prettyToString;
    }

    public void setPrettyToString(String prettyToString)
    {
        this.prettyToString = prettyToString;
    }

    public static EntityDefinition[] convertEntityDefinitionFromMap(Map<EntityType, Set<Long>> entityIdMap)
    {
        List<EntityDefinition> entityDefinitionList = new ArrayList<EntityDefinition>();

        // Output order follows the map's key iteration and each id set's iteration, so it is not
        // fixed for hash-based maps.
        for (EntityType entityType : entityIdMap.keySet())
        {
            for (Long entityId : entityIdMap.get(entityType))
            {
                entityDefinitionList.add(new EntityDefinition(entityType, entityId));
            }
        }

        // The target array is sized to the list, so it holds exactly one element per type and id
        // pair.
        return CollectionUtil.toArray(entityDefinitionList, new EntityDefinition[entityDefinitionList.size()]);
    }

    public static Set<EntityDefinition> convertEntityDefinitionToSet(Map<EntityType, Set<Long>> entityMap)
    {
        // Since map keys are distinct and each value is a set, no two pairs are equal and the set
        // loses nothing to duplicates.
        Set<EntityDefinition> set = new HashSet<EntityDefinition>();

        for (EntityType entityType : entityMap.keySet())
        {
            for (Long entityId : entityMap.get(entityType))
            {
                set.add(new EntityDefinition(entityType, entityId));
            }
        }

        return set;
    }

    public static Map<EntityType, Set<Long>> convertEntityDefinitionsToMap(EntityDefinition[] entityDefinitionArray)
    {
        Map<EntityType, Set<Long>> entityMap = new HashMap<EntityType, Set<Long>>();

        // A null array yields an empty map rather than null.
        if (entityDefinitionArray != null)
        {
            for (EntityDefinition entityDefinition : entityDefinitionArray)
            {
                Set<Long> entityIds = entityMap.get(entityDefinition.getEntityType());
                // The id set for a type is made the first time that type appears, and later
                // definitions of the same type add to it.
                if (entityIds == null)
                {
                    entityIds = new HashSet<Long>();
                    entityMap.put(entityDefinition.getEntityType(), entityIds);
                }
                // Repeated type and id pairs collapse into one entry because the ids are held in a
                // set.
                entityIds.add(entityDefinition.getEntityId());
            }
        }

        return entityMap;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (!(obj instanceof EntityDefinition))
        {
            return false;
        }

        EntityDefinition other = (EntityDefinition) obj;

        // Only id and type take part, so prettyToString and anything else set on the object do not
        // affect equality.
        return (this.getEntityId() == other.getEntityId()) &&
                ((this.getEntityType() == null) ? other.getEntityType() == null : this.getEntityType().equals(other.getEntityType()));

    }

    /**
     * Shared formula so callers can compute the same hash without building an instance; for id 5
     * and a type with ordinal 2: 17*37+5 = 634, then 634*37+2 = 23460.
     */
    public static int calculateHashCode(EntityType agentEntityType,
                                        long agentEntityId)
    {
        int result = 17;

        result = 37 * result + (int) (agentEntityId ^ (agentEntityId >>> 32));
        // A null type contributes 0, in line with equals treating two null types as equal.
        result = 37 * result + (agentEntityType == null ? 0 : agentEntityType.ordinal());

        return result;
    }

    @Override
    public int hashCode()
    {
        return calculateHashCode(this.getEntityType(), this.getEntityId());
    }

    @Override
    public String toString()
    {
        // A preset display string takes priority over the built-in label format.
        if (prettyToString != null)
        {
			return prettyToString;
		}

        StringBuilder sb = new StringBuilder();
        sb.append(labels[0]).append(entityType).append(labels[1]).append(entityId);
        return sb.toString();
    }

    /**
     * Writes only the type and then the id, and readObject must read them back in that same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(entityType);
        out.writeLong(entityId);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        try
        {
            entityType = (EntityType) in.readObject();
        }
        catch (InvalidObjectException e)
        {
            entityType = null;
        }
        entityId = in.readLong();
    }

    private static final String[] labels;

    /**
     * Builds each label by XORing every character with a key that repeats every five positions,
     * then interns the result.
     */
    static
    {
        String[] strs = new String[2];
        char[] data;
        int len;
        data = "".toCharArray();
        len = data.length;
        for (int i = 0; len > i; i++)
        {
            data[i] ^= (i % 5 == 0) ? 0x39 : (i % 5 == 1) ? 0x61 : (i % 5 == 2) ? 0x3c : (i % 5 == 3) ? 0x7a : 0x2e;
        }
        strs[0] = (new String(data)).intern();
        data = "".toCharArray();
        len = data.length;
        for (int i = 0; len > i; i++)
        {
            data[i] ^= (i % 5 == 0) ? 0x39 : (i % 5 == 1) ? 0x61 : (i % 5 == 2) ? 0x3c : (i % 5 == 3) ? 0x7a : 0x2e;
        }
        strs[1] = (new String(data)).intern();
        labels = strs;
    }
}
