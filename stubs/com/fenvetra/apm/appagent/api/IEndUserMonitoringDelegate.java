// Stand-in for an interface of the maker's public agent API jar (not to be had): the end-user monitoring
// delegate the life-cycle manager hands out. The agent's code calls none of its members.
package com.fenvetra.apm.appagent.api;

public interface IEndUserMonitoringDelegate
{
}
