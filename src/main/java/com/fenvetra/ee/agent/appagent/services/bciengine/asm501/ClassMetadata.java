/*
 * Collects a class's name, superclass, interfaces, runtime-visible annotations and method
 * signatures. The data comes from one of four sources: class-file bytes that ASM's ClassReader
 * visits into this object, an ASM ClassNode, a loaded Class read by reflection, or values the
 * caller passes in. Superclass and interface metadata are fetched lazily through the shared
 * ClassInfoFactory repository and held by weak references, so a collected entry is simply looked
 * up again. The class loader is also held weakly. Hierarchy queries (isSubclassOf,
 * implementsInterface, isOuterOf) follow these links up to a depth of fifty. Every constructor
 * except the loader-only one ends with init(), which sets the ready flag.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.NameNormalizer;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Builds and caches information about a class: its superclass, interfaces,
 * annotations and methods. Where possible the information is read from the
 * class file, so the class itself does not need to be loaded.
 */
public class ClassMetadata extends ClassVisitor implements ClassDescriptor 
{
	/**
	 * Caps the superclass walk in isSubtypeOf and the recursion in hasAncestor, so a cyclic or
	 * very deep hierarchy cannot loop without end.
	 */
	private static final int MAX_HIERARCHY_DEPTH = 50;

    private static final Logger LOG;
   
	private static final String[] EMPTY_NAMES = new String[]{};
	/**
	 * isSubclassOf and isOuterOf treat a type with this name as an ancestor of every type without
	 * walking the hierarchy.
	 */
	protected static final String OBJECT_NAME;
    /**
     * Held weakly so this metadata does not keep a class loader alive; a null reference makes
     * getClassLoader return null.
     */
    private final WeakReference<ClassLoader> loaderRef;
	
	private String name;
	private String superName;
	/**
	 * Cached superclass metadata; getSuperDescriptor looks it up again whenever the referent has
	 * been collected and superResolved is false.
	 */
	private volatile WeakReference<ClassMetadata> superRef;
	private int access;
	private String[] interfaceNames;
	/**
	 * Indexed in parallel with interfaceNames; a null slot means the lookup failed or has not
	 * happened yet.
	 */
	private volatile WeakReference<ClassMetadata>[] interfaceRefs;
	/**
	 * True once the superclass lookup has failed or there is no superclass name, so
	 * getSuperDescriptor stops repeating the repository lookup.
	 */
	private volatile boolean superResolved;
	private volatile Type objectType;
	/**
	 * Cache for getInterfaceNames; it is computed once and then returned on each call.
	 */
	private volatile String[] inheritedNames;
	/**
	 * Null means not yet read; getAnnotationNames then loads the names from the class file on
	 * first use.
	 */
	private volatile String[] annotationNames;
	/**
	 * Scratch list that is non-null only while readClassFile runs ClassReader.accept;
	 * visitAnnotation appends to it.
	 */
	private List<Type> annotationTypes;
	private static volatile ClassInfoFactory repository;
	private static InstrumentationService settings;
	/**
	 * True only when the engine settings are loaded and the class has at least one visible
	 * annotation.
	 */
	private boolean ready;
	/**
	 * Name-and-descriptor pairs of declared methods; stays null for the Class-based constructor
	 * until hasMethod fills it by reflection.
	 */
	private Set< MemberSignature> methodKeys;
	private volatile boolean flagged;
	/**
	 * Set only by the Class-based constructors; it lets hasMethod reflect over the class later
	 * without keeping it alive.
	 */
	private WeakReference<Class<?>> classRef;
	
    /**
     * Message fragments for logging and toString, indexed by the numbers in the inline comments.
     */
    private static final String[] strings = new String[]{ 
		/* 00 */ decrypt( decodeString( "")), 
		/* 01 */ decrypt( decodeString( "")), 
		/* 02 */ decrypt( decodeString( "")),
		/* 03 */ decrypt( decodeString( "")),
		/* 04 */ decrypt( decodeString( "")),
		/* 05 */ decrypt( decodeString( "")), 
		/* 06 */ decrypt( decodeString( "")),
		/* 07 */ decrypt( decodeString( "")),
		/* 08 */ decrypt( decodeString( "")),
		/* 09 */ decrypt( decodeString( "")), 
		/* 10 */ decrypt( decodeString( "")),
		/* 11 */ decrypt( decodeString( "")),
		/* 12 */ decrypt( decodeString( "")),
		/* 13 */ decrypt( decodeString( ""))
	};
	
