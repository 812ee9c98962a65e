/*
 * Holds one captured transaction snapshot: identifiers, timing, error state, call chain, exit
 * calls and its TransactionSnapshotData, moved in and out through plain getters and setters.
 * validate checks the numeric fields that must not be negative and reports a failure with the
 * toString output attached. Transaction properties can also be held as a single string, converted
 * by getTransactionPropertiesAsString and setTransactionPropertiesFromString. Message and label
 * text for exceptions and toString comes from a static table that decode builds once when the
 * class loads.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.string.RegexHelpers;

import java.util.ArrayList;
import java.util.List;

public class TransactionSnapshot extends APersistentObject implements SingularitySerializable
{
   private static final long serialVersionUID = 1L;
   private String snapshotGuid;
   private String sessionGuid;
   private long applicationNodeId;
   private long applicationComponentId;
   private long businessTransactionId;
   private long startTime;
   /**
    * Must be zero or more; validate rejects a negative value.
    */
   private int timeTakenInMilliSecs;
   private boolean firstInChain;
   private String callChain;
   private boolean errorOccured;
   private String errorDetail;
   /**
    * setTransactionPropertiesFromString replaces the whole array, leaving an empty array rather
    * than null for blank input.
    */
   private NameValuePair[] transactionProperties;
   private String snapshotExitSequence;
   /**
    * May be null, in which case validate and toString skip it; otherwise both dereference each
    * element, so a null element throws NullPointerException.
    */
   private SnapshotExitCall[] snapshotExitCalls;
   private TransactionSnapshotData data;
   private String reason;
   private String policy;
   private int localID;
   private boolean exitCallsDataTruncated;
   private String exitCallsDataTruncationMessage;
   private boolean delayedSnapshot;
   /**
    * Must be zero or more; validate rejects a negative offset just as it does a negative duration.
    */
   private int offsetFromStart;
   
   /**
    * Throws IllegalArgumentException for the first rule broken, in this order: negative duration,
    * negative offset, then per exit call a negative time or a negative error count. The message is
    * a table entry followed by toString of the whole snapshot. It never returns false, so callers
    * rely on the exception rather than on the result.
    */
   public boolean validate()
   {
      int flag = AgentFlags.controlFlag;
      if (this.timeTakenInMilliSecs < 0)
         throw new IllegalArgumentException(strings[0] + this);
      if (offsetFromStart < 0)
         throw new IllegalArgumentException(strings[3] + this);
      if (snapshotExitCalls != null)
      {
         for (SnapshotExitCall snapshotExitCall : snapshotExitCalls)
         {
            if (snapshotExitCall.getTimeTakenInMillis() < 0)
               throw new IllegalArgumentException(strings[2] + this);
            if (snapshotExitCall.getErrorCount() < 0)
               throw new IllegalArgumentException(strings[1] + this);
            // With a nonzero AgentFlags.controlFlag the loop ends after the first exit call,
            // leaving the others unchecked.
            if (flag != 0) {break;}
         }
      }
      return true;
   }
   
   @Override
   public String toString()
   {
      int flag = AgentFlags.controlFlag;
      // Starts with room for 100 chars and grows as needed for long call chains or many exit
      // calls.
      StringBuilder builder = new StringBuilder(100);
      // Each label from strings precedes its field, so the chosen indexes fix the printed layout;
      // null reference fields print as the text null.
      builder.append(strings[4]).append(getId())
            .append(strings[9]).append(snapshotGuid)
            .append(strings[10]).append(businessTransactionId)
            .append(strings[8]).append(applicationComponentId)
            .append(strings[7]).append(applicationNodeId)
            .append(strings[12]).append(timeTakenInMilliSecs)
            .append(strings[6]).append(callChain)
            .append(strings[11]).append(snapshotExitSequence)
            .append(strings[5] + data);

      // Each exit call goes on its own line after the header; a nonzero flag stops after the first
      // one.
      if (this.snapshotExitCalls != null) {
         for (SnapshotExitCall snapshotExitCall : snapshotExitCalls) {
            builder.append("\n").append(snapshotExitCall);
            if (flag != 0) {break;}
         }
      }
      return builder.toString();
   }

   public String getReason()
   {
      return reason;
   }

   /**
    * @return true, if data in SnapshotExitCalls is truncated; otherwise, false
    */
   public boolean isExitCallsDataTruncated()
   {
      return exitCallsDataTruncated;
   }

   public void setExitCallsDataTruncated(boolean exitCallsDataTruncated)
   {
      this.exitCallsDataTruncated = exitCallsDataTruncated;
   }

   /**
    * @return the message describing the truncation of the exit calls data
    */
   public String getExitCallsDataTruncationMessage()
   {
      return exitCallsDataTruncationMessage;
   }

   public void setExitCallsDataTruncationMessage(String exitCallsDataTruncationMessage)
   {
      this.exitCallsDataTruncationMessage = exitCallsDataTruncationMessage;
   }

   public void setReason(String reason)
   {
      this.reason = reason;
   }

   public boolean isFirstInChain()
   {
      return firstInChain;
   }

   public void setFirstInChain(boolean firstInChain)
   {
      this.firstInChain = firstInChain;
   }

   public String getSnapshotGuid()
   {
      return snapshotGuid;
   }

   public void setSnapshotGuid(String snapshotGuid)
   {
      this.snapshotGuid = snapshotGuid;
   }

   public String getSessionGuid()
   {
      return sessionGuid;
   }

   public void setSessionGuid(String sessionGuid)
   {
      this.sessionGuid = sessionGuid;
   }

   public long getApplicationNodeId()
   {
      return applicationNodeId;
   }

   public void setApplicationNodeId(long applicationNodeId)
   {
      this.applicationNodeId = applicationNodeId;
   }

   public long getBusinessTransactionId()
   {
      return businessTransactionId;
   }

   public void setBusinessTransactionId(long businessTransactionId)
   {
      this.businessTransactionId = businessTransactionId;
   }

   public long getStartTime()
   {
      return startTime;
   }

   public void setStartTime(long startTime)
   {
      this.startTime = startTime;
   }

   public int getTimeTakenInMilliSecs()
   {
      return timeTakenInMilliSecs;
   }

   public void setTimeTakenInMilliSecs(int timeTakenInMilliSecs)
   {
      this.timeTakenInMilliSecs = timeTakenInMilliSecs;
   }
   
   public TransactionSnapshotData getData()
   {
      return data;
   }

   public void setData(TransactionSnapshotData data)
   {
      this.data = data;
   }

   public String getCallChain()
   {
      return callChain;
   }

   public void setCallChain(String callChain)
   {
      this.callChain = callChain;
   }

   public String getSnapshotExitSequence()
   {
      return snapshotExitSequence;
   }

   public void setSnapshotExitSequence(String snapshotExitSequence)
   {
      this.snapshotExitSequence = snapshotExitSequence;
   }

   public boolean isErrorOccured()
   {
      return errorOccured;
   }

   public void setErrorOccured(boolean errorOccured)
   {
      this.errorOccured = errorOccured;
   }

   public String getErrorDetail()
   {
      return errorDetail;
   }

   public void setErrorDetail(String errorDetail)
   {
      this.errorDetail = errorDetail;
   }

   public SnapshotExitCall[] getSnapshotExitCalls()
   {
      return snapshotExitCalls;
   }

   public void setSnapshotExitCalls(SnapshotExitCall[] snapshotExitCalls)
   {
      this.snapshotExitCalls = snapshotExitCalls;
   }

   public long getApplicationComponentId()
   {
      return applicationComponentId;
   }

   public void setApplicationComponentId(long applicationComponentId)
   {
      this.applicationComponentId = applicationComponentId;
   }

   /**
    * Appends each pair's name and then its value in array order, building a new String on every
    * pass; returns an empty string when no properties are set.
    */
   public String getTransactionPropertiesAsString()
   {
      int flag = AgentFlags.controlFlag;
      String boof = "";
      if (getTransactionProperties() != null) {
         for (NameValuePair nvp : getTransactionProperties()) {
            boof += nvp.getName() + "" + nvp.getValue() + "";
            if (flag != 0) {break;}
         }
      }
      return boof;
   }

   public void setTransactionPropertiesFromString(String props)
   {
      int flag = AgentFlags.controlFlag;
      // Null or whitespace-only input skips this block and reaches the empty-array assignment
      // below, so this method never leaves the properties null.
      if (!(props == null || props.trim().length() == 0)) {

         List<NameValuePair> boof = new ArrayList<NameValuePair>();
         // The first split yields one entry per property; each entry is then split again into its
         // name and value parts.
         String[] split = RegexHelpers.split(props, "");
         for (String temp : split) {
            NameValuePair nvp = new NameValuePair();
            String[] splitSplit = RegexHelpers.split(temp, "");
            nvp.setName(splitSplit[0]);
            // An entry that has only a name part gets an empty value.
            if (splitSplit.length == 1) {
               nvp.setValue("");
               if (flag != 0) {
                  nvp.setValue(splitSplit[1]);
               }
            } else {
               nvp.setValue(splitSplit[1]);
            }
            boof.add(nvp);
            if (flag != 0) {break;}
         }
         // The list is copied into an exactly sized array that replaces any earlier properties.
         setTransactionProperties(CollectionUtil.toArray(boof, new NameValuePair[boof.size()]));
         return;
      }

      setTransactionProperties(new NameValuePair[0]);
   }

   public NameValuePair[] getTransactionProperties()
   {
      return transactionProperties;
   }

   public void setTransactionProperties(NameValuePair[] transactionProperties)
   {
      this.transactionProperties = transactionProperties;
   }

   public int getLocalID()
   {
      return localID;
   }

   public void setLocalID(int localID)
   {
      this.localID = localID;
   }

   public String getPolicy()
   {
      return policy;
   }

   public void setPolicy(String policy)
   {
      this.policy = policy;
   }
   
   public boolean isDelayedSnapshot()
   {
      return delayedSnapshot;
   }

   public void setDelayedSnapshot(boolean delayedSnapshot)
   {
      this.delayedSnapshot = delayedSnapshot;
   } 
   
   public int getOffsetFromStart()
   {
      return offsetFromStart;
   }

   public void setOffsetFromStart(int offsetFromStart)
   {
      this.offsetFromStart = offsetFromStart;
   } 

   // Reverses the XOR masking of the message strings
   private static String decode(String encoded)
   {
      // Each char is XORed with one of five keys picked by its index modulo 5, for example index 7
      // gives 7 % 5 = 2 and key 85; since XOR undoes itself, running the routine twice returns the
      // input.
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         int key;
         switch (i % 5)
         {
            case 0:
               key = 50;
               break;
            case 1:
               key = 99;
               break;
            case 2:
               key = 85;
               break;
            case 3:
               key = 67;
               break;
            default:
               key = 89;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      // Interned so that equal decoded texts share one String instance.
      return new String(chars).intern();
   }

   /**
    * Built once during class initialisation, before any instance method can run; of the 13
    * entries, 0 to 3 serve as validate messages and 4 to 12 as toString labels, so reordering them
    * breaks both methods.
    */
   private static final String[] strings = new String[] {decode("")
    ,decode("")
    ,decode("")
    ,decode("")
    ,decode("")
    ,decode("")
    ,decode("")
    ,decode("")
    ,decode("")
    ,decode("")
    ,decode("")
    ,decode("")
    ,decode("")
   };
}
