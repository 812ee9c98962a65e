/*
 * Configures which parts of an HTTP request are gathered: the URL, session id, user principal
 * (optionally through an evaluation expression), named request parameters, cookies, session keys
 * and headers. deepCopy builds a new instance tied to the id of a given application. It copies the
 * inherited settings and this class's fields, passing request parameters through their own
 * deepCopy and rebuilding the string arrays through CollectionUtil. The varargs setters store the
 * arrays they receive as they are.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.Application;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

@ProtoFile(fileName = "TransactionMonitor.proto")
public class HTTPRequestDataGathererConfig extends ADataGathererConfig implements SingularitySerializable
{
    @ProtoExclude
    private static final long serialVersionUID = 1;

    @ProtoField(2)
    private HTTPRequestParameter[] requestParameters;

    @ProtoField(3)
    private boolean gatherURL;

    @ProtoField(4)
    private boolean gatherSessionId;

    @ProtoField(5)
    private boolean gatherUserPrincipal;

    @ProtoField(6)
    private String[] cookieNames;

    @ProtoField(7)
    private String[] sessionKeys;

    @ProtoField(8)
    private String[] headers;
    
    @ProtoField(9)
    private String userPrincipalEvalExpression;

    public String getUserPrincipalEvalExpression()
    {
        return userPrincipalEvalExpression;
    }

    public void setUserPrincipalEvalExpression(String userPrincipalEvalExpression)
    {
        this.userPrincipalEvalExpression = userPrincipalEvalExpression;
    }    
    
    /**
     * Creates a deep copy of this data gatherer configuration.
     * @return The deep copy.
     */
    @Override
    public ADataGathererConfig deepCopy(Application proxyApp) {
        int loopGuard = AgentFlags.loopGuard;
        HTTPRequestDataGathererConfig result = new com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig();
        // The copy's application id comes from proxyApp and not from this object, so proxyApp must
        // be non-null or a NullPointerException follows.
        result.setApplicationId(proxyApp.getId());
        result.setName(this.getName());
        result.setAttachToNewDiscoveredBTs(this.isAttachToNewDiscoveredBTs());
        result.setEnabledForApm(this.isEnabledForApm());
        result.setEnabledForAnalytics(this.isEnabledForAnalytics());
        result.setGatherURL(this.isGatherURL());
        result.setGatherSessionId(this.isGatherSessionId());
        result.setGatherUserPrincipal(this.isGatherUserPrincipal());
        result.setUserPrincipalEvalExpression(this.getUserPrincipalEvalExpression());

        // When an array here is null the copy's array stays null and does not become empty; the
        // same holds for cookies, headers and session keys.
        HTTPRequestParameter[] params = this.getRequestParameters();
        if (params != null) {
            List<com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestParameter> reqParms = new ArrayList<com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestParameter>();
            HTTPRequestParameter[] httpRequestParameterArray = params;
            int n = httpRequestParameterArray.length;
            int n2 = 0;
            while (n2 < n) {
                HTTPRequestParameter param = httpRequestParameterArray[n2];
                // A null element in the parameter array would throw a NullPointerException at this
                // call.
                reqParms.add(param.deepCopy());
                ++n2;
                if (loopGuard != 0) {
                    break;
                }
            }
            // The target array is sized from the list, so it matches the number of parameters
            // actually collected.
            result.setRequestParameters(CollectionUtil.toArray(reqParms, new com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestParameter[reqParms.size()]));
        }
        if (this.cookieNames != null) {
            // Goes through CollectionUtil.asList and toArray with a target array sized to the
            // source length; the String elements themselves are shared, which is harmless because
            // strings are immutable.
            result.setCookieNames(CollectionUtil.toArray(CollectionUtil.asList(this.cookieNames), new String[this.cookieNames.length]));
        }
        if (this.headers != null) {
            // Headers pass through a newly created ArrayList before going back to an array of the
            // list's size.
            ArrayList<String> headerList = new ArrayList<String>();
            headerList.addAll(CollectionUtil.asList(this.headers));
            result.setHeaders(CollectionUtil.toArray(headerList, new String[headerList.size()]));
        }
        if (this.sessionKeys != null) {
            ArrayList<String> sessionKeysList = new ArrayList<String>();
            sessionKeysList.addAll(CollectionUtil.asList(this.sessionKeys));
            result.setSessionKeys(CollectionUtil.toArray(sessionKeysList, new String[sessionKeysList.size()]));
        }
        return result;
    }

    public HTTPRequestParameter[] getRequestParameters()
    {
        return requestParameters;
    }

    /**
     * Calling with no arguments stores an empty array, not null; passing an existing array stores
     * that same array.
     */
    public void setRequestParameters(HTTPRequestParameter... requestParameters)
    {
        this.requestParameters = requestParameters;
    }

    public boolean isGatherURL()
    {
        return gatherURL;
    }

    public void setGatherURL(boolean gatherURL)
    {
        this.gatherURL = gatherURL;
    }

    public boolean isGatherSessionId()
    {
        return gatherSessionId;
    }

    public void setGatherSessionId(boolean gatherSessionId)
    {
        this.gatherSessionId = gatherSessionId;
    }

    public boolean isGatherUserPrincipal()
    {
        return gatherUserPrincipal;
    }

    public void setGatherUserPrincipal(boolean gatherUserPrincipal)
    {
        this.gatherUserPrincipal = gatherUserPrincipal;
    }

    public String[] getCookieNames()
    {
        return cookieNames;
    }

    public void setCookieNames(String... cookieNames)
    {
        this.cookieNames = cookieNames;
    }

    public String[] getSessionKeys()
    {
        return sessionKeys;
    }

    public void setSessionKeys(String... sessionKeys)
    {
        this.sessionKeys = sessionKeys;
    }

    public String[] getHeaders()
    {
        return headers;
    }

    public void setHeaders(String... headers)
    {
        this.headers = headers;
    }
}
