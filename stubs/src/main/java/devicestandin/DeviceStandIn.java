// Plain stand-in of the storage array for this project: the RMI server the providers log on to.
package devicestandin;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.RCobj_interface_CheckRet;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.RmiControlObj_07_00_00;
import lanvivan.serverux.data.RmiObj_07_00_00;
import lanvivan.serverux.data.SANRmiException;

/**
 * Starts the stand-in: an RMI registry on 127.0.0.1 with "RMIControl" (the logon) and the device
 * object, whose state comes from a plain data file. The data file is read again when it changes,
 * which stands for a change made on the array directly; the changed records bump the versions.
 * <p>
 * {@code java -cp <stubs classes> devicestandin.DeviceStandIn [port (1099)] [data file (stubs/data/array.properties)]}
 */
public final class DeviceStandIn
{
    private static final Logger LOG = Logger.getLogger("devicestandin");

    private final ArrayState state = new ArrayState();
    private final File file;
    private final int port;
    private Registry registry;
    private Object control;
    private Object device;

    public DeviceStandIn(int port, File dataFile)
    {
        this.port = port;
        this.file = dataFile;
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
        File data = new File(args.length > 1 ? args[1] : "stubs/data/array.properties");
        new DeviceStandIn(port, data).start();
        System.out.println("device stand-in ready on rmi://127.0.0.1:" + port + "/RMIControl, data " + data.getAbsolutePath());
    }

    /** Reads the data file, binds the control and device objects and watches the file. */
    public synchronized void start() throws Exception
    {
        if (null == System.getProperty("java.rmi.server.hostname"))
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        state.load(file);
        final Map<String, Object> array = state.one("array");
        final String bindName = ArrayState.str(array, "BindName");
        registry = LocateRegistry.createRegistry(port);

        final Device impl = new Device(state);
        device = Proxy.newProxyInstance(RmiObj_07_00_00.class.getClassLoader(), new Class<?>[] { RmiObj_07_00_00.class },
                new InvocationHandler()
                {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
                    {
                        Method own;
                        try
                        {
                            own = Device.class.getMethod(m.getName(), m.getParameterTypes());
                        }
                        catch (NoSuchMethodException e)
                        {
                            if (m.getDeclaringClass() == Object.class)
                                return m.invoke(impl, args);
                            // not reached by the project: an empty answer
                            return Bean.convert(null, m.getReturnType());
                        }
                        try
                        {
                            return own.invoke(impl, args);
                        }
                        catch (InvocationTargetException e)
                        {
                            LOG.log(Level.FINE, m.getName(), e.getCause());
                            throw e.getCause();
                        }
                    }
                });
        control = new RmiControlObj_07_00_00()
        {
            @Override
            public RCobj_interface_CheckRet checkLicenseSx(String user, String password, int installCode, String deviceName,
                    String option) throws SANRmiException
            {
                // the logon: user and password as the array holds them
                if (!ArrayState.str(array, "UserID").equals(user) || !ArrayState.str(array, "Password").equals(password))
                {
                    LOG.warning("logon refused for user " + user);
                    throw new SANRmiException(2, 0, "The user ID or password is not correct.");
                }
                return (RCobj_interface_CheckRet) Bean.make(Device.m("StrRegBindName", "rmi://127.0.0.1:" + port + "/" + bindName,
                        "HitachiVender", array.get("HitachiVender"), "HPVender", array.get("HPVender"), "External", array.get("External"),
                        "supportsVOS3", false), lanvivan.common.RCobj_interface_CheckRetEx.class);
            }

            @Override
            public String getStorageType() throws GetRmiException
            {
                return ArrayState.str(array, "StorageType");
            }
        };
        registry.rebind("RMIControl", UnicastRemoteObject.exportObject((RmiControlObj_07_00_00) control, 0));
        registry.rebind(bindName, UnicastRemoteObject.exportObject((RmiObj_07_00_00) device, 0));

        Thread watcher = new Thread("device stand-in data file watcher")
        {
            @Override
            public void run()
            {
                long seen = file.lastModified();
                while (true)
                {
                    try
                    {
                        Thread.sleep(2000);
                        if (file.lastModified() != seen)
                        {
                            seen = file.lastModified();
                            reload();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    catch (Exception e)
                    {
                        LOG.log(Level.WARNING, "cannot read " + file, e);
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Reads the data file again: a change made on the array directly. */
    public void reload() throws Exception
    {
        synchronized (state)
        {
            Map<String, java.util.List<Map<String, Object>>> before = state.snapshot();
            state.merge(file);
            LOG.info("data file read again, " + state.bumpChanges(before) + " version paths changed");
        }
    }

    /** Unbinds and unexports everything (for runs in one JVM). */
    public synchronized void stop() throws RemoteException
    {
        if (null == registry)
            return;
        try
        {
            registry.unbind("RMIControl");
        }
        catch (Exception ignore)
        {
        }
        UnicastRemoteObject.unexportObject((java.rmi.Remote) control, true);
        UnicastRemoteObject.unexportObject((java.rmi.Remote) device, true);
        UnicastRemoteObject.unexportObject(registry, true);
        registry = null;
    }
}