    static
    {
    	LOG = Logger.getLogger( decrypt( decodeString( "")));
    	OBJECT_NAME = Object.class.getCanonicalName();
    }

    /**
     * The name is normalized before readClassFile runs, so any parse error message includes it;
     * readClassFile must finish before init reads annotationNames.
     */
    ClassMetadata(String name, ClassLookupResult info)
	{
		super(Opcodes.ASM9);
		loaderRef = (info.loader != null) ? new WeakReference<ClassLoader>(info.loader) : null;
        this.name = NameNormalizer.toClassName( name);
        if (LOG.isTraceEnabled()) LOG.trace( ( strings[ 12] + name)); 
		readClassFile( info.stream);
		init();
	}

    /**
     * Each annotation descriptor is turned into a class name, so "Ljava/lang/Deprecated;" becomes
     * "java.lang.Deprecated" before normalization.
     */
    ClassMetadata( ClassNode info, ClassLoader loader)
	{
		super(Opcodes.ASM9);
		boolean skip = AgentFlags.debugFlag;
		loaderRef = (loader != null) ? new WeakReference<ClassLoader>(loader) : null;
        this.name = NameNormalizer.toClassName( info.name);
        this.superName = NameNormalizer.toClassName( info.superName);
        this.interfaceNames = mapNames(info.interfaces.toArray(new String[ info.interfaces.size()]));
        this.access = info.access;
        // ASM leaves visibleAnnotations null when there are none; the empty array then stops
        // getAnnotationNames from reading the class file.
        List visible = info.visibleAnnotations;
        if (visible != null)
        {
            this.annotationNames = new String[ visible.size()];
            int ndx = 0;
            for (Iterator it = visible.iterator(); it.hasNext();)
            {
                final AnnotationNode a = (AnnotationNode) it.next();
                final Type t = Type.getType(a.desc);
                this.annotationNames[ndx++] = NameNormalizer.toClassName( t.getClassName());
                if (skip) break;
            }
            if (skip) this.annotationNames = EMPTY_NAMES; 
        }
        else
        {
            this.annotationNames = EMPTY_NAMES;
        }
        methodKeys = new HashSet<MemberSignature>();
        if (info.methods != null)
        {
            for (Iterator it = info.methods.iterator(); it.hasNext();)
            {
                final MethodNode method = (MethodNode) it.next();
                methodKeys.add( new MemberSignature(this, method.name, method.desc));
                if (skip) break;
            }
        }
		init();
	}
	
	/**
	 * Leaves the name, superclass, interfaces and methods unset and skips init; it is meant for
	 * subclasses that supply these themselves.
	 */
	protected ClassMetadata( ClassLoader loader)
	{
		super(Opcodes.ASM9);
		loaderRef = (loader != null) ? new WeakReference<ClassLoader>(loader) : null;
		this.annotationNames = EMPTY_NAMES;
	}

	ClassMetadata(Class<?> cls)
	{
        this(cls, null);
	}
    
	/**
	 * The superclass and interface metadata are resolved eagerly through the repository.
	 * Annotations are read only when classData is given; otherwise annotationNames stays null and
	 * is loaded on demand. methodKeys is left null, so hasMethod collects the methods by
	 * reflection through classRef.
	 */
	ClassMetadata(Class<?> cls, byte[] classData)
	{
		super(Opcodes.ASM9);
        boolean skip = AgentFlags.debugFlag;
		this.name = cls.getName();
		loaderRef = (cls.getClassLoader() != null) ? new WeakReference<ClassLoader>(cls.getClassLoader()) : null;
		this.access = cls.getModifiers();
		this.classRef = new WeakReference<Class<?>>(cls);
		Class<?> superCls = cls.getSuperclass();
		if (superCls != null)
		{
			this.superName = superCls.getName();
			final ClassMetadata summary = getRepository().loadClassMetadata(superCls);
			if (summary != null) this.superRef = new WeakReference<ClassMetadata>(summary);
		}
		Class<?>[] interfaces = cls.getInterfaces();
		if (interfaces != null)
		{
			this.interfaceNames = new String[ interfaces.length];
			this.interfaceRefs = new WeakReference[ interfaces.length];
			for (int n=0; n<interfaces.length; n++)
			{
				this.interfaceNames[ n] = interfaces[n].getName();
				final ClassMetadata summary = getRepository().loadClassMetadata(interfaces[n]);
				this.interfaceRefs[ n] = (summary != null) ? new WeakReference<ClassMetadata>(summary) : null;
				if (skip) break;
			}
		}
		if (classData != null)
		{
			this.annotationNames = loadAnnotations( classData, cls.getClassLoader());
		}
		init();
	}
	
