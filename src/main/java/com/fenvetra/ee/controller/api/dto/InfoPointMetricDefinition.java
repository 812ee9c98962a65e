/*
 * Metric definition tying a method-invocation data gatherer config to a metric id and a time
 * rollup type. It has a deep copy and a toString built from static text fragments.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

@ProtoFile
public class InfoPointMetricDefinition extends AConfigObject implements SingularitySerializable {

    @ProtoExclude
    private static final long serialVersionUID = 1L;

    @ProtoField(2)
    private MethodInvocationDataGathererConfig methodDataGathererConfig;

    @ProtoField(3)
    private long metricId;

    @ProtoField(4)
    private MetricTimeRollupType metricTimeRollupType;

    /**
     * The gatherer config is copied through its own deepCopy when present and left null otherwise;
     * metricId is copied by value and the rollup type object is shared between both instances.
     */
    public InfoPointMetricDefinition deepCopy() {
        InfoPointMetricDefinition copy = new InfoPointMetricDefinition();
        copy.setName(this.getName());
        MethodInvocationDataGathererConfig methodDataGathererConfig = this.getMethodDataGathererConfig();
        if (methodDataGathererConfig != null) {
            copy.setMethodDataGathererConfig(methodDataGathererConfig.deepCopy());
        }
        copy.setMetricId(this.getMetricId());
        copy.setMetricTimeRollupType(this.getMetricTimeRollupType());
        return copy;
    }

    public MethodInvocationDataGathererConfig getMethodDataGathererConfig() {
        return methodDataGathererConfig;
    }

    public void setMethodDataGathererConfig(MethodInvocationDataGathererConfig methodDataGathererConfig) {
        this.methodDataGathererConfig = methodDataGathererConfig;
    }

    public long getMetricId() {
        return metricId;
    }

    public void setMetricId(long metricId) {
        this.metricId = metricId;
    }

    public MetricTimeRollupType getMetricTimeRollupType() {
        return metricTimeRollupType;
    }

    public void setMetricTimeRollupType(MetricTimeRollupType metricTimeRollupType) {
        this.metricTimeRollupType = metricTimeRollupType;
    }


    @Override
    public String toString() {
        // Output starts with fragment 2, then fragments 1, 3 and 0 precede the gatherer config,
        // metric id and rollup type in turn; the name is not printed.
        final StringBuilder sb = new StringBuilder(decodedStrings[2]);
        sb.append(decodedStrings[1]).append(methodDataGathererConfig);
        sb.append(decodedStrings[3]).append(metricId);
        sb.append(decodedStrings[0]).append(metricTimeRollupType);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Filled once at class initialization; the indices toString uses must stay within these four
     * entries.
     */
    private static final String[] decodedStrings = new String[]{decode(""), decode(""), decode(""), decode("")};

    // XOR-decodes an obfuscated string literal with a 5-byte repeating key
    private static String decode(String s){
        char[] c = s.toCharArray(); for(int i=0; i<c.length; i++){
            switch (i % 5){ case 0: c[i]=(char)(c[i] ^ 65); break; case 1: c[i]=(char)(c[i] ^ 124); break; case 2: c[i]=(char)(c[i] ^ 80); break; case 3: c[i]=(char)(c[i] ^ 96); break; default: c[i]=(char)(c[i] ^ 3); break;
            }
        } return new String(c).intern();
    }
}
