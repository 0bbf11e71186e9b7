package com.ti.ccstudio.debug.service;

import com.ti.ccstudio.debug.CCSDebugMessages;
import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.debug.IDebugFilter;
import com.ti.ccstudio.debug.dsf.extensions.concurrent.DataCache;
import com.ti.ccstudio.debug.internal.ICCSDebugUIDelegate;
import com.ti.ccstudio.debug.internal.PerformanceTraceProbe;
import com.ti.ccstudio.debug.launch.CCSLaunch;
import com.ti.ccstudio.debug.launch.CCSLaunchConfig;
import com.ti.ccstudio.debug.launch.CCSLaunchConfigWorkingCopy;
import com.ti.ccstudio.debug.launch.CPUWrapper;
import com.ti.ccstudio.debug.launch.GroupInfo;
import com.ti.ccstudio.debug.launch.LaunchValidationException;
import com.ti.ccstudio.debug.launch.init.steps.BreakpointTrackingStep;
import com.ti.ccstudio.debug.launch.init.steps.DynamicSequence;
import com.ti.ccstudio.debug.launch.init.steps.DynamicStepInitData;
import com.ti.ccstudio.debug.launch.init.steps.LaunchScriptStep;
import com.ti.ccstudio.debug.launch.init.steps.MakeGroupsSyncStep;
import com.ti.ccstudio.debug.launch.init.steps.RestoreDebugStateStep;
import com.ti.ccstudio.debug.launch.init.steps.TargetConnectStep;
import com.ti.ccstudio.debug.launch.init.steps.ThreadInitCompletedStep;
import com.ti.ccstudio.debug.server.DebugEngineFactory;
import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ContainerXDMContext;
import com.ti.ccstudio.debug.service.contexts.IVurtualDMContainer;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.service.events.AppStartedEvent;
import com.ti.ccstudio.debug.service.events.ContainerContentChangedEvent;
import com.ti.ccstudio.debug.service.events.DSAppConfiguredEvent;
import com.ti.ccstudio.debug.service.events.DSTaskDisplayedEvent;
import com.ti.ccstudio.debug.service.events.DSTaskHiddenEvent;
import com.ti.ccstudio.debug.service.events.ExecutionContextStartedEvent;
import com.ti.ccstudio.debug.service.events.ExecutionContextTerminatedEvent;
import com.ti.ccstudio.debug.service.events.ThreadStartedEvent;
import com.ti.ccstudio.debug.service.events.ThreadTerminatedEvent;
import com.ti.ccstudio.system.setup.HardwareDbException;
import com.ti.ccstudio.system.setup.SystemSetupEditor;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.ccstudio.system.setup.internal.ConfigElementType;
import com.ti.cloudagent.Agent;
import com.ti.cloudagent.module.DeviceDetector;
import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.ICancelable;
import com.ti.debug.engine.IDspBoard;
import com.ti.debug.engine.IDspBoards;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspTasks;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;
import com.ti.xpcom.XPCOMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.IStatusHandler;
import org.osgi.framework.BundleContext;

public class ApplicationService extends AbstractDsfService {
	public static int SHUTDOWN_TIME_OUT = 2000;
	CCSLaunch launch;
	private ApplicationDMContext appContext;
	private ThreadDMContext[] threadContext;
	private ThreadContextCache threadContextCache;
	private IApplication app;
	private boolean shouldCallDeconfigure = false;
	private static boolean testMode = false;
	private static long testWait = 0;

	class ThreadContextCache extends DataCache<ThreadDMContext[]> {
		IProgressMonitor progressmonitor;

		public ThreadContextCache(IProgressMonitor pm) {
			super(ApplicationService.this.getExecutor());
			progressmonitor = pm;
		}

		@Override
		protected void retrieve(DataRequestMonitor<ThreadDMContext[]> rm) {
			initDebugger(rm, progressmonitor);
		}
	}

	public ApplicationService(DsfSession session, CCSLaunch launch) {
		super(session);
		this.launch = launch;
	}

	public ApplicationDMContext getApplcationDMContext() {
		return appContext;
	}

	public static void testIncreaseWaitTime(long wait) {
		testMode = true;
		testWait = wait;
	}

	@Override
	protected BundleContext getBundleContext() {
		return CCSDebugPlugin.getBundleContext();
	}

