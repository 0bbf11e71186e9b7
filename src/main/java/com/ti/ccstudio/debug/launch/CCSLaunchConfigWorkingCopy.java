package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.debug.CCSUtil;
import com.ti.ccstudio.debug.launch.LaunchValidationException.AttributeError;
import com.ti.ccstudio.debug.sourcelookup.CCSSourceLookupDirector;
import com.ti.ccstudio.debug.sourcelookup.ICPUSpecificContainer;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.internal.ConfigElementType;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 *
 * This is just an easy-to-use wrapper around ILaunchConfigurationWorkingCopy and
 * also manages the CCSCore attributes of a CCS based launch configuration. You
 * can set  attributes with the various set methods. Attributes are stored in
 * the working copy.
 *
 */
public class CCSLaunchConfigWorkingCopy extends CCSLaunchConfig
{
    private static String ENERGIA_PROJECT_NATURE = "com.ti.ccstudio.energia.sketchNature";
    private static String ENERGIA_ENTRY_FUNCTIKON = "setup";

    /**The empty string*/
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$
    /**
     * These flags are static, so they are shared by every instance and thread. setBasedOnProject
     * reads them and clears them only when more than one CPU matched and a choice was made.
     * Otherwise they stay set for whichever later call takes that path.
     */
    private static boolean createLoadGroup = false;
    private static boolean loadGroupSync = false;
    
    /*
     * Toggles whether or not to stay in validate mode. By default you are in
     * validate mode. In validate mode, values set through the methods below are
     * validated and errors are thrown as exceptions. With validation off, the
     * attributes are set and errors are not reported.
     */
    boolean validate = true;

    /**
	 *
	 * Allows you to wrap an existing working copy on which you can set CCSCore
	 * attributes.
	 *
	 * @param configWorkingCopy
	 *            An existing working copy.
	 */
    public CCSLaunchConfigWorkingCopy(ILaunchConfigurationWorkingCopy configWorkingCopy)
    {
        super(configWorkingCopy);
    }

    /**
	 * Get the working copy that was passed in - gives a CCSCoreLaunchConfig
	 * wrapper around an existing working copy.
	 *
	 * @return The working copy that was passed into the constructor.
	 */
    public ILaunchConfigurationWorkingCopy getConfig() {
        // The config can only be an ILCWC since that's what was passed into the constructor.
        return (ILaunchConfigurationWorkingCopy) config;
    }

    /**
	 *
	 * Set the target configuration attribute and load up any
	 * values from the target config that may need to be loaded.
	 *
	 * @param targetConfigFile
	 * A String representing an existing target config file.
	 * @exception {@link LaunchValidationException}
	 *
	 */
    public void setTargetConfigFile(String targetConfigFile)
            throws LaunchValidationException {

        // Traditional launches restore debugger properties for each CPU.
        setTargetConfigFile(targetConfigFile, false);
    }
    /**
    *
    * Set the target configuration attribute and load up any
    * values from the target config that may need to be loaded.
    *
    * @param targetConfigFile
    * A String representing an existing target config file.
    * @param scriptBased
    *  Whether this TCF is a part of a scripted launch. This is normally set to false to achieve traditional
    *  launch configuration logic where debug properties are set. Otherwise it is set to true.
    * @exception {@link LaunchValidationException}
    *
    */
    public void setTargetConfigFile(String targetConfigFile, boolean scriptBased)
            throws LaunchValidationException {

        // Validation runs before anything is written, so a rejected file leaves the attributes
        // unchanged.
        if (validate) {
            validateTargetConfigFile(targetConfigFile);
        }

        // The raw path is stored before the CPUs are read. If getTargets fails, the attribute is
        // already changed.
        AttributeUtil.set(getConfig(), "com.ti.ccstudio.debug.debugModel.ATTR_TARGET_CONFIG", targetConfigFile);

        ArrayList<Cpu> cpus = TargetConfigurationManager.INSTANCE.getTargets(targetConfigFile);

        for (int i = 0; i < cpus.size(); i++)
        {
            ICPUInfo cpu = new CPUWrapper(cpus.get(i));

            String cpuName = cpu.getFullPath();

            String isa = cpu.getISA();
            // this call causes the debugger properties to get restored.
            if (! scriptBased) {
                // Scripted launches keep their debugger properties as they are. Only the source
                // container is initialized for them.
                fillDebuggerProperty(cpuName, isa);
            }

            // initialize the source container based on the list of CPUs
            addSourceLookup(cpuName);
        }
    }

