/*
 * Package-private holder of a single name, fixed when the entry is constructed.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

class DiscoveryEntry {
    final String name;

    DiscoveryEntry(String name) {
        this.name = name;
    }
}
