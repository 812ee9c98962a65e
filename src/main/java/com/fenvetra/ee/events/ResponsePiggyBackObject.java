/*
 * Carries a list of TransientEventData alongside a response, and reports an empty list instead of
 * null when no list was set.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.List;

public class ResponsePiggyBackObject implements SingularitySerializable {
	private static final long serialVersionUID = 1L;

	private List<TransientEventData> transientOperationSessions;


	public void setTransientOperationSessions(List<TransientEventData> transientOperationSessions) {
		this.transientOperationSessions = transientOperationSessions;
	}

	public List<TransientEventData> getTransientOperationSessions() {
		// Callers can iterate the result without a null check.
		if(transientOperationSessions == null) {
			return CollectionUtil.emptyList();
		}
		return transientOperationSessions;
	}
}
