/*
 * Accepts an InvocationContext when a MethodSignature built from its getName and getDescriptor
 * equals the stored signature. The filter's equals and hashCode both follow that stored signature.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class MethodSignatureFilter
    extends AbstractFilter {

    private MethodSignature signature;

    public MethodSignatureFilter (MethodSignature signature){
        super();

        // Rejecting null here lets accepts, equals and hashCode use the signature without null
        // checks.
        if (signature == null) {
            throw new IllegalArgumentException(messages[0]);
        }

        this.signature = signature;

    }

    public boolean accepts(InvocationContext ic){
        // Builds a fresh MethodSignature on every call to compare with the stored one.
        return signature.equals(new MethodSignature(ic.getName(), ic.getDescriptor()));
    }

     public boolean equals(Object o) {
        if (o != null && o instanceof MethodSignatureFilter) {

            return ((MethodSignatureFilter) o).signature.equals(signature);
        } else {
            return false;
        }

    }

    public int hashCode() {

        return signature.hashCode();
    }

    public String toString() {

        StringBuilder sbf = new StringBuilder();
        sbf.append(messages[1]).append(signature);

        return sbf.toString();

    }

    private static final String[] messages = new String[] {
        "".intern(),
        "".intern()
    };

}
