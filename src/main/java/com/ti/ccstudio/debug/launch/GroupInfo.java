package com.ti.ccstudio.debug.launch;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.debug.internal.core.XMLMemento;

/**
 * The core groupings of a launch, stored as a memento in ATTR_GROUP_LIST:
 * <pre>
 * &lt;groupInfoData&gt;
 *   &lt;group id="Group 1" display_name=".." sync_group="true" autoload_group="true"&gt;
 *     &lt;thread id="Board0/CORTEX_M33_0"/&gt; ...
 * </pre>
 * A thread is named by its CPU's full path. display_name is written only when it differs from the id.
 */
public class GroupInfo {
	private static class Group {
		String displayName;
		boolean sync;
		boolean autoload;
		final List<String> threads = new ArrayList<String>();
	}

	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();

	/** Reads a memento; null or an unreadable one gives no groups. */
	public GroupInfo(String memento) {
		if (memento == null)
			return;
		try {
			XMLMemento root = XMLMemento.createReadRoot(new StringReader(memento));
			for (XMLMemento g : root.getChildren(CCSLaunchAttributes.MEMENTO_NODE_GROUP)) {
				Group group = new Group();
				group.displayName = g.getString(CCSLaunchAttributes.MEMENTO_PROPERTY_DISPLAY_NAME);
				group.sync = Boolean.TRUE.equals(g.getBoolean(CCSLaunchAttributes.MEMENTO_PROPERTY_SYNC_GROUP));
				group.autoload = Boolean.TRUE.equals(g.getBoolean(CCSLaunchAttributes.MEMENTO_PROPERTY_AUTOLOAD_GROUP));
				for (XMLMemento t : g.getChildren(CCSLaunchAttributes.MEMENTO_NODE_THREAD))
					group.threads.add(t.getID());
				groups.put(g.getID(), group);
			}
		} catch (Exception e) {
			groups.clear();
		}
	}

	/** One load group (autoload) holding the CPUs, synchronized if sync is set. */
	public GroupInfo(String groupName, ICPUInfo[] cpus, boolean sync) {
		Group group = new Group();
		group.sync = sync;
		group.autoload = true;
		for (ICPUInfo cpu : cpus)
			group.threads.add(cpu.getFullPath());
		groups.put(groupName, group);
	}

	public String getMemento() {
		XMLMemento root = XMLMemento.createWriteRoot(CCSLaunchAttributes.MEMENTO_NODE_GROUP_INFO_DATA);
		for (Map.Entry<String, Group> e : groups.entrySet()) {
			Group group = e.getValue();
			XMLMemento g = root.createChild(CCSLaunchAttributes.MEMENTO_NODE_GROUP, e.getKey());
			if (group.displayName != null && !group.displayName.equals(e.getKey()))
				g.putString(CCSLaunchAttributes.MEMENTO_PROPERTY_DISPLAY_NAME, group.displayName);
			g.putBoolean(CCSLaunchAttributes.MEMENTO_PROPERTY_SYNC_GROUP, group.sync);
			g.putBoolean(CCSLaunchAttributes.MEMENTO_PROPERTY_AUTOLOAD_GROUP, group.autoload);
			for (String thread : group.threads)
				g.createChild(CCSLaunchAttributes.MEMENTO_NODE_THREAD, thread);
		}
		StringWriter writer = new StringWriter();
		try {
			root.save(writer);
		} catch (IOException e) {
			return null;
		}
		return writer.toString();
	}

	/** The ids of the groups, in their stored order. */
	public String[] getGroups() {
		return groups.keySet().toArray(new String[0]);
	}

	/** The id of the group that holds the thread (a CPU full path), or null. */
	public String getGroup(String threadFullPath) {
		for (Map.Entry<String, Group> e : groups.entrySet()) {
			if (e.getValue().threads.contains(threadFullPath))
				return e.getKey();
		}
		return null;
	}

	/** The group's display name when it differs from its id, else null. */
	public String getDiffDisplayName(String groupId) {
		Group group = groups.get(groupId);
		return group == null || groupId.equals(group.displayName) ? null : group.displayName;
	}

	public boolean isAutoload(String groupId) {
		Group group = groups.get(groupId);
		return group != null && group.autoload;
	}

	/** Whether the group's CPUs run, halt and step together. */
	public boolean isSync(String groupId) {
		Group group = groups.get(groupId);
		return group != null && group.sync;
	}
}