    /**
	 *
	 * Calls setBasedOnProject with a {@link CCSLaunchConfig#ID_PROMPT_SELECT_CPUS_INITIAL}
	 * status if prompting is allowed, otherwise with
	 * {@link CCSLaunchConfig#ID_PROMPT_SELECT_CPUS_DO_NOT_PROMPT}.
	 *
	 * @param project
	 * See {@link #setBasedOnProject(IProject, int)}
	 * @param allowPrompt
	 * Whether the user may be prompted to choose CPUs.
	 * @throws LaunchValidationException
	 *
	 */
    public void setBasedOnProject(IProject project, boolean allowPrompt) throws LaunchValidationException
    {
        setBasedOnProject(project, allowPrompt ? ID_PROMPT_SELECT_CPUS_INITIAL : ID_PROMPT_SELECT_CPUS_DO_NOT_PROMPT);
    }

    /**
	 *
	 * Set CPUSpecific based on the currently active target configuration on the
	 * TCF. All substituted values will be obtained from the {@link Device}
	 * obtained by the specified Project.<br>
	 * The project should have an active or default target configuration -
	 * otherwise a {@link NoActiveOrDefaultConfigFileException} will be thrown.
	 *
	 *
	 * @param project
	 *            The project to be bound to the matching CPUs in the TCF.
	 * @param status 
	 *            See the ID_PROMPT_SELECT_CPUS_* constants in {@link CCSLaunchConfig}
	 * @exception {@link NoActiveOrDefaultConfigFileException} is thrown if the
	 *                project doesn't have an active or default target config.
	 */
    void setBasedOnProject(IProject project, int status) throws LaunchValidationException
    {
        setBasedOnProject(project, status, null);
    }
    
    void setBasedOnProject(IProject project, int status, String programPath) throws LaunchValidationException
    {
        // The unresolved expression is stored, so the launch follows the project's active or
        // default config. It is resolved here only to read the CPUs.
        String expr = DynamicVariableResolver.getActiveOrDefaultTargetConfigExpression(project);

        AttributeUtil.set(getConfig(), "com.ti.ccstudio.debug.debugModel.ATTR_TARGET_CONFIG", expr);

        String configLocationStr = DynamicVariableResolver.performStringSubstitution(expr);

        // This throws only in validate mode. With validation off, execution continues with the
        // unresolved or empty location. The expression has already been stored by this point
        // either way.
        if((configLocationStr == null) || (configLocationStr.length() == 0))
        {
            throwNoActiveOrDefaultConfigFileError(project);
        }

        if (validate) {
            validateTargetConfigFile(configLocationStr);
        }

        ArrayList<Cpu> cpus = TargetConfigurationManager.INSTANCE.getTargets(configLocationStr);
        // A system project takes precedence over device/ISA matching. When system settings exist,
        // per-CPU attributes come from them, and the device check, matching and prompting below
        // are all skipped.
        if (setBasedOnSystemXML(project, cpus)) {
            getConfig().setMappedResources(new IResource[] {project});
            return;
        }

        Device device = ProjectCoreUtils.getDevice(project);
        if (device == null) {
            // This throws only in validate mode. Otherwise matching proceeds without a device.
            throwError(AttributeError.PROJECT_IS_NOT_DEVICE_SPECIFIC, project.getName());
        }

        // With validation off, a zero match does not throw. The method falls through to map the
        // project without binding any CPU.
        List<Cpu> matched = CCSUtil.findMatchingTargets(cpus, project);
        if(matched.size()==0)
            throwError(AttributeError.PROJECT_ISA_DOES_NOT_MATCH_ANY_CPU, project.getName());
        if(matched.size()==1)
            setProject(project, new CPUWrapper(matched.get(0)), programPath);

        if(matched.size()>1)
        {
            ICPUInfo[] chosen = null;
            // With DO_NOT_PROMPT, chosen stays null, so any multi-match ends in the "more than one
            // CPU" error.
            if (status != ID_PROMPT_SELECT_CPUS_DO_NOT_PROMPT) {
                ArrayList<ICPUInfo> wrappers = new ArrayList<ICPUInfo>();
                for (int i = 0; i < matched.size(); i ++) {
                    Cpu cpu = matched.get(i);
                    wrappers.add(new CPUWrapper(cpu));
                }
                String projectName = project != null ? project.getName() : null;
                chosen = chooseTarget(projectName, wrappers, status);
            }

            if(chosen!=null)
            {
                for (int i = 0; i < chosen.length; i++)
                {
                    setProject(project, chosen[i], programPath);
                }   
                
                // create the load group info and set it here
                if (createLoadGroup)
                {
                    GroupInfo groupInfo = createLoadGroupInfo("Group 1",  chosen,  loadGroupSync);
                    setGroupInfo(groupInfo);
                    
                    // clear the flag to set the default load group information.
                    createLoadGroup = false;
                    loadGroupSync  = false;
                }
            }
            else
            {
                throwError(AttributeError.PROJECT_ISA_MATCHES_MORE_THAN_ONE_CPU, project.getName());
            }
        }

        // The mapped resource ties this configuration to the project, for example so it can be
        // found from that project.
        getConfig().setMappedResources(new IResource[] {project});
    }