	/**
	 * Parses raw class bytes; loadAnnotations uses this to build a temporary instance.
	 */
	ClassMetadata(String className, byte[] classData, ClassLoader loader)
	{
		super(Opcodes.ASM9);
		this.name = NameNormalizer.toClassName( className);
		loaderRef = (loader != null) ? new WeakReference<ClassLoader>(loader) : null;
		readClassFile( new ByteArrayInputStream( classData));
		init();
	}
	
	/**
	 * The name and superName are stored as given, while the interface names are normalized.
	 */
	ClassMetadata( String name, String superName, String[] interfaces, int access, Collection<MemberSignature> methods, ClassLoader loader)
	{
		super(Opcodes.ASM9);
		this.name = name;
		this.superName = superName;
		this.interfaceNames = mapNames( interfaces);
		this.access = access;
		loaderRef = (loader != null) ? new WeakReference<ClassLoader>(loader) : null;
		this.annotationNames = EMPTY_NAMES;
		methodKeys = new HashSet<MemberSignature>();
		if (methods != null) methodKeys.addAll( methods);
		init();
	}

	/**
	 * A null input returns null, and an empty array returns an empty array.
	 */
	private static String[] mapNames( String[] input)
    {
        boolean skip = AgentFlags.debugFlag;
        String[] retval = null;
		if (input != null)
		{
			retval = new String[ input.length];
			for (int n=0; n<retval.length; n++)
			{
				retval[ n] = NameNormalizer.toClassName( input[ n]);
				if (skip) break;
			}
		}
		return retval;
    }

    /**
     * ClassReader calls this first. A null superName (java.lang.Object) keeps any earlier value,
     * and the name parameter is ignored in favour of the name set by the constructor.
     */
    @Override
    public void visit( int version, int access,
			 String name, String signature,
			 String superName, String [] interfaces)
	{
		if (superName != null) this.superName = NameNormalizer.toClassName( superName);
		this.access = access;
		this.interfaceNames = mapNames( interfaces);
	}
	
	/**
	 * Only runtime-visible annotations are recorded. Returning null skips the annotation's element
	 * values.
	 */
	@Override
	public AnnotationVisitor visitAnnotation(String desc, boolean visible)
	{
		if (visible)
		{
			final Type annotation = Type.getType( desc);
			annotationTypes.add( annotation);
		}
		return null;
	}
    
    /**
     * Every declared method is recorded, including constructors and static initializers. When
     * there is no delegate visitor, super returns null, so method bodies are not visited.
     */
    @Override
    public MethodVisitor visitMethod( int access, String name, String desc, String sig, String[] exceptions)
    {
    	if (methodKeys == null) methodKeys = new HashSet<MemberSignature>();
    	methodKeys.add( new MemberSignature(this, name, desc));
        return super.visitMethod( access, name, desc, sig, exceptions);
    }
    
    
	//===========================
	// PUBLIC API
	//===========================
	
	public String getName2()
	{
		return name;
	}

	public String getSuperName()
	{
		return superName;
	}
	
	public final ClassLoader getClassLoader()
	{
		return (loaderRef != null) ? loaderRef.get() : null;
	}

