/*
 * Exercises the agent's class and method matchers against three small nested classes, the JDK's
 * String and Runnable, and hand-built class-file views. Rules come either from BciMatchFactory,
 * given a POJO match type, a class or annotation name and method names, or straight from the
 * matcher constructors, and each test asks a rule's class, method or annotation filter about
 * matching and non-matching targets. Method-level checks need a ClassContext2 view whose
 * instrumentation service is read from the current boot extension, so startKernel must install the
 * proxied kernel before any test runs, and stopKernel puts the earlier one back. Set-size
 * assertions check that equal rules, and composites with swapped operands, are equal and hash
 * alike.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciMatchFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The four matcher families (BaseMatcher, AbstractMatchRule, Rule, AbstractFilter) as
 * BciMatchFactory puts them together for the four POJO match types, their composites, and the checks they make.
 */
class MatchRulesTest {

    /**
     * Passed to every factory call as its logger.
     */
    private static final Logger LOG = Logger.getLogger(MatchRulesTest.class);

    /**
     * RUNTIME retention keeps the annotation visible to reflection on the loaded Sample class and
     * on its greet method.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Traced {
    }

    /**
     * Superclass for the INHERITS_FROM_CLASS case; that rule must reject Base itself and accept
     * only Sample.
     */
    static class Base {
    }

    /**
     * Carries each trait the match types look for (a class annotation, a superclass and an
     * interface) plus an annotated and an unannotated method, so this one class is the positive
     * case throughout.
     */
    @Traced
    static class Sample extends Base implements Runnable {
        public void run() {
        }

        @Traced
        public void greet(String whom) {
        }
    }

    /**
     * Has none of Sample's traits and only a stop method, so it serves as the negative case.
     */
    static class Other {
        public void stop() {
        }
    }

    /**
     * Boot extension found before startKernel; stopKernel sets it back so later test classes see
     * it again.
     */
    private static BootExtension saved;

    /**
     * The kernel as the engine sees it once started: its service lookup and its transaction monitor. The monitor's
     * re-entry depth is unbounded: InstrumentationRule's static ReentryGuard keeps the boot extension current when
     * the class is first used, which may be this one, for the rest of the JVM.
     */
    @BeforeAll
    static void startKernel() {
        saved = JavaAgentBootExtension.getInstance();
        // The engine answers isClassTraced with true whatever class is asked; views built by
        // view() carry this engine.
        InstrumentationService engine = proxy(InstrumentationService.class,
                Collections.<String, Object>singletonMap("isClassTraced", Boolean.TRUE));
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("getInstrumentationService", engine);
        answers.put("getReentryDepth", Integer.MAX_VALUE);
        TransactionContext monitor = proxy(TransactionContext.class, answers);
        // Once this is set, view() and any other code reading JavaAgentBootExtension.getInstance()
        // reach the proxied monitor and engine.
        JavaAgentBootExtension.setInstance(proxy(BootExtension.class,
                Collections.<String, Object>singletonMap("getTransactionMonitor", monitor)));
    }

    @AfterAll
    static void stopKernel() {
        JavaAgentBootExtension.setInstance(saved);
    }

    @Test
    void classRuleSelectsAClassByExactNameAndAMethodByName() {
        // MATCHES_CLASS compares the whole class name; the next two assertions show that the class
        // filter accepts Sample's name in dotted and in slashed form.
        FilterConfig rule = BciMatchFactory.createMatch(POJOMatchType.MATCHES_CLASS, Sample.class.getName(), "run",
                null, false, null, LOG);

        assertTrue(rule.getClassFilter().evaluate(new ClassContext(null, Sample.class.getName())));
        assertTrue(rule.getClassFilter().evaluate(new ClassContext(null, slashed(Sample.class))));
        assertFalse(rule.getClassFilter().evaluate(context(Other.class)));
        assertTrue(rule.getMethodFilter().evaluate(context(Sample.class), view(Sample.class)));
        assertFalse(rule.getMethodFilter().evaluate(context(Other.class), view(Other.class)));
        // The annotation filter checks the method name run, so Other's stop fails it.
        assertTrue(rule.getAnnotationFilter().evaluate(method(Sample.class, "run")));
        assertFalse(rule.getAnnotationFilter().evaluate(method(Other.class, "stop")));
    }

