// Stand-in for an interface of the maker's public agent API jar (not to be had): what the life-cycle
// manager hands out for reporting metrics and events. The agent's code calls none of its members.
package com.fenvetra.apm.appagent.api;

public interface IMetricAndEventReporter
{
}
