/*
 * Holds one outbound call recorded during a monitored transaction: its target component, total
 * time, call and error counts, detail text and name/value properties, with numbered fields for
 * protocol serialization plus excluded, mostly transient fields used while the call is being
 * collected. Time and counters grow through set, add and increment methods, and the min and max
 * trackers follow individual time samples beside the running total. Hotspot entries are appended
 * into three parallel arrays that grow five slots at a time, and bind-variable rows pile up in a
 * list created on first use. The copy constructor gives the copy its own hotspot arrays but shares
 * the properties array, and getExitPointCall picks the key that toString also prints.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionKey;
import com.fenvetra.ee.util.ObjectUtil;
import com.fenvetra.ee.util.collections.ArrayUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.string.RegexHelpers;

import java.util.ArrayList;
import java.util.List;

@ProtoFile(fileName="TransactionMonitor.proto")
public class SnapshotExitCall implements SingularitySerializable
{
  /**
   * Shared zero-length array, so callers can return an empty result without allocating; having no
   * slots, nothing can ever be stored in it.
   */
  @ProtoExclude
  public static final SnapshotExitCall[] EMPTY = new SnapshotExitCall[0];
  /**
   * Built-in exit point kind; getExitPointCall uses it only when exitPointName is null or blank.
   */
  @Deprecated
  @ProtoField(2)
  private TransactionExitPointType type;
  /**
   * Key used by getExitPointCall when neither a name nor a type is set; the no-argument
   * constructor starts it at -1, while the type-based constructor leaves it at 0.
   */
  @ProtoField(3)
  private long customExitPointId;
  @ProtoField(4)
  private String detailString;

  @ProtoField(5)
  private NameValuePair[] properties;

  @ProtoField(6)
  private String toComponentId;

  /**
   * Running total: setTimeTakenInMillis replaces it and addTimeTaken adds to it, so set(10) then
   * add(30) leaves 40.
   */
  @ProtoField(7)
  private int timeTakenInMillis;

  /**
   * Number of calls merged into this record; the no-argument constructor starts it at 1 and
   * incrementCount adds to it.
   */
  @ProtoField(8)
  private int count;

  @ProtoField(9)
  private int errorCount;

  @ProtoField(10)
  private String errorDetails;

  @ProtoField(11)
  private String snapshotSequenceCounter;

  @ProtoField(12)
  private String callingMethod;

  @ProtoField(13)
  private String exitPointName;

  @ProtoField(14)
  private long timestamp;

  @ProtoExclude
  private boolean customActivity;

  /**
   * Fields marked transient are skipped by default Java serialization; a deserialized object gets
   * false, 0 or null for them, not the initializers written here.
   */
  @ProtoExclude
  private transient boolean cloned;

  @ProtoExclude
  private transient int resultSetRows = 0;
  @ProtoExclude
  private transient long iterationTime = 0;

  @ProtoExclude
  private transient long base = 0;
  @ProtoExclude
  private transient boolean prepStmtValuesSubstituted = false;
  /**
   * Parallel to hotspotIndicesTimeTaken and hotspotIndicesErrorDetails: entry i of each describes
   * the same hotspot. addHotspotIndex pre-fills unused slots with -1 or null.
   */
  @ProtoExclude
  private short[] hotspotIndices = null;

  @ProtoExclude
  private int[] hotspotIndicesTimeTaken = null;

  @ProtoExclude
  private String[] hotspotIndicesErrorDetails = null;

  /**
   * Number of hotspot entries written so far, which is also the slot the next one goes into; it is
   * a short, so each increment is cast back.
   */
  @ProtoExclude
  private transient short nextHotspotIndex = 0;

  /**
   * Largest single sample passed to updateMaxTimeTakenInMs; it starts at the CallLimits minimum,
   * and only a larger sample replaces it.
   */
  @ProtoExclude
  private transient int maxTimeTakenInMs = CallLimits.minValue();

  /**
   * Smallest single sample passed to updateMinTimeTakenInMs; it starts at the CallLimits maximum,
   * and only a smaller sample replaces it.
   */
  @ProtoExclude
  private transient int minTimeTakenInMs = CallLimits.maxValue();

  /**
   * One Object[] row per bind-variable set, kept in the order added; stays null until the first
   * addBindVariables call.
   */
  @ProtoExclude
  private transient List<Object[]> listOfBindVariables;
  @ProtoExclude
  private transient int queryDroppedCount;
  @ProtoExclude
  private transient boolean preparedStmtBatch = false;

  @ProtoExclude
  private transient int addBatchCountForPS = 0;

  /**
   * volatile, so a value set by one thread is seen by others calling hasBeenAddedToCG.
   */
  @ProtoExclude
  private volatile transient boolean addedToCG = false;

  /**
   * -1 means no nanosecond time has been set yet.
   */
  @ProtoExclude
  private int timeTakenInNanos = -1;

  @ProtoExclude
  private transient CallElement callElement;

  @ProtoExclude
  private transient boolean valid = true;

  /**
   * Null until setNestedAsyncCalls is called; hasNestedAsyncCalls treats null and empty the same.
   */
  @ProtoExclude
  private transient List<SnapshotExitCall> nestedAsyncCalls = null;

  @ProtoExclude
  private static final long serialVersionUID = 1L;

  @ProtoExclude
  public static final String SESSION_ID;
  @ProtoExclude
  public static final String DB2_SSID;
  @ProtoExclude
  public static final String QUERY_TYPE;
  @ProtoExclude
  public static final String QUERY_STMT_TYPE;

  @ProtoExclude
  public static final String QUERY_DELIMITER = "";

  @ProtoExclude
  public static final String QUERY_STMT_TYPE_PREPARED;

  @ProtoExclude
  public static final String QUERY_STMT_TYPE_STRING;
  @ProtoExclude
  public static final String NUM_SOCKET_READS;
  @ProtoExclude
  public static final String NUM_SOCKET_BYTES_READS;

  @ProtoExclude
  public static final String SOCKET_READ_TIME;

  @ProtoExclude
  public static final String NUM_SOCKET_WRITES;
  @ProtoExclude
  public static final String NUM_SOCKET_BYTES_WRITTEN;

  @ProtoExclude
  public static final String SOCKET_WRITE_TIME;

  @ProtoExclude
  public static final char QUERY_DELIMITER_CHAR = '|';

  @ProtoExclude
  public static final String ASYNC_EXITCALL_PROPERTY_NAME;

  @ProtoExclude
  public static final String ASYNC_EXITCALL_PROPERTY_VALUE_YES;

  @ProtoExclude
  public static final String ASYNC_CONTINUATION_PROPERTY_NAME;

  /**
   * Seven text fragments, assigned in the static block, that toString puts between field values.
   */
  private static final String[] toStringLabels;

  public boolean isValid()
  {
    return this.valid;
  }

  public void setValid(boolean pValid)
  {
    this.valid = pValid;
  }

  public CallElement getCallElement()
  {
    return this.callElement;
  }

  public void setCallElement(CallElement pCallElement)
  {
    this.callElement = pCallElement;
  }

  public List<SnapshotExitCall> getNestedAsyncCalls()
  {
    return this.nestedAsyncCalls;
  }

  public void setNestedAsyncCalls(List<SnapshotExitCall> pNestedAsyncCalls)
  {
    this.nestedAsyncCalls = pNestedAsyncCalls;
  }

  public boolean hasNestedAsyncCalls()
  {
    return (null != this.nestedAsyncCalls) && (this.nestedAsyncCalls.size() > 0);
  }

  public int getTimeTakenInNanos()
  {
    return this.timeTakenInNanos;
  }

  public void setTimeTakenInNanos(int timeTakenInNanos)
  {
    this.timeTakenInNanos = timeTakenInNanos;
  }

  public boolean isCustomActivity()
  {
    return this.customActivity;
  }

  public void setCustomActivity(boolean customActivity)
  {
    this.customActivity = customActivity;
  }

  /**
   * Copies the source field by field. properties refers to the same array as the source, so
   * changing an element shows in both. The three hotspot arrays are copied with arraycopy, so a
   * later addHotspotIndex on either object leaves the other's data alone. Fields not set here,
   * such as timestamp, timeTakenInNanos, bind variables, nested calls and the min/max trackers,
   * keep their initial values in the copy.
   */
  public SnapshotExitCall(SnapshotExitCall exitcall)
  {
    int flowState = AgentFlags.flowState;
    this.type = exitcall.type;
    this.detailString = exitcall.detailString;
    this.properties = exitcall.properties;
    this.toComponentId = exitcall.toComponentId;
    this.timeTakenInMillis = exitcall.timeTakenInMillis;
    this.count = exitcall.count;
    this.errorCount = exitcall.errorCount;
    this.errorDetails = exitcall.errorDetails;
    this.snapshotSequenceCounter = exitcall.snapshotSequenceCounter;
    this.callingMethod = exitcall.callingMethod;
    this.cloned = exitcall.cloned;
    this.resultSetRows = exitcall.resultSetRows;
    this.iterationTime = exitcall.iterationTime;
    this.addBatchCountForPS = exitcall.addBatchCountForPS;

    this.hotspotIndices = exitcall.hotspotIndices;
    this.nextHotspotIndex = exitcall.nextHotspotIndex;

    this.customActivity = exitcall.customActivity;
    this.customExitPointId = exitcall.customExitPointId;

    this.exitPointName = exitcall.exitPointName;

    // Replaces the array reference taken from the source a few lines up with a new array of the
    // same length. nextHotspotIndex, copied above, still fits because the lengths match.
    this.hotspotIndices = (exitcall.hotspotIndices != null ? new short[exitcall.hotspotIndices.length] : null);

    if (this.hotspotIndices != null)
    {
      System.arraycopy(exitcall.hotspotIndices, 0, this.hotspotIndices, 0, this.hotspotIndices.length);
    }

    this.hotspotIndicesErrorDetails = (exitcall.hotspotIndicesErrorDetails != null ? new String[exitcall.hotspotIndicesErrorDetails
      .length] : null);

    if (this.hotspotIndicesErrorDetails != null)
    {
      System.arraycopy(exitcall.hotspotIndicesErrorDetails, 0, this.hotspotIndicesErrorDetails, 0, this.hotspotIndicesErrorDetails.length);
    }

    this.hotspotIndicesTimeTaken = (exitcall.hotspotIndicesTimeTaken != null ? new int[exitcall.hotspotIndicesTimeTaken.length] : null);

    if (this.hotspotIndicesTimeTaken != null)
    {
      System.arraycopy(exitcall.hotspotIndicesTimeTaken, 0, this.hotspotIndicesTimeTaken, 0, this.hotspotIndicesTimeTaken.length);
    }

    if (AgentFlags.flowTracking)
    {
      flowState++;
      AgentFlags.flowState = flowState;
    }
  }

  public boolean isPreparedStmtBatch()
  {
    return this.preparedStmtBatch;
  }

  public void setPreparedStmtBatch(boolean preparedStmtBatch)
  {
    this.preparedStmtBatch = preparedStmtBatch;
  }

  public List<Object[]> getListOfBindVariables()
  {
    return this.listOfBindVariables;
  }

  public void setListOfBindVariables(List<Object[]> pListOfBindVariables)
  {
    this.listOfBindVariables = pListOfBindVariables;
  }

  /**
   * Creates the list on the first call; n calls add n rows in call order.
   */
  public void addBindVariables(Object[] pBindVariables)
  {
    if (null == this.listOfBindVariables)
    {
      this.listOfBindVariables = new ArrayList();
    }

    this.listOfBindVariables.add(pBindVariables);
  }

  /**
   * Appends every row of the given list; a null argument throws NullPointerException from addAll.
   */
  public void addBindVariables(List<Object[]> pBindVariables)
  {
    if (null == this.listOfBindVariables)
    {
      this.listOfBindVariables = new ArrayList();
    }

    this.listOfBindVariables.addAll(pBindVariables);
  }

  public boolean hasBindVariables()
  {
    return (null != this.listOfBindVariables) && (this.listOfBindVariables.size() > 0);
  }

  public int getQueryDroppedCount()
  {
    return this.queryDroppedCount;
  }
  public void setQueryDroppedCount(int queryDroppedCount) {
    this.queryDroppedCount = queryDroppedCount;
  }

  /**
   * Joins each property's name and value in array order; returns "" when properties is null.
   */
  public String getPropertiesAsString()
  {
    int flowState = AgentFlags.flowState;
    String propBuff = "";

    if (getProperties() != null)
    {
      for (NameValuePair nvp : getProperties())
      {
        propBuff = propBuff + nvp.getName() + "" + nvp.getValue() + "";

        if (flowState != 0)
          break;
      }
    }
    return propBuff;
  }

  /**
   * Null or whitespace-only input sets properties to an empty array rather than null, so loops
   * over getProperties see no entries.
   */
  public void setPropertiesFromString(String pValue)
  {
    int flowState = AgentFlags.flowState;
    if ((pValue == null) || (pValue.trim().length() == 0))
    {
      this.properties = new NameValuePair[0];
      return;
    }
    List nvList = new ArrayList();
    String[] tokens = RegexHelpers.split(pValue, "");
    for (String token : tokens)
    {
      String[] tList = RegexHelpers.split(token, "");
      NameValuePair nvp = new NameValuePair();
      nvp.setName(tList[0]);

      // A token with only a name part becomes a pair with an empty value instead of failing on
      // tList[1].
      if (tList.length == 1)
      {
        nvp.setValue("");

        if (flowState != 0)
          nvp.setValue(tList[1]);
      }
      else
      {
        nvp.setValue(tList[1]);
      }
      nvList.add(nvp);
      if (flowState != 0)
        break;
    }

    // The target array is presized to the list's size, so the result holds exactly the pairs built
    // above.
    this.properties = CollectionUtil.toArray(nvList, new NameValuePair[nvList.size()]);
  }

  /**
   * Sets detail, properties and error details to empty values rather than null; customExitPointId
   * stays 0 and is unused while type is non-null and no name is set.
   */
  public SnapshotExitCall(TransactionExitPointType type, String toComponentId, int timeTakenInMillis, int count, int errorCount)
  {
    this.type = type;
    this.detailString = "";
    this.properties = new NameValuePair[0];
    this.toComponentId = toComponentId;
    this.timeTakenInMillis = timeTakenInMillis;
    this.errorDetails = "";

    this.count = count;
    this.errorCount = errorCount;
  }

  /**
   * type stays null here, so getExitPointCall keys on this id unless an exitPointName is set
   * later.
   */
  public SnapshotExitCall(long customExitPoint, String toComponentId, int timeTakenInMillis, int count, int errorCount)
  {
    this.customExitPointId = customExitPoint;
    this.detailString = "";
    this.properties = new NameValuePair[0];
    this.toComponentId = toComponentId;
    this.timeTakenInMillis = timeTakenInMillis;
    this.errorDetails = "";

    this.count = count;
    this.errorCount = errorCount;
  }

  /**
   * Unlike the other constructors, strings and properties stay null; only count (1) and
   * customExitPointId (-1) are set.
   */
  public SnapshotExitCall()
  {
    this.count = 1;
    this.customExitPointId = -1L;
  }

  public TransactionExitPointType getType()
  {
    return this.type;
  }

  public void setType(TransactionExitPointType type)
  {
    this.type = type;
  }

  public String getDetailString()
  {
    return this.detailString;
  }

  public void setDetailString(String detailString)
  {
    this.detailString = detailString;
  }

  public NameValuePair[] getProperties()
  {
    return this.properties;
  }

  public void setProperties(NameValuePair[] properties)
  {
    this.properties = properties;
  }

  public String getToComponentId()
  {
    return this.toComponentId;
  }

  public void setToComponentId(String toComponentId)
  {
    this.toComponentId = toComponentId;
  }

  public int getTimeTakenInMillis()
  {
    return this.timeTakenInMillis;
  }

  /**
   * The new total is also fed to the min/max trackers as one sample.
   */
  public void setTimeTakenInMillis(int timeTakenInMillis)
  {
    this.timeTakenInMillis = timeTakenInMillis;

    updateMaxTimeTakenInMs(timeTakenInMillis);
    updateMinTimeTakenInMs(timeTakenInMillis);
  }

  /**
   * Adds to the total but passes only the increment to the trackers. So set(10) then
   * addTimeTaken(30) gives total 40, max 30 and min 10, provided the CallLimits bounds lie outside
   * those numbers.
   */
  public void addTimeTaken(int timeTaken)
  {
    this.timeTakenInMillis += timeTaken;

    updateMaxTimeTakenInMs(timeTaken);
    updateMinTimeTakenInMs(timeTaken);
  }

  public void updateMaxTimeTakenInMs(int timeTaken)
  {
    if (timeTaken > this.maxTimeTakenInMs)
    {
      this.maxTimeTakenInMs = timeTaken;
    }
  }

  public void updateMinTimeTakenInMs(int timeTaken)
  {
    if (timeTaken < this.minTimeTakenInMs)
    {
      this.minTimeTakenInMs = timeTaken;
    }
  }

  public int getMaxTimeTakenInMs()
  {
    return this.maxTimeTakenInMs;
  }

  public int getMinTimeTakenInMs()
  {
    return this.minTimeTakenInMs;
  }

  public String getSnapshotSequenceCounter()
  {
    return this.snapshotSequenceCounter;
  }

  public void setSnapshotSequenceCounter(String snapshotSequenceCounter)
  {
    this.snapshotSequenceCounter = snapshotSequenceCounter;
  }

  public String getErrorDetails()
  {
    return this.errorDetails;
  }

  public void setErrorDetails(String errorDetails)
  {
    this.errorDetails = errorDetails;
  }

  public String getCallingMethod()
  {
    return this.callingMethod;
  }

  public void setCallingMethod(String callingMethod)
  {
    this.callingMethod = callingMethod;
  }

  public int getCount()
  {
    return this.count;
  }

  public void setCount(int count)
  {
    this.count = count;
  }

  /**
   * Plain int addition with no bound check, so a very large total wraps to a negative number.
   */
  public void incrementCount(int incrementBy)
  {
    this.count += incrementBy;
  }

  public int getErrorCount()
  {
    return this.errorCount;
  }

  public void setErrorCount(int errorCount)
  {
    this.errorCount = errorCount;
  }

  public void incrementErrorCount(int incrementBy)
  {
    this.errorCount += incrementBy;
  }

  public boolean hasBeenAddedToCG()
  {
    return this.addedToCG;
  }

  public void setAddedToCG(boolean addedToCG) {
    this.addedToCG = addedToCG;
  }

  public boolean isCloned() {
    return this.cloned;
  }

  public void setCloned(boolean pCloned) {
    this.cloned = pCloned;
  }

  public long getCustomExitPointId()
  {
    return this.customExitPointId;
  }

  public void setCustomExitPointId(long customExitPointId)
  {
    this.customExitPointId = customExitPointId;
  }

  /**
   * Picks the key in a fixed order: a non-blank exitPointName, then the type's name, then
   * customExitPointId. For example, a no-argument instance with nothing set yields a key built
   * from -1.
   */
  public TransactionKey getExitPointCall() {
    if ((this.exitPointName != null) && (this.exitPointName.trim().length() != 0))
    {
      return new TransactionKey(this.exitPointName);
    }
    TransactionExitPointType exitType = getType();
    if (exitType != null)
      return new TransactionKey(ObjectUtil.valueOrDefault(exitType, exitType).name());
    return new TransactionKey(this.customExitPointId);
  }

  /**
   * Matches only a pair whose name and value both equal the arguments exactly and
   * case-sensitively. Pairs with a null name or value are skipped, and a null pPropertyValue never
   * matches because equals(null) is false.
   */
  public boolean containsProperty(String pPropertyName, String pPropertyValue)
  {
    int flowState = AgentFlags.flowState;
    if ((this.properties != null) && (this.properties.length > 0))
    {
      for (NameValuePair nvp : this.properties)
      {
        if ((nvp.getName() != null) && (nvp.getValue() != null) && (nvp.getName().equals(pPropertyName)) && (nvp.getValue().equals(pPropertyValue)))
        {
          return true;
        }
        if (flowState != 0)
          break;
      }

    }

    return false;
  }

  /**
   * Uses the labels in the order 5, 0, 3, 4, 2, 1, 6, each placed before the field it introduces;
   * getExitPointCall supplies the leading key.
   */
  @Override
  public String toString()
  {
    return toStringLabels[5] + getExitPointCall() + toStringLabels[0] + this.timeTakenInMillis + toStringLabels[3] + this.count + toStringLabels[4] + this.errorCount + toStringLabels[2] + this.toComponentId + toStringLabels[1] + this.snapshotSequenceCounter + toStringLabels[6] + this.detailString;
  }

  /**
   * Returns true for every instance; no field affects it.
   */
  public boolean isWirePropagated()
  {
    return true;
  }

  public String getExitPointName()
  {
    return this.exitPointName;
  }

  public void setExitPointName(String pExitPointName)
  {
    this.exitPointName = pExitPointName;
  }

  public long getTimestamp()
  {
    return this.timestamp;
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  /**
   * Shares the resultSetRows counter with incrementResultSetRowCount, which adds exactly one.
   */
  public void addResultSetRowsCount(int pResultSetRows)
  {
    this.resultSetRows += pResultSetRows;
  }

  public void incrementResultSetRowCount()
  {
    this.resultSetRows += 1;
  }

  public void addResultSetIterationTime(long pIterationTime)
  {
    this.iterationTime += pIterationTime;
  }

  public void setBase(long pVal)
  {
    this.base = pVal;
  }

  public long getBase()
  {
    return this.base;
  }

  public int getResultSetRows()
  {
    return this.resultSetRows;
  }

  public long getIterationTime()
  {
    return this.iterationTime;
  }

  public short[] getHotspotIndices()
  {
    return this.hotspotIndices;
  }

  public int[] getHotspotIndicesTimeTaken()
  {
    return this.hotspotIndicesTimeTaken;
  }

  public void setHotspotIndicesTimeTaken(int[] pIndicesTimeTaken)
  {
    this.hotspotIndicesTimeTaken = pIndicesTimeTaken;
  }

  public String[] getHotspotIndicesErrorDetails()
  {
    return this.hotspotIndicesErrorDetails;
  }

  public void setHotspotIndicesErrorDetails(String[] pIndicesErrorDetails)
  {
    this.hotspotIndicesErrorDetails = pIndicesErrorDetails;
  }

  public void setHotspotIndices(short[] pHotspotIndices)
  {
    this.hotspotIndices = pHotspotIndices;
  }

  public short getNextHotspotIndex()
  {
    return this.nextHotspotIndex;
  }

  public void setNextHotspotIndex(short pNextHotspotIndex)
  {
    this.nextHotspotIndex = pNextHotspotIndex;
  }

  public int getAddBatchCountForPS()
  {
    return this.addBatchCountForPS;
  }

  public void setAddBatchCountForPS(int pAddBatchCountForPS)
  {
    this.addBatchCountForPS = pAddBatchCountForPS;
  }

  /**
   * Appends one hotspot entry to the three parallel arrays at nextHotspotIndex, creating or
   * growing them first as needed. Example: the first call creates five slots filled with -1 or
   * null and writes slot 0. After five calls nextHotspotIndex is 5, so the sixth call grows the
   * arrays to 10, copies slots 0 to 4, pre-fills 6 to 9 and writes slot 5.
   */
  public void addHotspotIndex(short pHotspotIndex, int pTimeTaken, String pErrorDetail)
  {
    growCheck:
    {
      // First use: all three arrays start with five unused slots.
      if (this.hotspotIndices == null)
      {
        this.hotspotIndices = new short[] { -1, -1, -1, -1, -1 };
        this.hotspotIndicesTimeTaken = new int[] { -1, -1, -1, -1, -1 };
        this.hotspotIndicesErrorDetails = new String[] { null, null, null, null, null };
        // freshly allocated arrays skip the growth check
        if (AgentFlags.flowState == 0)
          break growCheck;
      }

      // All slots are used, so each array gets five more slots; the copy covers only the
      // nextHotspotIndex filled entries.
      if (this.nextHotspotIndex == this.hotspotIndices.length)
      {
        short[] tempIndices = new short[this.nextHotspotIndex + 5];
        System.arraycopy(this.hotspotIndices, 0, tempIndices, 0, this.nextHotspotIndex);
        // Filling starts one past nextHotspotIndex because that slot is written just below.
        ArrayUtil.fill(tempIndices, this.nextHotspotIndex + 1, tempIndices.length, (short)-1);
        this.hotspotIndices = tempIndices;

        int[] tempIndicesTimeTaken = new int[this.nextHotspotIndex + 5];
        System.arraycopy(this.hotspotIndicesTimeTaken, 0, tempIndicesTimeTaken, 0, this.nextHotspotIndex);
        ArrayUtil.fill(tempIndicesTimeTaken, this.nextHotspotIndex + 1, tempIndicesTimeTaken.length, -1);
        this.hotspotIndicesTimeTaken = tempIndicesTimeTaken;

        String[] tempIndicesErrrorDetails = new String[this.nextHotspotIndex + 5];
        System.arraycopy(this.hotspotIndicesErrorDetails, 0, tempIndicesErrrorDetails, 0, this.nextHotspotIndex);
        ArrayUtil.fill(tempIndicesErrrorDetails, this.nextHotspotIndex + 1, tempIndicesErrrorDetails.length, null);
        this.hotspotIndicesErrorDetails = tempIndicesErrrorDetails;
      }
    }

    // Writes the same slot in all three arrays, then moves the index on so the arrays stay
    // aligned.
    this.hotspotIndices[this.nextHotspotIndex] = pHotspotIndex;
    this.hotspotIndicesTimeTaken[this.nextHotspotIndex] = pTimeTaken;
    this.hotspotIndicesErrorDetails[this.nextHotspotIndex] = pErrorDetail;
    this.nextHotspotIndex = ((short)(this.nextHotspotIndex + 1));
  }

  public boolean isPrepStmtValuesSubstituted()
  {
    return this.prepStmtValuesSubstituted;
  }

  public void setPrepStmtValuesSubstituted(boolean pPrepStmtValuesSubstituted)
  {
    this.prepStmtValuesSubstituted = pPrepStmtValuesSubstituted;
  }

  // XOR-decodes an encoded string constant with a five-character key cycle
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
        case 0:
          key = 127;
          break;
        case 1:
          key = 65;
          break;
        case 2:
          key = 79;
          break;
        case 3:
          key = 107;
          break;
        default:
          key = 100;
          break;
      }
      chars[index] = (char)(chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Runs once when the class loads and sets every static final string constant and toStringLabels
   * through decode, before any instance can call toString.
   */
  static
  {
    String[] labels = new String[7];
    NUM_SOCKET_BYTES_WRITTEN = decode("");
    QUERY_STMT_TYPE_STRING = decode("");
    SOCKET_READ_TIME = decode("");
    ASYNC_EXITCALL_PROPERTY_NAME = decode("");
    QUERY_TYPE = decode("");
    QUERY_STMT_TYPE_PREPARED = decode("");
    NUM_SOCKET_WRITES = decode("");
    SOCKET_WRITE_TIME = decode("");
    NUM_SOCKET_READS = decode("");
    DB2_SSID = decode("");
    ASYNC_EXITCALL_PROPERTY_VALUE_YES = decode("");
    NUM_SOCKET_BYTES_READS = decode("");
    SESSION_ID = decode("");
    ASYNC_CONTINUATION_PROPERTY_NAME = decode("");
    QUERY_STMT_TYPE = decode("");
    labels[0] = decode("");
    labels[1] = decode("");
    labels[2] = decode("");
    labels[3] = decode("");
    labels[4] = decode("");
    labels[5] = decode("");
    labels[6] = decode("");
    toStringLabels = labels;
  }
}
