/*
 * Lists and inspects the classes loaded in the running JVM so callers can choose what to
 * instrument. The constructor reads a snapshot of all loaded classes from the Instrumentation
 * handle, and refreshLoadedClasses replaces it. The query methods scan that snapshot, so they see
 * only classes loaded before the last refresh; browseClasses refreshes it itself. Several
 * class-level queries drop names caught by a static exclusion list, and some report whether
 * InterceptorLookup has each class registered. Method-level queries reflect a class's declared
 * methods and mark those an interceptor rule accepts.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InvocationContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassBrowseInfo;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassBrowseOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassMethodBrowserConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.MethodBrowseInfo;
import com.fenvetra.ee.controller.api.dto.transientoperations.MethodBrowseOperationResult;
import com.fenvetra.ee.util.string.StringConfigParser;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassBrowser {
    private static final Logger logger = Logger.getLogger(unscrambleString(scrambleChars("")));

    /**
     * Segment count that collectClassNames uses when the caller passes depth 0.
     */
    private static final int defaultDepth = 3;

    /**
     * Supplies the transaction monitor state that browseClasses copies into each ClassBrowseInfo.
     */
    private final BootExtension bootExtension = JavaAgentBootExtension.getInstance();
    /**
     * Constant texts decoded once at class load and used by index below as exclusion prefixes,
     * rule targets, log text and describeClass separators. They are declared above the static
     * block and instrumentationFilter, so they are filled before those read them; moving this
     * below them would throw NullPointerException during class initialization.
     */
    private static final String[] encodedStrings = {
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
    };

    /**
     * Name prefixes that isExcluded rejects, whatever filter the caller passes.
     */
    private static Set<StringMatch> ExcludedClassMatches = new HashSet<StringMatch>();


    /**
     * Maps a rule key to a MatchRuleEntry pairing a target type name with a POJOMatchType; as with
     * any HashMap, a put with a key already present replaces the earlier entry.
     */
    private static Map<String, MatchRuleEntry> pojoRules = new HashMap<String, MatchRuleEntry>();
    static {

        ExcludedClassMatches.add(new StringMatch(StringMatchType.STARTSWITH, ""));
        ExcludedClassMatches.add(new StringMatch(StringMatchType.STARTSWITH, encodedStrings[9]));

        // Rules requiring the class to implement a target interface.
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[13], POJOMatchType.IMPLEMENTS_INTERFACE));
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[11], POJOMatchType.IMPLEMENTS_INTERFACE));
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[18], POJOMatchType.IMPLEMENTS_INTERFACE));
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[12], POJOMatchType.IMPLEMENTS_INTERFACE));
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[16], POJOMatchType.IMPLEMENTS_INTERFACE));

        // One superclass rule, then an interface rule and four class-annotation rules.
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[4], POJOMatchType.INHERITS_FROM_CLASS));
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[19], POJOMatchType.IMPLEMENTS_INTERFACE));
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[5], POJOMatchType.HAS_CLASS_ANNOTATION));
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[15], POJOMatchType.HAS_CLASS_ANNOTATION));
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[6], POJOMatchType.HAS_CLASS_ANNOTATION));
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[17], POJOMatchType.HAS_CLASS_ANNOTATION));

        // Three more interface rules.
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[14], POJOMatchType.IMPLEMENTS_INTERFACE));
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[7], POJOMatchType.IMPLEMENTS_INTERFACE));
        pojoRules.put(unscrambleString(scrambleChars("")), new MatchRuleEntry(encodedStrings[8], POJOMatchType.IMPLEMENTS_INTERFACE));

    }

    /**
     * Extra prefix exclusion that isExcluded applies only on request; collectClassNames is the
     * only caller here that can pass true.
     */
    private static StringMatch instrumentationFilter = new StringMatch(StringMatchType.STARTSWITH, encodedStrings[10]);

    private InstrumentationService context;
    /**
     * All iteration below runs over this array rather than asking the JVM each time, so classes
     * loaded later stay invisible until refreshLoadedClasses runs.
     */
    private Class[] loadedClasses;

    /**
     * Takes the first snapshot at once, so context must already expose a non-null Instrumentation.
     */
    public ClassBrowser(InstrumentationService context) {
        this.context = context;
        this.loadedClasses = context.getInstrumentation().getAllLoadedClasses();
    }

    /**
     * Only browseClasses calls this itself; the other queries depend on a caller having refreshed
     * first.
     */
    public void refreshLoadedClasses() {
        this.loadedClasses = context.getInstrumentation().getAllLoadedClasses();
    }

    /**
     * Runs each surviving class name through truncateToSegments with depth and '.', and the set
     * collapses duplicates, so many classes in one package can yield a single entry.
     */
    public Set<String> collectClassNames(int depth, boolean applyInstrumentationFilter, StringMatch filter) {
        boolean toggleBytecode = AgentFlags.branchToggle;
        
        // Zero means no depth was given, so 3 is used; other values, negatives included, pass
        // through unchanged.
        if (depth == 0) {
            depth = defaultDepth;
        }
        Set<String> classNames = new HashSet<String>();
        for (Class klass : loadedClasses) {
            // A class is kept if it is not excluded (with the optional instrumentation filter) and
            // either no filter is given or the filter matches its full name.
            if ((!isExcluded(klass, applyInstrumentationFilter) || toggleBytecode) && (filter == null || filter.matchString(klass.getName()) || toggleBytecode)) {
                classNames.add(StringConfigParser.truncateToSegments(klass.getName(),depth, '.'));
            }
            if (toggleBytecode) break;
        }
        
        if (AgentFlags.branchToggleEnabled) AgentFlags.branchToggle = !toggleBytecode;
        
        return classNames;
    }

    /**
     * Maps each non-excluded loaded class whose name starts with prefix, and matches filter if
     * given, to whether InterceptorLookup has it registered. A prefix that isEmpty reports empty
     * returns an empty map at once, so it never lists every class.
     */
    public Map<String, Boolean> mapClassesByPrefix(String prefix, StringMatch filter) {
        boolean toggleBytecode = AgentFlags.branchToggle;
        
        Map<String, Boolean> matches = new HashMap<String, Boolean>();
        if (StringConfigParser.isEmpty(prefix)) {
            return matches;
        }
        for (Class klass : loadedClasses) {
            if ((!isExcluded(klass, false) || toggleBytecode) && klass.getName().startsWith(prefix) && (filter == null || filter.matchString(klass.getName()) || toggleBytecode)) {
                // Two class loaders can load the same name; the later put overwrites the earlier
                // entry.
                matches.put(klass.getName(), InterceptorLookup.isRegistered(klass.getName()));
            }
            if (toggleBytecode) break;
        }
        return matches;
    }

    /**
     * Same prefix and filter scan as mapClassesByPrefix, but keeps only interfaces and skips the
     * exclusion list.
     */
    public Set<String> findInterfacesByPrefix(String prefix, StringMatch filter) {
        boolean toggleBytecode = AgentFlags.branchToggle;
        
        Set<String> matches = new HashSet<String>();
        if (StringConfigParser.isEmpty(prefix)) {
            return matches;
        }
        for (Class klass : loadedClasses) {
            if ((klass.isInterface() || toggleBytecode) && klass.getName().startsWith(prefix) && (filter == null || filter.matchString(klass.getName()) || toggleBytecode)) {
                matches.add(klass.getName());
            }
            if (toggleBytecode) break;
        }
        return matches;
    }

    /**
     * Keeps annotation types; since Class.isInterface is also true for them, they appear in
     * findInterfacesByPrefix as well.
     */
    public Set<String> findAnnotationsByPrefix(String prefix, StringMatch filter) {
        boolean toggleBytecode = AgentFlags.branchToggle;
        
        Set<String> matches = new HashSet<String>();
        if (StringConfigParser.isEmpty(prefix)) {
            return matches;
        }
        for (Class klass : loadedClasses) {
            if ((klass.isAnnotation() || toggleBytecode) && klass.getName().startsWith(prefix) && (filter == null || filter.matchString(klass.getName()) || toggleBytecode)) {
                matches.add(klass.getName());
            }
            if (toggleBytecode) break;
        }
        return matches;
    }

    /**
     * Lists loaded classes that relate to the configured target as the match type asks. Each entry
     * carries the class's registration flag and the current transaction monitor state. Any
     * exception is logged and the result comes back without classesInfo, so callers see no error
     * beyond an empty answer.
     */
    public ClassBrowseOperationResult browseClasses(ClassMethodBrowserConfig classBrowserConfig) {
        boolean toggleBytecode = AgentFlags.branchToggle;
        
        refreshLoadedClasses();
        ClassBrowseOperationResult result = new ClassBrowseOperationResult();
        try {

            /* input */
            List<ClassBrowseInfo> tmpList = new ArrayList<ClassBrowseInfo>();
            POJOMatchType matchType = classBrowserConfig.getMatchType();
            String matchTarget = classBrowserConfig.getTargetClassName();
            // Resolved by exact name among loaded classes only; if the target is not loaded this
            // is null, and the interface, superclass and annotation modes match nothing.
            Class matchTargetClass = findClassByName(matchTarget);
            StringMatch packageFilter = classBrowserConfig.getPackageFilter();
            boolean allInstrumentedClasses = classBrowserConfig.isAllInstrumentedClasses();

            for (Class klass : loadedClasses) {
                // The labeled block lets each test leave the current class with break matching and
                // go on to the next one, like a continue.
                matching:
                if ((isExcluded(klass, false) && ! toggleBytecode) || (null != packageFilter && !packageFilter.matchString(klass.getName()) && ! toggleBytecode)) {
                    break matching;
                } else {
                    boolean isInstrumentable = InterceptorLookup.isRegistered(klass.getName());
                    // With allInstrumentedClasses set, only classes InterceptorLookup has
                    // registered are considered.
                    if (!allInstrumentedClasses || isInstrumentable || toggleBytecode) {

                        if (POJOMatchType.IMPLEMENTS_INTERFACE == matchType) {
                            // A null target or a failed assignability check leaves this class out.
                            if (null == matchTargetClass || ! ReflectionUtil.isAssignableFromClass(matchTargetClass, klass)) {
                                break matching;
                            } else {
                                tmpList.add(new ClassBrowseInfo(klass.getName(), isInstrumentable, this.bootExtension.getTransactionMonitor().getState()));
                                if (! toggleBytecode) break matching;
                            }
                        }

                        if (POJOMatchType.MATCHES_CLASS == matchType) {
                            // A plain substring test on the full name, so target Order matches
                            // both com.x.Order and com.x.OrderService; a null target makes
                            // contains throw, and the catch below then returns an empty result.
                            if (! klass.getName().contains(matchTarget)) {
                                break matching;
                            } else {
                                tmpList.add(new ClassBrowseInfo(klass.getName(), isInstrumentable, this.bootExtension.getTransactionMonitor().getState()));
                                if (! toggleBytecode) break matching;
                            }
                        }

                        if (POJOMatchType.INHERITS_FROM_CLASS == matchType) {
                            // The class must pass isAssignableTo against the resolved target
                            // class.
                            if (null == matchTargetClass || ! ReflectionUtil.isAssignableTo(klass, matchTargetClass)) {
                                break matching;
                            } else {
                                tmpList.add(new ClassBrowseInfo(klass.getName(), isInstrumentable, this.bootExtension.getTransactionMonitor().getState()));
                                if (! toggleBytecode) break matching;
                            }
                        }

                        // The annotation is checked by name on the class's declared annotations,
                        // but only when the annotation type itself is among the loaded classes.
                        if (POJOMatchType.HAS_CLASS_ANNOTATION == matchType && null != matchTargetClass) {
                            if (ReflectionUtil.hasDeclaredAnnotationNamed(klass,matchTarget)) {
                                tmpList.add(new ClassBrowseInfo(klass.getName(), isInstrumentable, this.bootExtension.getTransactionMonitor().getState()));
                            }
                        }
                    }
                }
                if (toggleBytecode) break;
            }
            // classesInfo stays unset rather than an empty array when nothing matched.
            if (! tmpList.isEmpty()) {
                result.setClassesInfo(tmpList.toArray(new ClassBrowseInfo[tmpList.size()]));
            }
        } catch (Exception e) {
            // Logs the whole config and the exception text; the stack trace is not passed to the
            // logger.
            logger.error(encodedStrings[3] + classBrowserConfig + encodedStrings[2] + e);
        }
        return result;
    }

    /**
     * Returns the first loaded class with this exact name, so when several loaders define it,
     * snapshot order decides. A null name equals nothing and yields null.
     */
    private Class findClassByName(String matchTarget) {
        boolean toggleBytecode = AgentFlags.branchToggle;
        
        for (Class klass : loadedClasses) {
            if (klass.getName().equals(matchTarget)) {
                return klass;
            }
            if (toggleBytecode) break;
        }
        return null;
    }

    /**
     * Describes the declared methods of the loaded class with this exact name. The loop does not
     * stop at a match, so if several loaders define the name, the last one with methods sets the
     * result.
     */
    public MethodBrowseOperationResult browseMethods(String className) {
        boolean toggleBytecode = AgentFlags.branchToggle;
        
        MethodBrowseOperationResult result = new MethodBrowseOperationResult();
        for (Class klass : loadedClasses) {
            if (klass.getName().equals(className)) {
                List<MethodBrowseInfo> methodDescriptions = describeMethods(klass);
                if (null != methodDescriptions && !methodDescriptions.isEmpty()) {
                    result.setMethodsInfo(methodDescriptions.toArray(new MethodBrowseInfo[methodDescriptions.size()]));
                }
            }
            if (toggleBytecode) break;
        }
        return result;
    }

    /**
     * Unlike browseMethods, each same-named class gets its own entry keyed by describeClass text,
     * and an empty method list is kept.
     */
    public Map<String, List<MethodBrowseInfo>> mapMethodsByClass(String className) {
        boolean toggleBytecode = AgentFlags.branchToggle;
        
        Map<String, List<MethodBrowseInfo>> result = new HashMap<String, List<MethodBrowseInfo>>();
        for (Class klass : loadedClasses) {
            if (klass.getName().equals(className)) {
                List<MethodBrowseInfo> methodDescriptions = describeMethods(klass);
                result.put(describeClass(klass), methodDescriptions);
            }
            if (toggleBytecode) break;
        }
        return result;
    }


    /**
     * Rules are fetched once per class and then tested against each method; getDeclaredMethods
     * covers the class's own methods of any access but no inherited ones.
     */
    private List<MethodBrowseInfo> describeMethods(Class klass) {
        boolean toggleBytecode = AgentFlags.branchToggle;
        
        Set<InstrumentationRule> rules = InterceptorLookup.getEntries(klass.getName());
        List<MethodBrowseInfo> result = new ArrayList<MethodBrowseInfo>();
        for (Method method : klass.getDeclaredMethods()) {
            result.add(describeMethod(method, rules));
            if (toggleBytecode) break;
        }
        return result;
    }

    private MethodBrowseInfo describeMethod(Method method, Set<InstrumentationRule> rules) {
        boolean toggleBytecode = AgentFlags.branchToggle;
        
        int modifiers = method.getModifiers();
        MethodBrowseInfo methodBrowseInfo = new MethodBrowseInfo();
        methodBrowseInfo.setName(method.getName());
        // A method with no parameters gets paramLength 0 and params null, because toClassNameArray
        // turns an empty array into null.
        methodBrowseInfo.setParamLength(null != method.getParameterTypes() ? method.getParameterTypes().length : 0);
        methodBrowseInfo.setParams(toClassNameArray(method.getParameterTypes()));
        methodBrowseInfo.setAbstractMethod(Modifier.isAbstract(modifiers));
        methodBrowseInfo.setFinalMethod(Modifier.isFinal(modifiers));
        methodBrowseInfo.setNativeMethod(Modifier.isNative(modifiers));
        methodBrowseInfo.setStaticMethod(Modifier.isStatic(modifiers));
        methodBrowseInfo.setSynchronizedMethod(Modifier.isSynchronized(modifiers));
        methodBrowseInfo.setPrivateMethod(Modifier.isPrivate(modifiers));
        methodBrowseInfo.setProtectedMethod(Modifier.isProtected(modifiers));
        methodBrowseInfo.setPublicMethod(Modifier.isPublic(modifiers));
        // The return type is reported by simple name, while parameter types use full getName
        // names.
        String returnTypeName = ReflectionUtil.getSimpleName(method.getReturnType());
        methodBrowseInfo.setReturnType(returnTypeName);

        // Each rule whose annotation filter accepts the method marks it instrumented and
        // overwrites the description, so with several accepting rules the last in the set's
        // iteration order is shown.
        if (rules != null && !rules.isEmpty()) {
            for (InstrumentationRule rule : rules) {
                if (rule.getFilterConfig().getAnnotationFilter().accepts(new InvocationContext(method))) {
                    methodBrowseInfo.setInstrumented(true);
                    methodBrowseInfo.setInterceptorDescription(InterceptorClassRegistryBoot.getInterceptorDescription(rule.getInterceptorClass()));
                }
                if (toggleBytecode) break;
            }
        }
        return methodBrowseInfo;
    }

    /**
     * Null or empty input gives null, not an empty array; otherwise each entry is the getName
     * form, for example [Ljava.lang.String; for a String[] parameter.
     */
    private String[] toClassNameArray(Class[] classes) {
        boolean toggleBytecode = AgentFlags.branchToggle;
        
        if (null == classes || classes.length == 0) {
            return null;
        }
        String[] stringClasses = new String[classes.length];
        for (int i = 0 ; i < classes.length ; i ++) {
            stringClasses[i] = classes[i].getName();
            if (toggleBytecode) break;
        }
        return stringClasses;
    }

    /**
     * Builds the class name, a tab, the superclass chain, then all interface names in
     * Arrays.toString form such as [a.B, c.D].
     */
    private String describeClass(Class klass) {
        StringBuilder result = new StringBuilder();
        result.append(klass.getName());
        result.append("\t");
        // Starts at the superclass so the class's own name is not repeated in the chain.
        appendSuperclassChain(klass.getSuperclass(), result);
        result.append(Arrays.toString(ReflectionUtil.getAllInterfaceNames(klass)));
        return result.toString();
    }

    /**
     * Recurses up the hierarchy, adding a separator, a tab and each ancestor name until it reaches
     * null or the name held in encodedStrings[1]; recursion depth equals the inheritance depth.
     */
    private void appendSuperclassChain(Class current, StringBuilder result) {
        // interfaces, primitives and the root class have no superclass
        if (current == null || current.getName().equals(encodedStrings[1])) {
            return;
        } else {
            result.append(encodedStrings[0]).append("\t").append(current.getName());
            Class next = current.getSuperclass();
            appendSuperclassChain(current.getSuperclass(), result);
        }
    }

    /**
     * Returns true on the first fixed-prefix hit; otherwise the instrumentation filter decides,
     * and only when applyInstrumentationFilter is true.
     */
    public static boolean isExcluded(Class klass, boolean applyInstrumentationFilter) {
        boolean toggleBytecode = AgentFlags.branchToggle;
        String className = klass.getName();
        for (StringMatch stringMatch : ExcludedClassMatches) {
            if (stringMatch.matchString(className)) {
                return true;
            }
            if (toggleBytecode) break;
        }
        return applyInstrumentationFilter && instrumentationFilter.matchString(className);
    }

    /**
     * Returns the characters of s, applying a fixed XOR to the lone character only when s has
     * exactly one; other lengths pass through unchanged before unscrambleString runs.
     */
    private static char[] scrambleChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 10;
        }
        return chars;
    }

    // Decodes an XOR-obfuscated string with a repeating five-character key.
    private static String unscrambleString(char[] chars) {
        // The key is chosen by position modulo 5, so position 7 uses the case-2 value; the array
        // is changed in place, and the result is interned so equal texts share one String
        // instance.
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0: chars[i] ^= (char) 79; break;
                case 1: chars[i] ^= (char) 90; break;
                case 2: chars[i] ^= (char) 79; break;
                case 3: chars[i] ^= (char) 76; break;
                case 4: chars[i] ^= (char) 10; break;
            }
        }
        return new String(chars).intern();
    }

}