	/**
	 * Both arrays are reset to empty before parsing, so a failed parse leaves them empty rather
	 * than null. The skip flags drop method code, debug data and frames, since only the header,
	 * annotations and method signatures are needed. A malformed class file usually surfaces as
	 * ArrayIndexOutOfBoundsException and is logged at info; anything else is logged at error.
	 * Closing the buffered stream also closes the caller's stream.
	 */
	private final void readClassFile( InputStream ins) 
    {
    	boolean skip = AgentFlags.debugFlag;
		BufferedInputStream bis = null;
		annotationNames = EMPTY_NAMES;
		interfaceNames = EMPTY_NAMES;
        try 
        {
		    bis = new BufferedInputStream( ins);
			ClassReader cr = new ClassReader( bis);
			annotationTypes = new ArrayList<Type>();
			cr.accept(this, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			annotationNames = new String[ annotationTypes.size()];
			for (int n=0; n<annotationNames.length; n++)
			{
				annotationNames[ n] = NameNormalizer.toClassName( annotationTypes.get( n).getClassName());
				if (skip) break;
			}
			annotationTypes = null;
        }
        catch( ArrayIndexOutOfBoundsException ex)
        {
    		ClassLoader loader = getClassLoader();
        	LOG.info( ( strings[ 4] + name + strings[ 7] + ((loader != null) ? loader.toString() : strings[ 5]) + strings[6] + ex.toString() + strings[3]));
        }
		catch( Throwable e) 
		{
    		ClassLoader loader = getClassLoader();
			LOG.error(  strings[ 2] + e.toString() + strings[ 1] + name + strings[ 7] + ((loader != null) ? loader.toString() : strings[ 5]), e);
		}
        finally
        {
        	try 
        	{
	            if (bis != null)
	            {
	                bis.close();
	            }
        	} catch(Throwable e2) { LOG.error( strings[ 0], e2); }
        }
    }

	public boolean isInterface()
	{
		// The access bits come from the class file or from Class.getModifiers; ACC_INTERFACE has
		// the same bit in both.
		return (access & Opcodes.ACC_INTERFACE ) > 0;
	}

	/**
	 * Returns the cached superclass when its weak reference is still live. Otherwise, unless the
	 * superclass is already marked resolved, it asks the repository using this class's loader. A
	 * failed lookup sets superResolved so it is not retried. A success leaves the flag false, so
	 * the lookup runs again if the reference is later cleared.
	 */
	public ClassDescriptor getSuperDescriptor()
	{
		ClassMetadata retval = (superRef != null) ? superRef.get() : null;
		if (retval == null && !superResolved)
		{
		    if (getSuperName() != null)
		    {
				retval = getRepository().loadClassMetadata( getSuperName(), getClassLoader());
				this.superRef = (retval != null) ? new WeakReference<ClassMetadata>(retval) : null;
				this.superResolved = (retval == null);
				if (AgentFlags.debugFlag)
				{
					this.superResolved = true;
				}
		    }
		    else
		    {
		    	this.superResolved = true;
		    }
		}
		return retval;
	}

    /**
     * The result is aligned with interfaceNames, with null entries where a lookup fails; those
     * failed lookups are retried on the next call.
     */
    ClassMetadata[] getInterfaceInfos()
	{
		boolean skip = AgentFlags.debugFlag;
		ClassMetadata[] retval = new ClassMetadata[ this.interfaceNames.length];
		if (interfaceRefs == null) 
		{
			interfaceRefs = new WeakReference[ retval.length];
		}
		for (int n=0; n<this.interfaceNames.length; n++)
		{
			ClassMetadata info = (this.interfaceRefs[ n] != null) ? this.interfaceRefs[ n].get() : null;
			if (info == null)
			{
				info = getRepository().loadClassMetadata( this.interfaceNames[n], getClassLoader());
				this.interfaceRefs[ n] = (info != null) ? new WeakReference<ClassMetadata>(info) : null;
			}
			retval[ n] = info;
			if (skip) break;
		}
		return retval;
	}
	
	/**
	 * Only the superclass chain is searched, starting above this class, so a class is not a
	 * subclass of itself.
	 */
	public boolean isSubclassOf(ClassDescriptor interfaceName)
	{
		final boolean retval;
		if (interfaceName.getName2().equals( OBJECT_NAME))
		{
			retval = true;
		}
		else
		{
			retval = isSubtypeOf( interfaceName, 0);
		}
		return retval;
	}
	
	/**
	 * Compares each ancestor by name. For C extends B extends A, asking for A checks B first, then
	 * A, and returns true after two steps.
	 */
	private boolean isSubtypeOf(final ClassDescriptor interfaceName, int depth)
	{
		boolean skip = AgentFlags.debugFlag;
		boolean retval = false;
		ClassDescriptor superInfo = getSuperDescriptor();
		while (!retval && superInfo != null && depth++ < MAX_HIERARCHY_DEPTH) 
		{
			retval = interfaceName.equals( superInfo);
			if (!retval)
			{
				superInfo = superInfo.getSuperDescriptor();
			}
			if (skip) break;
		}
		return retval;
	}
	
	public boolean implementsInterface(ClassDescriptor interfaceName) 
	{
		return hasAncestor( interfaceName, 0);
	}

	/**
	 * Checks the direct interfaces first, then asks the superclass, whose implementsInterface
	 * starts again at depth zero. It then searches each direct interface's superclass chain and
	 * its own interfaces recursively, raising the depth by one at each level.
	 */
	private final boolean hasAncestor(final ClassDescriptor interfaceName, int depth)
	{
		boolean skip = AgentFlags.debugFlag;
		boolean retval = false;
		ClassMetadata[] intfcNames = getInterfaceInfos();
		for (int n=0; n<intfcNames.length; n++)
		{
			if (interfaceName.equals( intfcNames[n]))
			{
				retval = true;
				if (!skip) break;
			}
			if (skip) break;
		}
		if (!retval && depth < MAX_HIERARCHY_DEPTH) 
		{
			final ClassDescriptor superInfo = getSuperDescriptor();
			if (superInfo != null) 
			{
				retval = superInfo.implementsInterface( interfaceName);
			}
			if (!retval)
			{
				for (int n=0; n<intfcNames.length && !retval; n++)
				{
					if (intfcNames[ n] != null) 
					{
						retval = intfcNames[n].isSubtypeOf( interfaceName, depth + 1);
						if (!retval)
						{
							retval = intfcNames[n].hasAncestor( interfaceName, depth + 1);
						}
					}
					if (skip) break;
				}
			}
		}
		return retval;
	}

	/**
	 * Determines if this type is a super-type of or equal to the
	 * given type.
	 */
	public boolean isOuterOf(ClassDescriptor type)
	{
		// A class is matched through the given type's superclass chain, and an interface through
		// its implemented interfaces.
		boolean retval = equals( type);
		retval = retval || this.getName2().equals(OBJECT_NAME);
		if (!retval)
		{
			if (!isInterface())
			{
				retval = type.isSubclassOf(this);
				if (!AgentFlags.debugFlag)
				{
					return retval;
				}
			}
			retval = type.implementsInterface(this);
		}
		return retval;
	}
	
	/**
	 * Returns 0.
	 */
	public int getModifiers()
	{
		return 0;
	}
	
	@Override
	public int hashCode()
	{
		// Identity is by class name alone, so metadata for the same name from different loaders
		// are equal and hash alike.
		return getName2().hashCode();
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean retval = this == o;
		if (!retval && o instanceof ClassMetadata)
		{
			retval = this.getName2().equals( ((ClassMetadata)o).getName2());
		}
		return retval;
	}
	
	public Type getType()
	{
		if (this.objectType == null)
		{
			this.objectType = Type.getObjectType( NameNormalizer.toInternalName( this.getName2()));
		}
		return this.objectType;
	}
	
    /**
     * When a loader reference exists but its loader has been collected, an empty array is cached.
     * Otherwise the class file is read through loadAnnotations and the result is cached.
     */
    public String[] getAnnotationNames()
    {
    	if (this.annotationNames == null)
    	{
    		ClassLoader loader = null;
    		if (this.loaderRef != null || AgentFlags.debugFlag)
    		{
    			loader = this.loaderRef.get();
    			if (loader == null)
    			{
    				this.annotationNames = EMPTY_NAMES;
    			}
    		}
    		if (this.annotationNames == null)
    		{
    			this.annotationNames = loadAnnotations( null, loader);
    		}
    	}
    	return this.annotationNames;
    }
    
	/**
	 * Returns every inherited interface name: the names of the direct interfaces, their inherited
	 * interfaces, and those of the superclass, with duplicates removed and in no set order. A
	 * direct interface whose metadata cannot be found contributes nothing. The result is cached.
	 */
	public String[] getInterfaceNames()
	{
		boolean skip = AgentFlags.debugFlag;
		if (this.inheritedNames == null)
		{
			Set<String> names = new HashSet<String>();
			ClassMetadata[] intfcNames = getInterfaceInfos();
			for (int n=0, max=intfcNames.length; n<max; n++)
			{
				ClassMetadata info = intfcNames[n];
				if (info != null)
				{
					names.add( info.getName2());
	                String[] supers = info.getInterfaceNames();
	                for (int i=0,nmax=supers.length; i<nmax; i++)
	                {
	                    names.add( supers[i]);
	                	if (skip) break;
	                }
				}
                if (skip) break;
			}
            ClassDescriptor info = getSuperDescriptor();
            if (info != null)
            {
                String[] supers = info.getInterfaceNames();
                for (int i=0,nmax=supers.length; i<nmax; i++)
                {
                    names.add( supers[i]);
                	if (skip) break;
                }
            }
			this.inheritedNames = names.toArray( new String[ names.size()]);
		}
		return this.inheritedNames;
	}
	
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		final ClassLoader loader = getClassLoader();
		sb.append( strings[ 13] + getName2() + (loader != null ? strings[ 7] + loader.toString() : ""));
		return sb.toString();
	}

