package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public interface RuleVisitor {

    /**
     * Called when a rule matched a class.
     *
     * @param context the class context
     * @param rule    the rule that matched
     */
    void visit(ClassContext context, TransformationRule rule);

    /**
     * Called when a rule matched a method of a class.
     *
     * @param classDefn the class context
     * @param rule      the rule that matched
     */
    void visitWith(ClassContext classDefn, ClassContext2 classData, MethodContext methodData, TransformationRule rule);

}