    boolean setBasedOnSystemXML(IProject project, ArrayList<Cpu> cpus) throws LaunchValidationException
    {
        SystemProjectSettings systemProjectSettings = SystemProjectSettings.loadSystemProjectSettings(project);
        if (systemProjectSettings == null) {
            return false;
        }
        for (Cpu cpu : cpus) {
            // Non-debug and router CPUs take no program or project attributes.
            if (cpu.isNonDebug() || cpu.isRouter()) {
                continue;
            }
            ICPUInfo cpuWrapper = new CPUWrapper(cpu);
            String cpuFullName = cpuWrapper.getFullPath();
            String cpuId = cpu.getId();
            setCPUSpecificStringAttribute(cpuFullName, "com.ti.ccstudio.debug.debugModel.ATTR_PROJECT", project.getName());
            setCPUSpecificStringAttribute(cpuFullName, "com.ti.ccstudio.debug.debugModel.ATTR_PROGRAM", DynamicVariableResolver.getSystemXMLProgramSubstitution(project, cpuId));
            
            List<IProject> cpuMappedProjects = systemProjectSettings.getMappedProjects(cpuId);
            // An empty mapping resets the CPU's debug properties instead of leaving settings from
            // an earlier mapping.
            if (cpuMappedProjects.size() > 0) {
                setSystemProject(cpuMappedProjects, cpuWrapper);
            } else {
                unsetSystemProject(cpuWrapper);
            }
        }

        // default ATTR_SHOW_ONLY_CORES_WITH_PROGRAMS to true when it is not set yet
        boolean hasAttr = false;
        // Any failure while probing counts as "not set". The default is written only when the
        // attribute is absent, so a value the user set earlier is kept.
        try {
            hasAttr = config.hasAttribute("com.ti.ccstudio.debug.debugModel.ATTR_SHOW_ONLY_CORES_WITH_PROGRAMS");
        } catch (Throwable e) {
            // treated as not set
        }
        if (!hasAttr) {
            AttributeUtil.set(getConfig(), "com.ti.ccstudio.debug.debugModel.ATTR_SHOW_ONLY_CORES_WITH_PROGRAMS", true);
        }
        // Returns true whenever system settings exist, even if the target config lists no CPUs.
        return true;
    }

    // Set a flag to create a Load Program Group through setBasedOnProject
    public static void setCreateLoadGroup(boolean value)
    {
        createLoadGroup = value;
    }

    // Used by createLoadGroupInfo
    public static void setLoadGroupSync(boolean value)
    {
        loadGroupSync = value;
    }

    /**
     * This wraps the configuration in a new working copy and saves it only when system settings
     * were applied.
     */
    public static boolean updateLaunchConfigBasedOnSystemXML(ILaunchConfiguration configuration) throws CoreException
    {
        CCSLaunchConfig ccsConfig = new CCSLaunchConfig(configuration);
        String targetConfigExpression = (String) ccsConfig.getAttributeValue("com.ti.ccstudio.debug.debugModel.ATTR_TARGET_CONFIG");
        // Returns false unless the stored expression is an active/default target config
        // substitution that names a project.
        IProject project = DynamicVariableResolver.extractProjectFromActviveDefaultSubstitution(targetConfigExpression);
        if (project == null) {
            return false;
        }
        String configLocationStr = DynamicVariableResolver.performStringSubstitution(targetConfigExpression);
        ArrayList<Cpu> cpus = TargetConfigurationManager.INSTANCE.getTargets(configLocationStr);
        ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();
        CCSLaunchConfigWorkingCopy workingCopy = new CCSLaunchConfigWorkingCopy(wc);
        boolean result = false;
        try {
            // A validation failure is treated as "not updated". The working copy is then discarded
            // rather than saved.
            result = workingCopy.setBasedOnSystemXML(project, cpus);
        } catch (LaunchValidationException e) {
        }
        if (result)
        {
            wc.doSave();
        }
        return result;
    }