    @Test
    void classRuleSelectsClassesByPrefixAndBySuffix() {
        // Package of the test class, so the prefix "<package>." covers both nested classes but not
        // java.lang.String.
        String pkg = Sample.class.getPackage().getName();
        FilterConfig prefix = new ClassRule(new StringMatch(StringMatchType.STARTSWITH, pkg + "."));
        assertTrue(prefix.getClassFilter().evaluate(context(Sample.class)));
        assertFalse(prefix.getClassFilter().evaluate(context(String.class)));
        // The method filter repeats the prefix check on the ClassContext2 view, so String is
        // rejected there too.
        assertTrue(prefix.getMethodFilter().evaluate(context(Sample.class), view(Sample.class)));
        assertFalse(prefix.getMethodFilter().evaluate(context(String.class), view(String.class)));

        // Nested class names keep their '$', so "$Sample" matches MatchRulesTest$Sample and not
        // MatchRulesTest$Other.
        FilterConfig suffix = new ClassRule(new StringMatch(StringMatchType.ENDSWITH, "$Sample"));
        assertTrue(suffix.getClassFilter().evaluate(context(Sample.class)));
        assertFalse(suffix.getClassFilter().evaluate(context(Other.class)));
    }

    @Test
    void listRuleSelectsImplementorsOfAnInterface() {
        // With IMPLEMENTS_INTERFACE the class filter stays open, so even Other passes it; the
        // Runnable check is made by the method filter.
        FilterConfig rule = BciMatchFactory.createMatch(POJOMatchType.IMPLEMENTS_INTERFACE, Runnable.class.getName(), "run",
                null, false, null, LOG);

        assertTrue(rule.getClassFilter().evaluate(context(Other.class)));
        assertTrue(rule.getMethodFilter().evaluate(context(Sample.class), view(Sample.class)));
        assertFalse(rule.getMethodFilter().evaluate(context(Other.class), view(Other.class)));
        assertTrue(rule.getAnnotationFilter().evaluate(method(Sample.class, "run")));
    }

    @Test
    void classNameRuleSelectsAnnotatedClasses() {
        // With HAS_CLASS_ANNOTATION the Traced check on the class is made by the method filter;
        // greet fails the annotation filter only because the rule names run, although greet
        // carries Traced too.
        FilterConfig rule = BciMatchFactory.createMatch(POJOMatchType.HAS_CLASS_ANNOTATION, Traced.class.getName(), "run",
                null, false, null, LOG);

        assertTrue(rule.getMethodFilter().evaluate(context(Sample.class), view(Sample.class)));
        assertFalse(rule.getMethodFilter().evaluate(context(Other.class), view(Other.class)));
        assertFalse(rule.getAnnotationFilter().evaluate(method(Sample.class, "greet")));
    }

    @Test
    void exactClassRuleSelectsSubclasses() {
        // INHERITS_FROM_CLASS accepts only strict subclasses: Sample passes, while Other and Base
        // itself both fail.
        FilterConfig rule = BciMatchFactory.createMatch(POJOMatchType.INHERITS_FROM_CLASS, Base.class.getName(), "run",
                null, false, null, LOG);

        assertTrue(rule.getMethodFilter().evaluate(context(Sample.class), view(Sample.class)));
        assertFalse(rule.getMethodFilter().evaluate(context(Other.class), view(Other.class)));
        assertFalse(rule.getMethodFilter().evaluate(context(Base.class), view(Base.class)));
    }

    @Test
    void methodsSelectedBySignatureAndByAnnotation() {
        // Giving parameter types makes the annotation filter compare the signature greet(String),
        // so run is rejected.
        AbstractFilter one = BciMatchFactory.createMatch(POJOMatchType.MATCHES_CLASS, Sample.class.getName(), "greet",
                Arrays.asList(String.class.getName()), false, null, LOG).getAnnotationFilter();
        assertTrue(one.evaluate(method(Sample.class, "greet")));
        assertFalse(one.evaluate(method(Sample.class, "run")));

        // One Modifier2 per accepted method name, each with no parameter types; a method named by
        // any of them is accepted.
        AbstractFilter any = BciMatchFactory.createMatchFromList(POJOMatchType.IMPLEMENTS_INTERFACE, Runnable.class.getName(),
                Arrays.asList(new Modifier2("stop", new String[0]), new Modifier2("run", new String[0]))).getAnnotationFilter();
        assertTrue(any.evaluate(method(Sample.class, "run")));
        assertTrue(any.evaluate(method(Other.class, "stop")));
        assertFalse(any.evaluate(method(Sample.class, "greet")));

        // Accepts methods that carry the named annotation: greet has Traced, run does not.
        AbstractFilter traced = new HeaderFilter(Traced.class.getName());
        assertTrue(traced.evaluate(method(Sample.class, "greet")));
        assertFalse(traced.evaluate(method(Sample.class, "run")));
    }

