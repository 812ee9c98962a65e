/*
 * Describes a user-defined exit point: where to instrument, which data-gatherer configs identify
 * the call, and switches for enabled state, turbo mode and naming by the custom exit name. Fields
 * 2 to 7 go to proto output, while the definition id, attached entity and agent type are excluded
 * and live only on the object. deepCopy fills a caller-supplied instance rather than returning
 * one, after the base class copies its part.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

@ProtoFile
public class CustomExitPointDefinition extends AAppComponentConfigObject
		implements SingularitySerializable {
	@ProtoExclude
	private static final long serialVersionUID = 1L;
	@ProtoField(2)
	private InstrumentationPoint instrumentationPoint;
	@ProtoField(3)
	private MethodInvocationDataGathererConfig[] exitPointIdentifiers;
	@ProtoField(4)
	private boolean enabled;
	@ProtoField(5)
	private String type;
	@ProtoField(6)
	private boolean turboExit;
	@ProtoField(7)
	private boolean useCustomExitNameAsIdentifier;
	/**
	 * Being transient, Java serialisation skips it as well as proto output, yet deepCopy still
	 * carries it across.
	 */
	@ProtoExclude
	private transient String exitPointDefinitionId;
	@ProtoExclude
	private EntityDefinition attachedEntity;
	@ProtoExclude
	private AgentType agentType;

	/**
	 * instrumentationPoint and exitPointIdentifiers must be non-null, since both are dereferenced.
	 * attachedEntity and agentType are not copied, so the target keeps whatever it already held.
	 */
	public void deepCopy(CustomExitPointDefinition clonedObject) {
		int i = AgentFlags.flag ? 1 : 0;
		super.deepCopy(clonedObject);

		// Runs after super.deepCopy, so the clone's component id ends up 0 whatever the base copy
		// set.
		clonedObject.setApplicationComponentId(0L);
		clonedObject.setInstrumentationPoint(this.instrumentationPoint.copy());
		List<MethodInvocationDataGathererConfig> exitPointCopy = new ArrayList();
		// Each identifier is copied with its own deepCopy in array order; when AgentFlags.flag is
		// set, the loop stops after the first, so the copy holds at most one.
		for (MethodInvocationDataGathererConfig daclaredMethod : this.exitPointIdentifiers) {
			exitPointCopy.add(daclaredMethod.deepCopy());
			if (i != 0) {
				break;
			}
		}
		// The target array is sized to the list, so the result has exactly as many entries as were
		// copied.
		clonedObject.setExitPointIdentifiers(CollectionUtil.toArray(exitPointCopy,
				new MethodInvocationDataGathererConfig[exitPointCopy.size()]));
		clonedObject.setEnabled(this.enabled);
		clonedObject.setType(this.type);
		clonedObject.setTurboExit(this.turboExit);
		clonedObject.setExitPointDefinitionId(this.exitPointDefinitionId);
		clonedObject.setUseCustomExitNameAsIdentifier(useCustomExitNameAsIdentifier);
	}

	/**
	 * Returns exitPointDefinitionId, even though this getter's name differs from its setter's.
	 */
	public String getExitPointIdInString() {
		return this.exitPointDefinitionId;
	}

	public void setExitPointDefinitionId(String exitPointDefinitionId) {
		this.exitPointDefinitionId = exitPointDefinitionId;
	}

	public InstrumentationPoint getInstrumentationPoint() {
		return this.instrumentationPoint;
	}

	public void setInstrumentationPoint(InstrumentationPoint instrumentationPoint) {
		this.instrumentationPoint = instrumentationPoint;
	}

	public MethodInvocationDataGathererConfig[] getExitPointIdentifiers() {
		return this.exitPointIdentifiers;
	}

	public void setExitPointIdentifiers(MethodInvocationDataGathererConfig[] exitPointIdentifiers) {
		this.exitPointIdentifiers = exitPointIdentifiers;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public EntityDefinition getAttachedEntity() {
		return this.attachedEntity;
	}

	public void setAttachedEntity(EntityDefinition attachedEntity) {
		this.attachedEntity = attachedEntity;
	}

	public AgentType getAgentType() {
		return this.agentType;
	}

	public void setAgentType(AgentType agentType) {
		this.agentType = agentType;
	}

	public boolean isTurboExit() {
		return this.turboExit;
	}

	public void setTurboExit(boolean turboExit) {
		this.turboExit = turboExit;
	}

	public boolean isUseCustomExitNameAsIdentifier() {
		return this.useCustomExitNameAsIdentifier;
	}

	public void setUseCustomExitNameAsIdentifier(boolean useLabel) {
		this.useCustomExitNameAsIdentifier = useLabel;
	}
}