    public void setSystemProject(List<IProject> mappedProjects, ICPUInfo cpuWrapper) throws LaunchValidationException
    {
        String cpuName = cpuWrapper.getFullPath();
        String isa = cpuWrapper.getISA();
        // no single project applies here, so null is passed for the project.
        setProjectDebugProperties(cpuName, isa, null);
       // Mapped projects are added from the last to the first, so container additions happen in
       // reverse list order.
       for (int i = mappedProjects.size() - 1; i >= 0; i--) {
           IProject project = mappedProjects.get(i);
           // add source lookup for all the projects mapped to core
           addSourceLookup(project, cpuName);
       }
    }

    public void unsetSystemProject(ICPUInfo cpuWrapper) throws LaunchValidationException
    {
        String cpuName = cpuWrapper.getFullPath();
        String isa = cpuWrapper.getISA();
        // unset project debug properties
        unsetSystemProjectDebugProperties(cpuName, isa);
    }


    public void setProject(IProject project, ICPUInfo cpuWrapper, String programPath) throws LaunchValidationException
    {
        String cpuName = cpuWrapper.getFullPath();
        String isa = cpuWrapper.getISA();
        String projectName = project.getName();
        setCPUSpecificStringAttribute(cpuName, "com.ti.ccstudio.debug.debugModel.ATTR_PROJECT", projectName);
        // An explicit programPath overrides the project's program substitution for this CPU.
        String programName = (programPath != null) ? programPath : DynamicVariableResolver.getProgramSubstitution(project);
        setCPUSpecificStringAttribute(cpuName, "com.ti.ccstudio.debug.debugModel.ATTR_PROGRAM", programName );
        setProjectDebugProperties(cpuName, isa, project);

        // Also set the source lookup to use that project.
        addSourceLookup(project, cpuName);
    }


    public void unsetProject(ICPUInfo cpuWrapper) throws LaunchValidationException
    {
        String cpuName = cpuWrapper.getFullPath();
        String isa = cpuWrapper.getISA();
        // The old project name must be read before it is cleared, so its source container can be
        // removed. A null new project is passed so that nothing replaces it.
        String oldProject = (String)getCPUSpecificAttribute(cpuName, "com.ti.ccstudio.debug.debugModel.ATTR_PROJECT");
        setCPUSpecificStringAttribute(cpuName,  "com.ti.ccstudio.debug.debugModel.ATTR_PROJECT", null);
        setCPUSpecificStringAttribute(cpuName, "com.ti.ccstudio.debug.debugModel.ATTR_PROGRAM", null);
        
        unsetProjectDebugProperties(cpuName, isa);
        changeProjectSourceContainer(null, oldProject, cpuName);
    }