    @Test
    void theSameRuleBuiltTwiceIsOneRule() {
        FilterConfig first = BciMatchFactory.createMatch(POJOMatchType.IMPLEMENTS_INTERFACE, Runnable.class.getName(), "run",
                null, false, null, LOG);
        FilterConfig again = BciMatchFactory.createMatch(POJOMatchType.IMPLEMENTS_INTERFACE, Runnable.class.getName(), "run",
                null, false, null, LOG);
        FilterConfig other = BciMatchFactory.createMatch(POJOMatchType.IMPLEMENTS_INTERFACE, Runnable.class.getName(), "stop",
                null, false, null, LOG);

        // Two rules built from equal arguments leave one entry in the set, so InstrumentationRule
        // equality and hashing follow the content of the factory output, not its identity; the
        // rule naming stop makes a second entry.
        Set<InstrumentationRule> rules = new HashSet<InstrumentationRule>();
        rules.add(new InstrumentationRule(first, ExtendedRuleInterceptor.class));
        rules.add(new InstrumentationRule(again, ExtendedRuleInterceptor.class));
        assertEquals(1, rules.size());
        rules.add(new InstrumentationRule(other, ExtendedRuleInterceptor.class));
        assertEquals(2, rules.size());
    }

    @Test
    void compositesCombineEachFamily() {
        // The matchers take the slashed internal name while context() supplies the dotted name,
        // and Sample still matches.
        BaseMatcher sample = new InternalNameMatcher(slashed(Sample.class));
        BaseMatcher other = new InternalNameMatcher(slashed(Other.class));
        // MatchAll accepts everything, so the name matcher alone decides the And.
        assertTrue(new AndFilter2(sample, new MatchAll()).evaluate(context(Sample.class)));
        assertFalse(new AndFilter2(sample, new MatchAll()).evaluate(context(Other.class)));
        assertTrue(new OrMatcher(sample, other).evaluate(context(Other.class)));
        assertFalse(new NotMatcher(sample).evaluate(context(Sample.class)));

        AbstractMatchRule runnable = new NamedMatchTypeFilter(exact(Runnable.class.getName()));
        AbstractMatchRule traced = new ExactNameMatcher(exact(Traced.class.getName()));
        assertTrue(new AndMatchRule(runnable, traced).evaluate(context(Sample.class), view(Sample.class)));
        assertFalse(new AndMatchRule(runnable, new NegatedRule(traced)).evaluate(context(Sample.class), view(Sample.class)));
        // DefaultFilter makes the Or true for Other, which fails the Runnable check on its own.
        assertTrue(new CompositeOrRule(runnable, new DefaultFilter()).evaluate(context(Other.class), view(Other.class)));
        // Other neither implements Runnable nor carries Traced, so both operands fail.
        assertFalse(new CompositeOrRule(runnable, traced).evaluate(context(Other.class), view(Other.class)));

        AbstractFilter run = new StringMatchFilter(exact("run"));
        AbstractFilter named = new NameSetFilter(new HashSet<String>(Arrays.asList("run", "stop")));
        assertTrue(new AndFilter(run, named).evaluate(method(Sample.class, "run")));
        // Both operands must accept: stop is in the name set but fails the exact match on run.
        assertFalse(new AndFilter(run, named).evaluate(method(Other.class, "stop")));
        assertTrue(new OrFilter(run, named).evaluate(method(Other.class, "stop")));
        // operands in either order make one filter, in a hash set too
        assertEquals(1, new HashSet<Object>(Arrays.asList(new AndFilter(run, named), new AndFilter(named, run))).size());
        assertEquals(1, new HashSet<Object>(Arrays.asList(new OrFilter(run, named), new OrFilter(named, run))).size());
        assertEquals(1, new HashSet<Object>(Arrays.asList(new AndFilter2(sample, other), new AndFilter2(other, sample))).size());
        assertEquals(1, new HashSet<Object>(Arrays.asList(new OrMatcher(sample, other), new OrMatcher(other, sample))).size());
        assertEquals(1, new HashSet<Object>(Arrays.asList(new AndMatchRule(runnable, traced), new AndMatchRule(traced, runnable))).size());
        assertEquals(1, new HashSet<Object>(Arrays.asList(new CompositeOrRule(runnable, traced), new CompositeOrRule(traced, runnable))).size());

        // The filter is given Traced's slashed name while the class file lists the dotted name;
        // the first assertion requires these to match.
        Rule traces = new ExactNameFilter(slashed(Traced.class));
        MethodContext tracedClass = classFile(slashed(Sample.class), Traced.class.getName());
        assertTrue(new AndRule(new ClassRuleType(), traces).evaluate(context(Sample.class), view(Sample.class), tracedClass));
        // Other's class file lists no references, so the And fails.
        assertFalse(new AndRule(new ClassRuleType(), traces).evaluate(context(Other.class), view(Other.class),
                classFile(slashed(Other.class))));
    }