	/**
	 * Builds a temporary instance, either from the given bytes or from the resource the repository
	 * finds for the internal name plus strings[9], and takes its annotation names. Any failure is
	 * logged and yields an empty array.
	 */
	private String[] loadAnnotations( byte[] classData, ClassLoader loader)
    {
	    String[] retval = EMPTY_NAMES;
	    try
	    {
	    	ClassMetadata tempInfo = null;
			if (classData != null)
			{
				tempInfo = new ClassMetadata( name, classData, loader);
			}
			else
			{
				final String classPath = NameNormalizer.toInternalName( name) + strings[ 9];
				final ClassLookupResult cis = getRepository().lookupClassResource( classPath, (this.loaderRef != null) ? this.loaderRef.get() : null);
				if (cis != null)
				{
					tempInfo = new ClassMetadata( name, cis);
				}
			}
			if (tempInfo != null)
			{
				retval = tempInfo.annotationNames;
			}
	    }
	    catch( Throwable ex)
	    {
			LOG.error( ( strings[ 10] + ex.toString() + strings[ 11] + name), ex);
	    }
    	return retval;
    }
    
	private void init()
	{
		// Called for its side effect of filling the static settings on first use.
		getSettings();
		this.ready = settings != null && settings.isLoaded() && annotationNames != null && annotationNames.length > 0;
	}
	