    /**
     * Copies CCS specific debug launch properties for all matching CPUs. <p>
     * This implementation only copies attributes and does not perform any checks.
     * @param source
     * @param sourceCpuPrefix board name of the source CPUs to copy from
     * @param dest
     * @param destCpuPrefix board name of the destination CPUs to copy to
     * @return false if any problems are detected, true if successful
     */
    public static boolean copyAttributes(CCSLaunchConfig source, String sourceCpuPrefix, CCSLaunchConfigWorkingCopy dest, String destCpuPrefix)
    {
        boolean destChanged = false;
        String[] cpuLaunchAttributes = {"com.ti.ccstudio.debug.debugModel.ATTR_PROGRAM",
                "com.ti.ccstudio.debug.debugModel.ATTR_PROJECT",
                "com.ti.ccstudio.debug.debugModel.ATTR_DEBUGGER_PROPERTIES"};

        //Grab Target configuration file lists
        String sourceTargetConfigPath = source.getTargetConfigFile();
        ArrayList<Cpu> sourceCpus = TargetConfigurationManager.INSTANCE.getTargets(sourceTargetConfigPath);

        String destTargetConfigPath = dest.getTargetConfigFile();
        ArrayList<Cpu> destCpus = TargetConfigurationManager.INSTANCE.getTargets(destTargetConfigPath);

        // outer loop runs through the source CPUs
        for (Cpu sourceCpu : sourceCpus)
        {
            // only CPUs on the requested source board
            if(!sourceCpuPrefix.equals(sourceCpu.getBoardName()))
            {
                continue;
            }
            // find the matching CPU on the requested destination board.
            for (Cpu destCpu : destCpus)
            {
                if(!destCpuPrefix.equals(destCpu.getBoardName()))
                {
                    continue;
                }
                // CPUs without an id are skipped. Otherwise two empty ids would compare equal and
                // pair unrelated CPUs.
                if (sourceCpu.getId().length() == 0) {
                	continue;
                }

                if (!sourceCpu.getId().equals(destCpu.getId()))
                {
                	continue;
                }
                // We found our Cpu match!
                CPUWrapper sourceCpuWrapper = new CPUWrapper(sourceCpu);
                CPUWrapper destCpuWrapper = new CPUWrapper(destCpu);

            	for (String attribute : cpuLaunchAttributes) {
            		String attrVal = null;
            		// get attribute from the source TCF
            		attrVal = (String)source.getAttributeValue(makeAttributeComposite(sourceCpuWrapper.getFullPath(),
								attribute, source.getTargetConfigFilename()));

                    // Null attributes are not propagated, because this could
                    // destroy values in the destination.
            		if (attrVal == null) {
            			continue;
            		}

            		dest.setCPUSpecificStringAttribute(destCpuWrapper.getFullPath(), attribute, attrVal);
            		destChanged = true;
            	}

                try
                {
                    // Now source lookup business!
                    CCSSourceLookupDirector sourceDirector = source.getSourceLookupDirector();
                    CCSSourceLookupDirector destDirector = dest.getSourceLookupDirector();

                    // get the CPU specific part of the CCSSourceLookup
                    ICPUSpecificContainer sourceCpuSpecificContainer =  sourceDirector.getCPUSpecificContainer(sourceCpuWrapper.getFullPath());

                    if (sourceCpuSpecificContainer == null) {
                    	// A missing source container ends the search for this source CPU. The
                    	// attribute copies made just above are kept.
                    	break;
                    }
                    // update destination CPU lookup
                    destDirector.setCPUSpecificContainers(sourceCpuSpecificContainer.getSourceContainers(),
                    		destCpuWrapper.getFullPath());

                    // Update the LaunchConfig working copy...
                    String memento = destDirector.getMemento();
                    AttributeUtil.set(dest.getConfig(), ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, memento);

                    // The locator id has to be set too
                    AttributeUtil.set(dest.getConfig(), ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, destDirector.getId());
                    destChanged = true;

                }
                catch(CoreException e)
                {
                    e.printStackTrace();
                    // Returns without saving. Attribute changes already written to dest remain
                    // only in the unsaved working copy.
                    return false;
                }
                // Only the first destination CPU with the same board and id receives the values.
                break;
            }

        }
        // The save happens only when something was written. A copy with no matches leaves dest
        // untouched and still returns true.
        if(destChanged)
        {
        	try {
				dest.getConfig().doSave();
			} catch (CoreException e) {
				e.printStackTrace();
				return false;
			}
        }
        return true;
    }


    /**
	 *
	 * Do everything that's necessary to make this particular {@link IProject}
	 * mapped to this target. This means: a) Creating the appropriate source
	 * locator
	 *
	 *
	 * @param project
	 * @param cpu
	 *
	 */
    private void addSourceLookup(IProject project, String cpu) throws LaunchValidationException
    {
        try
        {
            CCSSourceLookupDirector director = getSourceLookupDirector();
            director.addProjectContainer(project, cpu);

            // Update the LaunchConfig working copy...
            String memento = director.getMemento();
            // The director is changed in memory only. The memento and its locator id must be
            // written back together, or the working copy will not reflect the change.
            AttributeUtil.set(getConfig(), ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, memento);
            // The locator id has to be set too
            AttributeUtil.set(getConfig(), ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, director.getId());
        }
        catch (CoreException e)
        {
            throwError(AttributeError.SOURCE_LOOKUP_CANNOT_BE_SET, e);
        }
    }


    /**
	 *
	 * Sets the specified GroupInfo on the launch configuration.
	 * This method actually serializes the GroupInfo object, and also does not
	 * ensure if any members are lost etc.
	 *
	 */
    public void setGroupInfo(GroupInfo groupInfo){
        // The group is stored as its serialized memento and replaces any existing group list.
        String memento = groupInfo.getMemento();
        AttributeUtil.set(getConfig(),"com.ti.ccstudio.debug.debugModel.ATTR_GROUP_LIST",memento);
    }


    /**
	 *
	 * Pass in a set of cpus. This method goes off and creates a LoadGroupInfo
	 * object based on these set of cpus. Can be used to create load group info
	 * objects to be set in the launch configuration.
	 *
	 *
	 */
    private GroupInfo createLoadGroupInfo(String loadGroupName,
            ICPUInfo[] cpuInfo,boolean synch){
        return new GroupInfo(loadGroupName, cpuInfo, synch);
    }

