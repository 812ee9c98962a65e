/*
 * Holds one SQL statement record: when it ran as a Date, a long duration, its SQLStatementType and
 * the SQL text, each behind a plain getter and setter.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.SQLStatementType;

import java.util.Date;

public class SqlStatementRecord
{
    private Date timestamp;
    private long duration;
    private SQLStatementType statementType;
    private String sql;

    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * Stores the given Date reference as it is, so a later change to that Date object shows
     * through getTimestamp.
     */
    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public long getDuration()
    {
        return duration;
    }

    /**
     * Stored without any range check, so any long value, negative included, is kept.
     */
    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    public SQLStatementType getStatementType()
    {
        return statementType;
    }

    public void setStatementType(SQLStatementType statementType)
    {
        this.statementType = statementType;
    }

    public String getSql()
    {
        return sql;
    }

    public void setSql(String sql)
    {
        this.sql = sql;
    }
}
