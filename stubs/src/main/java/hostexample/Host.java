// Plain stand-in of the WBEM server (host) that loads the program: the host's part and no more.
package hostexample;

import com.ws.wbem.jserver.AuthService;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;
import com.ws.wbem.provider.jobservice.JobImplementation;
import com.ws.wbem.provider.jobservice.JobService;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.MethodProvider;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullAssociatorProvider;
import javax.wbem.provider.PullInstanceProvider;

/**
 * The host: starts the JServerService and AuthService named in its settings, finds the provider
 * of CIM class HITACHI_&lt;X&gt; as com.elbelio.smi.providers.&lt;X&gt; or
 * com.elbelio.smi.maintenance.providers.&lt;X&gt;, routes CIM operations to the providers, answers the
 * interop instances the program asks for, keeps the JobService's jobs and prints delivered
 * indications.
 * <p>
 * Settings (all optional but smi.config.dir): smi.config.dir, smi.data.dir, host.service,
 * host.auth, host.namespaces (comma separated), and wbem.* (copied to system properties for
 * JServerProperties and JServerTraceProperties).
 */
public class Host implements ProviderHandle {
    private static final String[] PROVIDER_PACKAGES = { "com.elbelio.smi.providers", "com.elbelio.smi.maintenance.providers" };
    private static final String JOB_CLASS = "HITACHI_ConcreteJob";
    private static final Pattern ISA = Pattern.compile("\\bISA\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FROM = Pattern.compile("\\bFROM\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern JOB_ASSOCIATION = Pattern.compile("\\w*(AffectedJobElement|OwningJobElement)\\w*", Pattern.CASE_INSENSITIVE);

    private final Properties mSettings;
    private final PrintStream mEvents;
    private final Map<String, Object> mProviders = new HashMap<String, Object>();
    private final Map<String, List<CIMInstance>> mInterop = new HashMap<String, List<CIMInstance>>();
    private final JobService mJobs = new JobService();
    private List<String> mAssociations;
    private JServerService mService;
    private AuthService mAuth;
    private Subject mSubject = new Subject();
    private String mInteropNs;
    private String mImplNs;
    private String mMaintNs;
    private int mSubscriptions;

    /**
     * @param settings the host's settings
     * @param events where delivered indications are printed
     */
    public Host(Properties settings, PrintStream events) {
        mSettings = settings;
        mEvents = events;
    }

    /**
     * Sets the system properties the program and the host types read, creates the JServerService
     * and the AuthService and calls their initialize.
     */
    public void start() throws Exception {
        String configDir = mSettings.getProperty("smi.config.dir");
        if (null == configDir) {
            throw new IllegalArgumentException("setting smi.config.dir is missing");
        }
        System.setProperty("smi.config.dir", configDir);
        if (null != mSettings.getProperty("smi.data.dir")) {
            System.setProperty("smi.data.dir", mSettings.getProperty("smi.data.dir"));
        }
        System.setProperty("wbem.server.host", mSettings.getProperty("wbem.server.host", "localhost"));
        System.setProperty("wbem.interop.namespace", mSettings.getProperty("wbem.interop.namespace", "interop"));
        System.setProperty("wbem.properties.dir", mSettings.getProperty("wbem.properties.dir", configDir));
        System.setProperty("wbem.log.dir", mSettings.getProperty("wbem.log.dir", System.getProperty("java.io.tmpdir")));
        for (String name : mSettings.stringPropertyNames()) {
            if (name.startsWith("wbem.")) {
                System.setProperty(name, mSettings.getProperty(name));
            }
        }
        mInteropNs = JServerProperties.getInteropNamespace();
        for (String ns : mSettings.getProperty("host.namespaces", "interop,root/hitachi/smis,root/hitachi/maintenance").split(",")) {
            ns = ns.trim();
            if (ns.contains("maintenance")) {
                mMaintNs = ns;
            } else if (!ns.equals(mInteropNs)) {
                mImplNs = ns;
            }
            addInterop(JServerSettings.replaceSchemaClassName("WS_WBEMServerNamespace"), "Name", ns);
        }
        addInterop("CIM_TCPProtocolEndpoint", "Name", "http", "ProtocolIFType", new UnsignedInteger16(4204),
                "PortNumber", new UnsignedInteger16(5988));
        addInterop("HITACHI_CIMXMLSettingData", "InstanceID", "CIMXMLSettingData");
        addInterop("HITACHI_CIMXMLSCOMATLSSettingData", "InstanceID", "CIMXMLSCOMATLSSettingData");
        addInterop("HITACHI_ObjectManager", "Name", "hostexample");
        UnsignedInteger16 snia = new UnsignedInteger16(11);
        addInterop("HITACHI_RegisteredProfile", "InstanceID", "Server:1.5.0", "RegisteredName", "Server",
                "RegisteredVersion", "1.5.0", "RegisteredOrganization", snia);
        addInterop("HITACHI_Array15Profile", "InstanceID", "Array:1.5.0", "RegisteredName", "Array",
                "RegisteredVersion", "1.5.0", "RegisteredOrganization", snia);
        addInterop("HITACHI_Array16Profile", "InstanceID", "Array:1.6.0", "RegisteredName", "Array",
                "RegisteredVersion", "1.6.0", "RegisteredOrganization", snia);

        mService = (JServerService) create(mSettings.getProperty("host.service", "com.elbelio.smi.cache.HitachiCacheMangerService"));
        mService.initialize(new WBEMServer(), this, Logger.getLogger("hostexample"));
        mAuth = (AuthService) create(mSettings.getProperty("host.auth", "com.elbelio.jserver.soma.HitachiAuthService"));
        mAuth.initialize(this);
    }

    /**
     * The user each later operation is authenticated as; until a user logs in, operations are
     * authenticated with no user.
     */
    public void login(String user, String password) {
        mSubject = new Subject();
        mSubject.getPrincipals().add(new UserPrincipal(user));
        if (null != password) {
            mSubject.getPrivateCredentials().add(new PasswordCredential(password.toCharArray()));
        }
    }

    /**
     * Closes the providers, the AuthService and the JServerService.
     */
    public void close() {
        synchronized (mProviders) {
            for (Object provider : mProviders.values()) {
                try {
                    ((PullInstanceProvider) provider).close();
                } catch (Throwable t) {
                    mEvents.println("close: " + t);
                }
            }
            mProviders.clear();
        }
        if (null != mAuth) {
            mAuth.close();
        }
        if (null != mService) {
            mService.close();
        }
    }

    /**
     * Authenticates the user, runs one operation line and returns its result as text.
     */
    public String execute(String line) {
        List<String> words = split(line.trim());
        if (words.isEmpty() || words.get(0).startsWith("#")) {
            return "";
        }
        String op = words.get(0);
        StringBuilder out = new StringBuilder();
        String session = null;
        try {
            session = mAuth.authenticate(mSubject, "127.0.0.1");
            mAuth.authorizeRequest(mSubject, op, session,
                    words.size() > 1 && !"Subscribe".equalsIgnoreCase(op) ? path(words.get(1)) : null);
            run(op, words, line, out);
        } catch (Throwable t) {
            while (!(t instanceof WBEMException) && null != t.getCause()) {
                t = t.getCause();
            }
            out.append("Error: ").append(t).append('\n');
        } finally {
            if (null != session) {
                mAuth.sessionCompleted(session);
            }
        }
        return out.toString();
    }

    private void run(String op, List<String> w, String line, StringBuilder out) throws Exception {
        if ("EnumerateInstances".equalsIgnoreCase(op)) {
            print(enumerateInstances(path(w.get(1)), null), out);
        } else if ("GetInstance".equalsIgnoreCase(op)) {
            print(getInstance(path(w.get(1)), null), out);
        } else if ("Associators".equalsIgnoreCase(op)) {
            print(associators(path(w.get(1)), w.size() > 2 ? w.get(2) : null, w.size() > 3 ? w.get(3) : null), out);
        } else if ("References".equalsIgnoreCase(op)) {
            print(references(path(w.get(1)), w.size() > 2 ? w.get(2) : null), out);
        } else if ("InvokeMethod".equalsIgnoreCase(op)) {
            List<CIMArgument<?>> in = new ArrayList<CIMArgument<?>>();
            for (CIMProperty<?> p : properties(w.subList(3, w.size()))) {
                in.add(new CIMArgument<Object>(p.getName(), p.getDataType(), p.getValue()));
            }
            CIMArgument<?>[] outArgs = new CIMArgument<?>[8];
            Object ret = invokeMethod(path(w.get(1)), w.get(2), in.toArray(new CIMArgument<?>[in.size()]), outArgs);
            out.append("ReturnValue = ").append(text(ret)).append('\n');
            for (CIMArgument<?> a : outArgs) {
                if (null != a) {
                    out.append("    ").append(a.getName()).append(" = ").append(text(a.getValue())).append('\n');
                }
            }
        } else if ("ModifyInstance".equalsIgnoreCase(op)) {
            List<CIMProperty<?>> props = properties(w.subList(2, w.size()));
            String[] names = new String[props.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = props.get(i).getName();
            }
            modifyInstance(new CIMInstance(path(w.get(1)), props.toArray(new CIMProperty<?>[props.size()])), names);
            out.append("Modified\n");
        } else if ("DeleteInstance".equalsIgnoreCase(op)) {
            deleteInstance(path(w.get(1)));
            out.append("Deleted\n");
        } else if ("Subscribe".equalsIgnoreCase(op)) {
            subscribe(line.trim().substring(op.length()).trim(), out);
        } else {
            out.append("Unknown operation: ").append(op).append('\n');
        }
    }

    // ------------------------------------------------------------------ operations

    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList) throws WBEMException {
        List<CIMInstance> own = ownInstances(op);
        if (null != own) {
            return new ListResult(filter(own, propertyList));
        }
        return provider(op.getObjectName(), PullInstanceProvider.class).enumerateInstances(op, propertyList, null, null, false);
    }