    /**
	 * This method initiates an empty source container for a CPU (if a source
	 * container does not yet exist on the CPU) based on the CPU that was
	 * chosen.
	 *
	 *
	 * @param cpu
	 * @throws LaunchValidationException
	 *
	 */
    private void addSourceLookup(String cpu) throws LaunchValidationException {
    	try
    	{
    		CCSSourceLookupDirector director = getSourceLookupDirector();
    		// initialize an empty container on that core
    		director.initCPUSpecificContanier(cpu);

    		// Update the LaunchConfig working copy...
    		String memento = director.getMemento();
    		AttributeUtil.set(getConfig(), ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, memento);
    		// The locator id has to be set too
    		AttributeUtil.set(getConfig(), ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, director.getId());
        }
        catch (CoreException e)
        {
            throwError(AttributeError.SOURCE_LOOKUP_CANNOT_BE_SET, e);

        }
    }

    /**
     * Replaces the old project's source container with the new project's on the given CPU.
     *
     * @param newProject
     * @param oldProject
     * @param cpu
     * @throws LaunchValidationException
     *
     */
    public void changeProjectSourceContainer(IProject newProject, String oldProject, String cpu) throws LaunchValidationException
    {
        try
        {
            CCSSourceLookupDirector director = getSourceLookupDirector();
            director.removeProjectContainer(oldProject, cpu);
            director.addProjectContainer(newProject, cpu);

            // Update the LaunchConfig working copy...
            String memento = director.getMemento();
            AttributeUtil.set(getConfig(), ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, memento);
            // The locator id has to be set too
            AttributeUtil.set(getConfig(), ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, director.getId());
        }
        catch (CoreException e)
        {
            throwError(AttributeError.SOURCE_LOOKUP_CANNOT_BE_SET, e);
        }
    }

    /**
	 *
	 * Sets the types of elements the multi-cores tab should hide from the user
	 * in this configuration.
	 *
	 * @param values
	 *
	 */
    public void setHiddenConfigElementTypes(HashSet<ConfigElementType> values)
    {
        Set<String> answer = toElementTypes(values);
        // The default hidden set is passed alongside the value, so the attribute can be compared
        // against the defaults.
        AttributeUtil.set(getConfig(), "com.ti.ccstudio.debug.debugModel.ATTR_HIDE_CONFIG_ELEMENT_TYPES", answer, toElementTypes(getDefaultHiddenConfigElementTypes()));
    }

    /**
	 *
	 * Sets the types of elements the multi-cores tab should show to the user in
	 * this configuration.
	 *
	 * @param values
	 *
	 */
    public void setVisibleConfigElementTypes(ConfigElementType[] values)
    {
        // The hidden set is every known type minus the visible ones. For example, all {A,B,C} with
        // visible {B} hides {A,C}. Visible values that are not in the known list have no effect.
        HashSet<ConfigElementType> types = new HashSet<ConfigElementType>(Arrays.asList(CCSLaunchConfig.allConfigElementTypes));

        types.removeAll(Arrays.asList(values));
        setHiddenConfigElementTypes(types);

    }

    /**
	 *
	 * Utility method to convert sets of {@link ConfigElementType}s to sets of
	 * Strings - the representation used by the launch configuration to encode
	 * these types.
	 *
	 * @param values
	 * The values you want to convert.
	 * @return The converted types.
	 */
    public static Set<String> toElementTypes(HashSet<ConfigElementType> values)
    {
        // A null set becomes an empty set. Types are encoded by their enum name.
        Set<String> answer;
        if(values != null)
        {
            answer = new HashSet<String>(values.size());
            Iterator<ConfigElementType> it = values.iterator();
            while (it.hasNext())
            {
                ConfigElementType value = it.next();
                answer.add(value.name());
            }
        }
        else
        {
            answer = new HashSet<String>(0);
        }
        return answer;
    }

    private void setCPUSpecificStringAttribute(String cpuorISA, String attrName, String value)
    {
        AttributeUtil.set(getConfig(), makeAttributeComposite(cpuorISA, attrName), value);
    }

    private void setCPUSpecificStringAttribute(ICPUInfo cpuInfo, String attrName, String value)
    {
        AttributeUtil.set(getConfig(), makeAttributeComposite(cpuInfo, attrName), value);
    }

    
    public void setValidate(boolean validate)
    {
        this.validate = validate;
    }

    public boolean getValidate()
    {
        return validate;
    }

    /**
     * Errors are raised only in validate mode. With validation off, this returns normally and the
     * caller continues past the failed check.
     */
    private void throwError(AttributeError error, String errorString) throws LaunchValidationException
    {
        if(validate)
        {
            throw new LaunchValidationException(error, errorString);
        }
    }

    private void throwError(AttributeError error, Throwable cause) throws LaunchValidationException
    {
        if(validate)
        {
            throw new LaunchValidationException(error, cause);
        }
    }

    /**
     * This is silent when validation is off, just like throwError.
     */
    private void throwNoActiveOrDefaultConfigFileError(IProject project) throws LaunchValidationException
    {
        if(validate)
            throw new NoActiveOrDefaultConfigFileException(project);
    }


