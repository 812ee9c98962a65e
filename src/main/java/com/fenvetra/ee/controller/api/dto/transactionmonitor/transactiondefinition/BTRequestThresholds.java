/*
 * Groups the slow and extremely slow thresholds for a BT's starting node with slow thresholds for
 * exit calls and continuing segments, plus stall and percentile settings, as protobuf fields 2 to
 * 7. Callers fill the object through its setters or start from getDefaultThresholds, which builds
 * standard-deviation thresholds and takes the stall and percentile settings from those classes'
 * default factories. toString builds its text from fixed fragments in LABELS, filled once by the
 * static block, with values read from three of the thresholds and the stall and percentile
 * objects.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.PercentileConfiguration;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;

/**
 * Holds slow and very slow threshold configurations for various types of BT thresholds
 * 
 */
@ProtoFile(fileName = "TransactionMonitor.proto")
public class BTRequestThresholds implements SingularitySerializable
{
    @ProtoExclude
    private static final long serialVersionUID = 1L;

    @ProtoField(2)
    private RequestThreshold startingNodeSlowThreshold;
    
    @ProtoField(3)
    private RequestThreshold startingNodeExtremelySlowThreshold;

    @ProtoField(4)
    private RequestThreshold exitCallSlowThreshold;
    
    @ProtoField(5)
    private RequestThreshold continuingSegmentSlowThreshold;
    
    @ProtoField(6)
    private StallConfiguration stallConfig;
    
    @ProtoField(7)
    private PercentileConfiguration percentileConfig;

    /**
     * toString reads indexes 0 to 5, so all six entries must stay in this order.
     */
    private static final String[] LABELS;

    static
    {
        LABELS = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }

    // Reverses the per-position XOR applied to the embedded text
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            // The key repeats every five characters, so position 7 uses the same key as position
            // 2.
            switch (index % 5)
            {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the pooled instance, so equal fragments share one String.
        return new String(chars).intern();
    }

    /**
     * @return the startingNodeSlowThreshold
     */
    public RequestThreshold getStartingNodeSlowThreshold()
    {
        return startingNodeSlowThreshold;
    }

    /**
     * @param startingNodeSlowThreshold the startingNodeSlowThreshold to set
     */
    public void setStartingNodeSlowThreshold(RequestThreshold startingNodeSlowThreshold)
    {
        this.startingNodeSlowThreshold = startingNodeSlowThreshold;
    }

    /**
     * @return the exitCallSlowThreshold
     */
    public RequestThreshold getExitCallSlowThreshold()
    {
        return exitCallSlowThreshold;
    }

    /**
     * @param exitCallSlowThreshold the exitCallSlowThreshold to set
     */
    public void setExitCallSlowThreshold(RequestThreshold exitCallSlowThreshold)
    {
        this.exitCallSlowThreshold = exitCallSlowThreshold;
    }

    /**
     * @return the continuingSegmentSlowThreshold
     */
    public RequestThreshold getContinuingSegmentSlowThreshold()
    {
        return continuingSegmentSlowThreshold;
    }

    /**
     * @param continuingSegmentSlowThreshold the continuingSegmentSlowThreshold to set
     */
    public void setContinuingSegmentSlowThreshold(RequestThreshold continuingSegmentSlowThreshold)
    {
        this.continuingSegmentSlowThreshold = continuingSegmentSlowThreshold;
    }
    /**
     * @param startingNodeExtremelySlowThreshold the startingNodeExtremelySlowThreshold to set
     */
    public void setStartingNodeExtremelySlowThreshold(
            RequestThreshold startingNodeExtremelySlowThreshold) {
        this.startingNodeExtremelySlowThreshold = startingNodeExtremelySlowThreshold;
    }

    /**
     * @return the startingNodeExtremelySlowThreshold
     */
    public RequestThreshold getStartingNodeExtremelySlowThreshold() {
        return startingNodeExtremelySlowThreshold;
    }
    
    
	/**
	 * @return the stallConfig
	 */
	public StallConfiguration getStallConfig() {
		return stallConfig;
	}
    
