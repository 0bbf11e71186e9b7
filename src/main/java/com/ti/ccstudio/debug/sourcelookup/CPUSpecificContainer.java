/*
 * Groups source containers for one named CPU and answers source lookups only when the lookup's
 * thread matches that CPU or ISA name. Children are held in newChildren, which
 * createSourceContainers hands to the CompositeSourceContainer parent. Each time newChildren is
 * replaced, the parent's cached fContainers field is cleared by reflection, so the next
 * getSourceContainers call rebuilds from the new array. A lookup walks every child: context-aware
 * children get the symbol context, and the others get both the combined and the plain source name
 * from the director, which must be a CCSDsfSourceLookupDirector.
 */
package com.ti.ccstudio.debug.sourcelookup;

import com.ti.ccstudio.debug.CCSDebugPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.CompositeSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.DefaultSourceContainer;

@SuppressWarnings("restriction")
public class CPUSpecificContainer extends CompositeSourceContainer implements ICPUSpecificContainer
{
    /**
     *  Unique type identifier.
     */
    public static final String TYPE_ID = "com.ti.ccstudio.debug.containerType.cpu.specific"; //$NON-NLS-1$

    private String cpuName;
    /**
     * Starts empty, so createSourceContainers yields no children until initializeDefaults,
     * setSourceContainers or addSourceContainers replaces it.
     */
    private ISourceContainer[] newChildren = {};

    CPUSpecificContainer(String cpuName)
    {
        this.cpuName = cpuName;
    }

    public void initializeDefaults()
    {
        // These four kinds are exactly the types that isDefaultsChildContainer recognises.
        newChildren =  new ISourceContainer[] {
                new DefaultSourceContainer(),new CCSProductsSourceContainer(),
                new CCSDeviceLibraryContainer(),new CCSLibrarySourceContainer()};
    }

    /**
     * Matches by instanceof, so subclasses of the four default types also count as defaults.
     */
    public boolean isDefaultsChildContainer(ISourceContainer container)
    {
        if(container instanceof DefaultSourceContainer)
        {
            return true;
        }
        else
        if(container instanceof CCSLibrarySourceContainer)
        {
            return true;
        }
        else
        if(container instanceof CCSProductsSourceContainer)
        {
            return true;
        }
        else
        if(container instanceof CCSDeviceLibraryContainer)
        {
            return true;
        }
        return false;
    }


    @Override
    protected ISourceContainer[] createSourceContainers() throws CoreException
    {
        // The parent caches what this returns, so a new newChildren array takes effect only once
        // fContainers has been cleared.
        return newChildren;
    }


    public String getName()
    {
        return "CPU container:"+ cpuName; //$NON-NLS-1$
    }

    @Override
    public ISourceContainerType getType()
    {
        return getSourceContainerType(TYPE_ID);
    }

    public String getCPUName()
    {
       return cpuName;
    }

    @Override
    public boolean equals(Object object)
    {
   	    // Equality and hashCode rest only on cpuName, so two containers for the same CPU but with
   	    // different children compare equal; a null cpuName throws here.
   	    if (!(object instanceof CPUSpecificContainer)) {
			return false;
		}
   	    return cpuName.equals(((CPUSpecificContainer)object).getCPUName());
    }

    @Override
    public int hashCode()
    {
        return cpuName.hashCode();
    }

    /**
     * We need to add additional source containers  to do that we will nullify the
     * hidden fContainers variable.
     */
    @Override
    public void addSourceContainers(ISourceContainer[] sourceContainers, boolean top)
    {
    	try{
           // Merges the current children with the new ones; for example, two existing children
           // plus one new one with top true gives [new, old0, old1], and with top false gives
           // [old0, old1, new].
           ISourceContainer[] containers = getSourceContainers();
           ISourceContainer[] containersNew =
               new ISourceContainer[containers.length + sourceContainers.length];
           if(top)
           {
               System.arraycopy(sourceContainers, 0,  containersNew, 0,sourceContainers.length);
               System.arraycopy(containers, 0, containersNew, sourceContainers.length,
                containers.length);
           }
           else
           {
               System.arraycopy(containers, 0, containersNew, 0, containers.length);
               System.arraycopy(sourceContainers, 0, containersNew, containers.length,
                sourceContainers.length);
           }
           setNewChildren(containersNew);
           // Must follow setNewChildren; otherwise the parent keeps returning its cached, outdated
           // array.
           set_fContainers_ToNull();
        }
        catch(CoreException e)
        {
            // On failure nothing is replaced and the children stay as they were.
            CCSDebugPlugin.log(e);
        }

    }

    @Override
    public void setSourceContainers(ISourceContainer[] sourceContainers)
    {
        // Copies the array, so later writes to the caller's array do not change this container's
        // children.
        ISourceContainer[] containersNew = new ISourceContainer[sourceContainers.length];
        System.arraycopy(sourceContainers, 0, containersNew, 0,sourceContainers.length);
        setNewChildren(containersNew);
        set_fContainers_ToNull();
    }

    private void setNewChildren(ISourceContainer[] newChildren)
    {
        this.newChildren = newChildren;
    }

	@Override
	public Object[] findSourceElementsFromContext(ISourceLookupContext context)
			throws CoreException
	{
		// Returns an empty array when the context is not a symbol context or its thread does not
		// match this CPU.
		if (context instanceof ISymbolLookupContext) {
			ISymbolLookupContext symbolContext = (ISymbolLookupContext) context;
			if (matchesCPU(symbolContext)) {
				List<Object> results = new ArrayList<Object>();
				ISourceContainer[] containers = getSourceContainers();
				Object[] objects = null;
				for (int i = 0; i < containers.length; i++) {
					if (containers[i] instanceof IContextDependantSourceContainer) {
						IContextDependantSourceContainer contextContainer = (IContextDependantSourceContainer) containers[i];
						objects = contextContainer
								.findSourceElementsFromContext(symbolContext);
						for (Object element : objects) {
							results.add(element);
						}
					} else {
						// Each non-context child is queried twice, first by combined name and then
						// by plain name, so an element found by both names appears twice in the
						// results.
						objects = containers[i]
								.findSourceElements(getCCSDirector()
										.getCombinedSourceName(context));
						for (Object element : objects) {
							results.add(element);
						}

						objects = containers[i]
								.findSourceElements(getCCSDirector()
										.getSourceName(context));
						for (Object element : objects) {
							results.add(element);
						}
					}

				}
				return results.toArray();
			}
		}
		return new Object[0];
	}

    CCSDsfSourceLookupDirector getCCSDirector()
    {
       return (CCSDsfSourceLookupDirector)getDirector();
    }

    // Helper methods
    // --------------

    public boolean matchesCPU(ISymbolLookupContext symbolContext)
    {
    	// Matching is delegated to the launch, which checks this container's CPU name against the
    	// thread id from the context.
    	return getCCSDirector().getCCSLaunch().matchesCPUorISAName(getCPUName(), symbolContext.getThreadId());
    }

    /**
     * Setting fCOntainers_ToNull in our parent class.
     */
    private void set_fContainers_ToNull()
    {
        try{
            // Any exception from the reflective access is ignored, leaving the parent's cache
            // unchanged.
            Field f = CompositeSourceContainer.class.getDeclaredField("fContainers"); //$NON-NLS-1$
            f.setAccessible(true);
            f.set(this,null);
        }
        catch(Exception e)
        {
        }
    }
}