    @Test
    void classFileRulesRejectWhatTheyDoNotName() {
        // Sample's class file refers to Traced; Other's refers only to java.lang.Deprecated, which
        // none of the rules below name.
        MethodContext sample = classFile(slashed(Sample.class), Traced.class.getName());
        MethodContext other = classFile(slashed(Other.class), "java.lang.Deprecated");

        // getExclusions yields the Rule that reads the class file; this one looks for Traced among
        // the referenced names.
        Rule annotated = new ClassNameRule(Traced.class.getName()).getExclusions();
        assertTrue(annotated.evaluate(context(Sample.class), view(Sample.class), sample));
        assertFalse(annotated.evaluate(context(Other.class), view(Other.class), other));

        // Matches on the class name: Sample's class file passes, Other's fails.
        Rule named = new ListRule(Sample.class.getName()).getExclusions();
        assertTrue(named.evaluate(context(Sample.class), view(Sample.class), sample));
        assertFalse(named.evaluate(context(Other.class), view(Other.class), other));

        // The same check by pattern: "$Traced" ends Traced's nested name but not
        // "java.lang.Deprecated".
        Rule byPattern = new ClassNameRule(new StringMatch(StringMatchType.ENDSWITH, "$Traced")).getExclusions();
        assertTrue(byPattern.evaluate(context(Sample.class), view(Sample.class), sample));
        assertFalse(byPattern.evaluate(context(Other.class), view(Other.class), other));

        // a regular expression's dots stay wildcards
        StringMatch tracedPattern = new StringMatch(StringMatchType.REGEX, "com.fenvetra.*Traced");
        StringMatch samplePattern = new StringMatch(StringMatchType.REGEX, "com.fenvetra.*Sample");
        // The Traced pattern can only be met by Sample's reference to Traced, and the Sample
        // pattern only by Sample's class name, so the loop covers rules of both kinds.
        for (Rule byRegex : Arrays.asList(new ClassNameRule(tracedPattern).getExclusions(),
                new ListRule(samplePattern).getExclusions(), new ExactClassFilter(tracedPattern).getArgumentMatcher(),
                new ClassPatternFilter(samplePattern).getArgumentMatcher())) {
            assertTrue(byRegex.evaluate(context(Sample.class), view(Sample.class), sample));
            assertFalse(byRegex.evaluate(context(Other.class), view(Other.class), other));
        }
    }

    @Test
    void classLoadHooksTargetClassesByAnnotationAndInterface() {
        // The class matcher lets Other through; only the method matcher checks for Traced on the
        // class.
        MatchSpec annotated = new ExactClassFilter(Traced.class.getName());
        assertTrue(annotated.getClassMatcher().evaluate(context(Other.class)));
        assertTrue(annotated.getMethodMatcher().evaluate(context(Sample.class), view(Sample.class)));
        assertFalse(annotated.getMethodMatcher().evaluate(context(Other.class), view(Other.class)));

        // Sample implements java.lang.Runnable, which ends with "Runnable"; Other implements
        // nothing.
        MatchSpec implementing = new ClassPatternFilter(new StringMatch(StringMatchType.ENDSWITH, "Runnable"));
        assertTrue(implementing.getMethodMatcher().evaluate(context(Sample.class), view(Sample.class)));
        assertFalse(implementing.getMethodMatcher().evaluate(context(Other.class), view(Other.class)));
    }

