package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@ProtoExclude
public class ProcessAllocationGraphData implements SingularitySerializable{
	private static final long	serialVersionUID	= 1L;
	private ProcessAllocationGraph allocationGraph;
	
	private transient boolean	compressed;
	private transient byte[] 	compressedData;
	private transient int 		originalLength;
	
	/**
	 * @return the allocationGraph
	 */
	public ProcessAllocationGraph getAllocationGraph() {
		return allocationGraph;
	}

	/**
	 * @param allocationGraph the allocationGraph to set
	 */
	public void setAllocationGraph(ProcessAllocationGraph allocationGraph) {
		this.allocationGraph = allocationGraph;
	}
	
	/**
	 * @return the compressed
	 */
	public boolean isCompressed() {
		return compressed;
	}

	/**
	 * @param compressed the compressed to set
	 */
	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	/**
	 * @return the compressedData
	 */
	public byte[] getCompressedData() {
		return compressedData;
	}

	/**
	 * @param compressedData the compressedData to set
	 */
	public void setCompressedData(byte[] compressedData) {
		this.compressedData = compressedData;
	}

	/**
	 * @return the originalLength
	 */
	public int getOriginalLength() {
		return originalLength;
	}

	/**
	 * @param originalLength the originalLength to set
	 */
	public void setOriginalLength(int originalLength) {
		this.originalLength = originalLength;
	}

	// serialize the compression flag, then either the compressed data with its original length or the graph itself
	private void  writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(compressed);
		if(compressed){
			out.writeObject(compressedData);
			out.writeObject(originalLength);
		}else{
			out.writeObject(allocationGraph);
		}
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException{
		compressed = Boolean.parseBoolean(String.valueOf(in.readObject()));
		if(compressed){
			compressedData = (byte[])in.readObject();
			originalLength = Integer.parseInt(String.valueOf(in.readObject()));
		}else{
			allocationGraph = (ProcessAllocationGraph)in.readObject();
		}
	}
	
}