	public void initialize2(RequestMonitor rm, IProgressMonitor pm) {
		threadContextCache = new ThreadContextCache(pm);
		initialize(rm);
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new RequestMonitor(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				doInitialize(rm);
			}
		});
		System.setProperty("org.eclipse.cdt.dsf.gdb.ui.debuggerActive", "true");
	}

	private void doInitialize(RequestMonitor rm) {
		register(new String[] { ApplicationService.class.getName() },
				new Hashtable<String, String>());
		rm.done();
	}

	void setBridge(Bridge3M newBridge) {
		if (bridge != null)
			bridge.retire();
		bridge = newBridge;
	}

	private Bridge3M bridge;
	private static String TIXDS110_Connection = "TIXDS110_Connection";
	private static String TIXDS110_DEBUG_PROBE_SELECTION = "Debug Probe Selection";
	private static String TIXDS110_DEBUG_PROBE_SERIAL_NUMBER = "-- Enter the serial number";
	private IVurtualDMContainer parent;
	private IVurtualDMContainer parent2;
	private ContainerXDMContext nonDebugGroup;

	public static class DebugProbeSelectionResult {
		public DebugProbeSelectionResult(DeviceDetector.DetectedDebugProbe probe) {
			this.probe = probe;
		}

		public DeviceDetector.DetectedDebugProbe probe;
	}

	public static class DebugProbeSelectionInput {
		public DebugProbeSelectionInput(List<DeviceDetector.DetectedDebugProbe> probes,
				String message) {
			this.probes = probes;
			this.message = message;
		}

		public List<DeviceDetector.DetectedDebugProbe> probes;
		public String message;
	}

	private String getSSEProperty(SystemSetupEditor sse, String name) {
		for (Object connection : sse.getChildren(sse.getRoot())) {
			if (sse.getNodeType(connection).equals("connection")) {
				for (SystemSetupEditor.AbstractProperty p : sse.getProperties(connection)) {
					if (p.name.equals(name))
						return sse.getProperty(p.id, true).toString();
				}
			}
		}

		return null;
	}

	public static SystemSetupEditor getSystemSetupEditor(String ccxmlFile)
			throws HardwareDbException, IOException {
		FileInputStream is = new FileInputStream(ccxmlFile);
		SystemSetupEditor sse = new SystemSetupEditor();
		try {
			sse.load(is, new File(ccxmlFile).getAbsolutePath());
		} finally {
			is.close();
		}
		return sse;
	}

	private static String getCCxmlConnectionId(SystemSetupEditor sse) {
		SystemSetupWriter.SetupItem connection = sse.getConnection();
		if (connection != null && connection.fileName != null) {
			String connectionXml = new File(connection.fileName).getName();

			int dotIndex = connectionXml.indexOf(".");
			if (dotIndex > 0)
				connectionXml = connectionXml.substring(0, dotIndex);

			return connectionXml;
		}

		return null;
	}

	private static void updateCCXMLConnectionProperty(SystemSetupEditor sse, String name,
			String value, boolean cache) {
		for (Object connection : sse.getChildren(sse.getRoot())) {
			if (sse.getNodeType(connection).equals("connection")) {
				for (SystemSetupEditor.AbstractProperty p : sse.getProperties(connection)) {
					if (p.name.equals(name)) {
						sse.setProperty(p.id, value, cache);
						return;
					}
				}
			}
		}
	}

	public static boolean canResetCCXMLSerialNumber(String ccxmlFile) {
		try {
			SystemSetupEditor sse = getSystemSetupEditor(ccxmlFile);
			String id = getCCxmlConnectionId(sse);

			return TIXDS110_Connection.equals(id);
		} catch (Throwable t) {
			return false;
		}
	}

	public static void resetCCXMLSerialNumber(String ccxmlFile) {
		try {
			SystemSetupEditor sse = getSystemSetupEditor(ccxmlFile);

			updateCCXMLConnectionProperty(sse, TIXDS110_DEBUG_PROBE_SELECTION, "0", true);

			new File(ccxmlFile).setWritable(true);
			FileOutputStream os = new FileOutputStream(ccxmlFile);
			os.write(sse.getXmlText().getBytes());
			os.close();
		} catch (Throwable t) {
			// ignore
		}
	}

	private void updateCCXMLSerialNumber(String ccxmlFile, SystemSetupEditor sse,
			String serialNumber) throws IOException {
		updateCCXMLConnectionProperty(sse, TIXDS110_DEBUG_PROBE_SELECTION, "1", true);
		updateCCXMLConnectionProperty(sse, TIXDS110_DEBUG_PROBE_SERIAL_NUMBER, serialNumber, false);

		new File(ccxmlFile).setWritable(true);
		FileOutputStream os = new FileOutputStream(ccxmlFile);
		os.write(sse.getXmlText().getBytes());
		os.close();
	}

	private List<DeviceDetector.DetectedDebugProbe> getConnectedDebugProbes(String connectionId)
			throws InterruptedException, ExecutionException, IOException {
		Agent agent = Agent.instance().get();
		DeviceDetector detector = agent.createDeviceDetector().get();
		DeviceDetector.DetectedDebugProbes detectedDebugProbes = detector.detectDebugProbes()
				.get();

		List<DeviceDetector.DetectedDebugProbe> probes = detectedDebugProbes.probes;
		List<DeviceDetector.DetectedDebugProbe> matchingProbes = new ArrayList<DeviceDetector.DetectedDebugProbe>();
		for (int i = 0; i < probes.size(); i++) {
			DeviceDetector.DetectedDebugProbe debugProbe = probes.get(i);
			if (connectionId.equals(debugProbe.connectionXml)) {
				// For some reason there is a trailing 0 character - which prevents the serial
				// number from matching what is in ccxml file. So remove any null character.
				debugProbe.serialNumber = debugProbe.serialNumber.replace("\u0000", "");
				matchingProbes.add(debugProbe);
			}
		}
		
		return matchingProbes;
	}

	private DebugProbeSelectionResult promptDebugProbeSelection(
			List<DeviceDetector.DetectedDebugProbe> probes, String message) {

		IStatus promptStatus = new Status(IStatus.INFO, "org.eclipse.debug.ui", 200, "", null);
		IStatus debugProbesPromptStatus = new Status(IStatus.INFO, "com.ti.ccstudio.debug",
				CCSLaunchConfigWorkingCopy.ID_PROMPT_MULTI_DEBUG_PROBES, "", null);

		IStatusHandler prompter = DebugPlugin.getDefault().getStatusHandler(promptStatus);
		if (prompter != null) {
			try {
				Object answer = prompter.handleStatus(debugProbesPromptStatus,
						new DebugProbeSelectionInput(probes, message));
				if (answer instanceof DebugProbeSelectionResult)
					return (DebugProbeSelectionResult) answer;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	private boolean performPostDebugProbeSelection(String ccxmlFile, SystemSetupEditor sse,
			DebugProbeSelectionResult result) throws IOException {

		if (result != null) {
			updateCCXMLSerialNumber(ccxmlFile, sse, result.probe.serialNumber);
			return true;
		}

		return false;
	}

	private boolean detectXDS110ConnectedProbes(String ccxmlFile,
			DataRequestMonitor<ThreadDMContext[]> rm, IProgressMonitor pm) {
		try {
			SystemSetupEditor sse = getSystemSetupEditor(ccxmlFile);
			String connectionId = getCCxmlConnectionId(sse);
			if (!TIXDS110_Connection.equals(connectionId))
				return true;

			List<DeviceDetector.DetectedDebugProbe> connectedDebugProbes = 
					getConnectedDebugProbes(TIXDS110_Connection);

			String ccxmlDebugProbeSelection = getSSEProperty(sse, TIXDS110_DEBUG_PROBE_SELECTION);
			if (ccxmlDebugProbeSelection != null && "1".equals(ccxmlDebugProbeSelection)) {
				// debug probe selection not "none" but serial number specified
				String serialNumber = getSSEProperty(sse, TIXDS110_DEBUG_PROBE_SERIAL_NUMBER);

				// see if the serial number matches a connected debug probe
				for (DeviceDetector.DetectedDebugProbe probe : connectedDebugProbes)
					if (probe.serialNumber.equals(serialNumber)) {
						return true;
					}

				// we did not find a match on the serial number
				if (connectedDebugProbes.size() == 0) {
					return true;
				}

				DebugProbeSelectionResult result = promptDebugProbeSelection(connectedDebugProbes,
						MessageFormat.format(
								CCSDebugMessages.LaunchQuestionStatusHandler_ProbeSelection_NotExist,
								serialNumber));

				return performPostDebugProbeSelection(ccxmlFile, sse, result);
			} else if (connectedDebugProbes.size() > 1) {
				// debug probe selection set to "none"
				// must prompt user to select debug probe to use
				DebugProbeSelectionResult result = promptDebugProbeSelection(connectedDebugProbes,
						CCSDebugMessages.LaunchQuestionStatusHandler_ProbeSelection_Multi);

				return performPostDebugProbeSelection(ccxmlFile, sse, result);
			}
		} catch (Exception e) {
			CCSDebugPlugin.log(e);
		}

		return true;
	}

	private void initDebugger(DataRequestMonitor<ThreadDMContext[]> rm, IProgressMonitor pm) {
		try {
			if (pm.isCanceled() || rm.isCanceled()) {
				rm.setStatus(Status.CANCEL_STATUS);
				rm.done();
				return;
			}
			String configFile = launch.getTargetConfigFile();
			if (configFile == null) {
				failLaunching(rm, new LaunchValidationException(
						LaunchValidationException.AttributeError.TARGET_CONFIG_FILE_NOT_SPECIFIED));
				return;
			}

			if (!detectXDS110ConnectedProbes(configFile, rm, pm)) {
				failLaunching(
						rm,
						new LaunchValidationException(
								LaunchValidationException.AttributeError.DEBUGGER_INITIALIZATION_ERROR));
				return;
			}
			try {
				if (CCSDebugPlugin.DEBUG)
					CCSDebugPlugin.debug("createApplication()", IDebugFilter.DEBUG_SERVER);
				app = DebugEngineFactory.getInstance().createApplication();
				CCSLaunch.fireOnAppCreated(app);
				String sessionId = getSession().getId();
				appContext = new ApplicationDMContext(sessionId, "Application_" + sessionId, app,
						launch);
				CCSLaunchConfig config = new CCSLaunchConfig(launch.getLaunchConfiguration());
				Set<ConfigElementType> visibleTypes = config.getVisibleConfigElementTypes();
				boolean showNonDebugCores = visibleTypes.contains(ConfigElementType.NON_DEBUG_CPU)
						|| visibleTypes.contains(ConfigElementType.ROUTER);

				GroupInfo groupInfo = config.getGroupInfo();
				final HashSet<IDspTask> nonDebugDspTasks = new HashSet<IDspTask>();
				launch.setApplicationDMContext(appContext);
				final PerformanceTraceProbe p1 = new PerformanceTraceProbe("app.configure()");
				ICancelable cancelable = app.configure(configFile,
						new IObjectEventListener<IApplication.InitializationException>() {
							@Override
							public void onEvent(IApplication.InitializationException data) {
								p1.complete();
								CCSDebugPlugin.debug("configureCallback()" + data,
										IDebugFilter.DEBUG_SERVER);
								setBridge(null);
								if (data != null) {
									failLaunching(
											rm,
											new LaunchValidationException(
													LaunchValidationException.AttributeError.DEBUGGER_INITIALIZATION_ERROR,
													data));
									return;
								}
								shouldCallDeconfigure = true;
								ArrayList<IDspTask> cpus = new ArrayList<IDspTask>();
								IDspBoards coDspBoards = null;
								coDspBoards = app.getDspBoards();
								for (int i = 0, nBoards = coDspBoards.getCount(); i < nBoards; ++i) {
									IDspBoard coDspBoard = coDspBoards.getItem(i);
									IDspTasks coDspTasks = coDspBoard.getDspTasks();
									for (int j = 0, taskCount = coDspTasks.getCount(); j < taskCount; ++j) {
										IDspTask coDspTask = coDspTasks.getItem(j);
										cpus.add(coDspTask);
									}
									IDspTasks coNonDebugDspTasks = coDspBoard.getNonDebugTasks();
									for (int j = 0, taskCount = coNonDebugDspTasks.getCount(); j < taskCount; ++j) {
										IDspTask coDspTask = coNonDebugDspTasks.getItem(j);
										cpus.add(coDspTask);
										nonDebugDspTasks.add(coDspTask);
									}
								}
								ArrayList<IDspTask> sortedCpus = sortCPUsByParent(cpus);
								appContext.initThreadNames(sortedCpus);
								threadContext = new ThreadDMContext[sortedCpus.size()];
								appContext.setThreadContextCount(sortedCpus.size());
								appContext.setVisibleAndDebuggableThreadContextCount(sortedCpus
										.size() - nonDebugDspTasks.size());
								if (nonDebugDspTasks.size() > 0) {
									nonDebugGroup = new ContainerXDMContext(getSessionId(),
											"Non Debuggable Devices", appContext, appContext);
									nonDebugGroup.setAutomaticallyCreated(true);
									if (!showNonDebugCores)
										nonDebugGroup.setVisible(false);
									appContext.addContainer(nonDebugGroup);
								}
								final PerformanceTraceProbe pDS = new PerformanceTraceProbe(
										"DynamicSequence");
								DynamicSequence startupSequence = new DynamicSequence(getSession()
										.getExecutor(), new RequestMonitor(getSession()
										.getExecutor(), rm) {
									@Override
									protected void handleSuccess() {
										Thread terminateLaunch = new Thread(new Runnable() {
											long startTime = System.currentTimeMillis();

											@Override
											public void run() {
												try {
													while (true) {
														if (launch.canTerminate() && !testMode)
															break;

														Thread.sleep(100);
														if (System.currentTimeMillis() - startTime >= testWait)
															testMode = false;

														if ((launch.canTerminate() && !testMode)
																|| CCSLaunch.getCanLaunch()) {
															break;
														}
													}

													launch.terminate();
												} catch (Exception e) {
													CCSDebugPlugin.log(e);
												} finally {
													CCSLaunch.setFlashProgramPath(null);
												}
											}
										});
										if (launch.getLaunchMode().equals("run"))
											terminateLaunch.start();

										pDS.complete();
										rm.setData(threadContext);
										final PerformanceTraceProbe p1 = new PerformanceTraceProbe(
												"app.dispatchEvent(AppStartedEvent and DSAppConfiguredEvent)");
										getSession().dispatchEvent(
												new AppStartedEvent(appContext), null);
										getSession().dispatchEvent(
												new DSAppConfiguredEvent(appContext), null);
										p1.complete();
										rm.done();
									}

									@Override
									protected void handleFailure() {
										pDS.complete("failed");
										IStatus ccsStatus = CCSDebugPlugin
												.findCCSStatus(getStatus());
										if (ccsStatus != null) {
											if (ccsStatus.getCode() == CCSDebugPlugin.STATUS_ID_ERROR_TARGET_CONNECT)
												failLaunching(
														rm,
														new LaunchValidationException(
																LaunchValidationException.AttributeError.DEBUGGER_TARGET_CONNECTION_FAILED));
											else if (ccsStatus.getCode() == CCSDebugPlugin.STATUS_ID_ERROR_LOAD_PROGRAM)
												failLaunching(
														rm,
														new LaunchValidationException(
																LaunchValidationException.AttributeError.DEBUGGER_TARGET_LOAD_FAILED,
																ccsStatus.getMessage()));
											else
												failLaunching(rm, new LaunchValidationException(
														LaunchValidationException.AttributeError.DEBUGGER_INITIALIZATION_ERROR,
														ccsStatus.getMessage()));
										} else {
											failLaunching(
													rm,
													new LaunchValidationException(
															LaunchValidationException.AttributeError.DEBUGGER_INITIALIZATION_ERROR_NO_INFO));
										}
									}

								});
								DynamicStepInitData scriptInitData = new DynamicStepInitData(
										appContext, null, config, getSession(),
										getServicesTracker(), pm);
								LaunchScriptStep launchScript = new LaunchScriptStep(scriptInitData);
								startupSequence.add(launchScript);

								startupSequence.add(new MakeGroupsSyncStep(scriptInitData, groupInfo));

								for (int i = 0; i < sortedCpus.size(); i++) {
									IVurtualDMContainer parent = appContext;
									IVurtualDMContainer defaultParent = appContext;
									if (ApplicationService.this.parent != null) {
										if (sortedCpus.size() == 6) {
											if (i < 2) {
												parent = ApplicationService.this.parent;
											} else if (i >= 4) {
												parent = ApplicationService.this.parent2;
											}
										} else {
											parent = ApplicationService.this.parent;
										}
									}

									IDspTask dspTask = sortedCpus.get(i);
									if (nonDebugGroup != null
											&& nonDebugDspTasks.contains(dspTask)) {
										parent = nonDebugGroup;
										defaultParent = nonDebugGroup;
									}

									String fullTaskName = dspTask.getFullPathName();

									String groupId = groupInfo.getGroup(fullTaskName);
									if (groupId != null) {
										parent = appContext.getContainer(groupId);
										if (parent == null) {
											ContainerXDMContext newContainer = new ContainerXDMContext(
													getSessionId(), groupId, appContext, appContext);
											String diffDisplayName = groupInfo.getDiffDisplayName(groupId);
											if (diffDisplayName != null) {
												newContainer.setDisplayName(diffDisplayName);
											}

											if (groupInfo.isAutoload(groupId)) {
												newContainer.setAutoload(true);
											}

											appContext.addContainer(newContainer);
											parent = newContainer;
										}
									}

									ThreadDMContext phisicalParent = null;
									CPUWrapper cpuWrapperParent = CPUWrapper.find(fullTaskName,
											getLaunch().getCPUWrappers()).getParent();
									if (cpuWrapperParent != null) {
										for (int j = 0; j < i; j++) {
											if (threadContext[j].getId()
													.equals(cpuWrapperParent.getFullPath())) {
												phisicalParent = threadContext[j];
												break;
											}
										}
									}

									threadContext[i] = new ThreadDMContext(getSessionId(),
											appContext, parent, dspTask, phisicalParent);
									threadContext[i].setDefaultParent(defaultParent);
									parent.addThread(threadContext[i]);
									DynamicStepInitData initData = new DynamicStepInitData(
											appContext, threadContext[i], config, getSession(),
											getServicesTracker(), pm);

									boolean swapConnectAndLoad = threadContext[i].canLoadProgram();

									if (swapConnectAndLoad) {
										startupSequence
												.add(new com.ti.ccstudio.debug.launch.init.steps.LoadProgramStep(
														initData));
									}
									startupSequence.add(new TargetConnectStep(initData));

									if (!launch.getLaunchMode().equals("run")) {
										startupSequence.add(new BreakpointTrackingStep(initData));
										startupSequence.add(new RestoreDebugStateStep(initData));
									}

									if (!swapConnectAndLoad) {
										startupSequence
												.add(new com.ti.ccstudio.debug.launch.init.steps.LoadProgramStep(
														initData));
									}

									startupSequence.add(new ThreadInitCompletedStep(initData));
								}
								updateAppThreadCache();
								getSession().getExecutor().execute(startupSequence);
							}
						});
				setBridge(new Bridge3M("Debug Engine Configure", pm, cancelable, rm));
				CCSDebugPlugin.debug("configure()", IDebugFilter.DEBUG_SERVER);

			} catch (XPCOMException e) {
				failLaunching(rm, new LaunchValidationException(
						LaunchValidationException.AttributeError.DEBUGGER_INITIALIZATION_ERROR, e));
			} catch (IApplication.InitializationException e) {
				failLaunching(rm, new LaunchValidationException(
						LaunchValidationException.AttributeError.DEBUGGER_INITIALIZATION_ERROR, e));
			} catch (Exception e) {
				failLaunching(rm, new LaunchValidationException(
						LaunchValidationException.AttributeError.DEBUGGER_INITIALIZATION_ERROR, e));
			} catch (Throwable t) {
				failLaunching(rm, new LaunchValidationException(
						LaunchValidationException.AttributeError.DEBUGGER_INITIALIZATION_ERROR, t));
			}
		} finally {
			CCSDebugPlugin.debug("ApplicationService.initDebugger()", IDebugFilter.APPLICATION);
		}
	}

	private ArrayList<IDspTask> sortCPUsByParent(ArrayList<IDspTask> originalList) {
		ArrayList<IDspTask> sortedList = new ArrayList<IDspTask>();
		ArrayList<String> originalFullPath = new ArrayList<String>();
		ArrayList<String> sortedFullPath = new ArrayList<String>();

		for (int i = 0; i < originalList.size(); i++) {
			originalFullPath.add(originalList.get(i).getFullPathName());
		}

		for (int i = 0; i < originalList.size(); i++) {
			addToSortedList(i, originalList, originalFullPath, sortedList, sortedFullPath);
		}

		return sortedList;
	}

	private String copyProjectProperties(ThreadDMContext from, ThreadDMContext[] threads) {
		CPUWrapper[] cpuWrappers = getLaunch().getCPUWrappers();
		if (cpuWrappers == null)
			return null;

		CPUWrapper wrapperFrom = CPUWrapper.find(from.getId(), cpuWrappers);
		if (wrapperFrom == null)
			return null;

		ILaunchConfiguration lc = getLaunch().getLaunchConfiguration();
		if (lc == null)
			return null;

		CCSLaunchConfig ccslc = new CCSLaunchConfig(lc);
		if (ccslc.getCPUsSynched())
			return null;

		IProject project = ccslc.getProject(wrapperFrom);
		if (project == null)
			return null;

		String program = ccslc.getProgram(wrapperFrom);

		// check if all cpus being assigned to the group have same ISA
		for (ThreadDMContext to : threads) {
			CPUWrapper wrapperTo = CPUWrapper.find(to.getId(), cpuWrappers);
			if (!wrapperTo.getISA().equals(wrapperFrom.getISA())) {

				// ISA of the cpus do not match
				// return null, to indicate no program loading is necessary
				// we may want to consider warning the user
				return null;
			}
		}

		// try and set project and program attributes
		try {
			ILaunchConfigurationWorkingCopy wc = lc.getWorkingCopy();
			CCSLaunchConfigWorkingCopy ccswc = new CCSLaunchConfigWorkingCopy(wc);
			for (ThreadDMContext to : threads) {
				CPUWrapper wrapperTo = CPUWrapper.find(to.getId(), cpuWrappers);
				ccswc.setProject(project, wrapperTo, null);
			}
			wc.doSave();
		} catch (CoreException e) {
			// project settings not saved: no program to load
			CCSDebugPlugin.log(e);
			return null;
		} catch (LaunchValidationException e) {
			CCSDebugPlugin.log(e);
			return null;
		}
		
		return program;
	}

	private void removeProjectProperties(ThreadDMContext[] threads) {
		CPUWrapper[] cpuWrappers = getLaunch().getCPUWrappers();
		ILaunchConfiguration lc = getLaunch().getLaunchConfiguration();
		if (cpuWrappers == null || lc == null)
			return;

		CCSLaunchConfig ccslc = new CCSLaunchConfig(lc);
		if (ccslc.getCPUsSynched())
			return;

		try {
			ILaunchConfigurationWorkingCopy wc = lc.getWorkingCopy();
			CCSLaunchConfigWorkingCopy ccswc = new CCSLaunchConfigWorkingCopy(wc);
			for (ThreadDMContext thread : threads) {
				CPUWrapper wrapperTo = CPUWrapper.find(thread.getId(), cpuWrappers);
				ccswc.unsetProject(wrapperTo);
			}
			wc.doSave();
		} catch (CoreException e) {
			CCSDebugPlugin.log(e);
		} catch (LaunchValidationException e) {
			CCSDebugPlugin.log(e);
		}
	}

	private void addToSortedList(int index, ArrayList<IDspTask> originalList,
			ArrayList<String> originalFullPath, ArrayList<IDspTask> sortedList,
			ArrayList<String> sortedFullPath) {
		String fullPath = originalFullPath.get(index);
		if (sortedFullPath.contains(fullPath)) {
			return;
		}

		CPUWrapper wrapper = CPUWrapper.find(fullPath, getLaunch().getCPUWrappers());
		if (wrapper == null)
			return;

		CPUWrapper parent = wrapper.getParent();
		if (parent != null) {
			String parentFullPath = parent.getFullPath();
			if (!sortedFullPath.contains(parentFullPath)) {
				int parentIndex = originalFullPath.indexOf(parentFullPath);
				addToSortedList(parentIndex, originalList, originalFullPath, sortedList,
						sortedFullPath);
			}
		}
		sortedList.add(originalList.get(index));
		sortedFullPath.add(originalFullPath.get(index));
		return;
	}

	public void hideThreadDMContexts(Set<ThreadDMContext> threadDMContexts) {
		for (ThreadDMContext threadDMContext : threadDMContexts) {
			if (threadDMContext.isVisible()) {
				threadDMContext.setVisible(false);
				getSession().dispatchEvent(new ThreadTerminatedEvent(threadDMContext), null);
				getSession().dispatchEvent(new DSTaskHiddenEvent(threadDMContext), null);
			}
		}
		updateAppThreadCache();
	}

	public void showAllThreadDMContexts() {
		for (ThreadDMContext threadDMContext : threadContext) {
			if (!threadDMContext.isVisible()) {
				if (!threadDMContext.getCPUWrapper().isDebuggalbe() && nonDebugGroup != null
						&& !nonDebugGroup.isVisible()) {
					nonDebugGroup.setVisible(true);
				}
				threadDMContext.setVisible(true);
				getSession().dispatchEvent(new ThreadStartedEvent(threadDMContext), null);
				getSession().dispatchEvent(new DSTaskDisplayedEvent(threadDMContext), null);
			}
		}
		updateAppThreadCache();
	}

	public ContainerXDMContext newGroup(String name) {
		ContainerXDMContext newGroup = new ContainerXDMContext(getSessionId(), name, appContext,
				appContext);
		appContext.addContainer(newGroup);

		getSession().dispatchEvent(new ExecutionContextStartedEvent(newGroup), null);
		return newGroup;
	}

	public void removeGroup(ContainerXDMContext groupDMContext) {
		appContext.removeContainer(groupDMContext);

		getSession().dispatchEvent(new ExecutionContextTerminatedEvent(groupDMContext), null);
	}

	private boolean updateDSSyncGroups(IVurtualDMContainer groupDMContext,
			Set<ThreadDMContext> threadDMContexts) {

		if (groupDMContext != appContext)
			return false;

		IVurtualDMContainer firstVirtualGroup = threadDMContexts.iterator().next().getGroup();
		if (!(firstVirtualGroup instanceof ContainerXDMContext))
			return false;

		ContainerXDMContext firstGroup = (ContainerXDMContext) firstVirtualGroup;
		for (ThreadDMContext threadDMContext : threadDMContexts) {
			if (threadDMContext.getGroup() != firstGroup)
				return false;
		}

		ThreadDMContext[] allGroupTasks = firstGroup.getVisibleThreads();
		if (allGroupTasks.length <= threadDMContexts.size())
			return false;

		firstGroup.removeThreads(threadDMContexts.toArray(new ThreadDMContext[0]));
		return true;
	}

	public void moveToGroup(IVurtualDMContainer groupDMContext,
			Set<ThreadDMContext> threadDMContexts) {
		updateDSSyncGroups(groupDMContext, threadDMContexts);

		boolean changeOcurred = false;
		Set<ContainerXDMContext> emptyContainers = new HashSet<ContainerXDMContext>();
		for (ThreadDMContext threadDMContext : threadDMContexts) {
			IVurtualDMContainer parentContainer = threadDMContext.getGroup();
			if (parentContainer == groupDMContext)
				continue;

			parentContainer.removeThread(threadDMContext);
			groupDMContext.addThread(threadDMContext);
			threadDMContext.setGroup(groupDMContext);
			changeOcurred = true;
			if (parentContainer.getThreads().length == 0
					&& parentContainer instanceof ContainerXDMContext) {
				emptyContainers.add((ContainerXDMContext) parentContainer);
			}
		}

		for (ContainerXDMContext emptyContainer : emptyContainers) {
			if (!emptyContainer.equals(nonDebugGroup))
				removeGroup(emptyContainer);
		}

		if (changeOcurred) {
			getSession().dispatchEvent(new ContainerContentChangedEvent(appContext), null);
		}
	}

	public void addToGroup(final ThreadDMContext[] threads, final ContainerXDMContext group) {
		for (ThreadDMContext thread : threads) {
			IVurtualDMContainer parentContainer = thread.getGroup();
			if (parentContainer instanceof ContainerXDMContext)
				return;
		}
		
		if (!group.canAddThreads(threads))
			return;

		group.addThreads(threads);

		ThreadDMContext copyLaunchPropsFrom = null;
		if (group.isAutoload()) {
			ThreadDMContext[] threads2 = group.getThreads();
			if (threads2 != null && threads2.length > 0) {
				copyLaunchPropsFrom = threads2[0];
			}
		}

		String program = null;
		if (copyLaunchPropsFrom != null) {
			program = copyProjectProperties(copyLaunchPropsFrom, threads);
		}

		if (program != null) {
			loadProgramTo(program, threads, new RequestMonitor(getExecutor(), null) {
				protected void handleCompleted() {
					if (isSuccess()) {
						completeAddToGroup(threads, group);
					} else {
						String error = getStatus().getMessage();
						if (error != null) {
							CCSDebugPlugin
									.getDefault()
									.getDebugUIDelegate()
									.openError(
											CCSDebugMessages.LoadProgramHandler_error_dialog_title,
											error);
						}
					}

					super.handleCompleted();
				}
			});
		} else {
			completeAddToGroup(threads, group);
		}
	}

	private void completeAddToGroup(ThreadDMContext[] threads, ContainerXDMContext group) {
		for (ThreadDMContext thread : threads) {
			IVurtualDMContainer parentContainer = thread.getGroup();
			parentContainer.removeThread(thread);
			group.addThread(thread);
			thread.setGroup(group);
		}
		
		getSession().dispatchEvent(new ContainerContentChangedEvent(appContext), null);
	}

	class LoadProgramSequence extends Sequence {
		String program;
		ThreadDMContext[] threads;
		LoadProgramStep[] steps;

		class LoadProgramStep extends Step {
			ThreadDMContext thread;

			LoadProgramStep(ThreadDMContext thread) {
				this.thread = thread;
			}

			@Override
			public void execute(RequestMonitor rm) {
				thread.loadProgram(program, rm);
			}
		}

		public LoadProgramSequence(DsfExecutor executor, String program, ThreadDMContext[] threads,
				RequestMonitor rm) {
			super(executor, rm);
			this.program = program;
			this.threads = threads;
			ArrayList<LoadProgramStep> c = new ArrayList<LoadProgramStep>();
			for (ThreadDMContext t : threads) {
				c.add(new LoadProgramStep(t));
			}
			steps = c.toArray(new LoadProgramStep[0]);
		}

		@Override
		public Step[] getSteps() {
			return steps;
		}
	}

	private void loadProgramTo(String program, ThreadDMContext[] threads, RequestMonitor rm) {
		LoadProgramSequence s = new LoadProgramSequence(getExecutor(), program, threads, rm);
		getSession().getExecutor().execute(s);
	}

	public void ungroup(Set<ThreadDMContext> threadDMContexts) {

		ArrayList<ThreadDMContext> toUnsetProject = new ArrayList<ThreadDMContext>();
		for (ThreadDMContext child : threadDMContexts) {
			if (child.getGroup() instanceof ContainerXDMContext) {
				if (((ContainerXDMContext) child.getGroup()).isAutoload()) {
					toUnsetProject.add(child);
				}
			}
		}

		if (toUnsetProject.size() > 0) {
			removeProjectProperties(toUnsetProject.toArray(new ThreadDMContext[0]));
		}

		HashMap<IVurtualDMContainer, Set<ThreadDMContext>> defaultParents = new HashMap<IVurtualDMContainer, Set<ThreadDMContext>>();
		for (ThreadDMContext child : threadDMContexts) {
			IVurtualDMContainer defaultParent = child.getDefaultParent();
			Set<ThreadDMContext> childrentOfDefaultParent = defaultParents.get(defaultParent);
			if (childrentOfDefaultParent == null) {
				childrentOfDefaultParent = new HashSet<ThreadDMContext>();
				defaultParents.put(defaultParent, childrentOfDefaultParent);
			}
			childrentOfDefaultParent.add(child);
		}

		for (Map.Entry<IVurtualDMContainer, Set<ThreadDMContext>> mapEntry : defaultParents.entrySet()) {
			moveToGroup(mapEntry.getKey(), mapEntry.getValue());
		}
	}

	@Override
	public void shutdown(final RequestMonitor rm) {
		System.setProperty("org.eclipse.cdt.dsf.gdb.ui.debuggerActive", "false");

		CCSDebugPlugin.debug("ApplicationService.shutdown(C)", IDebugFilter.APPLICATION);
		try {
			if (threadContext != null) {
				for (ThreadDMContext ctx : threadContext) {
					ctx.dispose();
					if (ctx.isVisible()) {
						getSession().dispatchEvent(new ThreadTerminatedEvent(ctx), null);
						getSession().dispatchEvent(new DSTaskHiddenEvent(ctx), null);
					}
				}
			}
			if (appContext != null)
				appContext.dispose();
			if (app != null && shouldCallDeconfigure) {
				CCSDebugPlugin.debug("deconfigure()", IDebugFilter.DEBUG_SERVER);
				try {
					if (!app.isConfigured()) {
						doShutdown(rm);
					} else {
						CCSDebugPlugin
								.getDefault()
								.getDebugUIDelegate()
								.executeWithProgressDialog(
										CCSDebugMessages.DebugPlugin_Terminating_Debug_Session_message,
										CCSDebugMessages.DebugPlugin_Terminating_Debug_Session_message_subtaks,
										SHUTDOWN_TIME_OUT,
										false,
										new ICCSDebugUIDelegate.ISafeRunnableWithProgress() {

											@Override
											public void safeRun(IProgressMonitor monitor)
													throws Exception {
												executeEndScript();
												app.deConfigure(new ISimpleEventListener() {

													@Override
													public void onEvent() {
														CCSDebugPlugin.debug("deconfigureCallback()",
																IDebugFilter.DEBUG_SERVER);
														doShutdown(rm);
													}
												});

											}
										});
					}
				} catch (Exception e) {
					System.out.println("ApplicationService.shutdown()" + e);
					shouldCallDeconfigure = false;
				}
			}
		} finally {
			if (!shouldCallDeconfigure) {
				doShutdown(rm);
			}
			CCSDebugPlugin.debug("ApplicationService.shutdown(E)", IDebugFilter.APPLICATION);
		}
	}

	protected void doShutdown(RequestMonitor rm) {
		CCSLaunch.fireOnAppAboutToBeDestoyed(app);
		app = null;
		CCSLaunch.allowLaunching();
		unregister();
		super.shutdown(rm);
	}

	public void getCpuBeingDebugged(DataRequestMonitor<ThreadDMContext[]> rm) {
		threadContextCache.wait(rm);
	}

	public void getVisibleThreads(DataRequestMonitor<ThreadDMContext[]> rm) {

		getCpuBeingDebugged(new DataRequestMonitor<ThreadDMContext[]>(getExecutor(), rm) {

			@Override
			protected void handleSuccess() {
				ThreadDMContext[] allThreads = getData();
				ArrayList<ThreadDMContext> visibleThreads = new ArrayList<ThreadDMContext>();
				for (ThreadDMContext thread : allThreads) {
					if (thread.isVisible()) {
						visibleThreads.add(thread);
					}
				}
				rm.setData(visibleThreads.toArray(new ThreadDMContext[0]));
				rm.done();
			}
		});
	}

	@Override
	public IDMContext[] getParents() {
		return DMContexts.EMPTY_CONTEXTS_ARRAY;
	}

	public String getSessionId() {
		return getSession().getId();
	}

	public CCSLaunch getLaunch() {
		return launch;
	}

	private void updateAppThreadCache() {
		int visibleCount = 0;
		int visibleAndDebuggableCount = 0;
		ThreadDMContext lastVisible = null;
		for (ThreadDMContext threadDMContext : threadContext) {
			if (threadDMContext.isVisible()) {
				visibleCount++;
				lastVisible = threadDMContext;
				if (threadDMContext.capableExecutionControl())
					visibleAndDebuggableCount++;
			}
		}
		appContext.setThreadContextCount(visibleCount);
		appContext.setVisibleAndDebuggableThreadContextCount(visibleAndDebuggableCount);
		appContext.setTheOnlyVisibleThread((visibleCount == 1) ? lastVisible : null);
	}

	public static void failLaunching(RequestMonitor rm, LaunchValidationException exception) {
		CCSDebugPlugin.failRequest(rm, CCSDebugPlugin.STATUS_ID_ERROR_LAUNCHING, exception.getMessage(), exception);
	}

	public void getVisibleContainers(final IVurtualDMContainer containerContext,
			DataRequestMonitor<ContainerXDMContext[]> rm) {
		getCpuBeingDebugged(new DataRequestMonitor<ThreadDMContext[]>(getExecutor(), rm) {
			protected void handleSuccess() {
				rm.setData(containerContext.getVisibleContainers());
				rm.done();
			}
		});
	}

	public void getVisibleThreads(final IVurtualDMContainer containerContext,
			DataRequestMonitor<ThreadDMContext[]> rm) {
		getCpuBeingDebugged(new DataRequestMonitor<ThreadDMContext[]>(getExecutor(), rm) {
			protected void handleSuccess() {
				rm.setData(containerContext.getVisibleThreads());
				rm.done();
			}

		});
	}

	public String generateUniqueGroupName() {
		final String prefix = "Group ";
		final int statIndex = prefix.length();
		int max = 0;
		ContainerXDMContext[] containers = appContext.getContainers();
		for (ContainerXDMContext container : containers) {
			String groupId = container.getId();
			if (groupId.startsWith(prefix)) {
				String num = groupId.substring(statIndex);
				int currentNum = max;
				try {
					currentNum = Integer.parseInt(num);
				} catch (NumberFormatException e) {
					// if not a number, skip it and go to next.
				}
				if (currentNum > max) {
					max = currentNum;
				}
			}
		}
		return prefix + new Integer(max + 1).toString();
	}
	
	private void executeEndScript() {
		if (app == null)
			return;

		CCSLaunch ccsLaunch = getLaunch();
		if (ccsLaunch == null)
			return;

		ILaunchConfiguration lc0 = ccsLaunch.getLaunchConfiguration();
		if (lc0 == null)
			return;

		CCSLaunchConfig lc = new CCSLaunchConfig(lc0);
		String script = lc.getTerminateScript();

		if (script == null)
			return;

		if (!new File(script).exists())
			return;

		Map<String, String> scriptVars = lc.getScriptVars();

		try {
			ScriptEngineManager mgr = new ScriptEngineManager();
			ScriptEngine jsEngine = mgr.getEngineByName("JavaScript");

			Bindings bindings = jsEngine.createBindings();
			ScriptContext myContext = jsEngine.getContext();
			for (Map.Entry<String, String> entry : scriptVars.entrySet()) {

				bindings.put(entry.getKey(), entry.getValue());

			}

			myContext.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
			byte[] encoded = Files.readAllBytes(Paths.get(script));
			String str = new String(encoded, StandardCharsets.UTF_8);
			if (!System.getProperty("java.version").startsWith("1.7")) {
				// JDK 8 Script Engine does not default to mozilla_compat  unlike JDK 7. 
				// This is needed for a few .js files to load
				
				str = "load(\"nashorn:mozilla_compat.js\");\n" + str;
			}
			jsEngine.eval(str, myContext);

		} catch (Throwable t) {
			CCSDebugPlugin.log(t);
		}
	}
}