    @Test
    void methodIndexFindsAndRemovesMethodsOfAClass() {
        // Methods are keyed by class name, method name and descriptor, so run with (I)V is a
        // different key from run with ()V.
        MethodIndex index = new MethodIndex();
        index.addMethod("a.b.C", "run", "()V", 7);
        assertTrue(index.hasMethod("a.b.C", "run", "()V"));
        assertFalse(index.hasMethod("a.b.C", "run", "(I)V"));
        // removeMethod returns true when it found and removed the entry.
        assertTrue(index.removeMethod("a.b.C", "run", "()V"));
        assertFalse(index.hasMethod("a.b.C", "run", "()V"));

        // After the removal only stop is left, so one entry is collected.
        index.addMethod("a.b.C", "stop", "()V", 9);
        assertEquals(1, index.collectEntries().size());
    }

    @Test
    void nullPatternsAreRefusedAndEmptySetsMatchNothing() {
        // Each of these constructors refuses a null pattern with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new InternalNameMatcher(null));
        assertThrows(IllegalArgumentException.class, () -> new PrefixMatcher(null));
        assertThrows(IllegalArgumentException.class, () -> new PatternMatcher(null));
        assertThrows(IllegalArgumentException.class, () -> new MethodSignatureFilter(null));
        assertThrows(IllegalArgumentException.class, () -> new PackagePrefixFilter(null));
        // Composites and rule holders refuse a null operand in each position checked here.
        assertThrows(IllegalArgumentException.class, () -> new AndRule(new ClassRuleType(), null));
        assertThrows(IllegalArgumentException.class,
                () -> new FilterConfig(new MatchAll(), new DefaultFilter(), null, new NotEqualFilter()));
        assertThrows(IllegalArgumentException.class, () -> new MatchSpec(new MatchAll(), null, new ClassRuleType()));
        // An EQUALS match with a null pattern is accepted by the constructor but matches no class.
        assertFalse(new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS, null)).evaluate(context(Sample.class)));

        // An empty name set, prefix list or signature list matches nothing rather than everything.
        assertFalse(new ClassNameSetMatcher(new String[0]).evaluate(context(Sample.class)));
        assertFalse(new PackagePrefixFilter(new String[0]).evaluate(context(Sample.class)));
        assertFalse(new NameSetFilter(Collections.<String>emptySet()).evaluate(method(Sample.class, "run")));
        assertFalse(new PairSetFilter(new MethodSignature[0]).evaluate(method(Sample.class, "run")));
    }

    /**
     * Equality match on the whole string.
     */
    private static StringMatch exact(String pattern) {
        return new StringMatch(StringMatchType.EQUALS, pattern);
    }

    /**
     * Internal form: "a.b.C" becomes "a/b/C", and a nested class keeps its '$'.
     */
    private static String slashed(Class<?> type) {
        return type.getName().replace('.', '/');
    }

    /**
     * Dotted class name with the class's own loader; for String that loader is the bootstrap
     * loader, null.
     */
    private static ClassContext context(Class<?> type) {
        return new ClassContext(type.getClassLoader(), type.getName());
    }

    /**
     * Built on the instrumentation service of whichever boot extension is current, so it works
     * only between startKernel and stopKernel.
     */
    private static ClassContext2 view(Class<?> type) {
        return new ClassContext2(type, false, JavaAgentBootExtension.getInstance().getTransactionMonitor().getInstrumentationService());
    }

    private static InvocationContext method(Class<?> type, String name) {
        // Returns the first declared method with that name; for an overloaded name the pick
        // depends on the order of getDeclaredMethods, which is not fixed.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                return new InvocationContext(m);
            }
        }
        // Fails at once, naming the method, when the class declares nothing by that name.
        throw new IllegalArgumentException(name);
    }

    /** A class as read from its class file: its name and the names of what it refers to. */
    private static MethodContext classFile(final String name, final String... refs) {
        // Name and class name are the same string; parameters and entries both build a fresh
        // AnnotationData array from the references on every call.
        return new MethodContext() {
            public String getName() {
                return name;
            }

            public String getClassName() {
                return name;
            }

            public String[] getArguments() {
                return refs;
            }

            public AnnotationData[] getParameters() {
                return getEntries();
            }

            public AnnotationData[] getEntries() {
                AnnotationData[] data = new AnnotationData[refs.length];
                for (int i = 0; i < refs.length; i++) {
                    // Each reference gets flag true and a null third value.
                    data[i] = new AnnotationData(refs[i], true, null);
                }
                return data;
            }
        };
    }
}