	/**
	 * @param stallConfig the stallConfig to set
	 */
	public void setStallConfig(StallConfiguration stallConfig) {
		this.stallConfig = stallConfig;
	}
    
	
	
	/**
	 * @return the percentileConfig
	 */
	public PercentileConfiguration getPercentileConfig() {
		return percentileConfig;
	}

	/**
	 * @param percentileConfig the percentileConfig to set
	 */
	public void setPercentileConfig(PercentileConfiguration percentileConfig) {
		this.percentileConfig = percentileConfig;
	}

	/* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        
        // Each threshold block writes its own label (indexes 2, 0 and 3 in turn), then LABELS[5]
        // before the standard-deviation value, LABELS[4] before the static millisecond value and
        // LABELS[1] at the end; the starting-node slow, extremely slow and continuing-segment
        // thresholds must be non-null, because their getters are called on them.
        b.append(LABELS[2]);
        b.append(LABELS[5]);
        b.append(this.getStartingNodeSlowThreshold().getStandardDeviationThreshold());
        b.append(LABELS[4]);
        b.append(this.getStartingNodeSlowThreshold().getStaticThresholdInMillis());
        b.append(LABELS[1]);
        
        b.append(LABELS[0]);
        b.append(LABELS[5]);
        b.append(this.getStartingNodeExtremelySlowThreshold().getStandardDeviationThreshold());
        b.append(LABELS[4]);
        b.append(this.getStartingNodeExtremelySlowThreshold().getStaticThresholdInMillis());
        b.append(LABELS[1]);
        
        b.append(LABELS[3]);
        b.append(LABELS[5]);
        b.append(this.getContinuingSegmentSlowThreshold().getStandardDeviationThreshold());
        b.append(LABELS[4]);
        b.append(this.getContinuingSegmentSlowThreshold().getStaticThresholdInMillis());
        b.append(LABELS[1]);
        
        // StringBuilder.append prints a null stall configuration as the text null rather than
        // throwing.
        b.append(this.stallConfig);
        // Concatenation with the space also turns a null percentile configuration into the text
        // null.
        b.append(" " + this.percentileConfig);
                
        return b.toString();
    }
    
    /**
     *         
     * @return A pre-configured default set of threshold levels
     */
    public static BTRequestThresholds getDefaultThresholds()
    {
        // Starts with every field null, so each field is set below before the result is returned.
        BTRequestThresholds nt = new BTRequestThresholds();
        // This one instance becomes the starting-node slow, continuing-segment and exit-call
        // threshold, so a change made through any of those three getters shows in all three.
        RequestThreshold thres = new RequestThreshold();
        thres.setEvaluationType(ThresholdEvaluationType.STANDARD_DEVIATION);
        // A multiplier of 3.0 marks the slow level.
        thres.setStandardDeviationThreshold(3.0f);        
        thres.setPercentageThresholdEvaluationMinutes(120); // 2 hours
        nt.setStartingNodeSlowThreshold(thres);

        // A separate instance keeps the extremely slow level independent, and its 4.0 multiplier
        // sits above the slow level's 3.0.
        RequestThreshold extremelySlowThres = new RequestThreshold();
        extremelySlowThres.setEvaluationType(ThresholdEvaluationType.STANDARD_DEVIATION);
        extremelySlowThres.setStandardDeviationThreshold(4.0f);
        extremelySlowThres.setPercentageThresholdEvaluationMinutes(120); // 2 hours
        nt.setStartingNodeExtremelySlowThreshold(extremelySlowThres);
        
        nt.setContinuingSegmentSlowThreshold(thres);        

        nt.setExitCallSlowThreshold(thres);
        
        nt.setStallConfig(StallConfiguration.getDefaultStallConfiguration());
        
        nt.setPercentileConfig(PercentileConfiguration.getDefaultPercentileConfiguration());
        
        return nt; 
    }
    
}