    /**
     * The same working copy is used as both source and target, so restored properties land in this
     * configuration. Unlike setDebuggerProperty, this reports no errors.
     */
    private void fillDebuggerProperty(String keyName, String isa)
    {
        LaunchConfigurationStore launchStore = new LaunchConfigurationStore();
        DebugPropertiesStore store = new DebugPropertiesStore(launchStore);
        launchStore.setSource(getConfig());
        launchStore.setTarget(getConfig());
        store.setPersistKeyName(keyName);
        store.setInput(this.getTargetConfigFile(), keyName, isa);
        store.save2();
        store.dispose();
    }

    public void setDebuggerProperty(String keyName, String isa, String []propertyName, Object []value) throws LaunchValidationException
    {
        LaunchConfigurationStore launchStore = new LaunchConfigurationStore();
        DebugPropertiesStore store = new DebugPropertiesStore(launchStore);
        launchStore.setSource(getConfig());
        launchStore.setTarget(getConfig());
        store.setPersistKeyName(keyName);
        store.setInput(this.getTargetConfigFile(), keyName, isa);

        // Pairs are applied up to the shorter array, so names {A,B,C} with values {x,y} set only A
        // and B. A null is passed on as a String. Values that are not String, Boolean or Integer
        // are skipped without notice.
        for (int i = 0; i < propertyName.length && i < value.length; i ++)
        {
        	if (value[i] == null || value[i] instanceof String) {
        		store.setValue(propertyName[i], (String)value[i]);
        	} else if (value[i] instanceof Boolean) {
        		store.setValue(propertyName[i], ((Boolean)value[i]).booleanValue());
        	} else if (value[i] instanceof Integer) {
        		store.setValue(propertyName[i], ((Integer)value[i]).intValue());
        	}
        }
        try
        {
        	// dispose is called on both the success path and the IOException path.
        	store.save();
        	store.dispose();
        }
        catch(IOException e)
        {
        	store.dispose();
        	if(validate)
            {
                throwError(AttributeError.PROJECT_PROPERTY_CANNOT_BE_SET, e);
            }
        }
    }

    public void unsetSystemProjectDebugProperties(String keyName, String isa) throws LaunchValidationException {
        // These values are the reverse of the ones setProjectDebugProperties sets for a bound
        // project: no connect on startup, soft launch failures ignored, installed breakpoint off.
        String [] propertyName = {"ConnectOnStartup", "IgnoreSoftLaunchFailures", "EnableInstalledBreakpoint" };
        Object [] value = {Boolean.FALSE, Boolean.TRUE, Boolean.FALSE };
        setDebuggerProperty(keyName, isa, propertyName, value);
    }

    public void setProjectDebugProperties(String keyName, String isa,
            IProject project) throws LaunchValidationException {
        // LinkedList copies are needed because Arrays.asList is fixed-size and rejects the add
        // calls below. Names and values must stay index-aligned. If a project is both
        // assembly-only and Energia, AutoRunToLabelName is appended twice ("" then "setup"). The
        // values are applied in order, so "setup" is written last.
        List<String> names = new LinkedList<String>(Arrays.asList("ConnectOnStartup",
                "IgnoreSoftLaunchFailures", "EnableInstalledBreakpoint"));
        List<Object> values = new LinkedList<Object>(Arrays.asList(
                Boolean.TRUE, Boolean.FALSE, Boolean.TRUE));

        if (ProjectCoreUtils.isAssemblyOnlyProject(project)) {
            names.add("AutoRunToLabelOnRestart");
            values.add(Boolean.FALSE);
            names.add("AutoRunToLabelOnReset");
            values.add(Boolean.FALSE);
            names.add("AutoRunToLabelName");
            values.add("");
        }
        // apply Energia setting for Energia projects
        try {
            // The null check is needed because setSystemProject passes a null project.
            if (project != null && project.hasNature(ENERGIA_PROJECT_NATURE)) {
                names.add("AutoRunToLabelName");
                values.add(ENERGIA_ENTRY_FUNCTIKON);
            }
        } catch (CoreException e) {
            // keep the properties collected so far
        }
        setDebuggerProperty(keyName, isa,
                names.toArray(new String[names.size()]), values.toArray());
    }

    public void setDebuggerProperties(ICPUInfo cpuInfo, String value)
	{
		setCPUSpecificStringAttribute(cpuInfo, "com.ti.ccstudio.debug.debugModel.ATTR_DEBUGGER_PROPERTIES", value);
	}

