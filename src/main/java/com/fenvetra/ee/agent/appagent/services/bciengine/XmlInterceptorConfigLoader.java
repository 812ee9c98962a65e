/*
 * Loads instrumentation rules from an XML file. The constructor parses the file if it exists,
 * takes the rule child elements of the root and turns each into an InstrumentationRule through
 * parseInterceptorRule, keeping the non-null results in a list that getInterceptors returns. Each
 * rule element names an interceptor, which is resolved to a class name through
 * InterceptorClassRegistryBoot and then to a class through BciMatchFactory. Its class and method
 * child elements supply the match type, class name, method name, argument types and return type
 * for the filter. An optional config element is wrapped and attached to the rule as its marker.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.FilterConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.MatchTypeParser;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.string.StringConfigParser;
import org.apache.log4j.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XmlInterceptorConfigLoader implements RuleSource {

	private static final Logger LOG = Logger
			.getLogger(fromXorChars(toXorChars("")));

	/**
	 * Filled only by the constructor, in document order. It stays empty when the file does not
	 * exist.
	 */
	private List<InstrumentationRule> interceptors;

	public XmlInterceptorConfigLoader(String fileName) {
		boolean flag70 = AgentFlags.flag70;
        interceptors = new ArrayList<InstrumentationRule>();

		File file = new File(fileName);

		// A missing file is not treated as an error: nothing is logged and the loader keeps an
		// empty rule list.
		if (file.exists()) {
			LOG.info(strings[12] + fileName);

			// An exception thrown while parsing any rule leaves the loop, so rules collected
			// before it are kept and later rule elements are skipped. The failure is logged at
			// info level rather than rethrown.
			try {
				Document document = XmlUtils.parseFile(file);
				Element classRoot = document.getDocumentElement();
				List<Element> ruleEls = XmlUtils.getChildElementsByName(
						(Node) classRoot, strings[11]);
				for (Element ruleEl : ruleEls) {
					InstrumentationRule interceptor = parseInterceptorRule(
							ruleEl, fileName);
					// A null result means the rule was rejected and a warning was already logged.
					if (interceptor != null)
						interceptors.add(interceptor);
                    if(flag70){
                        return;
                    }
				}
			} catch (Exception e) {
				LOG.info(strings[10], e);
			}
		}
	}

	/**
	 * Provides the interceptors created from the XML configurations.
	 * 
	 * @return the rules to apply to the instrumented system
	 */
	public List<InstrumentationRule> getInterceptors() {
		// Returns the internal list itself, so changes made by a caller are seen by this loader.
		return interceptors;
	}

	/**
	 * Builds one rule from a rule element. It returns null when the interceptor name has no
	 * registered class name or when that class cannot be found. The fileName is used only in the
	 * warning message.
	 */
	public static InstrumentationRule parseInterceptorRule(Element ruleEl,
			String fileName) {
        boolean flag70 = AgentFlags.flag70;
        String interceptorName = XmlUtils.getChildText((Node) ruleEl,
				strings[3]);

		String interceptorClassName = InterceptorClassRegistryBoot
				.getInterceptorClassName(interceptorName);

		// Unknown interceptor names are rejected before any class or method element is read.
		if (interceptorClassName == null) {
			LOG.warn(String.format(strings[0], interceptorName, fileName,
					strings[3]));
			return null;
		}

		Element classEl = XmlUtils.getChildElement((Node) ruleEl, strings[1]);
		POJOMatchType matchType = MatchTypeParser.parse(classEl.getAttribute(strings[5]));
		String className = XmlUtils.getChildText((Node) classEl, strings[4]);

		Element methodEl = XmlUtils.getChildElement((Node) ruleEl,
				strings[8]);
		String simpleMethodSpec = XmlUtils.getChildText((Node) methodEl,
				strings[4]);
		// The argument types arrive as a single text value and are turned into a list by
		// splitList.
		String argumentTypes = XmlUtils.getChildText((Node) methodEl,
                strings[9]);

		String returnType = XmlUtils.getChildText((Node) methodEl,
				strings[2]);

		Element configEl = XmlUtils.getChildElement((Node) ruleEl,
                strings[7]);

		// The filter is built before the interceptor class is looked up, so it is simply dropped
		// if the lookup fails.
		FilterConfig methodSpec = BciMatchFactory.createMatch(matchType,
                className, simpleMethodSpec, splitList(argumentTypes), false,
				returnType, LOG);
		Class interceptorClass = BciMatchFactory
				.findInterceptorClass(interceptorClassName);

		if (interceptorClass != null) {
			InstrumentationRule interceptor = new InstrumentationRule(
					methodSpec, interceptorClass);

			// The config element is optional. When it is present, the DOM element is wrapped and
			// stored as the rule's marker.
			if (configEl != null) {
				interceptor.setMarker(new ElementWrapper(
						configEl));
			}

			return interceptor;
		} else {
			LOG.warn(strings[6] + interceptorClassName);
            if(flag70){
                AgentFlags.toggled = !AgentFlags.toggled;
            }
			return null;
		}
	}

	/**
	 * The list syntax is whatever StringConfigParser.parseList accepts.
	 */
	private static List<String> splitList(String s) {
		return StringConfigParser.parseList(s);
	}


	private static char[] toXorChars(String string){
		char[] chars = string.toCharArray();
		if(chars.length == 1){
			chars[0] ^= 33;

		}
		return chars;
	}

	private static String fromXorChars(char[] chars){
		int count = 0;
		for(char c: chars){
			int key;
			switch(count++ % 5){
				case 0: {
					key = 58;
					break;
				}
				case 1: {
					key = 35;
					break;
				}
				case 2: {
					key = 22;
					break;
				}
				case 3: {
					key = 16;
					break;
				}
				default: {
					key = 33;
				}
			}
            int idx = count-1;
            chars[idx] = (char) (c ^ key);
		}
		return new String(chars).intern();
	}

	private static final String[] strings = {
			fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),
			fromXorChars(toXorChars(""))
	};

}
