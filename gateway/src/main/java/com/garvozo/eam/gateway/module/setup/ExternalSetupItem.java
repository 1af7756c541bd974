package com.garvozo.eam.gateway.module.setup;

import com.garvozo.eam.gateway.module.agent.config.AgentSetupItem;
import com.garvozo.eam.gateway.module.controller.ControllerSetupItem;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.EnvironmentVariable;
import com.garvozo.ignition.common.util.LoggerEx;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ExternalSetupItem objects allow most SetupItem fields to be setup by an external
 * configuration properties to support headless setup.
 * Properties are sourced with a hierarchy of priority:
 * <ol>
 *     <li>Environment variables defined as EAM_(AGENT|CONTROLLER|SETUP)_([A-Z]+) where the name matches a SetupItem method name.
 *     Example: EAM_AGENT_SYSTEMNAME or EAM_CONTROLLER_SYSTEMNAME</li>
 *     <li>setupProps: Property keys are prefixed by "setup." "controller." or "agent." and the
 *     remainder of the key needs to match the SetupItem method name: for example: "setup.installSelection" or
 *     "agent.systemName"</li>
 * </ol>
 */
public class ExternalSetupItem extends SetupItem
{
    public static final String AGENT_KEY = "agent.";
    public static final String CONTROLLER_KEY = "controller.";
    public static final String GENERAL_SETUP_KEY = "setup.";

    private final LoggerEx logger;

    /**
     * This counts the values applied successfully across both sources. A key set both in
     * setupProps and as an environment variable is counted twice.
     */
    private int validPropsCount = 0;

    /**
     * Keys are lowercased method names, so property lookup ignores case. For an overloaded name,
     * only the method put last is kept.
     */
    HashMap<String,Method> setupItemMap = new HashMap<>();
    HashMap<String,Method> agentItemMap = new HashMap<>();
    HashMap<String,Method> controllerItemMap = new HashMap<>();

    public ExternalSetupItem(Properties setupProps)
    {
        logger = LoggerEx.newBuilder().build("EAM","ExternalSetupItem");

        // The sub-items exist before any property is applied, so "agent." and "controller." keys
        // always have an object to set.
        setAgentSetup(new AgentSetupItem());
        setControllerSetup(new ControllerSetupItem());

        // Prepare methods of each setup item type for invocation
        Method[] setupItemMethods = SetupItem.class.getDeclaredMethods();
        for (Method method : setupItemMethods)
        {
            setupItemMap.put(method.getName().toLowerCase(),method);
        }
        Method[] agentItemMethods = AgentSetupItem.class.getDeclaredMethods();
        for (Method method : agentItemMethods)
        {
            agentItemMap.put(method.getName().toLowerCase(),method);
        }
        Method[] controllerItemMethods = ControllerSetupItem.class.getDeclaredMethods();
        for (Method method : controllerItemMethods)
        {
            controllerItemMap.put(method.getName().toLowerCase(),method);
        }

        logger.debug("Processing setupProps");
        processProperties(setupProps);
        // Environment variables are applied second, so they overwrite setupProps values for the
        // same key.
        logger.debug("Processing environment variables");
        processProperties(getEnvironmentVariableProperties());
    }

    /**
     * Process properties to assign values for Agent setup, Controller setup, and general SetupItem
     * details.
     *
     * @param props Properties to be processed
     */
    private void processProperties(Properties props)
    {
        // Process all of the property keys in the incoming setup properties
        props.stringPropertyNames().forEach(key ->
        {
            // A key without one of the three prefixes is ignored, and it is neither logged nor
            // counted.
            String value = props.getProperty(key);
            if (key.startsWith(AGENT_KEY))
            {
                processAgentItem(key, value);
            }
            else if (key.startsWith(CONTROLLER_KEY))
            {
                processControllerItem(key, value);
            }
            else if (key.startsWith(GENERAL_SETUP_KEY))
            {
                processGeneralSetupItem(key, value);
            }
        });
    }

    public int getValidPropsCount()
    {
        return validPropsCount;
    }