    /**
     * Every instance comes back in one response with context "0" and end-of-sequence set. The
     * filter query, its language, the timeout, continueOnError and maxObjectCount are all ignored,
     * unlike a DMTF pull operation, which returns at most maxObjectCount instances per response
     * and keeps the enumeration open until its end.
     */
    public EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
            String filterQueryLanguage, String filterQuery, UnsignedInteger32 timeout, boolean continueOnError,
            UnsignedInteger32 maxObjectCount) throws WBEMException {
        List<CIMInstance> all = new ArrayList<CIMInstance>();
        try {
            for (Iterator<CIMInstance> i = enumerateInstances(op, propertyList); i.hasNext();) {
                all.add(i.next());
            }
        } catch (RuntimeException e) {
            if (e.getCause() instanceof WBEMException) {
                throw (WBEMException) e.getCause();
            }
            throw e;
        }
        return new EnumerateResponse<CIMInstance>("0", new ListResult(all), true);
    }

    /**
     * Always gives an empty, finished response, whatever op, context and max are; a DMTF pull
     * operation would give the next instances of the open enumeration that context names.
     */
    public EnumerateResponse<CIMInstance> getInstancesWithPath(CIMObjectPath op, String context, UnsignedInteger32 max) {
        return new EnumerateResponse<CIMInstance>(context, new ListResult(new ArrayList<CIMInstance>()), true);
    }

    public EnumerateResponse<CIMInstance> getInstances(CIMObjectPath op, String context, UnsignedInteger32 max) {
        return getInstancesWithPath(op, context, max);
    }

    /**
     * The body is empty: every response from these methods already ends its sequence, so there is
     * no enumeration context to release.
     */
    public void closeEnumeration(CIMObjectPath op, String context) {
    }

    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
        List<CIMInstance> own = ownInstances(op);
        if (null != own) {
            for (CIMInstance ci : own) {
                if (ci.getObjectPath().equalsModelPath(op)) {
                    return ci.filterProperties(propertyList);
                }
            }
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        }
        return provider(op.getObjectName(), PullInstanceProvider.class).getInstance(op, propertyList);
    }

    public Object invokeMethod(CIMObjectPath op, String method, CIMArgument<?>[] in, CIMArgument<?>[] out) throws WBEMException {
        if (null != ownInstances(op)) {
            if ("RequestStateChange".equalsIgnoreCase(method) || "SetEnabledCipherSuites".equalsIgnoreCase(method)) {
                return new UnsignedInteger32(0);
            }
            throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, method);
        }
        return provider(op.getObjectName(), MethodProvider.class).invokeMethod(op, method, in, out);
    }

    public void deliverEvent(CIMInstance indication, CIMInstance[] subscriptions) {
        // The subscriptions argument is ignored, and each indication is printed to the events
        // stream. A WBEM server would instead send it to the listener destinations of the matching
        // subscriptions.
        StringBuilder sb = new StringBuilder("Indication: ");
        print(indication, sb);
        mEvents.print(sb);
        mEvents.flush();
    }

    /**
     * Associators of op through assocClass, or through every association provider when it is null.
     */
    public CloseableIterator<CIMInstance> associators(CIMObjectPath op, String assocClass, String resultClass) throws WBEMException {
        return associations(op, assocClass, resultClass, false);
    }

    /**
     * References to op through assocClass, or through every association provider when it is null.
     */
    public CloseableIterator<CIMInstance> references(CIMObjectPath op, String assocClass) throws WBEMException {
        return associations(op, assocClass, null, true);
    }

    private CloseableIterator<CIMInstance> associations(CIMObjectPath op, String assocClass, String resultClass,
            boolean references) throws WBEMException {
        List<CIMInstance> all = jobAssociations(op, assocClass, resultClass, references);
        if (null != assocClass && JOB_ASSOCIATION.matcher(assocClass).matches()) {
            return new ListResult(all);
        }
        for (String assoc : null == assocClass ? associationClasses() : Collections.singletonList(assocClass)) {
            try {
                PullAssociatorProvider provider = provider(assoc, PullAssociatorProvider.class);
                CIMObjectPath assocName = new CIMObjectPath(null, null, null, op.getNamespace(), assoc, null);
                CloseableIterator<CIMInstance> i = references
                        ? provider.references(assocName, op, null, null, null, null, false)
                        : provider.associators(assocName, op, resultClass, null, null, null, null, null, false);
                while (i.hasNext()) {
                    all.add(i.next());
                }
            } catch (RuntimeException | WBEMException | LinkageError e) {
                if (null != assocClass) {
                    throw e;
                }
            }
        }
        return new ListResult(all);
    }

    /**
     * The host's own associations of the JobService's jobs through assocClass (every one when it
     * is null): each job with its affected elements and its owning element, as the job gives them.
     */
    private List<CIMInstance> jobAssociations(CIMObjectPath op, String assocClass, String resultClass,
            boolean references) throws WBEMException {
        List<CIMInstance> all = new ArrayList<CIMInstance>();
        for (JobImplementation impl : mJobs.getImplementations()) {
            CIM_ConcreteJob job = impl.getJob();
            CIMInstance jobInstance = null == job ? null : mJobs.getJob(job.getInstanceID());
            if (null == jobInstance) {
                continue;
            }
            String[] names = impl.getAffectedJobElementClassName();
            CIMObjectPath[] affected = impl.getAffectedElements();
            for (int i = 0; null != names && null != affected && i < names.length; i++) {
                for (CIMObjectPath element : affected) {
                    String elementClass = element.getObjectName().substring(element.getObjectName().indexOf('_') + 1);
                    if (1 == names.length || names[i].toLowerCase().endsWith(elementClass.toLowerCase())) {
                        jobAssociation(all, op, names[i], "AffectedElement", element, "AffectingElement", jobInstance,
                                assocClass, resultClass, references);
                    }
                }
            }
            if (null != impl.getOwningElement() && null != impl.getOwningJobElementClassName()) {
                jobAssociation(all, op, impl.getOwningJobElementClassName(), "OwningElement", impl.getOwningElement(),
                        "OwnedElement", jobInstance, assocClass, resultClass, references);
            }
        }
        return all;
    }

    /**
     * Adds the association (references) or its other end (associators) when op is one of its ends.
     */
    private void jobAssociation(List<CIMInstance> all, CIMObjectPath op, String name, String elementRole,
            CIMObjectPath element, String jobRole, CIMInstance jobInstance, String assocClass, String resultClass,
            boolean references) throws WBEMException {
        CIMObjectPath jobPath = jobInstance.getObjectPath();
        boolean fromJob = op.equalsModelPath(jobPath);
        if ((null != assocClass && !assocClass.equalsIgnoreCase(name)) || !(fromJob || op.equalsModelPath(element))) {
            return;
        }
        if (references) {
            all.add(new CIMInstance(new CIMObjectPath(null, null, null, op.getNamespace(), name, null), new CIMProperty<?>[] {
                new CIMProperty<CIMObjectPath>(elementRole, new CIMDataType(element.getObjectName()), element, true),
                new CIMProperty<CIMObjectPath>(jobRole, new CIMDataType(JOB_CLASS), jobPath, true) }));
            return;
        }
        CIMObjectPath other = fromJob ? element : jobPath;
        if (null != resultClass && !resultClass.equalsIgnoreCase(other.getObjectName())) {
            return;
        }
        try {
            all.add(fromJob ? getInstance(other, null) : jobInstance);
        } catch (WBEMException e) {
            if (WBEMException.CIM_ERR_NOT_FOUND != e.getID()) {
                throw e;
            }
        }
    }

    public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
        provider(ci.getObjectPath().getObjectName(), PullInstanceProvider.class).modifyInstance(ci, propertyList);
    }

    public void deleteInstance(CIMObjectPath op) throws WBEMException {
        provider(op.getObjectName(), PullInstanceProvider.class).deleteInstance(op);
    }

    /**
     * Subscribes to a filter query: asks the provider of the class the query names (ISA class,
     * else FROM class) to authorize and activate the filter.
     */
    private void subscribe(String query, StringBuilder out) throws WBEMException {
        Matcher m = ISA.matcher(query);
        if (!m.find()) {
            m = FROM.matcher(query);
            m.find();
        }
        // a CIM_ class is served by the provider of its HITACHI_ subclass
        IndicationProvider provider = provider(m.group(1).replaceFirst("(?i)^CIM_", "HITACHI_"), IndicationProvider.class);
        String name = "hostexample-" + (++mSubscriptions);
        CIMObjectPath filterPath = path(mInteropNs + ":CIM_IndicationFilter.Name=\"" + name + "\"");
        CIMInstance filter = new CIMInstance(filterPath, new CIMProperty<?>[] {
            new CIMProperty<String>("Name", CIMDataType.STRING_T, name, true),
            new CIMProperty<String>("Query", CIMDataType.STRING_T, query, false),
            new CIMProperty<String>("QueryLanguage", CIMDataType.STRING_T, "WQL", false),
            new CIMProperty<String>("SourceNamespace", CIMDataType.STRING_T, mImplNs, false) });
        CIMObjectPath handlerPath = path(mInteropNs + ":CIM_ListenerDestinationCIMXML.Name=\"" + name + "\"");
        CIMInstance handler = new CIMInstance(handlerPath, new CIMProperty<?>[] {
            new CIMProperty<String>("Name", CIMDataType.STRING_T, name, true),
            new CIMProperty<String>("Destination", CIMDataType.STRING_T, "stdout", false) });
        CIMInstance subscription = new CIMInstance(path(mInteropNs + ":CIM_IndicationSubscription"), new CIMProperty<?>[] {
            new CIMProperty<CIMObjectPath>("Filter", new CIMDataType("CIM_IndicationFilter"), filterPath, true),
            new CIMProperty<CIMObjectPath>("Handler", new CIMDataType("CIM_ListenerDestination"), handlerPath, true) });
        // The filter, handler and subscription exist only for these two provider calls and are not
        // added to mInterop. Enumerating those interop classes afterwards therefore shows no
        // subscription, unlike a WBEM server, which keeps each subscription it accepts as an
        // instance in the interop namespace.
        provider.authorizeFilter(filter, handler, subscription);
        provider.activateFilter(filter, handler, subscription);
        out.append("Subscribed ").append(name).append(": ").append(query).append('\n');
    }

    // ------------------------------------------------------------------ providers and own instances

    /**
     * The provider of CIM class HITACHI_&lt;X&gt;, created and initialized on first use.
     */
    private <T> T provider(String cimClass, Class<T> kind) throws WBEMException {
        synchronized (mProviders) {
            Object provider = mProviders.get(cimClass.toLowerCase());
            if (null == provider) {
                if (cimClass.startsWith("HITACHI_")) {
                    for (String pkg : PROVIDER_PACKAGES) {
                        try {
                            provider = create(pkg + "." + cimClass.substring("HITACHI_".length()));
                            break;
                        } catch (ClassNotFoundException e) {
                            // try the next package
                        } catch (Exception e) {
                            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Provider of " + cimClass + " failed to load", null, e);
                        }
                    }
                }
                if (null == provider) {
                    throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, "No provider for " + cimClass);
                }
                ((PullInstanceProvider) provider).initialize(this);
                mProviders.put(cimClass.toLowerCase(), provider);
            }
            if (!kind.isInstance(provider)) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, cimClass + " has no " + kind.getSimpleName());
            }
            return kind.cast(provider);
        }
    }

    /**
     * The host's own instances of op's class (interop classes, jobs), or null when a provider
     * serves the class.
     */
    private List<CIMInstance> ownInstances(CIMObjectPath op) {
        if (JOB_CLASS.equalsIgnoreCase(op.getObjectName())) {
            return mJobs.enumerateJobs();
        }
        return mInterop.get(op.getObjectName().toLowerCase());
    }

    private void addInterop(String className, Object... nameValues) {
        List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
        List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        for (int i = 0; i < nameValues.length; i += 2) {
            Object v = nameValues[i + 1];
            CIMDataType type = v instanceof String ? CIMDataType.STRING_T : CIMDataType.UINT16_T;
            CIMProperty<Object> p = new CIMProperty<Object>((String) nameValues[i], type, v, 0 == i);
            (0 == i ? keys : props).add(p);
        }
        props.addAll(0, keys);
        CIMObjectPath path = new CIMObjectPath(null, JServerProperties.getServerHost(), null, mInteropNs, className,
                keys.toArray(new CIMProperty<?>[keys.size()]));
        List<CIMInstance> list = mInterop.get(className.toLowerCase());
        if (null == list) {
            list = new ArrayList<CIMInstance>();
            mInterop.put(className.toLowerCase(), list);
        }
        list.add(new CIMInstance(path, props.toArray(new CIMProperty<?>[props.size()])));
    }

    /**
     * The CIM class names of every association provider on the class path.
     */
    private synchronized List<String> associationClasses() throws WBEMException {
        if (null == mAssociations) {
            mAssociations = new ArrayList<String>();
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                for (String pkg : PROVIDER_PACKAGES) {
                    String dir = pkg.replace('.', '/');
                    List<String> names = new ArrayList<String>();
                    for (URL url : Collections.list(loader.getResources(dir))) {
                        if ("jar".equals(url.getProtocol())) {
                            for (JarEntry e : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                                names.add(e.getName());
                            }
                        } else {
                            for (String f : new File(url.toURI()).list()) {
                                names.add(dir + "/" + f);
                            }
                        }
                    }
                    for (String n : names) {
                        if (n.startsWith(dir + "/") && n.endsWith(".class") && n.indexOf('/', dir.length() + 1) < 0 && !n.contains("$")) {
                            Class<?> c = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, loader);
                            if (PullAssociatorProvider.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
                                mAssociations.add("HITACHI_" + c.getSimpleName());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Cannot list the association providers", null, e);
            }
        }
        return mAssociations;
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    // ------------------------------------------------------------------ text in and out

    /**
     * A path from its text; a path without namespace gets the namespace of its class.
     */
    private CIMObjectPath path(String text) {
        CIMObjectPath p = new CIMObjectPath(text);
        if (null != p.getNamespace() && 0 < p.getNamespace().length()) {
            return p;
        }
        String ns = mImplNs;
        String name = p.getObjectName();
        if (mInterop.containsKey(name.toLowerCase())) {
            ns = mInteropNs;
        } else if (null != mMaintNs && name.startsWith("HITACHI_")) {
            try {
                Class.forName(PROVIDER_PACKAGES[1] + "." + name.substring("HITACHI_".length()), false, getClass().getClassLoader());
                ns = mMaintNs;
            } catch (ClassNotFoundException e) {
                // not a maintenance class
            }
        }
        return new CIMObjectPath(p.getScheme(), p.getHost(), p.getPort(), ns, name, p.getKeys());
    }

    /**
     * Properties from words name[:type]=value; type is string (default), boolean, uint8, uint16,
     * uint32, uint64, datetime or ref, with [] for an array whose elements are given one per word.
     */
    private List<CIMProperty<?>> properties(List<String> words) {
        Map<String, List<Object>> arrays = new HashMap<String, List<Object>>();
        List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        for (String w : words) {
            int eq = w.indexOf('=');
            String name = w.substring(0, eq);
            String type = "string";
            if (name.contains(":")) {
                type = name.substring(name.indexOf(':') + 1).toLowerCase();
                name = name.substring(0, name.indexOf(':'));
            }
            String text = w.substring(eq + 1);
            if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
                text = text.substring(1, text.length() - 1).replace("\\\"", "\"");
            }
            boolean array = type.endsWith("[]");
            Object value = value(array ? type.substring(0, type.length() - 2) : type, text);
            if (!array) {
                props.add(new CIMProperty<Object>(name, type(type, value), value, false));
            } else if (arrays.containsKey(name)) {
                arrays.get(name).add(value);
            } else {
                List<Object> values = new ArrayList<Object>(Arrays.asList(value));
                arrays.put(name, values);
                props.add(new CIMProperty<Object>(name, type(type, value), values, false));
            }
        }
        for (int i = 0; i < props.size(); i++) {
            CIMProperty<?> p = props.get(i);
            if (p.getValue() instanceof List) {
                List<?> values = (List<?>) p.getValue();
                Object a = Array.newInstance(values.get(0).getClass(), values.size());
                for (int j = 0; j < values.size(); j++) {
                    Array.set(a, j, values.get(j));
                }
                props.set(i, new CIMProperty<Object>(p.getName(), p.getDataType(), a, false));
            }
        }
        return props;
    }

    private static Object value(String type, String text) {
        switch (type) {
            case "boolean":  return Boolean.valueOf(text);
            case "uint8":    return new UnsignedInteger8(Short.parseShort(text));
            case "uint16":   return new UnsignedInteger16(Integer.parseInt(text));
            case "uint32":   return new UnsignedInteger32(Long.parseLong(text));
            case "uint64":   return new UnsignedInteger64(text);
            case "datetime": return text.endsWith(":000") ? new CIMDateTimeInterval(text) : new CIMDateTimeAbsolute(text);
            case "ref":      return new CIMObjectPath(text);
            default:         return text;
        }
    }

    private static CIMDataType type(String type, Object value) {
        if (type.startsWith("ref")) {
            return new CIMDataType(((CIMObjectPath) value).getObjectName());
        }
        CIMDataType[] types = { CIMDataType.BOOLEAN_T, CIMDataType.UINT8_T, CIMDataType.UINT16_T, CIMDataType.UINT32_T,
            CIMDataType.UINT64_T, CIMDataType.DATETIME_T, CIMDataType.STRING_T, CIMDataType.BOOLEAN_ARRAY_T,
            CIMDataType.UINT8_ARRAY_T, CIMDataType.UINT16_ARRAY_T, CIMDataType.UINT32_ARRAY_T, CIMDataType.UINT64_ARRAY_T,
            CIMDataType.DATETIME_ARRAY_T, CIMDataType.STRING_ARRAY_T };
        int i = Arrays.asList("boolean", "uint8", "uint16", "uint32", "uint64", "datetime", "string").indexOf(type.replace("[]", ""));
        return types[(i < 0 ? 6 : i) + (type.endsWith("[]") ? 7 : 0)];
    }

    /**
     * Words separated by blanks; blanks inside double quotes do not separate.
     */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder w = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && quoted && i + 1 < line.length()) {
                w.append(c).append(line.charAt(++i));
                continue;
            }
            if (c == '"') {
                quoted = !quoted;
            }
            if (Character.isWhitespace(c) && !quoted) {
                if (w.length() > 0) {
                    words.add(w.toString());
                    w.setLength(0);
                }
            } else {
                w.append(c);
            }
        }
        if (w.length() > 0) {
            words.add(w.toString());
        }
        return words;
    }

    private static List<CIMInstance> filter(List<CIMInstance> list, String[] propertyList) {
        List<CIMInstance> ret = new ArrayList<CIMInstance>();
        for (CIMInstance ci : list) {
            ret.add(ci.filterProperties(propertyList));
        }
        return ret;
    }

    private static void print(Iterator<CIMInstance> i, StringBuilder out) {
        int n = 0;
        while (i.hasNext()) {
            print(i.next(), out);
            n++;
        }
        out.append(n).append(" instance(s)\n");
    }

    /**
     * An instance as its path, then one line per property.
     */
    private static void print(CIMInstance ci, StringBuilder out) {
        out.append(ci.getObjectPath()).append('\n');
        for (CIMProperty<?> p : ci.getProperties()) {
            out.append("    ").append(p.getName()).append(" = ").append(text(p.getValue())).append('\n');
        }
    }

    private static String text(Object value) {
        if (null == value) {
            return "NULL";
        }
        if (value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < Array.getLength(value); i++) {
                sb.append(i > 0 ? ", " : "").append(text(Array.get(value, i)));
            }
            return sb.append('}').toString();
        }
        return value.toString();
    }

    /**
     * A CloseableIterator over a list.
     */
    private static class ListResult implements CloseableIterator<CIMInstance> {
        private final Iterator<CIMInstance> mIter;

        ListResult(List<CIMInstance> list) {
            mIter = list.iterator();
        }

        public boolean hasNext() {
            return mIter.hasNext();
        }

        public CIMInstance next() {
            return mIter.next();
        }

        /**
         * The body is empty: closing releases nothing and does not stop further calls to next.
         */
        public void close() {
        }

        /**
         * Always null, because errors are thrown before a ListResult is built, so none is held
         * here for the caller to read after iterating.
         */
        public WBEMException getWBEMException() {
            return null;
        }
    }
}
