/*
 * Configuration pairing a POJO method definition with metric definitions and a JSON text, and able
 * to produce an independent copy of itself. deepCopy() makes a fresh object and hands it to the
 * protected overload. That overload fills a target with this object's values under an application
 * id chosen by the caller.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

@ProtoFile
public class InfoPointGathererConfig extends AAppConfigObject implements SingularitySerializable {

    @ProtoExclude
    private static final long serialVersionUID = 1L;

    @ProtoField(2)
    private POJOMethodDefinition methodDefinition;

    @ProtoField(3)
    private InfoPointMetricDefinition[] metricDefinitions;

    @ProtoExclude
    private String jsonDefinition;

    public InfoPointGathererConfig deepCopy(){
        InfoPointGathererConfig config = new InfoPointGathererConfig();
        deepCopy(config, this.getApplicationId());

        return config;
    }

    /**
     * Only non-null source parts are written, so on a reused target a null method definition or
     * metric array here leaves the target's own value in place; name, application id and
     * jsonDefinition are always overwritten.
     */
    protected void deepCopy(InfoPointGathererConfig infoPointGathererConfig, long applicationId){
        infoPointGathererConfig.setName(this.getName());
        infoPointGathererConfig.setApplicationId(applicationId);

        POJOMethodDefinition methodDefinition = this.getMethodDefinition();
        if(methodDefinition != null){
            infoPointGathererConfig.setMethodDefinition(methodDefinition.copy());
        }

        InfoPointMetricDefinition[] customMetricDefinitions = this.getMetricDefinitions();
        if(customMetricDefinitions != null){
            List<InfoPointMetricDefinition> metricDefs = new ArrayList<InfoPointMetricDefinition>();
            // A null element in the array throws NullPointerException here, because deepCopy is
            // called on each entry.
            for(InfoPointMetricDefinition definition: customMetricDefinitions){
                metricDefs.add(definition.deepCopy());
            }
            infoPointGathererConfig.setMetricDefinitions(CollectionUtil.toArray(metricDefs, new InfoPointMetricDefinition[metricDefs.size()]));
        }

        infoPointGathererConfig.setJsonDefinition(getJsonDefinition());
    }


    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition) {
        this.methodDefinition = methodDefinition;
    }

    public InfoPointMetricDefinition[] getMetricDefinitions() {
        return metricDefinitions;
    }

    /**
     * The varargs array is stored by reference, so later changes the caller makes to it show
     * through this object.
     */
    public void setMetricDefinitions(InfoPointMetricDefinition ... metricDefinitions) {
        this.metricDefinitions = metricDefinitions;
    }

    public String getJsonDefinition() {
        return jsonDefinition;
    }

    public void setJsonDefinition(String jsonDefinition) {
        this.jsonDefinition = jsonDefinition;
    }
}