    private Properties getEnvironmentVariableProperties()
    {
        final Properties environmentVariableProperties = new Properties();

        // The name part allows uppercase letters only. EAM_AGENT_SYSTEMNAME becomes
        // "agent.systemname", while names with digits or another underscore are skipped.
        final Pattern eamSetupEnvVarPattern = Pattern.compile("^EAM_(AGENT|CONTROLLER|SETUP)_([A-Z]+)$");
        final List<EnvironmentVariable> eamSetupEnvVars = EnvironmentVariable.newEnvVars(eamSetupEnvVarPattern).build();

        eamSetupEnvVars.forEach(envVar -> {
            final Matcher m = eamSetupEnvVarPattern.matcher(envVar.getName());
            if (m.find()) {
                final String envCategory = m.group(1);
                final String methodName = m.group(2).toLowerCase();
                final String propCategory;
                switch (envCategory) {
                    case "AGENT":
                        propCategory = AGENT_KEY;
                        break;
                    case "CONTROLLER":
                        propCategory = CONTROLLER_KEY;
                        break;
                    case "SETUP":
                        propCategory = GENERAL_SETUP_KEY;
                        break;
                    // This branch is not reachable through the pattern, which allows only the
                    // three categories.
                    default:
                        propCategory = null;
                        break;
                }

                if (propCategory != null) {
                    final String propKey = String.format("%s%s", propCategory, methodName);
                    logger.tracef("Translating environment variable '%s' to '%s' property key", envVar.getName(), propKey);
                    environmentVariableProperties.put(propKey, envVar.getValue());
                }
            }
        });
        return environmentVariableProperties;
    }

    /**
     * Handle general setup item property
     * @param key property key prefixed by "setup."
     * @param value property value
     */
    private void processGeneralSetupItem(String key, String value)
    {
        // Example: "setup.installSelection" becomes "setinstallselection", which matches the
        // setter key in the map.
        String methodName = key.replace(GENERAL_SETUP_KEY,"set").toLowerCase();
        // An unknown name is skipped with no log entry.
        if (setupItemMap.containsKey(methodName))
        {
            Method m = setupItemMap.get(methodName);
            try
            {
                // The text is coerced to the setter's first parameter type. A coercion or invoke
                // failure is logged, and the property is not counted.
                Object o = TypeUtilities.coerce(value,m.getParameterTypes()[0]);
                m.invoke(this, o);
                validPropsCount++;
            }
            catch(Exception e)
            {
                logger.errorf("Could not set value '%s' in SetupItem.%s",value,m.getName());
            }
        }
    }

    /**
     * Handle Agent setup item property
     * @param key property key prefixed by "agent."
     * @param value property value
     */
    private void processAgentItem(String key, String value)
    {
        AgentSetupItem agentSettings = getAgentSetup();
        // Example: "agent.systemName" becomes "setsystemname", which is invoked on the agent
        // sub-item, not on this object.
        String methodName = key.replace(AGENT_KEY,"set").toLowerCase();

        if (agentItemMap.containsKey(methodName))
        {
            Method m = agentItemMap.get(methodName);
            try
            {
                Object o = TypeUtilities.coerce(value,m.getParameterTypes()[0]);
                m.invoke(agentSettings, o);
                validPropsCount++;
            }
            catch(Exception e)
            {
                logger.errorf("Could not set value '%s' in AgentSetupItem.%s",value,m.getName());
            }

        }
    }
    /**
     * Handle Controller setup item property
     * @param key property key prefixed by "controller."
     * @param value property value
     */
    private void processControllerItem(String key, String value)
    {
        ControllerSetupItem controllerSettings = getControllerSetup();
        // Example: "controller.systemName" becomes "setsystemname", which is invoked on the
        // controller sub-item.
        String methodName = key.replace(CONTROLLER_KEY,"set").toLowerCase();

        if (controllerItemMap.containsKey(methodName))
        {
            Method m = controllerItemMap.get(methodName);
            try
            {
                Object o = TypeUtilities.coerce(value,m.getParameterTypes()[0]);
                m.invoke(controllerSettings, o);
                validPropsCount++;
            }
            catch(Exception e)
            {
                logger.errorf("Could not set value '%s' in ControllerSetupItem.%s",value,m.getName());
            }

        }
    }
}