	/**
	 * Only declared methods are included, not inherited ones or constructors, each keyed by its
	 * descriptor, for example "(Ljava/lang/String;)V".
	 */
	private Set<MemberSignature> collectMethods( Class<?> cls)
	{
        boolean skip = AgentFlags.debugFlag;
        Set<MemberSignature> retval = new HashSet<MemberSignature>();
		Method[] methods = cls.getDeclaredMethods();
		if (methods != null)
		{
			for (int n=0;n<methods.length;n++)
			{
				Method method = methods[n];
				String methodName = method.getName();
				String methodSig = Type.getMethodDescriptor( method);
				retval.add( new MemberSignature(this, methodName, methodSig));
				if (skip) break;
			}
        }
		return retval; 
	}
	
	boolean isReady()
	{
		return ready;
	}
	
	void setFlagged( boolean flagged)
	{
		this.flagged = flagged;
	}
	
	public boolean isEnum()
	{
		return this.flagged;
	}
	
	/**
	 * settings stays null while the repository is unavailable, so the next call tries again.
	 */
	private static InstrumentationService getSettings()
	{
		if (settings == null && getRepository() != null)
		{
			settings = repository.getEngineHost();
		}		
		return settings;
	}
	
	protected static ClassInfoFactory getRepository()
	{
		if (repository == null)
		{
			repository = ClassInfoFactory.getInstance();
		}
		return repository;
	}
	
	/**
	 * Matches the method name and descriptor exactly. On ClassCircularityError methodKeys stays
	 * null, so a later call tries reflection again; with no method set the result is false.
	 */
	public boolean hasMethod( String methodName, String methodSignature)
	{
		boolean retval = false;
		if (this.methodKeys == null)
		{
			final Class<?> cls = this.classRef != null ? this.classRef.get() : null;
			if (cls != null)
			{
				try 
				{
					this.methodKeys = collectMethods( cls);
				}
				catch( java.lang.ClassCircularityError error)
				{
					LOG.warn( ( String.format( strings[ 8], cls.getName(), error)), error);
				}
			}
		}
		if (this.methodKeys != null)
		{
			retval = this.methodKeys.contains( new MemberSignature(this, methodName, methodSignature));
		}
		return retval;
	}

	private static final char[] decodeString( String string) 
	{
		final char[] thechars = string.toCharArray();
		// A single-character string gets one extra XOR with 'm' before decrypt is applied.
		if (thechars.length == 1)  thechars[ 0] = (char)(thechars[ 0] ^ 'm');
		return thechars;
	}

	// XOR-decodes an obfuscated string constant
	private static final String decrypt( char[] thechars)
	{
		// The key cycles through five values by position modulo five; applying the same pass twice
		// restores the input.
		for (int n=0; thechars.length>n; n++)
		{
			final int xorKey;
			switch ( n % 5)
			{
			case 0: xorKey = 'N'; break;
			case 1: xorKey = '!'; break;
			case 2: xorKey = 'd'; break;
			case 3: xorKey = 'r'; break;
			default: xorKey = 'm'; break;
			}
			thechars[ n] = (char) (thechars[ n] ^ xorKey);
		}
		// Interning makes equal constants share one String instance.
		return ( new String(thechars)).intern();
	}
}