    public void unsetProjectDebugProperties(String keyName, String isa) throws LaunchValidationException {
        // Only IgnoreSoftLaunchFailures is reset. The other debugger properties keep their current
        // values.
        String [] propertyName = {"IgnoreSoftLaunchFailures" };
        Object [] value = {Boolean.TRUE};
        setDebuggerProperty(keyName, isa, propertyName, value);
    }

    public void clearDebuggerProperties(String cpuorISA)
    {
        setCPUSpecificStringAttribute(cpuorISA, "com.ti.ccstudio.debug.debugModel.ATTR_DEBUGGER_PROPERTIES", null);
    }


    public void setScriptVars(Map< String, String> vars)
    {
        ArrayList<String> nameValuePairs = new ArrayList<String>();
        for (Entry<String, String> entry : vars.entrySet())
        {
            // Entries are stored as "name=value", for example {"A":"1"} gives "A=1". The order
            // follows the map's iteration. A null value becomes "A=null" through string
            // concatenation.
            String nameValue =  entry.getKey() + "=" + entry .getValue();
            nameValuePairs.add(nameValue);
        }
        AttributeUtil.set(getConfig(), "com.ti.ccstudio.debug.debugModel.ATTR_LAUNCH_SCRIPT_VARS", nameValuePairs);
    }

    public void setMRUProgram(String cpuorISA, String program)
    {
        setCPUSpecificStringAttribute(cpuorISA, "com.ti.ccstudio.debug.debugModel.MRU_PROGRAM", program);
    }

    /**
     * Set the program load option flag. See {@link CCSLaunchAttributes.ATTR_LOAD_PROGRAM_VALUES} for different
     * options supported by CCS.
     *
     * @param cpuInfo
     * @param val
     */
    public void setLoadProgram(ICPUInfo cpuInfo, CCSLaunchAttributes.ATTR_LOAD_PROGRAM_VALUES val)
    {
        // The stored value is the enum constant's toString result.
        setCPUSpecificStringAttribute(cpuInfo, "com.ti.ccstudio.debug.debugModel.ATTR_LOAD_PROGRAM", val.toString());
    }

    /**
     * Moves values stored under older CPU specific attribute keys to the current
     * CPU specific keys, without overwriting values already present.
     *
     * @param candidate
     * @return true if any older attribute values were found, false otherwise.
     */
    public boolean upconvertCPUSpecificAttributes(ICPUInfo candidate) {
        // Two older key forms are migrated: the key without the target config name, then the key
        // with it. When both hold values, the second wins. Old keys are cleared even when a
        // current value blocks the copy. The return value is true if any old value was found, even
        // if nothing was written.
        boolean upconversionOccurred = false;
        String[] attrNames = new String[] {
            "com.ti.ccstudio.debug.debugModel.ATTR_PROGRAM",
            "com.ti.ccstudio.debug.debugModel.ATTR_PROJECT",
            "com.ti.ccstudio.debug.debugModel.ATTR_DEBUGGER_PROPERTIES",
            "com.ti.ccstudio.debug.debugModel.MRU_PROGRAM"
        };
        for (int i = 0; i < attrNames.length; i++) {
            String attrValOldToSave = null;
            // Handle the key without the target config name first
            String attrKeyOld = makeAttributeCompositeNoTargetConfigName(
                    candidate.getFullPath(), attrNames[i]);
            String attrValOld = (String) this.getAttributeValue(attrKeyOld);
            // Empty old values are neither migrated nor cleared.
            if (attrValOld != null && attrValOld.length() > 0) {
                AttributeUtil.set(getConfig(), attrKeyOld, (String) null);
                attrValOldToSave = attrValOld;
            }

            // Handle the key with the target config file second. This wins if both exist.
            attrKeyOld = makeAttributeComposite(candidate.getFullPath(),
                    attrNames[i], this.getTargetConfigFile());
            attrValOld = (String) this.getAttributeValue(attrKeyOld);
            if (attrValOld != null && attrValOld.length() > 0) {
                AttributeUtil.set(getConfig(), attrKeyOld, (String) null);
                attrValOldToSave = attrValOld;
            }

            // Push found values into attribute under ICpuInfo
            if (attrValOldToSave != null) {
                upconversionOccurred = true;

                // Don't update if values already present
                String attrValCurrent = (String) this.getCPUSpecificAttribute(
                        candidate, attrNames[i]);
                // An existing non-empty current value is never overwritten by an older one.
                if (attrValCurrent == null || attrValCurrent.length() == 0) {
                    this.setCPUSpecificStringAttribute(candidate,
                            attrNames[i], attrValOldToSave);
                }
            }
        }
        return upconversionOccurred;
    }
}
