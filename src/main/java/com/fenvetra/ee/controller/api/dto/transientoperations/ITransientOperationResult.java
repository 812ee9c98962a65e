/*
 * Marker type for transient-operation results; it only adds Serializable.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import java.io.Serializable;

public interface ITransientOperationResult extends Serializable {
}
