/*
 * Instrumentation point made of a method definition, custom metric definitions, data gatherer
 * configurations, an all-transactions flag and an array of business transaction ids. copy() builds
 * a new point in which the method definition is copied, each metric definition and gatherer config
 * is deep-copied, and the flag and id array are carried over. The accessors store and return
 * arrays by reference.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

@ProtoFile
public class InstrumentationPoint extends APersistentObject implements SingularitySerializable {

    @ProtoExclude
    private static final long serialVersionUID = 1L;

    @ProtoField(2)
    private POJOMethodDefinition methodDefinition;
    @ProtoField(3)
    private InfoPointMetricDefinition[] customMetricDefinitions;
    @ProtoField(4)
    private MethodInvocationDataGathererConfig[] dataGathererConfigurations;
    @ProtoField(5)
    private boolean applyForAllTransactions;
    @ProtoField(6)
    private long[] businessTransactionIds;

    /**
     * Requires methodDefinition to be non-null, because copy() is called on it without a check;
     * only fields declared in this class are set, and nothing from the superclass is copied here.
     */
    @Override
    public InstrumentationPoint copy() {
        InstrumentationPoint copy = new InstrumentationPoint();
        copy.setMethodDefinition(this.methodDefinition.copy());
        // A null source array is treated like an empty one: the list stays empty and is converted
        // with a zero-length target array, so the copy does not simply inherit the null.
        List<InfoPointMetricDefinition> infoPointMetricDefinitions = new ArrayList<InfoPointMetricDefinition>();
        if (this.customMetricDefinitions != null) {
            // Elements must be non-null, because deepCopy is called on each one.
            for (InfoPointMetricDefinition metricDefinition : this.customMetricDefinitions) {
                infoPointMetricDefinitions.add(metricDefinition.deepCopy());
            }
        }
        copy.setCustomMetricDefinitions(CollectionUtil.toArray(infoPointMetricDefinitions, new InfoPointMetricDefinition[infoPointMetricDefinitions.size()]));

        List<MethodInvocationDataGathererConfig> dataGathererConfigurations = new ArrayList<MethodInvocationDataGathererConfig>();
        if (this.dataGathererConfigurations != null) {
            for (MethodInvocationDataGathererConfig dInvocationDataGathererConfig : this.dataGathererConfigurations) {
                dataGathererConfigurations.add(dInvocationDataGathererConfig.deepCopy());
            }
        }
        copy.setDataGathererConfigurations(CollectionUtil.toArray(dataGathererConfigurations, new MethodInvocationDataGathererConfig[dataGathererConfigurations.size()]));
        copy.setApplyForAllTransactions(applyForAllTransactions);
        // The ids array is shared rather than copied, so changing an element through either object
        // affects both.
        copy.setBusinessTransactionIds(businessTransactionIds);
        return copy;
    }

    public boolean isApplyForAllTransactions() {
        return applyForAllTransactions;
    }

    public void setApplyForAllTransactions(boolean applyForAllTransactions) {
        this.applyForAllTransactions = applyForAllTransactions;
    }

    public long[] getBusinessTransactionIds() {
        return businessTransactionIds;
    }

    public void setBusinessTransactionIds(long[] businessTransactionIds) {
        this.businessTransactionIds = businessTransactionIds;
    }

    public MethodInvocationDataGathererConfig[] getDataGathererConfigurations() {
        return dataGathererConfigurations;
    }

    /**
     * Varargs parameter: a passed array is stored as is, and a call with no arguments stores a
     * zero-length array.
     */
    public void setDataGathererConfigurations(MethodInvocationDataGathererConfig... dataGathererConfigurations) {
        this.dataGathererConfigurations = dataGathererConfigurations;
    }

    public InfoPointMetricDefinition[] getCustomMetricDefinitions() {
        return customMetricDefinitions;
    }

    public void setCustomMetricDefinitions(InfoPointMetricDefinition ... customMetricDefinitions) {
        this.customMetricDefinitions = customMetricDefinitions;
    }

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition) {
        this.methodDefinition = methodDefinition;
    }
}
