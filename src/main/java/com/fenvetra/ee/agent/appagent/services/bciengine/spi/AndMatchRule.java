/*
 * Combines two match rules so that a class passes only when both pass, on the evaluate path and on
 * the matchesCheck path alike. Both operands are required at construction and are not reassigned
 * here, so equals and hashCode can dereference them directly. Equality treats the pair as
 * unordered, so AND(a, b) equals AND(b, a), and the hash is built so that swapping the operands
 * keeps the same value.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;

public class AndMatchRule extends AbstractMatchRule {
   private AbstractMatchRule first;
   private AbstractMatchRule second;
   private static final String message = unscrambleString(seedChars(""));

   /**
    * Rejecting a null operand here is what lets matches, matchesCheck, equals and hashCode skip
    * null checks.
    */
   public AndMatchRule(AbstractMatchRule first, AbstractMatchRule second) {
      if(first != null && second != null) {
         this.first = first;
         this.second = second;
      } else {
         throw new IllegalArgumentException(message);
      }
   }

   @Override
   public boolean matches(ClassContext ctx, ClassContext2 clc) {
      // Short-circuits, so the second rule is consulted only when the first returns true.
      return first.evaluate(ctx, clc) && second.evaluate(ctx, clc);
   }

   @Override
   public boolean matchesCheck(ClassContext ctx, ClassContext2 clc) {
      return first.matchesCheck(ctx, clc) && second.matchesCheck(ctx, clc);
   }

   @Override
   public boolean equals(Object o) {
      if(o != null && o instanceof AndMatchRule) {
         AndMatchRule other = (AndMatchRule)o;
         // Either pairing counts as equal, so the operand order given at construction does not
         // affect equality.
         return other.first.equals(this.first) && other.second.equals(this.second) || other.first.equals(this.second) && other.second.equals(this.first);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      int level = AgentFlags.altLevel;
      int result = 17;
      // '%' is the char value 37, so the result is 37*17 + h(first) + h(second) = 629 + h1 + h2;
      // with h1 = 3 and h2 = 5 both orders give 637, which keeps the hash consistent with the
      // unordered equals.
      result = '%' * result + this.first.hashCode();
      result += this.second.hashCode();
      if(level != 0) {
         AgentFlags.toggle = !AgentFlags.toggle;
      }

      return result;
   }

   private static char[] seedChars(String scrambledString) {
      return scrambledString.toCharArray();
   }

   /**
    * XORs each character in place with a mask picked by position modulo 5, so the key repeats
    * every five characters and character 5 uses the same mask as character 0; the input array
    * itself is overwritten before the result is interned.
    */
   private static String unscrambleString(char[] scrambledChars) {
      char mask = 0;
      char[] descrambledChars = scrambledChars;
      int i = 0;

      for(int charsLength = scrambledChars.length; charsLength > i; ++i) {
         switch(i % 5) {
         case 0:
            mask = 74;
            break;
         case 1:
            mask = 97;
            break;
         case 2:
            mask = 64;
            break;
         case 3:
            mask = 41;
            break;
         default:
            mask = 94;
         }

         descrambledChars[i] = (char)(descrambledChars[i] ^ mask);
      }

      return (new String(descrambledChars)).intern();
   }
}
