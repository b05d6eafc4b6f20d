/*
 * Builds a text report on the beans of a Spring bean factory. The first part lists every
 * non-abstract bean with its class and dependencies in three tables (configuration classes,
 * application classes, Spring classes), then the names counted only once. The second part assigns
 * layers: a bean is placed in the first layer above all of its dependencies, and beans that never
 * get a layer are listed with "?". A Data instance holds that graph and the layer numbers.
 * layering must run before print and join, because both read the layers it records.
 */
package com.garnorio.core.debug;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.TargetClassAware;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public class AppContextDebugData extends AbstractDebugData {

    /**
     * Header row shared by all three bean tables.
     */
    private static final String[] COLUMN_NAMES = { "Bean Name", "Java Class" };

    // known circular dependencies: bean name -> dependency that is left out of the layering
    private static final Map<String, String> KNOWN_CIRCULARS = ImmutableMap.of(
            "userMgmtAuthorizationProvider", "userPermissionApi",
            "coreRestConfig", "requestMappingHandlerMapping",
            "com.garnorio.core.config.CoreRestConfig", "requestMappingHandlerMapping",
            "emptyKb", "centralTestConfig",
            "mockPolicyApi", "centralTestConfig");

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ConfigurableListableBeanFactory beanFactory;

    public AppContextDebugData(ConfigurableListableBeanFactory beanFactory) {
        super("appcontext", "Application Context", "information on beans currently loaded in the Application Context");
        this.beanFactory = beanFactory;
    }

    /**
     * Shortens names using the legend printed at the top of the report, e.g.
     * "com.garnorio.core.Foo" becomes "bds..core.Foo"; null passes through.
     */
    private String format(final String name) {
        if (name == null) {
            return null;
        }
        String f1 = name.replace("com.garnorio.", "bds..");
        String f2 = f1.replace("org.springframework.", "spr..");
        return f2;
    }

    @Override
    protected List<String> getDebugContent() {
        // Counts how often each name is marked, as its own entry or as someone's dependency; a
        // bean that no processed bean depends on stays at 1 and is listed at the end.
        Map<String, Integer> seenBeansMap = Maps.newHashMap();

        List<Object[]> dataReal = Lists.newArrayList();
        List<Object[]> dataSpring = Lists.newArrayList();
        List<Object[]> dataConfig = Lists.newArrayList();

        int count = 0;
        for (String beanName : beanFactory.getBeanDefinitionNames()) {
            // Abstract definitions are skipped because getBean cannot instantiate them, and they
            // are not included in the entry count.
            if (false == beanFactory.getBeanDefinition(beanName).isAbstract()) {
                addBeanData(seenBeansMap, dataReal, dataSpring, dataConfig, beanName);
                count++;
            }
        }

        List<String> list = Lists.newArrayList();
        list.add("#entries: " + count);
        list.add("");
        list.add("(bds.. = com.garnorio.)");
        list.add("(spr.. = org.springframework.)");
        list.add("");
        list.addAll(SimpleTableFormatter.formatRows(COLUMN_NAMES, dataConfig));
        list.add("");
        list.addAll(SimpleTableFormatter.formatRows(COLUMN_NAMES, dataReal));
        list.add("");
        list.addAll(SimpleTableFormatter.formatRows(COLUMN_NAMES, dataSpring));
        list.add("");
        list.add("Beans that are not dependent on other beans:");
        // A HashMap gives no ordering, so this listing comes out in arbitrary order.
        for (Map.Entry<String, Integer> entry : seenBeansMap.entrySet()) {
            if (entry.getValue() <= 1) {
                list.add("  " + entry.getKey());
            }
        }

        list.add("");
        // The layering reads every definition name again, including abstract ones.
        list.addAll(getDependencyLayering());
        return list;
    }

    private void addBeanData(Map<String, Integer> seenBeansMap, List<Object[]> dataReal, List<Object[]> dataSpring, List<Object[]> dataConfig, String beanName) {
        // getBean creates the bean if it does not exist yet, so building the report can
        // instantiate beans.
        Object bean = beanFactory.getBean(beanName);
        markBeanAsSeen(seenBeansMap, beanName);
        String className = getRealClassName(bean);
        List<Object[]> data;
        // The Spring package is checked first, so a Spring class whose name ends in Config goes to
        // the Spring table.
        if (className.startsWith("org.springframework.")) {
            data = dataSpring;
        } else if (className.endsWith("Config")) {
            data = dataConfig;
        } else {
            data = dataReal;
        }
        Object[] row = new Object[] { format(beanName), format(className) };
        data.add(row);

        String deps = getDependencies(seenBeansMap, beanName);
        if (StringUtils.isNotBlank(deps)) {
            Object[] rowD = new Object[] { "", "> " + getDependencies(seenBeansMap, beanName) };
            data.add(rowD);
        }
    }

    /**
     * Returns the formatted dependency names joined by commas, or an empty string if there are
     * none; each dependency's seen count rises by one per call.
     */
    private String getDependencies(Map<String, Integer> seenBeansMap, String beanName) {
        List<String> list = Lists.newArrayList();
        for (String dependentBeanName : beanFactory.getDependenciesForBean(beanName)) {
            list.add(format(dependentBeanName));
            markBeanAsSeen(seenBeansMap, dependentBeanName);
        }
        return StringUtils.join(list, ",");
    }

    /**
     * For a proxy, reports the class it targets. A class without a canonical name gives "".
     * Splitting on the dollar-dollar Enhancer marker keeps only the part before it, so
     * a.Foo$$EnhancerX becomes a.Foo.
     */
    public String getRealClassName(Object bean) {
        String className = bean.getClass().getCanonicalName();
        if (bean instanceof TargetClassAware) {
            className = ((TargetClassAware) bean).getTargetClass().getCanonicalName();
        }
        if (className == null) {
            return "";
        }
        final String[] enhancedName = className.split("\\x24\\x24Enhancer");
        return enhancedName[0];
    }

    private void markBeanAsSeen(Map<String, Integer> seenBeansMap, String beanName) {
        Integer count = seenBeansMap.get(beanName);
        if (count == null) {
            count = Integer.valueOf(0);
        }
        count = Integer.valueOf(count.intValue() + 1);
        seenBeansMap.put(beanName, count);
    }

    /**
     * Dependency graph for the layering; TreeSet-backed collections keep every listing
     * alphabetical.
     */
    public static class Data {
        private final Set<String> beans = Sets.newTreeSet();

        /**
         * Beans whose definition has no factory bean name.
         */
        private final Set<String> tops = Sets.newTreeSet();

        /**
         * Factory bean name to the beans it creates.
         */
        private final Multimap<String, String> creates = multimap();

        /**
         * Bean to the beans it depends on, including its own factory bean.
         */
        private final Multimap<String, String> beanDepends = multimap();

        /**
         * The same dependencies at factory level: the bean's factory, or the bean itself, maps to
         * the dependency's factory, or the dependency itself.
         */
        private final Multimap<String, String> configDepends = multimap();

        /**
         * Layer number from 1 per bean; a missing key means no layer has been assigned.
         */
        private final Map<String, Integer> layers = Maps.newHashMap();

        public Set<String> getTops() {
            return Collections.unmodifiableSet(tops);
        }

        public Set<String> getBeans() {
            return Collections.unmodifiableSet(beans);
        }

        /**
         * construction helper method
         */
        public void addBean(String factoryValue, String value) {
            beans.add(value);
            if (factoryValue == null) {
                tops.add(value);
            } else {
                creates.put(factoryValue, value);
                // Records that the bean depends on its factory, so a factory always lands in a
                // lower layer than the beans it creates.
                putDepend(factoryValue, value, null, factoryValue);
            }
        }

        public Iterable<String> getCreates(String key) {
            return Collections.unmodifiableCollection(creates.get(key));
        }

        public Iterable<String> getBeanDepends(String key) {
            return Collections.unmodifiableCollection(beanDepends.get(key));
        };

        /**
         * Called by several different sources; multimap will ensure no dups.
         */
        public void putDepend(String factoryKey, String key, String factoryValue, String value) {
            // Drops a listed circular edge from both multimaps, e.g. key "emptyKb" with value
            // "centralTestConfig" is never stored.
            if (value.equals(KNOWN_CIRCULARS.get(key))) {
                return;
            }
            beanDepends.put(key, value);
            // Example: bean b made by F depends on d made by G; this stores b to d in beanDepends
            // and F to G in configDepends.
            configDepends.put(factoryKey == null ? key : factoryKey, factoryValue == null ? value : factoryValue);
        }

        public Iterable<String> getConfigDepends(String key) {
            return Collections.unmodifiableCollection(configDepends.get(key));
        }

        public void addLayer(String key, Integer value) {
            layers.put(key, value);
        }

        public Integer getLayer(String key) {
            return layers.get(key);
        }

        @SuppressWarnings("unchecked")
        private Multimap<String, String> multimap() {
            // Sorted-set values mean repeated puts of the same pair keep one copy.
            Multimap<String, String> map = (Multimap<String, String>) Multimaps.newSortedSetMultimap(Maps.<String, Collection<String>> newHashMap(),
                    new Supplier<TreeSet<String>>() {
                @Override
                public TreeSet<String> get() {
                    return Sets.newTreeSet();
                }
            });
            return map;
        }
    }

    /**
     * Reduces qualified names ending in Config to their simple name, e.g. "com.x.CoreRestConfig"
     * to "CoreRestConfig"; other names are unchanged.
     */
    private String strip(String name) {
        if (name == null) {
            return name;
        }
        if (name.endsWith("Config") && name.contains(".")) {
            return StringUtils.substringAfterLast(name, ".");
        }
        return name;
    }

    public List<String> getDependencyLayering() {
        Data data = new Data();
        for (String beanName : beanFactory.getBeanDefinitionNames()) {
            BeanDefinition bd = getBeanDefinition(beanName);
            String config = bd.getFactoryBeanName();
            data.addBean(config, beanName);
            for (final String dep : beanFactory.getDependenciesForBean(beanName)) {
                BeanDefinition bdDep = getBeanDefinition(dep);
                // A dependency with no definition has already been warned about and adds no edge.
                if (bdDep == null) {
                    continue;
                }
                String configDep = bdDep.getFactoryBeanName();
                data.putDepend(config, beanName, configDep, dep);
            }
        }

        List<String> output = Lists.newArrayList();

        // Must run before print, since print shows layer numbers.
        layering(output, data);

        for (String beanName : data.getTops()) {
            // Only top-level beans named ...Config get a detail block.
            if (!beanName.endsWith("Config")) {
                continue;
            }

            print(output, beanName, data);
        }
        return output;
    }

    private BeanDefinition getBeanDefinition(String beanName) {
        try {
            return beanFactory.getBeanDefinition(beanName);
        } catch (NoSuchBeanDefinitionException e) {
            logger.warn("can't find bean: {}", beanName);
            return null;
        }
    }

    /**
     * Runs passes until one assigns nothing, so the last line printed is always an empty layer
     * such as "4:#0". Beans left over are in a cycle or depend on one.
     */
    private void layering(List<String> output, Data data) {
        SimpleTitleFormatter.addTitle(output, "Bean layering through dependencies");
        int layer = 0;
        List<String> beans;
        do {
            layer++;
            beans = layering(data, layer);
            // A null Data makes join omit the layer suffixes.
            output.add(layer + ":#" + beans.size() + " " + join(null, beans));
        } while (!beans.isEmpty());
        for (String beanName : data.getBeans()) {
            if (data.getLayer(beanName) == null) {
                output.add("?: " + beanName);
                output.add("  beandepends: " + join(data, data.getBeanDepends(beanName)));
            }
        }
    }

    /**
     * @return the beans that were assigned to this layer; empty if none.
     */
    private List<String> layering(Data data, int layer) {
        // A bean placed in this pass gets the current layer, which isOnTop does not accept, so
        // beans depending on it wait for the next pass.
        List<String> beansFound = Lists.newArrayList();
        for (String bean : data.getBeans()) {
            if (data.getLayer(bean) == null) {
                boolean isOnTop = isOnTop(data.getBeanDepends(bean), layer, data);
                if (isOnTop) {
                    data.addLayer(bean, layer);
                    beansFound.add(bean);
                }
            }
        }
        return beansFound;
    }

    /**
     * True only if every dependency already has a lower layer; no dependencies gives true.
     * Example: A has none and gets 1, B needs A and gets 2, C needs A and B and gets 3.
     */
    private boolean isOnTop(Iterable<String> dependents, int layer, Data data) {
        for (String dep : dependents) {
            Integer layered = data.getLayer(dep);
            if (layered != null && layered.intValue() < layer) {
                continue;
            }
            return false;
        }
        return true;
    }

    public void print(List<String> output, String beanName, Data data) {
        Integer layer = data.getLayer(beanName);
        output.add("");
        // A bean that never got a layer shows "(#?)".
        output.add(strip(beanName) + " (#" + (layer == null ? "?" : layer) + ")");
        output.add("  creates: " + join(data, data.getCreates(beanName)));
        output.add("  beandepends: " + join(data, data.getBeanDepends(beanName)));
        output.add("  configdepends: " + join(data, data.getConfigDepends(beanName)));
    }

    /**
     * Writes each stripped name followed by a space, plus "(#n)" when data is given, e.g.
     * "FooConfig(#2) ".
     */
    private String join(Data data, Iterable<String> series) {
        StringBuilder b = new StringBuilder();
        for (String name : series) {
            b.append(strip(name));
            if (data != null) {
                b.append("(#");
                Integer layer = data.getLayer(name);
                b.append(layer == null ? "?" : layer);
                b.append(")");
            }
            b.append(" ");
        }
        return b.toString();
    }

}
