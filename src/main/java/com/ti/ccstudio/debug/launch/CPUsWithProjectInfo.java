package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupReader;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Objects;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.core.XMLMemento;

/**************************************************************************
* The class is a container for CPUs and their associated project's ISA.
* It can create/parse a memento to save/restore contents and provides
* filtering of CPUs based on their and the associated project's (saved)
* ISA.
*
*/

public class CPUsWithProjectInfo
{
    /**
     * Identity is the pair of full path and ISA. So remove() drops an entry only when its ISA
     * matches too.
     */
    private static class CPUInfo implements ICPUInfo
    {
        String fullPath;
        String isa;

        CPUInfo(String core, String isa) { fullPath = core; this.isa = isa; }

        public String getFullPath()
        {
            return fullPath;
        }

        public String getISA()
        {
            return isa;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof CPUInfo)) {
                return false;
            }
            CPUInfo other = (CPUInfo) obj;
            return Objects.equals(fullPath, other.fullPath) && Objects.equals(isa, other.isa);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(fullPath, isa);
        }
    }

    ArrayList<ICPUInfo> cpus = new ArrayList<ICPUInfo>();
    String projectName = null;
    String projectISA = null;
    ArrayList<ICPUInfo> matchingCandidates = new ArrayList<ICPUInfo>();
    ArrayList<ICPUInfo> unmatchedCPUs = new ArrayList<ICPUInfo>();
    ArrayList<ICPUInfo> previouslyMatched = new ArrayList<ICPUInfo>();
    String targetConfigPathName = null;
    String targetConfigExpression = null;
    IProject project = null;
    String programName = null;
    boolean validationError = false;

    CPUsWithProjectInfo() {
        this((String)null);
    }

    /**
     * Reads the format written by getMemento(): one "id" child per CPU, whose ID is the full path,
     * plus an "isa" string. A null memento gives an empty list. A parse failure keeps whatever
     * entries were read before it.
     */
    CPUsWithProjectInfo(String memento) {
        if (memento == null) {
            return;
        }

        try {
            XMLMemento root = XMLMemento.createReadRoot(new StringReader(memento));
            for (XMLMemento cpuMemento : root.getChildren("id")) {
                String fullPath = cpuMemento.getID();
                String isa = cpuMemento.getString("isa");
                cpus.add(new CPUInfo(fullPath, isa));
            }
        } catch(Exception e) {
            // No error message here; just make no changes
        }
    }

    /**
     * Every missing piece sets validationError and stops. The caller then leaves the launch
     * configuration unchanged. A matching CPU that already has a program also counts as an error.
     * The scan stops there, so matchingCandidates holds only the CPUs seen so far.
     */
    private CPUsWithProjectInfo(CCSLaunchConfig ccsConfig)
    {
        if (ccsConfig == null) {
            validationError = true;
            return;
        }
        targetConfigPathName = ccsConfig.getTargetConfigFile();
        if (targetConfigPathName == null || targetConfigPathName.length() == 0) {
            validationError = true;
            return;
        }
        targetConfigExpression = (String)ccsConfig.getAttributeValue("com.ti.ccstudio.debug.debugModel.ATTR_TARGET_CONFIG");
        if (targetConfigExpression == null || targetConfigExpression.length() == 0) {
            validationError = true;
            return;
        }

        project = DynamicVariableResolver.extractProjectFromActviveDefaultSubstitution(targetConfigExpression);
        if (project == null) {
            validationError = true;
            return;
        }
        programName = DynamicVariableResolver.getProgramSubstitution(project);
        projectName = project.getName();
        // Must follow setting projectName, because matchProjectISA compares against projectISA. If
        // projectISA stays null, equalsIgnoreCase returns false and no CPU matches.
        resetProjectISA();

        CPUWrapper[] newCPUs = CPUWrapper.newCPUWrappers(targetConfigPathName,false);
        for (CPUWrapper newCPU : newCPUs) {
            if (matchProjectISA(newCPU)) {
                matchingCandidates.add(newCPU);
                if (ccsConfig.getProgram(newCPU) != null) {
                    validationError = true;
                    return;
                }
            }
        }
    }

    /**
     * Return a memento for this object; null if error OR none of the CPUs
     * are valid
     *
     * @return memento; null if no valid content
     */
    String getMemento()
    {
        // An empty list yields null rather than a root with no children.
        if (isEmpty()) {
            return null;
        }

        XMLMemento rootMemento = XMLMemento.createWriteRoot("cpus_with_project");
        for (ICPUInfo cpu : cpus) {
            XMLMemento groupMemento = rootMemento.createChild("id", cpu.getFullPath());
            groupMemento.putString("isa", cpu.getISA());
        }

        String memento = null;
        StringWriter sw = new StringWriter(1024);
        try {
            rootMemento.save(sw);
        } catch (IOException e) {}
        // On an IOException, whatever was written so far is still returned.
        memento = sw.toString();
        return memento;
    }

    /**
     * Return true if there are no CPUs held in this object; false if non
     * are held.
     *
     * @return true if there are no CPUs held
     */
    private boolean isEmpty()
    {
        if (cpus.size() == 0) {
            return true;
        }
        return false;
    }

    ArrayList<ICPUInfo> getCPUs() { return cpus; }

    ArrayList<ICPUInfo> getMatchingCandidates() { return matchingCandidates; }

    ArrayList<ICPUInfo> getUnmatchedCPUs() { return unmatchedCPUs; }

    private String getProject() { return projectName; }

    /**
     * Returns true when the list changed, either by appending a new path or by giving an existing
     * path the new ISA in place. Returns false for an exact path and ISA duplicate. The in-place
     * update casts, so every entry must be a CPUInfo.
     */
    boolean add(String fullPath, String isa)
    {
        boolean exists = false;
        for (ICPUInfo info : cpus) {
            if (info.getFullPath().equals(fullPath)) {
                // TODO: if empty (but not null) treat like null?
                if (Objects.equals(info.getISA(), isa)) {
                    // FullPath & ISA match; don't need to add
                    return false;
                } else {
                    // We have a CPU with this path, but with different ISA.
                    // Update the entry with the provided (new) ISA
                    ((CPUInfo)info).isa = isa;
                    exists = true;
                    break;
                }
            }
        }
        // We didn't have a CPU with this path
        if (!exists) {
            cpus.add(new CPUInfo(fullPath, isa));
        }
        return true;
    }

    boolean remove(String fullPath, String isa)
    {
        return cpus.remove(new CPUInfo(fullPath, isa));
    }

    /**
     * The list is replaced, not edited in place. The project ISA is recomputed even when the name
     * is not updated; the CPUs are then filtered by the stored name. Without a config the list
     * stays as it is.
     */
    void filterByProject(String projectName, CCSLaunchConfig config)
    {
        ArrayList<ICPUInfo> newList = new ArrayList<ICPUInfo>();

        if (projectName != null && config != null) {
            this.projectName = projectName;
        }
        resetProjectISA();
        if (config == null) {
            return;
        }

        for (ICPUInfo info : cpus) {
            IProject project = config.getProject(info);
            if (project != null && project.getName().equals(this.projectName)) {
                newList.add(info);
            }
        }
        cpus = newList;
    }

    /**
     * projectISA is cleared first, so every early return leaves it null. It is set only for an
     * accessible workspace project that has a device.
     */
    private void resetProjectISA()
    {
        projectISA = null;
        if (projectName == null) {
            return;
        }
        IResource res = ResourcesPlugin.getWorkspace().getRoot().findMember(projectName);
        if (res == null) {
            return;
        }
        if (!(res instanceof IProject)) {
            return;
        }
        IProject proj = (IProject)res;
        if (!proj.isAccessible()) {
            return;
        }
        Device device = ProjectCoreUtils.getDevice(proj);
        if (device == null) {
            return;
        }
        projectISA = device.getISAFamily().getNameForDebugger();
    }

    /**
     * Compare the ISA of the associated project with the cpuWrapper's ISA
     * (CPU's processor ID).  This can then be used to filter list of CPUs
     * for validity.
     *
     * @param cpuWrapper the CPU to compare with the associated project
     * @return true if the cpuWrapper's ISA matches the projects ISA
     */
    private boolean matchProjectISA(CPUWrapper cpuWrapper)
    {
        // Non-debug processors and routers never match, whatever their ISA. The ISA comparison
        // ignores case.
        SystemSetupReader.Cpu cpu = cpuWrapper.getCpu();
        if (cpu.getProcID().isNonDebug() || cpu.isRouter()) {
            return false;
        }
        String cpuISA = cpu.getProcID().toStringProjectType();
        return cpuISA.equalsIgnoreCase(projectISA);
    }

    /**
     * Runs the upconversion first; it saves on its own. A launch is ended quietly by throwing a
     * CoreException with an OK status and the "terminated, no error dialog" code. This happens
     * when the user answers No to continuing without matching CPUs, or cancels the CPU choice. A
     * null answer continues like Yes.
     */
    public static void updateLaunchConfigIfTargetConfigChanged(ILaunchConfiguration configuration) throws CoreException
    {
        upconvertLaunchConfigCpuAttributes(configuration);

        CCSLaunchConfig ccsConfig = new CCSLaunchConfig(configuration);
        CPUsWithProjectInfo info = new CPUsWithProjectInfo(ccsConfig);
        if (info.validationError) {
            // Error in launch configuration; can't fix
            return;
        }
        if (info.getMatchingCandidates().size() == 0) {
            // There were no matching CPUs.  Give the user a chance to
            // cancel the launch to select an appropriate CPU.
            Boolean answer = ccsConfig.promptYesNoQuestion(CCSLaunchConfig.ID_CONTINUE_LAUNCH_WITH_NO_PROJECT, new Object[] { info.getProject() });
            if (answer == null || answer.booleanValue() == true) {
                // Yes (continue) or Default (continue) or [X] Dialog Close (continue): do nothing; continue with launch
                return;
            }
            // No (do NOT continue)
            IStatus status = new Status(IStatus.OK, "com.ti.ccstudio.debug", CCSLaunchConfig.ID_LAUNCH_TERMIANTED_NO_ERROR_DIALOG, "", null);  //$NON-NLS-1$
            throw new CoreException(status);
        }
        ArrayList<ICPUInfo> candidates = info.getMatchingCandidates();
        ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();
        CCSLaunchConfigWorkingCopy workingCopy = new CCSLaunchConfigWorkingCopy(wc);

        ICPUInfo[] userSelection = ccsConfig.chooseTarget(info.getProject(), candidates, CCSLaunchConfig.ID_PROMPT_SELECT_CPUS_CHANGED);
        if (userSelection == null) {
            // User canceled operation
            IStatus status = new Status(IStatus.OK, "com.ti.ccstudio.debug", CCSLaunchConfig.ID_LAUNCH_TERMIANTED_NO_ERROR_DIALOG, "", null);  //$NON-NLS-1$
            throw new CoreException(status);
        }
        // A CPU that fails validation is skipped so the rest still get the project and program.
        // The working copy is saved once, after all of them.
        for (ICPUInfo selectedCPU : userSelection) {
            try {
                workingCopy.setProject(info.project, selectedCPU, info.programName);
            } catch (LaunchValidationException e) {
                // If there is an error, just ignore it.
            }
        }
        wc.doSave();
    }

    /**
     * Upconvert the CPU specific attributes of every CPU in the target
     * configuration; the configuration is saved only if something changed.
     *
     * @param configuration the launch configuration to upconvert
     */
    public static void upconvertLaunchConfigCpuAttributes(ILaunchConfiguration configuration)
    {
        // Leaves the configuration untouched when no working copy can be had or no target
        // configuration file is set. A failed save is ignored.
        CCSLaunchConfig ccsConfig = new CCSLaunchConfig(configuration);
        ILaunchConfigurationWorkingCopy wc;
        try {
            wc = configuration.getWorkingCopy();
        } catch (CoreException e) {
            return;
        }
        CCSLaunchConfigWorkingCopy workingCopy = new CCSLaunchConfigWorkingCopy(wc);
        boolean configModified = false;

        String targetConfigPathString = ccsConfig.getTargetConfigFile();
        if (targetConfigPathString == null || targetConfigPathString.length() == 0) {
            // Error in launch configuration; can't fix
            return;
        }
        CPUWrapper[] cpus = CPUWrapper.newCPUWrappers(targetConfigPathString,false);
        for (CPUWrapper cpu : cpus) {
            if (workingCopy.upconvertCPUSpecificAttributes(cpu)) {
                configModified = true;
            }
        }
        if (configModified) {
            try {
                wc.doSave();
            } catch (CoreException e) {}
        }
    }
}
