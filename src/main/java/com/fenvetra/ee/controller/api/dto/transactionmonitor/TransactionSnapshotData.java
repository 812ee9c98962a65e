/*
 * Carries a snapshot's call graph and caller stack, or a compressed byte form of them with its
 * original length, with fields numbered for protobuf mapping. Java serialization is done by hand:
 * writeObject emits the compressed flag first, then the payload and length when compressed, and
 * otherwise the graph and stack. readObject must read the objects back in exactly that order and
 * stop at the same points.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@ProtoFile(name="TransactionMonitor.proto")
public class TransactionSnapshotData implements SingularitySerializable
{
   @ProtoExclude
   private static final long serialVersionUID = 1L;

   @ProtoField(2)
   private CallGraph callGraph;
   
   @ProtoField(3)
   private CallerStack callerStack;
   
   /**
    * Declared transient, so default serialization would skip it; writeObject writes it explicitly
    * instead.
    */
   @ProtoField(4)
   private transient boolean isCompressed;
   
   @ProtoField(5)
   private transient byte[] compressedData;
   
   @ProtoField(6)
   private transient int originalLength;
   
   @Override
   public String toString()
   {
      // Reports only the compressed payload size, 0 when no payload is set.
      return strings 
      + (compressedData == null ? 0 : compressedData.length)
      + "";
   }

   public void setCallGraph(CallGraph callGraph)
   {
      this.callGraph = callGraph;
   }

   public CallGraph getCallGraph()
   {
      return callGraph;
   }

   public void setCallerStack(CallerStack callerStack)
   {
      this.callerStack = callerStack;
   }

   public CallerStack getCallerStack()
   {
      return callerStack;
   }

   public boolean isCompressed()
   {
      return isCompressed;
   }

   public void setCompressed(boolean isCompressed)
   {
      this.isCompressed = isCompressed;
   }

   public byte[] getCompressedData()
   {
      return compressedData;
   }

   public void setCompressedData(byte[] compressedData)
   {
      this.compressedData = compressedData;
   }

   public int getOriginalLength()
   {
      return originalLength;
   }

   public void setOriginalLength(int originalLength)
   {
      this.originalLength = originalLength;
   }

   private void writeObject(ObjectOutputStream out) throws IOException
   {
      // Written as a boxed Boolean; readObject recovers it through its string form, so this must
      // stay the first object on both sides.
      out.writeObject(isCompressed);
      if (isCompressed)
      {
         // serialize the compressed data to the stream
         out.writeObject(compressedData);
         out.writeObject(originalLength);
         // With controlFlag at zero a compressed snapshot stops here and the graph and stack are
         // not written; readObject returns at the matching point.
         if (AgentFlags.controlFlag == 0) {return;}
      }
      out.writeObject(callGraph);
      out.writeObject(callerStack);
   }

   private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
   {
      // Parses the text of the object read, so any object whose string form is not true, ignoring
      // case, counts as uncompressed.
      this.isCompressed = Boolean.parseBoolean(String.valueOf(in.readObject()));
      if (isCompressed)
      {
         compressedData = (byte[]) in.readObject();
         // originalLength was written as a boxed Integer; parsing its text restores the int and
         // throws NumberFormatException on anything else.
         this.originalLength = Integer.parseInt(String.valueOf(in.readObject()));
         if (AgentFlags.controlFlag == 0) {return;}
      }
      callGraph = (CallGraph)in.readObject();
      callerStack = (CallerStack)in.readObject();

   }

   // Reverses the XOR masking of the message string
   private static String decode(String encoded)
   {
      // Same position-keyed XOR scheme as in TransactionSnapshot, with its own set of five keys.
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         int key;
         switch (i % 5)
         {
            case 0:
               key = 66;
               break;
            case 1:
               key = 33;
               break;
            case 2:
               key = 94;
               break;
            case 3:
               key = 57;
               break;
            default:
               key = 98;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   /**
    * Decoded once at class load and used as the toString prefix.
    */
   private static final String strings = decode("");
}
