/*
 * Keeps the debugger properties of one CPU in a target configuration, backed by a
 * LaunchConfigurationStore. setInput picks the CPU and loads two property objects from the
 * properties engine: coDefaults and coValues. Each is reset to built-in defaults, then overlaid
 * with the defaults and values persisted in the backend under getCompleteKeyName(). Typed getters
 * read coValues and fall back to coDefaults, while the typed setters change coValues and track
 * dirty, forcePersist and isAllDefaults, which save() reads to decide whether to write the
 * serialized values back. setPersistKeyName must come before setInput, because loading already
 * builds the backend key from it.
 */
package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.debug.server.PropertiesEngineFactory;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;
import com.ti.debug.properties.IBooleanProperty;
import com.ti.debug.properties.IDebugProperties;
import com.ti.debug.properties.IDebugPropertiesManager;
import com.ti.debug.properties.INumericProperty;
import com.ti.debug.properties.IProperty;
import com.ti.debug.properties.IStringProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DebugPropertiesStore {

    // Backend data store that this debug properties store will call.
    protected LaunchConfigurationStore backend;

    // null until a non-null pathname is provided in setInput()
    protected String targetConfigFile;
    /**
     * File name without its directory, cut from targetConfigFile in setInput; it is part of the
     * backend key.
     */
    protected String targetConfigFilename;
    /**
     * Full path of the selected CPU, compared with CPUWrapper.getFullPath() to find that CPU in
     * the target configuration.
     */
    protected String identifier;
    protected String persistKeyName;
    /**
     * Processor family passed to the properties engine; while null, loadProperties leaves both
     * property objects null.
     */
    protected String isa;
    /**
     * When true, the next setInput reloads even if the identifier has not changed; setInput clears
     * it after loading.
     */
    protected boolean reload = false;
    protected IDebugPropertiesManager coDebugPropertiesManager;
    protected IDebugProperties coDefaults;
    protected IDebugProperties coValues;
    /**
     * Lookups from coDefaults and coValues, kept apart by the identity of the properties object;
     * it is cleared each time the objects are reset or replaced.
     */
    protected Map<PropertyKey, IProperty> propertyCache = new HashMap<PropertyKey, IProperty>();
    /**
     * Set only by a typed setValue that changed a value, and cleared by save() or save2().
     */
    private boolean dirty = false;
    /**
     * Starts false, becomes true only in setAllToDefault, and is cleared by the first setter that
     * stores a non-default or no-default value.
     */
    protected boolean isAllDefaults;
    /**
     * Set when a no-default property is written; save() then registers the key with the backend
     * around the write.
     */
    private boolean forcePersist = false;

    /**
     * Key used for caching IProperty items as they are requested from a
     * specific debug properties object
     */
    private static class PropertyKey
    {
        /**
         * Compared by reference, not equals, so the same property name under coDefaults and
         * coValues gives two separate cache entries.
         */
        private IDebugProperties refDebugProperties;
        private String propertyName;

        public PropertyKey(IDebugProperties refDebugProperties,
                String propertyName)
        {
            this.refDebugProperties = refDebugProperties;
            this.propertyName = propertyName;
        }

        @Override
        public int hashCode()
        {
            // Matches equals: identity hash of the properties object XOR the name hash;
            // propertyName must be non-null.
            return System.identityHashCode(refDebugProperties) ^ propertyName.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof PropertyKey)) {
                return false;
            }
            PropertyKey other = (PropertyKey) obj;
            if (refDebugProperties != other.refDebugProperties) {
                return false;
            }
            if (!propertyName.equals(other.propertyName)) {
                return false;
            }
            return true;
        }
    }

    // Constructor
    public DebugPropertiesStore(LaunchConfigurationStore backend)
    {
        this.backend = backend;
    }

    /**
     * Drops the cache and the engine objects; after this the getters and setters need another load
     * through setInput.
     */
    public void dispose()
    {
        disposeDebugProperties();
    }

    private void disposeDebugProperties()
    {
        disposeCachedProperties();
        coDefaults = null;
        coValues = null;
        coDebugPropertiesManager = null;
    }

    private void disposeCachedProperties() {
        // Dispose any cached items before we clear the reference
        // to the debug properties (actually it doesn't matter
        // since we don't really dispose anything, but no harm to do
        // this first).
        propertyCache.clear();
    }

    public LaunchConfigurationStore getBackendStore()
    {
        return backend;
    }

    public void setReload()
    {
        reload = true;
    }

    public boolean getReload()
    {
        return reload;
    }

    /**
     * Ignores a null identifier, and also a repeated identifier unless setReload was called, even
     * when the file or ISA differ. Otherwise targetConfigFile must be non-null, because its last
     * separator is searched.
     */
    public void setInput(String targetConfigFile, String identifier, String isa)
    {
        if (identifier == null) {
            return;
        }

        if (identifier.equals(this.identifier) && reload == false) {
            return;
        }

        this.identifier = identifier;
        this.isa = isa;
        this.targetConfigFile = targetConfigFile;

        // Handles both separator styles: for "C:\proj\board.ccxml" the "/" index is -1 and the
        // backslash index wins, giving "board.ccxml"; with no separator max(-1,-1)+1 is 0 and the
        // whole string is kept.
        int indexLastSeparator = Math.max(
                targetConfigFile.lastIndexOf("/"), targetConfigFile.lastIndexOf("\\"));
        this.targetConfigFilename =
                targetConfigFile.substring(indexLastSeparator + 1);

        loadProperties();

        reload = false;
    }

    public void setPersistKeyName(String s)
    {
        persistKeyName = s;
    }

    public String getPersistKeyName()
    {
        return persistKeyName;
    }

    public IDebugProperties getDebugProperties()
    {
        return this.coValues;
    }

    private void loadProperties()
    {
        // Disposes the old objects first, so any early return leaves the store with no properties.
        disposeDebugProperties();
        if (isa == null) {
            return;
        }

        coDebugPropertiesManager = createDebugPropertiesManager();

        if (coDebugPropertiesManager == null) {
            return;
        }

        // True for any non-null backend, since the field has that type.
        if (backend instanceof LaunchConfigurationStore) {
            ArrayList<SystemSetupReader.Cpu> cpus = TargetConfigurationManager.INSTANCE.getTargets(this.targetConfigFile);
            SystemSetupReader.Cpu cpu = null;
            for (SystemSetupReader.Cpu tempCpu : cpus) {
                CPUWrapper openCpu = new CPUWrapper(tempCpu);
                // Picks the first target whose wrapped full path equals identifier; if none
                // matches, cpu stays null and is passed on as is.
                if (identifier.equals(openCpu.getFullPath()))
                {
                    cpu = tempCpu;
                    break;
                }
            }

            Map<String, String> deviceProperties  =
                TargetConfigurationManager.INSTANCE.getDeviceProperties(this.targetConfigFile, cpu);
            // The two objects are requested separately, each with its own random string, so
            // defaults and current values do not share state.
            coDefaults =
                    coDebugPropertiesManager.getDebugPropertiesWithAttribute(
                            Double.toString(Math.random()),
                            isa, deviceProperties);
            coValues =
                    coDebugPropertiesManager.getDebugPropertiesWithAttribute(
                            Double.toString(Math.random()),
                            isa, deviceProperties);
        }

        // A failure to build the defaults clears coValues too, keeping the two objects paired.
        if (coDefaults == null) {
            // If we can't get a valid DebugPropertiesObject, then set
            // to null and dispose
            disposeDebugProperties();
            return;
        }

        // Persisted data is applied only after both objects exist.
        restoreState();
    }

    private void restoreState()
    {
        // Reset everything to defaults, then load the persisted state
        disposeCachedProperties();
        // Both objects go back to built-in defaults before the persisted data is applied, so
        // nothing from an earlier load survives.
        this.coValues.restoreDefault();
        this.coDefaults.restoreDefault();
        this.doRestoreState(getCompleteKeyName());
    }

    protected String getCompleteKeyName()
    {
        // For file "board.ccxml" and persist key "K" this gives
        // "com.ti.ccstudio.debug.debugModel.ATTR_DEBUGGER_PROPERTIES.board.ccxml.K".
        return "com.ti.ccstudio.debug.debugModel.ATTR_DEBUGGER_PROPERTIES."
                + targetConfigFilename + "." + getPersistKeyName();
    }

    private void doRestoreState(String preferenceName)
    {
        // Persisted defaults go into both objects, and the persisted values are then applied to
        // coValues alone, after the defaults.
        String persistedDefaults = backend.getDefaultString(preferenceName);
        if (persistedDefaults != null && persistedDefaults.length() != 0) {
            this.coDefaults.loadDefaultSettings(persistedDefaults);
            if (this.coValues != null) {
                this.coValues.loadDefaultSettings(persistedDefaults);
            }
        }

        String persistedValues = backend.getString(preferenceName);
        if (persistedValues != null && persistedValues.length() != 0
                && this.coValues != null) {
            this.coValues.loadSettings(persistedValues);
        }
    }

    public boolean contains(String name)
    {
        // Looks only in coValues; a name known only in coDefaults counts as absent.
        if (this.getProperty(this.coValues, name) != null) {
            return true;
        }
        return false;
    }

    public boolean getDefaultBoolean(String name)
    {
        // Returns false when the name is missing or is not a boolean property; the int and String
        // versions likewise return 0 and "".
        IProperty p = this.getProperty(coDefaults, name);
        if (p instanceof IBooleanProperty) {
            return ((IBooleanProperty) p).getCurValue();
        }
        return false;
    }

    // Not supported; always returns 0
    public double getDefaultDouble(String name)
    {
        return 0.0;
    }

    // Not supported; always returns 0
    public float getDefaultFloat(String name)
    {
        return 0.0f;
    }

    public int getDefaultInt(String name)
    {
        IProperty p = this.getProperty(coDefaults, name);
        if (p instanceof INumericProperty) {
            return ((INumericProperty) p).getCurValue();
        }
        return 0;
    }

    // Not supported; always returns 0
    public long getDefaultLong(String name)
    {
        return 0;
    }

    public String getDefaultString(String name)
    {
        IProperty p = this.getProperty(coDefaults, name);
        if (p instanceof IStringProperty) {
            return ((IStringProperty) p).getCurValue();
        }
        return "";
    }

    public boolean getBoolean(String name)
    {
        // A missing or wrongly typed entry in coValues falls back to the defaults object, which
        // itself falls back to false.
        IProperty p = this.getProperty(coValues, name);
        if (p instanceof IBooleanProperty) {
            return ((IBooleanProperty) p).getCurValue();
        }
        return getDefaultBoolean(name);
    }

    public double getDouble(String name)
    {
        return getDefaultDouble(name);
    }

    public float getFloat(String name)
    {
        return getDefaultFloat(name);
    }

    public int getInt(String name)
    {
        IProperty p = this.getProperty(coValues, name);
        if (p instanceof INumericProperty) {
            return ((INumericProperty) p).getCurValue();
        }
        return getDefaultInt(name);
    }

    public long getLong(String name)
    {
        return getDefaultLong(name);
    }

    public String getString(String name)
    {
        IProperty p = this.getProperty(coValues, name);
        if (p instanceof IStringProperty) {
            return ((IStringProperty) p).getCurValue();
        }
        return getDefaultString(name);
    }

    public boolean isDefault(String name)
    {
        return false;
    }

    public void putValue(String name, String value)
    {

    }

    // Not supported; does nothing
    public void setDefault(String name, boolean defaultObject)
    {

    }

    // Not supported; does nothing
    public void setDefault(String name, double defaultObject)
    {

    }

    // Not supported; does nothing
    public void setDefault(String name, float defaultObject)
    {

    }

    // Not supported; does nothing
    public void setDefault(String name, int defaultObject)
    {

    }

    // Not supported; does nothing
    public void setDefault(String name, long defaultObject)
    {

    }

    // Not supported; does nothing
    public void setDefault(String name, String defaultObject)
    {

    }

    public void setToDefault(String name)
    {
    }

    private void setDirty(boolean value)
    {
        this.dirty = value;
    }

    private void setForcePersist(boolean value)
    {
        this.forcePersist = value;
    }

    private boolean doForcePersist()
    {
        return this.forcePersist;
    }

    /**
     * Clears the backend entry (under the complete key name, as it is saved), then reloads, which
     * leaves the defaults.
     */
    public void setAllToDefault()
    {
        // we do not need to do anything if the coValues object is null
        if (coValues != null) {
            // Both the stored backend entry and the in-memory values are cleared before the
            // reload.
            this.coValues.restoreDefault();
            this.backend.setToDefault(getCompleteKeyName());
            restoreState();

            // Consider that we have gotten rid of all
            // non-default settings -- everything is
            // the defaults now
            this.isAllDefaults = true;
        }
    }

    public void loadSettingsDelta(String serializedSettingsDelta)
    {
        // Sets neither dirty nor forcePersist, so save() writes nothing unless a setter has also
        // changed a value.
        this.coValues.loadSettings(serializedSettingsDelta);
        this.isAllDefaults = false;
    }

    public void setValue(String name, boolean value)
    {
        IProperty p = this.getProperty(coValues, name);
        if (p instanceof IBooleanProperty) {
            boolean old = ((IBooleanProperty) p).getCurValue();
            // A no-default property is always written and marked for forced persisting, even when
            // the value is unchanged.
            if (p.getNoDefault() || old != value) {
                ((IBooleanProperty) p).setCurValue(value); // will update 'curvalue'
                setDirty(true);
                if (p.getNoDefault()) {
                    setForcePersist(true);
                }
            }
            // Stays true only while every value set matches its default: after setAllToDefault,
            // setting a value of 5 whose default is 3 makes it false, and setting 3 back later
            // keeps it false.
            this.isAllDefaults = this.isAllDefaults && !p.getNoDefault()
                    && (value == this.getDefaultBoolean(name));
        }
    }

    public void setValue(String name, double value)
    {

    }

    public void setValue(String name, float value)
    {

    }

    public void setValue(String name, int value)
    {
        IProperty p = this.getProperty(coValues, name);
        if (p instanceof INumericProperty) {
            int old = ((INumericProperty) p).getCurValue();
            if (p.getNoDefault() || old != value) {
                ((INumericProperty) p).setCurValue(value); // will update 'curvalue'
                setDirty(true);
                if (p.getNoDefault()) {
                    setForcePersist(true);
                }
            }
            this.isAllDefaults = this.isAllDefaults && !p.getNoDefault()
                    && (value == this.getDefaultInt(name));
        }
    }

    public void setValue(String name, long value)
    {

    }

    public void setValue(String name, String value)
    {
        IProperty p = this.getProperty(coValues, name);
        if (p instanceof IStringProperty) {
            String old = ((IStringProperty) p).getCurValue();
            // Null-aware change test: null to "a" and "a" to null both count as changes, while
            // null to null does not.
            if (p.getNoDefault() || 
                    (old == null && value != null) ||
                    (old != null && old.equals(value) == false)) {
                ((IStringProperty) p).setCurValue(value); // will update 'curvalue'
                setDirty(true);
                if (p.getNoDefault()) {
                    setForcePersist(true);
                }
            }
            // Objects.equals lets a null value match a null default; getDefaultString itself
            // returns "" for a missing property.
            this.isAllDefaults = this.isAllDefaults && !p.getNoDefault()
                    && (Objects.equals(value, this.getDefaultString(name)));
        }
    }

    /**
     * Expects refDebugProperties to be loaded; only found properties are cached, so a missing name
     * is looked up again on every call.
     */
    private IProperty getProperty(IDebugProperties refDebugProperties,
            String propertyName) {
        PropertyKey key = new PropertyKey(refDebugProperties, propertyName);
        IProperty property = propertyCache.get(key);
        if (property == null) {
            property = refDebugProperties.getProperty(propertyName);
            if (property != null) {
                propertyCache.put(key, property);
            }
        }
        return property;
    }

    public void firePropertyChangeEvent(String name, Object oldValue,
            Object newValue)
    {

    }

    public boolean needsSaving()
    {
        return dirty;
    }

    public void save()
            throws IOException
    {
        // Nothing changed, so any pending forced persist is dropped.
        if (!needsSaving()) {
            setForcePersist(false);
            return;
        }

        if (this.isa != null && this.coValues != null) {
            // When everything is default nothing is written, yet dirty and forcePersist are still
            // cleared below.
            if (this.isAllDefaults != true) {
                String serializedValues = this.coValues.saveSettings();
                // The key is registered with the backend only for the duration of this write.
                if (doForcePersist()) {
                    this.backend.addPersistName(this.getCompleteKeyName());
                }
                this.backend.setValue(this.getCompleteKeyName(),
                        serializedValues);
                if (doForcePersist()) {
                    this.backend
                            .removePersistName(getCompleteKeyName());
                }
            } else {
                System.out
                        .println("did not save because isAllDefaults == true");
            }
            setDirty(false);
            setForcePersist(false);
        } else {
            setForcePersist(false);
        }
    }

    /**
     * Writes the current values whatever the dirty and isAllDefaults flags say, and never uses the
     * persist-name registration.
     */
    public void save2() {
        if (this.isa != null && this.coValues != null) {
            String serializedValues = this.coValues.saveSettings();
            this.backend
                    .setValue(this.getCompleteKeyName(), serializedValues);
            setDirty(false);
        }
    }

    private static IDebugPropertiesManager createDebugPropertiesManager()
    {
        // Any exception from the factory yields null, and loadProperties then leaves the store
        // without properties.
        try {
            return PropertiesEngineFactory.createInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
