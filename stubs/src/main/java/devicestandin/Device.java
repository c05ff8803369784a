// Plain stand-in of the storage array for this project: the device object's calls, answered from ArrayState.
package devicestandin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.*;
import lanvivan.serverux.data.SetRmiException;

/**
 * The methods of the device object (RmiObj_07_00_00) that the project reaches, by the same names
 * and parameter types; {@link DeviceStandIn} dispatches to them and gives every other method an
 * empty answer. Writes are queued by setMethods and applied by setCommit.
 */
public final class Device
{
    private static final Logger LOG = Logger.getLogger("devicestandin");

    /** The configuration version keys and their names. */
    static final Map<Integer, String> KEYS = new LinkedHashMap<Integer, String>();
    static
    {
        String[] names = { "BASIC", "THIN_PROVISION", "POOL", "RETENTION", "LOCAL_COPY", "MIGRATION",
                "REMOTE_COPY", "REMOTE_COPY_J", "PAV", "CACHE", "NICKNAME" };
        for (int i = 0; i < names.length; i++)
            KEYS.put(100728833 + i, names[i]);
        KEYS.put(100794369, "RESOURCEGRP");
        KEYS.put(117440513, "FCSP");
    }

    /** createObj ids and the interface (simple name in lanvivan.common) of the object they make. */
    private static final Map<Integer, String> CREATE = new LinkedHashMap<Integer, String>();
    static
    {
        Object[] t = { 83951625, "EXDPGOperation", 83951626, "EXDsetAOUReleaseVvol_IN", 100728833, "AuditUserInfo",
                100728848, "RJiCUIndex", 100728849, "RJiLDEVIndex", 100728850, "RJiLDKCIndex", 100728852, "RJiPGIndex",
                100728854, "RJiPortIndex", 100728855, "RJiVDEVIndex", 100728856, "RJiWWN", 100728857, "RJSetGettingParamDevice",
                100728859, "RJSetGettingParamLDEV", 100728880, "AddLUPath", 100728881, "DelLUPath", 100728889, "SetHostMode",
                100728892, "AddHostgroup", 100728893, "AddWWN", 100728896, "DelHostgroup", 100728897, "DelWWN",
                100728899, "SetSecuritySwitchInfo", 100728912, "AddCV", 100728913, "CVSAddCV", 100728914, "DelCV",
                100728918, "SetQuickFormat", 100728919, "SetSSID", 100728944, "POOLIndex", 100728963, "PoolData",
                100728967, "POOLsetDeletePool_IN", 100728994, "AOUsetAddVvol_IN", 100728995, "AOUAddVvol",
                100729008, "ODGDsetGuardRetention", 100729009, "ODGDsetGuardRetention_IN", 100729030, "RJiSIPairParm",
                100729031, "RJiSigetPairFilter", 100729040, "RJiResourceName", 100729041, "RJiSetResourceName_IN",
                100794368, "RSGgetRsgs_IN", 100794631, "DKCgetLDEVInfoDetail_IN", 117440512, "EXDgetStatus_IN",
                117440513, "DKCgetDatabaseValidator_IN", 117440514, "LUNMgetAuthUserInfoFCSP_IN", 117571584, "RJiPGInfoDetail_IN",
                117572864, "MRCFgetQSPairInfo_IN", 117572866, "MRCFgetQSPairParam", 117572872, "MRCFsetQSPairDetail",
                117768194, "MRCFsetQSPairInfo_IN", 117768195, "MRCFsetQSPairDetail2", 117768196, "MRCFsetQSPairMain",
                134217729, "POOLgetAllPoolInfoSx_IN", 134217734, "POOLsetAddPoolSx_IN", 134217735, "AddPoolDataSx",
                134217736, "PoolVolDataSx", 134217749, "POOLgetPoolVolInfoSx_IN", 134217767, "EXDgetMappedExternalVolume_Fb4Pg_IN",
                100728882, "MakeLUSE", 100728883, "ReleaseLUSE" };
        for (int i = 0; i < t.length; i += 2)
            CREATE.put((Integer) t[i], (String) t[i + 1]);
    }

    /** A pool record read as pool details and passed back as a pool index (ThinPool casts the array). */
    public interface PoolInfo extends Robj_interface_POOLInfoDetailSx, Robj_interface_POOLIndex
    {
    }

    private final ArrayState state;
    private boolean locked;
    private final List<Object> pending = new ArrayList<Object>();
    private Object result;

    Device(ArrayState state)
    {
        this.state = state;
    }

    // ---- helpers

    /** The interface lanvivan.common.Robj_interface_&lt;name&gt;, or Serializable when there is none. */
    static Class<?> iface(String name)
    {
        try
        {
            return Class.forName("lanvivan.common.Robj_interface_" + name);
        }
        catch (ClassNotFoundException e)
        {
            return java.io.Serializable.class;
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T bean(Class<T> c, Map<String, ?> rec)
    {
        return (T) Bean.make(rec, c);
    }

    static Map<String, Object> m(Object... kv)
    {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    @SuppressWarnings("unchecked")
    static <T> T[] arr(Class<T> c, Collection<?> items)
    {
        T[] a = (T[]) java.lang.reflect.Array.newInstance(c, items.size());
        int i = 0;
        for (Object o : items)
            a[i++] = (o instanceof Map) ? bean(c, (Map<String, ?>) o) : (T) o;
        return a;
    }

    static long n(Object bean, String prop)
    {
        return ArrayState.num(Bean.props(bean), prop);
    }

    private Map<String, Object> ldev(long cu, long ldev)
    {
        List<Map<String, Object>> l = state.find("ldev", "SCU", cu, "SLDEV", ldev);
        return l.isEmpty() ? null : l.get(0);
    }

    private List<Map<String, Object>> ldevs(Object[] indexes)
    {
        List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
        for (Object i : indexes)
        {
            Map<String, Object> r = ldev(n(i, "SCU"), n(i, "SLDEV"));
            if (null != r)
                ret.add(r);
        }
        return ret;
    }

    /** An LDEV as its detail record, with its LU path count. */
    private Map<String, Object> detail(Map<String, Object> r)
    {
        Map<String, Object> d = new LinkedHashMap<String, Object>(r);
        d.put("SLDKC", 0);
        d.put("ILUPathNumber", state.find("lupath", "SCU", ArrayState.num(r, "SCU"), "SLDEV", ArrayState.num(r, "SLDEV")).size());
        return d;
    }

    private static Map<String, Object> index(Map<String, Object> r)
    {
        return m("SLDKC", 0, "SCU", r.get("SCU"), "SLDEV", r.get("SLDEV"));
    }

    private static Robj_interface_RJiPGIndex pgIndex(Map<String, Object> pg)
    {
        return bean(Robj_interface_RJiPGIndex.class, m("IFB4", pg.get("IFB4"), "IPG", pg.get("IPG"), "ExternalVolume", pg.get("ExternalVolume")));
    }

    // ---- connection, lock, transaction

    public Robj_interface_BASEgetSetStatusSx getSetStatusSx()
    {
        return bean(Robj_interface_BASEgetSetStatusSx.class, null);
    }

    public int refreshUx(int ldkc)
    {
        return 0;
    }

    public synchronized int lock()
    {
        if (locked)
            return 2;
        locked = true;
        return 0;
    }

    public synchronized int unlock()
    {
        locked = false;
        return 0;
    }

    public synchronized void logOff()
    {
        locked = false;
    }

    public void updateAuditInfo(Robj_interface_AuditUserInfo info)
    {
        LOG.info("audit info: " + info);
    }

    public void clearAuditInfo()
    {
    }

    public synchronized void setTransactionStart()
    {
        pending.clear();
        result = null;
    }

    public synchronized int setMethods(List<?> items)
    {
        pending.addAll(items);
        return 0;
    }

    public synchronized void setCommit() throws SetRmiException
    {
        Object last = Boolean.TRUE;
        try
        {
            synchronized (state)
            {
                Map<String, List<Map<String, Object>>> before = state.snapshot();
                for (Object item : pending)
                    last = apply(item);
                state.bumpChanges(before);
            }
        }
        catch (RuntimeException e)
        {
            LOG.log(Level.WARNING, "write refused", e);
            throw new SetRmiException(3005, 0, "the array refused the request: " + e.getMessage());
        }
        finally
        {
            pending.clear();
        }
        result = last;
    }

    public synchronized Object getStatusInfoEx()
    {
        return result;
    }

    public Object createObj(int id)
    {
        String name = CREATE.get(id);
        if (null == name)
            LOG.warning("createObj: unknown id " + id);
        return Bean.make(null, iface(null == name ? "?" : name));
    }

    public Robj_interface_CloneMaker getCloneMaker()
    {
        return new Bean.CloneMaker();
    }

    // ---- applying the writes

    private static String type(Object item)
    {
        Class<?>[] ifs = item.getClass().getInterfaces();
        return (ifs.length == 0) ? "" : ifs[0].getSimpleName().replace("Robj_interface_", "");
    }

    /** Applies one queued write to the state and returns the job's result. */
    private Object apply(Object item)
    {
        String request = type(item);
        Map<String, Object> props = Bean.props(item);
        LOG.info("apply " + request + " " + props);
        if (request.equals("AddCV"))
        {
            for (Object cv : (Object[]) Bean.convert(props.get("ObjLDEVIndex"), Object[].class))
            {
                Map<String, Object> c = Bean.props(cv);
                newLdev(c.get("SCU"), c.get("SLDEV"));
                long kb = ArrayState.num(c, "LUserSize");
                Map<String, Object> r = state.withDefaults("ldev", m("SLDKC", 0, "SCU", c.get("SCU"), "SLDEV", c.get("SLDEV"),
                        "IFB4", props.get("IFB4"), "IPG", props.get("IPG"), "IVDEV", props.get("IVDEV"), "IEmulationType", c.get("IEmulationType"),
                        "LLDEVSize", kb, "LLDEVLBASize", kb * 2));
                for (Map<String, Object> pg : state.find("pg", "IFB4", ArrayState.num(props, "IFB4"), "IPG", ArrayState.num(props, "IPG")))
                    for (String k : new String[] { "IRaidLevel", "ByDriveType", "ByProtectionLevel", "SCLPR", "SSLPR" })
                        if (pg.containsKey(k))
                            r.put(k, pg.get(k));
                state.list("ldev").add(r);
            }
        }
        else if (request.equals("DelCV"))
        {
            for (Object i : (Object[]) Bean.convert(props.get("ObjLDEVIndex"), Object[].class))
                removeLdev(n(i, "SCU"), n(i, "SLDEV"));
        }
        else if (request.equals("AOUsetAddVvol_IN"))
        {
            List<Object> done = new ArrayList<Object>();
            for (Object v : (Object[]) Bean.convert(props.get("AddVvol"), Object[].class))
            {
                Map<String, Object> a = Bean.props(v);
                newLdev(a.get("SCU"), a.get("SLDEV"));
                long sectors = ArrayState.num(a, "LLDEVLBASize");
                Map<String, Object> r = state.withDefaults("ldev", m("SLDKC", 0, "SCU", a.get("SCU"), "SLDEV", a.get("SLDEV"),
                        "IFB4", state.one("array").getOrDefault("ThinVolumeFB4", "0x10"), "IPG", nextThinPG(), "IVDEV", 0,
                        "IEmulationType", a.get("EmulationType"), "LLDEVSize", sectors / 2, "LLDEVLBASize", sectors,
                        "SPoolID", a.get("PoolID"), "SCLPR", a.get("SCLPR"), "ByVolumeType", 3, "AOUVvol", true, "Vvol", true,
                        "InternalVolume", false, "BCvsVolume", true, "LAouVolUsed", 0));
                state.list("ldev").add(r);
                a.put("Result", 0L);
                done.add(v);
            }
            return Bean.make(m("AllAddVvol", done), iface("AOUsetAddVvol_OUT"));
        }
        else if (request.equals("EXDsetAOUReleaseVvol_IN"))
        {
            List<Object> done = new ArrayList<Object>();
            for (Object pg : (Object[]) Bean.convert(props.get("RobjPG"), Object[].class))
            {
                List<Map<String, Object>> l = state.find("ldev", "IFB4", n(pg, "IFB4"), "IPG", n(pg, "IPG"), "ByVolumeType", 3);
                if (l.isEmpty())
                    throw new IllegalArgumentException("no thin volume in " + Bean.props(pg));
                for (Map<String, Object> r : l)
                    removeLdev(ArrayState.num(r, "SCU"), ArrayState.num(r, "SLDEV"));
                Bean.props(pg).put("Result", 0L);
                done.add(pg);
            }
            return Bean.make(m("AllRobjPGOperation", done), iface("EXDsetAOUReleaseVvol_OUT"));
        }
        else if (request.equals("POOLsetAddPoolSx_IN"))
        {
            for (Object d : (Object[]) Bean.convert(props.get("ObjPoolData"), Object[].class))
            {
                Map<String, Object> a = Bean.props(d);
                long id = ArrayState.num(a, "SPoolId");
                List<Map<String, Object>> l = state.find("pool", "SPoolId", id);
                Map<String, Object> pool = l.isEmpty() ? state.withDefaults("pool", new LinkedHashMap<String, Object>()) : l.get(0);
                for (Map.Entry<String, Object> e : a.entrySet())
                    if (!e.getKey().equals("ObjPoolVolData"))
                        pool.put(e.getKey(), e.getValue());
                if (l.isEmpty())
                    state.list("pool").add(pool);
                for (Object v : (Object[]) Bean.convert(a.get("ObjPoolVolData"), Object[].class))
                {
                    Map<String, Object> r = ldev(n(v, "SCU"), n(v, "SLDEV"));
                    if (null == r || ArrayState.flag(r, "BPoolVol"))
                        throw new IllegalArgumentException("not a free LDEV: " + Bean.props(v));
                    r.put("BPoolVol", true);
                    r.put("SPoolID", id);
                }
                poolTotals(pool);
                a.put("LErrorCode", 0L);
            }
            return Bean.make(m("ObjPoolData", props.get("ObjPoolData")), iface("POOLsetAddPoolSx_OUT"));
        }
        else if (request.equals("POOLsetDeletePool_IN"))
        {
            for (Object d : (Object[]) Bean.convert(props.get("ObjPoolData"), Object[].class))
            {
                long id = n(d, "SPoolId");
                if (!state.find("ldev", "SPoolID", id, "ByVolumeType", 3).isEmpty())
                    throw new IllegalArgumentException("pool " + id + " still has thin volumes");
                state.list("pool").removeAll(state.find("pool", "SPoolId", id));
                for (Map<String, Object> r : state.find("ldev", "SPoolID", id))
                    if (ArrayState.flag(r, "BPoolVol"))
                    {
                        r.put("BPoolVol", false);
                        r.put("SPoolID", -1);
                    }
                state.list("name").removeAll(state.find("name", "Type", 2, "Number", id));
                Bean.props(d).put("LErrorCode", 0L);
            }
            return Bean.make(m("ObjPoolData", props.get("ObjPoolData")), iface("POOLsetDeletePool_OUT"));
        }
        else if (request.equals("AddHostgroup"))
        {
            if (!state.find("hostgroup", "SPort", ArrayState.num(props, "SPort"), "SHostgroupID", ArrayState.num(props, "SHostgroupID")).isEmpty())
                throw new IllegalArgumentException("host group exists: " + props);
            state.list("hostgroup").add(state.withDefaults("hostgroup", m("SPort", props.get("SPort"), "SHostgroupID", props.get("SHostgroupID"),
                    "StrHostgroupNickName", props.get("StrHostgroupNickName"))));
        }
        else if (request.equals("SetHostMode"))
        {
            for (Map<String, Object> hg : hostGroup(props, "SHostgroupID"))
            {
                hg.put("ByHostMode", props.get("ByHostMode"));
                hg.put("BtOption", Bean.bits((java.util.BitSet) Bean.convert(props.get("BtOption"), java.util.BitSet.class)));
            }
        }
        else if (request.equals("DelHostgroup"))
        {
            long port = ArrayState.num(props, "SPort"), id = ArrayState.num(props, "SHostgroupID");
            state.list("hostgroup").removeAll(hostGroup(props, "SHostgroupID"));
            state.list("wwn").removeAll(state.find("wwn", "SPort", port, "SHostgroupID", id));
            state.list("lupath").removeAll(state.find("lupath", "SPort", port, "SHostGroup", id));
        }
        else if (request.equals("AddWWN") || request.equals("DelWWN"))
        {
            hostGroup(props, "SHostgroupID");
            for (Object w : (Object[]) Bean.convert(props.get("ObjWWN"), Object[].class))
            {
                String wwn = Bean.hex((byte[]) Bean.convert(Bean.props(w).get("ByWWN"), byte[].class));
                List<Map<String, Object>> same = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> r : state.find("wwn", "SPort", ArrayState.num(props, "SPort"), "SHostgroupID", ArrayState.num(props, "SHostgroupID")))
                    if (Bean.hex((byte[]) Bean.convert(r.get("ByWWN"), byte[].class)).equals(wwn))
                        same.add(r);
                state.list("wwn").removeAll(same);
                if (request.equals("AddWWN"))
                    state.list("wwn").add(m("SPort", props.get("SPort"), "SHostgroupID", props.get("SHostgroupID"), "ByWWN", wwn,
                            "StrWWNNickName", Bean.props(w).get("StrWWNNickName")));
            }
        }
        else if (request.equals("AddLUPath"))
        {
            hostGroup(props, "SHostGroup");
            if (null == ldev(ArrayState.num(props, "SCU"), ArrayState.num(props, "SLDEV")))
                throw new IllegalArgumentException("no such LDEV: " + props);
            state.list("lupath").removeAll(state.find("lupath", "SPort", ArrayState.num(props, "SPort"), "SHostGroup", ArrayState.num(props, "SHostGroup"),
                    "SLUN", ArrayState.num(props, "SLUN")));
            state.list("lupath").add(m("SPort", props.get("SPort"), "SHostGroup", props.get("SHostGroup"), "SLUN", props.get("SLUN"),
                    "SLDKC", 0, "SCU", props.get("SCU"), "SLDEV", props.get("SLDEV")));
        }
        else if (request.equals("DelLUPath"))
        {
            state.list("lupath").removeAll(state.find("lupath", "SPort", ArrayState.num(props, "SPort"), "SHostGroup", ArrayState.num(props, "SHostGroup"),
                    "SLUN", ArrayState.num(props, "SLUN")));
        }
        else if (request.equals("SetSecuritySwitchInfo"))
        {
            for (Map<String, Object> port : state.find("port", "SPort", ArrayState.num(props, "SPort")))
                port.put("BPortSecuritySwitch", ArrayState.num(props, "BySwitchOnOff") != 0);
        }
        else if (request.equals("RJiSetResourceName_IN"))
        {
            for (Object o : (Object[]) Bean.convert(props.get("ResourceName"), Object[].class))
            {
                Map<String, Object> r = Bean.props(o);
                state.list("name").removeAll(state.find("name", "Type", ArrayState.num(r, "Type"), "Number", ArrayState.num(r, "Number")));
                if (!ArrayState.str(r, "Name").isEmpty())
                    state.list("name").add(m("Type", r.get("Type"), "Number", r.get("Number"), "Name", r.get("Name")));
            }
        }
        else if (request.equals("ODGDsetGuardRetention_IN") || request.equals("ODGDsetGuardRetention"))
        {
            List<Object> results = new ArrayList<Object>();
            for (Object v : props.values())
                if (v instanceof Object[])
                    for (Object o : (Object[]) v)
                        if (o instanceof Robj_interface_ODGDsetGuardRetention)
                            results.add(o);
            if (results.isEmpty())
                results.add(item instanceof Robj_interface_ODGDsetGuardRetention ? item : Bean.make(null, Robj_interface_ODGDsetGuardRetention.class));
            for (Object o : results)
                guard(Bean.props(o));
            return Bean.make(m("resultGuardRetention", results), Robj_interface_ODGDsetGuardRetention_OUT.class);
        }
        else if (request.equals("MRCFsetQSPairInfo_IN"))
        {
            // snapshot pairs: operation 1 creates, 2 deletes the listed pairs (P-vol in RobjLDEVIndex,
            // S-vol in RobjPairLdevIndex); the S-vol's CU version in LOCAL_COPY follows the records
            Map<String, Object> main = Bean.props(props.get("QSPairMain"));
            long op = ArrayState.num(main, "IOperation");
            for (Object d : (Object[]) Bean.convert(main.get("ObjQSPairDetail"), Object[].class))
            {
                Map<String, Object> q = Bean.props(d);
                Object pv = q.get("RobjLDEVIndex"), sv = q.get("RobjPairLdevIndex");
                List<Map<String, Object>> pairs = state.find("snapshot", "SCU", n(sv, "SCU"), "SLDEV", n(sv, "SLDEV"));
                if (op == 1)
                {
                    Map<String, Object> svol = ldev(n(sv, "SCU"), n(sv, "SLDEV"));
                    if (null == ldev(n(pv, "SCU"), n(pv, "SLDEV")) || null == svol || !ArrayState.flag(svol, "QSVvol") || !pairs.isEmpty())
                        throw new IllegalArgumentException("cannot pair " + Bean.props(pv) + " with " + Bean.props(sv));
                    // the P-vol's lowest free MU number
                    int mu = 0;
                    while (!state.find("snapshot", "PairSCU", n(pv, "SCU"), "PairSLDEV", n(pv, "SLDEV"), "SMuNum", mu).isEmpty())
                        mu++;
                    state.list("snapshot").add(state.withDefaults("snapshot", m("SCU", n(sv, "SCU"), "SLDEV", n(sv, "SLDEV"),
                            "PairSCU", n(pv, "SCU"), "PairSLDEV", n(pv, "SLDEV"), "SPoolId", q.get("SPoolId"), "SMuNum", mu,
                            "SnapshotDate", new java.util.Date())));
                }
                else if (op == 2)
                {
                    pairs.retainAll(state.find("snapshot", "PairSCU", n(pv, "SCU"), "PairSLDEV", n(pv, "SLDEV")));
                    if (pairs.isEmpty())
                        throw new IllegalArgumentException("no such snapshot pair " + Bean.props(pv) + " - " + Bean.props(sv));
                    state.list("snapshot").removeAll(pairs);
                }
                else
                    throw new IllegalArgumentException("unknown snapshot pair operation " + op);
            }
            main.put("IResult", 0);
            return Bean.make(m("QSPairMain", props.get("QSPairMain")), iface("MRCFsetQSPairInfo_OUT"));
        }
        else if (!request.equals("SetSSID") && !request.equals("SetQuickFormat"))
            throw new IllegalArgumentException("unknown request " + request);
        return Boolean.TRUE;
    }

    private List<Map<String, Object>> hostGroup(Map<String, Object> p, String idProp)
    {
        List<Map<String, Object>> l = state.find("hostgroup", "SPort", ArrayState.num(p, "SPort"), "SHostgroupID", ArrayState.num(p, idProp));
        if (l.isEmpty())
            throw new IllegalArgumentException("no such host group: " + p);
        return l;
    }

    private void newLdev(Object cu, Object ldev)
    {
        Map<String, Object> key = m("SCU", cu, "SLDEV", ldev);
        if (null != ldev(ArrayState.num(key, "SCU"), ArrayState.num(key, "SLDEV")))
            throw new IllegalArgumentException("LDEV in use: " + key);
    }

    private void removeLdev(long cu, long ldev)
    {
        Map<String, Object> r = ldev(cu, ldev);
        if (null == r)
            throw new IllegalArgumentException("no such LDEV " + cu + ":" + ldev);
        if (!state.find("lupath", "SCU", cu, "SLDEV", ldev).isEmpty() || ArrayState.flag(r, "BPoolVol"))
            throw new IllegalArgumentException("LDEV " + cu + ":" + ldev + " is in use");
        state.list("ldev").remove(r);
        state.list("name").removeAll(state.find("name", "Type", 1, "Number", cu * 256 + ldev));
    }

    private long nextThinPG()
    {
        long max = 0;
        for (Map<String, Object> r : state.find("ldev", "ByVolumeType", 3))
            max = Math.max(max, ArrayState.num(r, "IPG"));
        return max + 1;
    }

    /** Pool capacity (MB, like LPageSize) from its pool volumes (KB), used pages from its thin volumes. */
    private void poolTotals(Map<String, Object> pool)
    {
        long id = ArrayState.num(pool, "SPoolId"), capa = 0, used = 0;
        int vols = 0;
        for (Map<String, Object> r : state.find("ldev", "SPoolID", id))
            if (ArrayState.flag(r, "BPoolVol"))
            {
                capa += ArrayState.num(r, "LLDEVSize") / 1024;
                vols++;
            }
            else
                used += ArrayState.num(r, "LAouVolUsed");
        pool.put("IPoolVolNum", vols);
        pool.put("LPoolCapa", capa);
        long page = Math.max(1, ArrayState.num(pool, "LPageSize"));
        pool.put("LPoolPages", capa / page);
        // the 32-bit pool status shows the thresholds the use (LPoolUsed MB of LPoolCapa MB) has reached:
        // 0x80000000 the pool's threshold, 0x40000000 the fixed one, 0x20000000 the depletion one
        long percent = capa > 0 ? ArrayState.num(pool, "LPoolUsed") * 100 / capa : 0;
        int status = (int) ArrayState.num(pool, "LPoolStatus") & 0x1fffffff;
        if (percent >= ArrayState.num(pool, "SPoolThreshold"))
            status |= 0x80000000;
        if (percent >= ArrayState.num(pool, "SPoolFixThreshold"))
            status |= 0x40000000;
        if (percent >= ArrayState.num(pool, "SPoolDepletionThreshold"))
            status |= 0x20000000;
        pool.put("LPoolStatus", status);
    }

    /**
     * Protect: the retention term and guard status of the LDEVs of one CU, set per LDEV number
     * ("IRetentionTerm.&lt;ldev&gt;", "ByGuardStatus.&lt;ldev&gt;"); the LDEV's CU version in RETENTION
     * follows the record.
     */
    private void guard(Map<String, Object> g)
    {
        for (Map.Entry<String, Object> e : g.entrySet())
        {
            String[] k = e.getKey().split("\\.");
            Map<String, Object> r = (k.length == 2) ? ldev(ArrayState.num(g, "SCU"), Long.parseLong(k[1])) : null;
            if (null == r)
                continue;
            if (k[0].equals("IRetentionTerm"))
                r.put("IRetentionTerm", e.getValue());
            else if (k[0].equals("ByGuardStatus"))
                r.put("ByLDEVGuardStatus", e.getValue());
        }
    }

    // ---- reads: system

    public Robj_interface_DISKgetSubsystemInfoEx getSubsystemInfoEx()
    {
        return bean(Robj_interface_DISKgetSubsystemInfoEx2.class, state.one("system"));
    }

    public Robj_interface_DISKgetSubsystemInfo getSubsystemInfo()
    {
        return getSubsystemInfoEx();
    }

    public Robj_interface_DISKgetDKCStatusInfo getDKCStatusInfo()
    {
        return bean(Robj_interface_DISKgetDKCStatusInfo.class, state.one("dkc"));
    }

    public Robj_interface_DISKgetDKUStatusInfo getDKUStatusInfo()
    {
        return bean(Robj_interface_DISKgetDKUStatusInfo.class, state.one("dku"));
    }

    public int remotePowerSwitchStatus()
    {
        return (int) ArrayState.num(state.one("system"), "RemotePowerSwitchStatus");
    }

    public Robj_interface_DISKgetErrorLogInfo[] getErrorLogInfo()
    {
        return arr(Robj_interface_DISKgetErrorLogInfo.class, state.list("errlog"));
    }

    public Robj_interface_RJiChaInfo[] getCHALocation()
    {
        return arr(Robj_interface_RJiChaInfo.class, state.list("cha"));
    }

    public Robj_interface_RJiDkaInfo[] getDKALocation()
    {
        return arr(Robj_interface_RJiDkaInfo.class, state.list("dka"));
    }

    public Robj_interface_RJiMpbladeInfo[] getMPBladeLocation()
    {
        return arr(Robj_interface_RJiMpbladeInfo.class, state.list("mpblade"));
    }

    public Robj_interface_CVAEInfo[] getCVAEInfo()
    {
        return arr(Robj_interface_CVAEInfo.class, state.list("cvae"));
    }

    public Robj_interface_DCRgetAllDCRInfo[] getAllDCRInfo()
    {
        return arr(Robj_interface_DCRgetAllDCRInfo.class, state.list("dcr"));
    }

    public Robj_interface_DCRgetDCRCacheInfoPartial getDCRCacheInfoPartial()
    {
        return bean(Robj_interface_DCRgetDCRCacheInfoPartial.class,
                m("ObjPartialData", arr(Robj_interface_DCRCacheInfoData.class, state.list("dcrcache"))));
    }

    public Robj_interface_RJiPRMClass getPRMClass()
    {
        Map<String, Object> r = new LinkedHashMap<String, Object>(state.one("prm"));
        r.put("ObjCLPRClass", arr(Robj_interface_RJiCLPRClass.class, state.list("clpr")));
        return bean(Robj_interface_RJiPRMClass.class, r);
    }

    public Robj_interface_DISKgetLDEVCapacity2 getLDEVCapacity2()
    {
        return bean(Robj_interface_DISKgetLDEVCapacity2.class, state.one("capacity"));
    }

    public Robj_interface_DKCgetPDEVInfo2 getPDEVInfo2()
    {
        List<Object> entries = new ArrayList<Object>();
        for (Map<String, Object> d : state.list("pdev"))
        {
            Map<String, Object> e = new LinkedHashMap<String, Object>(d);
            for (Map<String, Object> pg : state.find("pg", "IFB4", ArrayState.num(d, "IFB4"), "IPG", ArrayState.num(d, "IPG")))
                e.put("ObjPGIndex", pgIndex(pg));
            entries.add(e);
        }
        Map<String, Object> r = new LinkedHashMap<String, Object>(state.one("pdevinfo"));
        r.put("ObjEntry", arr(Robj_interface_DKCgetPDEVInfoEntry2.class, entries));
        return bean(Robj_interface_DKCgetPDEVInfo2.class, r);
    }

    /** Program-product licences: every one the array lists is reported as not installed (key kind 99). */
    public Robj_interface_PPKgetKeyLicenseUx getKeyLicenseUx()
    {
        return bean(Robj_interface_PPKgetKeyLicenseUx.class,
                m("Ppinfoclass", arr(Robj_interface_PPKPPInfoDataClassUx.class, unlicensed())));
    }

    public Robj_interface_PPKgetKeyLicenseStatus[] getKeyLicenseStatus()
    {
        return arr(Robj_interface_PPKgetKeyLicenseStatus.class, unlicensed());
    }

    private List<Map<String, Object>> unlicensed()
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : state.list("license"))
        {
            Map<String, Object> x = new LinkedHashMap<String, Object>(r);
            x.put("NKeyKind", 99);
            x.put("NRemainingTerm", 0);
            x.put("NInstallStatus", 0);
            l.add(x);
        }
        return l;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ArrayList<?> getDataChangeTable(ArrayList names)
    {
        ArrayList<Object> ret = new ArrayList<Object>();
        Map<String, Object> t = state.one("table");
        for (Object o : names)
        {
            String name = String.valueOf(o);
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, Object> e : t.entrySet())
                if (e.getKey().startsWith(name + "."))
                {
                    String k = e.getKey().substring(name.length() + 1);
                    rows.add(m("MibData", k, "NMibData", k, "StrMibData", k, "ChangeData1", e.getValue(), "StrChangeData1", e.getValue(),
                            "NChangeData1", e.getValue(), "StrChangeData5", e.getValue(), "StrData", k + "," + e.getValue()));
                }
            if (name.equals("e_typegroup"))
                ret.add(arr(Robj_interface_ChangeDataOneLine.class, rows));
            else if (name.equals("Rsim"))
                ret.add(arr(Robj_interface_ChangeDataAllString.class, rows));
            else if (name.equals("Emulationtype"))
            {
                Robj_interface_ChangeDataObject[] a = new Robj_interface_ChangeDataObject[rows.size()];
                for (int i = 0; i < a.length; i++)
                    a[i] = bean(Robj_interface_ChangeDataInt.class, rows.get(i));
                ret.add(a);
            }
            else
            {
                Robj_interface_ChangeDataObject[] a = new Robj_interface_ChangeDataObject[rows.size()];
                for (int i = 0; i < a.length; i++)
                    a[i] = bean(Robj_interface_ChangeDataString.class, rows.get(i));
                ret.add(a);
            }
        }
        return ret;
    }

    // ---- reads: LDEVs

    public Robj_interface_RJiLDKCIndex[] getLDKCIndex()
    {
        return arr(Robj_interface_RJiLDKCIndex.class, Arrays.asList(m("SLDKC", 0)));
    }

    public Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex[] ldkcs)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (long cu : cus())
            l.add(m("SLDKC", 0, "SCU", cu));
        return arr(Robj_interface_RJiCUIndex.class, l);
    }

    /** The CUs that hold LDEVs, ascending. */
    private TreeSet<Long> cus()
    {
        TreeSet<Long> set = new TreeSet<Long>();
        for (Map<String, Object> r : state.list("ldev"))
            set.add(ArrayState.num(r, "SCU"));
        return set;
    }

    private List<Map<String, Object>> sortedLdevs()
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>(state.list("ldev"));
        l.sort((a, b) -> Long.compare(ArrayState.num(a, "SCU") * 256 + ArrayState.num(a, "SLDEV"),
                ArrayState.num(b, "SCU") * 256 + ArrayState.num(b, "SLDEV")));
        return l;
    }

    public Robj_interface_RJiLDEVIndex[] getLDEVIndex()
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : sortedLdevs())
            l.add(index(r));
        return arr(Robj_interface_RJiLDEVIndex.class, l);
    }

    public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex[] cuIndexes)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : sortedLdevs())
            for (Robj_interface_RJiCUIndex cu : cuIndexes)
                if (n(cu, "SCU") == ArrayState.num(r, "SCU"))
                    l.add(index(r));
        return arr(Robj_interface_RJiLDEVIndex.class, l);
    }

    public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex cu)
    {
        return getLDEVIndex(new Robj_interface_RJiCUIndex[] { cu });
    }

    public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiVDEVIndex[] vdevs)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : sortedLdevs())
            for (Robj_interface_RJiVDEVIndex v : vdevs)
                if (n(v, "IFB4") == ArrayState.num(r, "IFB4") && n(v, "IPG") == ArrayState.num(r, "IPG")
                        && n(v, "IVDEV") == ArrayState.num(r, "IVDEV"))
                    l.add(index(r));
        return arr(Robj_interface_RJiLDEVIndex.class, l);
    }

    public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiPGIndex[] pgs)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : sortedLdevs())
            for (Robj_interface_RJiPGIndex pg : pgs)
                if (n(pg, "IFB4") == ArrayState.num(r, "IFB4") && n(pg, "IPG") == ArrayState.num(r, "IPG"))
                    l.add(index(r));
        return arr(Robj_interface_RJiLDEVIndex.class, l);
    }

    public Robj_interface_RJiLDEVInfoDetail2[] getLDEVInfoDetail2(Robj_interface_RJiLDEVIndex[] indexes, Robj_interface_RJSetGettingParamLDEV param)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : ldevs(indexes))
            l.add(detail(r));
        Robj_interface_RJiLDEVInfoDetail2[] a = new Robj_interface_RJiLDEVInfoDetail2[l.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = bean(Robj_interface_RJiLDEVInfoDetail3.class, l.get(i));
        return a;
    }

    private Robj_interface_RJiLDEVInfoDetail3[] detail3(Object[] indexes)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : ldevs(indexes))
            l.add(detail(r));
        return arr(Robj_interface_RJiLDEVInfoDetail3.class, l);
    }

    public Robj_interface_LUNMgetLDEVStatus[] getLDEVStatus(Robj_interface_RJiLDEVIndex[] indexes)
    {
        return arr(Robj_interface_LUNMgetLDEVStatus.class, detailList(indexes));
    }

    public Robj_interface_LDEVStatisticInfo[] getLDEVStatisticInfo(Robj_interface_RJiLDEVIndex[] indexes)
    {
        return arr(Robj_interface_LDEVStatisticInfo.class, detailList(indexes));
    }

    private List<Map<String, Object>> detailList(Object[] indexes)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : ldevs(indexes))
            l.add(detail(r));
        return l;
    }

    public Robj_interface_CVSgetLDEVIDInfo[] getLDEVIDInfo()
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (String cuText : ArrayState.str(state.one("array"), "CUs").split("[, ]+"))
        {
            long cu = Long.decode(cuText);
            List<Map<String, Object>> ids = new ArrayList<Map<String, Object>>();
            for (int ldev = 0; ldev < 256; ldev++)
                ids.add(m("LDEVID", null == ldev(cu, ldev) ? 1 : 3, "EmulationTypeGroup", 0));
            l.add(m("SLDKC", 0, "SCU", cu, "ObjLDEVID", arr(Robj_interface_RJiLDEVIDInfo.class, ids)));
        }
        return arr(Robj_interface_CVSgetLDEVIDInfo.class, l);
    }

    public Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail()
    {
        return new Robj_interface_RJiLUSEInfoDetail[0];
    }

    public Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail(Robj_interface_RJiLDEVIndex[] indexes)
    {
        return new Robj_interface_RJiLUSEInfoDetail[0];
    }

    public Robj_interface_RJiSSIDInfoDetail getSSIDInfoDetail()
    {
        Map<String, Object> r = new LinkedHashMap<String, Object>(state.one("ssidinfo"));
        r.put("ObjSSID", arr(Robj_interface_RJiSSIDInfo.class, state.list("ssid")));
        return bean(Robj_interface_RJiSSIDInfoDetail.class, r);
    }

    /** Retention per CU selected in the 256-bit mask (8 ints, most significant bit first). */
    public Robj_interface_ODGDgetGuardRetention[] getGuardRetention(byte ldkc, int[] cuMask)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (int cu = 0; cu < 256 && cu / 32 < cuMask.length; cu++)
            if ((cuMask[cu / 32] & (1 << (31 - cu % 32))) != 0)
            {
                Map<String, Object> g = m("SCU", cu);
                for (Map<String, Object> r : state.find("ldev", "SCU", cu))
                    g.put("IRetentionTerm." + ArrayState.num(r, "SLDEV"), ArrayState.num(r, "IRetentionTerm"));
                l.add(g);
            }
        return arr(Robj_interface_ODGDgetGuardRetention.class, l);
    }

    /** Names: type 1 = LDEV (number cu*256+ldev), type 2 = pool. */
    public Robj_interface_RJiResourceName[] getResourceName(int type, int[] ids)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (int id : ids)
            for (Map<String, Object> r : state.find("name", "Type", type, "Number", id))
                l.add(m("Type", type, "Number", id, "Name", r.get("Name")));
        return arr(Robj_interface_RJiResourceName.class, l);
    }

    public Robj_interface_POOLgetAOUVolRelation2[] getAOUVolRelation2(Robj_interface_RJiLDEVIndex[] indexes)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : ldevs(indexes))
            if (ArrayState.num(r, "ByVolumeType") == 3)
                l.add(m("SLDKC", 0, "SCU", r.get("SCU"), "SLDEV", r.get("SLDEV"), "SPoolId", r.get("SPoolID"), "LAouVolUsed", r.get("LAouVolUsed")));
        return arr(Robj_interface_POOLgetAOUVolRelation2.class, l);
    }

    // ---- reads: parity groups

    public Robj_interface_RJiPGIndex[] getPGIndex()
    {
        List<Object> l = new ArrayList<Object>();
        for (Map<String, Object> pg : state.list("pg"))
            l.add(pgIndex(pg));
        return arr(Robj_interface_RJiPGIndex.class, l);
    }

    public Robj_interface_RJiPGIndex[] getPGIndex(Robj_interface_RJSetGettingParamDevice param)
    {
        return getPGIndex();
    }

    public Robj_interface_DKCgetAllPGNumber[] getAllPGNumber()
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> pg : state.list("pg"))
            l.add(m("IFB4", pg.get("IFB4"), "IPG", pg.get("IPG"), "ICLPRNo", pg.get("SCLPR"),
                    "ObjPGIndex", new Robj_interface_RJiPGIndex[] { pgIndex(pg) }));
        return arr(Robj_interface_DKCgetAllPGNumber.class, l);
    }

    public Robj_interface_RJiVDEVIndex[] getVDEVIndex(Robj_interface_RJSetGettingParamDevice param)
    {
        return arr(Robj_interface_RJiVDEVIndex.class, state.list("vdev"));
    }

    public Robj_interface_RJiVDEVInfoDetail[] getVDEVInfoDetail(Robj_interface_RJiVDEVIndex[] vdevs)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Robj_interface_RJiVDEVIndex v : vdevs)
            for (Map<String, Object> vd : state.find("vdev", "IFB4", n(v, "IFB4"), "IPG", n(v, "IPG"), "IVDEV", n(v, "IVDEV")))
            {
                Map<String, Object> r = new LinkedHashMap<String, Object>(vd);
                List<Map<String, Object>> in = new ArrayList<Map<String, Object>>();
                long free = ArrayState.num(vd, "LVDEVLBASize");
                for (Map<String, Object> ld : state.find("ldev", "IFB4", n(v, "IFB4"), "IPG", n(v, "IPG"), "IVDEV", n(v, "IVDEV")))
                {
                    in.add(m("SLDKC", 0, "SCU", ld.get("SCU"), "SLDEV", ld.get("SLDEV"), "IEmulationType", ld.get("IEmulationType"),
                            "LTotalLBASize", ld.get("LLDEVLBASize"), "ByLDEVStatus", ld.get("ByLDEVStatus")));
                    free -= ArrayState.num(ld, "LLDEVLBASize");
                }
                // the VDEV's space no LDEV takes: one free area (LDEV status 3)
                if (free > 0)
                    for (Map<String, Object> pg : state.find("pg", "IFB4", n(v, "IFB4"), "IPG", n(v, "IPG")))
                        in.add(m("IEmulationType", pg.get("IBaseEmulationType"), "LTotalLBASize", free, "ByLDEVStatus", 3));
                r.put("ObjVDEVLDEVInfo", arr(Robj_interface_RJiVDEVLDEVInfoDetail.class, in));
                l.add(r);
            }
        return arr(Robj_interface_RJiVDEVInfoDetail.class, l);
    }

    // ---- reads: ports, host groups, LU paths

    public Robj_interface_RJiPortIndex[] getPortIndex()
    {
        return arr(Robj_interface_RJiPortIndex.class, state.list("port"));
    }

    public Robj_interface_RJiPortInfoDetail[] getPortInfoDetail()
    {
        return arr(Robj_interface_RJiPortInfoDetailEx.class, state.list("port"));
    }

    public Robj_interface_RJiPortAttributeInfoDetail[] getPortAttributeInfoDetail()
    {
        return arr(Robj_interface_RJiPortAttributeInfoDetail.class, state.list("port"));
    }

    public Robj_interface_RJiFcoePortInfo[] getFcoePortInfo()
    {
        return arr(Robj_interface_RJiFcoePortInfo.class, state.list("fcoe"));
    }

    public Robj_interface_PortStatisticInfo[] getPortStatisticInfo(Robj_interface_RJiPortIndex[] ports)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Robj_interface_RJiPortIndex p : ports)
            l.addAll(state.find("port", "SPort", n(p, "SPort")));
        return arr(Robj_interface_PortStatisticInfo.class, l);
    }

    public Robj_interface_RJiHostGroupInfoDetail[] getHostGroupInfoDetail(Robj_interface_RJiPortIndex[] ports)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Robj_interface_RJiPortIndex p : ports)
        {
            long port = n(p, "SPort");
            List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> hg : state.find("hostgroup", "SPort", port))
            {
                Map<String, Object> g = new LinkedHashMap<String, Object>(hg);
                g.put("ObjWWN", arr(Robj_interface_RJiWWN.class, state.find("wwn", "SPort", port, "SHostgroupID", ArrayState.num(hg, "SHostgroupID"))));
                groups.add(g);
            }
            l.add(m("SPort", port, "ObjHostGroup", arr(Robj_interface_RJiHostGroup.class, groups)));
        }
        return arr(Robj_interface_RJiHostGroupInfoDetail.class, l);
    }

    public Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiPortIndex port)
    {
        return arr(Robj_interface_RJiLUPathIndex.class, state.find("lupath", "SPort", n(port, "SPort")));
    }

    public Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiPortIndex[] ports)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Robj_interface_RJiPortIndex p : ports)
            l.addAll(state.find("lupath", "SPort", n(p, "SPort")));
        return arr(Robj_interface_RJiLUPathIndex.class, l);
    }

    public Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiLDEVIndex[] indexes)
    {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Robj_interface_RJiLDEVIndex i : indexes)
            l.addAll(state.find("lupath", "SCU", n(i, "SCU"), "SLDEV", n(i, "SLDEV")));
        return arr(Robj_interface_RJiLUPathIndex.class, l);
    }

    // ---- reads: pairs

    public Robj_interface_RJiSIgetPairStatus getSIPairVolInf(Robj_interface_RJiSIPairParm parm)
    {
        Object filter = Bean.props(parm).get("SiFlt");
        int[] dns = (int[]) Bean.convert(null == filter ? null : Bean.props(filter).get("LDEVIndex"), int[].class);
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (int dn : dns)
        {
            List<Map<String, Object>> inf = new ArrayList<Map<String, Object>>();
            Object atrb = 0;
            for (Map<String, Object> p : state.find("pair", "SCU", dn / 256, "SLDEV", dn % 256))
            {
                atrb = p.get("VolAtrb");
                inf.add(m("SLDKC", 0, "SCU", p.get("PairSCU"), "SLDEV", p.get("PairSLDEV"), "Kind", p.get("Kind"), "PairStatus", p.get("PairStatus")));
            }
            // every LDEV asked for is answered, paired or not
            if (null != ldev(dn / 256, dn % 256))
                l.add(m("SLDKC", 0, "SCU", dn / 256, "SLDEV", dn % 256, "VolAtrb", atrb,
                        "PairInf", arr(Robj_interface_RJiSIgetPairInf.class, inf)));
        }
        return bean(Robj_interface_RJiSIgetPairStatus.class, m("PairLdev", arr(Robj_interface_RJiSIgetPairLdev.class, l)));
    }

    public Robj_interface_RJiRMCPgetPair getRmcpPair(int group, Robj_interface_RJiLDEVIndex[] indexes)
    {
        return bean(Robj_interface_RJiRMCPgetPair.class, m("_PairSummary", arr(Robj_interface_RJiRMCPget1PairSummary.class, state.list("rmcppair"))));
    }

    // ---- getCmnData

    public Object getCmnData(Object in)
    {
        String request = type(in);
        Map<String, Object> props = Bean.props(in);
        if (request.equals("DKCgetLDEVInfoDetail_IN"))
            return Bean.make(m("LDEVInfoDetail", detail3((Object[]) Bean.convert(props.get("RJiLDEVIndex"), Object[].class))),
                    Robj_interface_DKCgetLDEVInfoDetail_OUT.class);
        if (request.equals("POOLgetAllPoolInfoSx_IN"))
        {
            List<Map<String, Object>> pools = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> pool : state.list("pool"))
            {
                // a tiered pool's tiers, in tier order: the tier records of the pool
                Map<String, Object> r = new LinkedHashMap<String, Object>(pool);
                // the totals go on the copy, so the record still equals its data-file line when the file changes
                poolTotals(r);
                r.put("ObjGetTierInfo", arr(Robj_interface_GetTierInfo2.class, state.find("tier", "SPoolId", ArrayState.num(pool, "SPoolId"))));
                pools.add(r);
            }
            Object all = Bean.make(m("ObjPoolInfo", arr(PoolInfo.class, pools)), Robj_interface_POOLgetAllPoolInfoSx.class);
            return Bean.make(m("DataObject", all), Robj_interface_POOLgetAllPoolInfoSx_OUT.class);
        }
        if (request.equals("POOLgetPoolVolInfoSx_IN"))
        {
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Object pool : (Object[]) Bean.convert(props.get("PoolInfo"), Object[].class))
            {
                long id = n(pool, "SPoolId");
                List<Map<String, Object>> vols = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> r : state.find("ldev", "SPoolID", id))
                    if (ArrayState.flag(r, "BPoolVol"))
                        vols.add(m("SLDKC", 0, "SCU", r.get("SCU"), "SLDEV", r.get("SLDEV"), "LPoolVolPages", r.get("LPoolVolPages"),
                                "SBelongTier", r.get("SBelongTier")));
                l.add(m("SPoolId", id, "ObjPoolVolLDEVSx", arr(Robj_interface_POOLVolLDEVSx.class, vols)));
            }
            return Bean.make(m("DataObjectSx", arr(Robj_interface_POOLgetPoolVolInfoSx.class, l)), Robj_interface_POOLgetPoolVolInfoSx_OUT.class);
        }
        if (request.equals("RJiPGInfoDetail_IN"))
        {
            Object[] asked = (Object[]) Bean.convert(props.get("RJiPGIndex"), Object[].class);
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> pg : state.list("pg"))
            {
                boolean want = asked.length == 0;
                for (Object a : asked)
                    want |= n(a, "IFB4") == ArrayState.num(pg, "IFB4") && n(a, "IPG") == ArrayState.num(pg, "IPG");
                if (want)
                    l.add(pg);
            }
            return Bean.make(m("DataObject", arr(Robj_interface_RJiPGInfoDetail2.class, l)), Robj_interface_RJiPGInfoDetail_OUT.class);
        }
        if (request.equals("MRCFgetQSPairInfo_IN"))
        {
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            // the pairs of the S-vols asked for (all pairs when no LDEVs are given)
            Map<String, Object> param = Bean.props(props.get("QSPairParam"));
            List<Map<String, Object>> asked = state.list("snapshot");
            if (null != param && null != param.get("RobjLDEVIndex"))
            {
                asked = new ArrayList<Map<String, Object>>();
                for (Object i : (Object[]) Bean.convert(param.get("RobjLDEVIndex"), Object[].class))
                    asked.addAll(state.find("snapshot", "SCU", n(i, "SCU"), "SLDEV", n(i, "SLDEV")));
            }
            for (Map<String, Object> sn : asked)
            {
                Map<String, Object> r = new LinkedHashMap<String, Object>(sn);
                r.put("RobjLDEVIndex", bean(Robj_interface_RJiLDEVIndex.class, m("SLDKC", 0, "SCU", sn.get("SCU"), "SLDEV", sn.get("SLDEV"))));
                r.put("RobjPairLdevIndex", bean(Robj_interface_RJiLDEVIndex.class, m("SLDKC", 0, "SCU", sn.get("PairSCU"), "SLDEV", sn.get("PairSLDEV"))));
                l.add(r);
            }
            Object status = Bean.make(m("QSPairLdev2", arr(Robj_interface_MRCFgetQSPairLdev2.class, l)), Robj_interface_MRCFgetQSPairStatus2.class);
            return Bean.make(m("QSPairStatus", status), Robj_interface_MRCFgetQSPairInfo_OUT.class);
        }
        if (request.equals("DKCgetDatabaseValidator_IN"))
        {
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> r : ldevs((Object[]) Bean.convert(props.get("RJiLDEVIndex"), Object[].class)))
                l.add(detail(r));
            return Bean.make(m("DBValidator", arr(Robj_interface_RJiLDEVInfoDatabaseValidator.class, l)), Robj_interface_DKCgetDatabaseValidator_OUT.class);
        }
        if (request.equals("RSGgetRsgs_IN"))
            return Bean.make(m("Rsgs", new ArrayList<Object>()), Robj_interface_RSGgetRsgs_OUT.class);
        if (request.equals("EXDgetMappedExternalVolume_Fb4Pg_IN"))
        {
            // the external volumes mapped to the parity group asked for, each with its paths (same ExG)
            Object pg = props.get("RJiPGIndex");
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> ev : state.find("extvol", "IFB4", n(pg, "IFB4"), "IPG", n(pg, "IPG")))
            {
                Map<String, Object> r = new LinkedHashMap<String, Object>(ev);
                r.put("ExtPathList", arr(Robj_interface_EXDExternalLogicalPath.class, state.find("extpath", "ExG", ArrayState.num(ev, "ExG"))));
                l.add(r);
            }
            return Bean.make(m("AllEXDExternalVolume", arr(Robj_interface_EXDExternalVolumeEx.class, l)),
                    Robj_interface_EXDgetMappedExternalVolume_Fb4Pg_OUT.class);
        }
        if (request.equals("EXDgetStatus_IN"))
        {
            // the status of each external volume (Id: its ExG) and of its paths (same ExG), normal unless the record says
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> ev : state.list("extvol"))
            {
                List<Map<String, Object>> paths = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> ep : state.find("extpath", "ExG", ArrayState.num(ev, "ExG")))
                {
                    Map<String, Object> r = m("Normal", true);
                    r.putAll(ep);
                    paths.add(r);
                }
                Map<String, Object> r = m("Id", ev.get("ExG"), "Normal", true);
                r.putAll(ev);
                r.put("RobjPathStatusList", arr(Robj_interface_EXDLogicalPathStatus.class, paths));
                l.add(r);
            }
            return Bean.make(m("RobjStatus", arr(Robj_interface_EXDStatus.class, l)), Robj_interface_EXDgetStatus_OUT.class);
        }
        if (request.equals("LUNMgetAuthUserInfoFCSP_IN"))
            return Bean.make(null, Robj_interface_LUNMgetAuthUserInfoFCSP_OUT.class);
        LOG.warning("getCmnData: unknown request " + request);
        return null;
    }

    // ---- configuration versions

    public Robj_interface_ConfVerSummary getConfVerSummary()
    {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        for (Map.Entry<Integer, String> k : KEYS.entrySet())
            r.put("NVer." + k.getKey(), state.version(k.getValue()));
        return bean(Robj_interface_ConfVerSummary.class, r);
    }

    public Robj_interface_ConfVerDetailList getConfVerDetail(int[] ids)
    {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        synchronized (state)
        {
            for (int id : ids)
            {
                String key = KEYS.get(id);
                if (null != key)
                    r.put("ConfVerDetail." + id, tree(key));
            }
        }
        return bean(Robj_interface_ConfVerDetailList.class, r);
    }

    private Object node(Class<?> c, String path, Object children)
    {
        int v = state.version(path);
        return Bean.make(m("NVer", v, "NSummaryVer", v, "ObjChildren", children), c);
    }

    private Object tree(String key)
    {
        List<Object> top = new ArrayList<Object>();
        if (key.equals("BASIC"))
        {
            Robj_interface_BASICVerLDEVPerCU[] perCU = new Robj_interface_BASICVerLDEVPerCU[256];
            for (long cu : cus())
            {
                Robj_interface_BASICVerLDEV[] l = new Robj_interface_BASICVerLDEV[256];
                for (Map<String, Object> r : state.find("ldev", "SCU", cu))
                {
                    int ldev = (int) ArrayState.num(r, "SLDEV");
                    l[ldev] = (Robj_interface_BASICVerLDEV) node(Robj_interface_BASICVerLDEV.class, "BASIC/ldev/" + cu + "/" + ldev, null);
                }
                perCU[(int) cu] = (Robj_interface_BASICVerLDEVPerCU) node(Robj_interface_BASICVerLDEVPerCU.class, "BASIC/ldev/" + cu, l);
            }
            top.add(node(Robj_interface_BASICVerAllLDEV.class, "BASIC/ldev", perCU));
            boolean hm700 = "HM700".equals(ArrayState.str(state.one("array"), "StorageType"));
            Robj_interface_VerLeaf[] pgs = new Robj_interface_VerLeaf[hm700 ? 16128 : 65279];
            for (Map<String, Object> pg : state.list("pg"))
            {
                int slot = ArrayState.pgSlot(pg);
                boolean normal = slot < 2048;
                List<Map<String, Object>> vds = state.find("vdev", "IFB4", ArrayState.num(pg, "IFB4"), "IPG", ArrayState.num(pg, "IPG"));
                // one length for every read, so that a checker compares like with like (VDEVs 0 - 15)
                int len = 16;
                Robj_interface_VerLeaf[] vdevs = normal ? new Robj_interface_BASICVerLDEVInNormalPG[len] : new Robj_interface_BASICVerLDEVInVirtualPG[len];
                for (Map<String, Object> vd : vds)
                {
                    int v = (int) ArrayState.num(vd, "IVDEV");
                    vdevs[v] = (Robj_interface_VerLeaf) node(normal ? Robj_interface_BASICVerLDEVInNormalPG.class : Robj_interface_BASICVerLDEVInVirtualPG.class,
                            "BASIC/pg/" + slot + "/" + v, null);
                }
                int ver = state.version("BASIC/pg/" + slot);
                pgs[slot] = (Robj_interface_VerLeaf) Bean.make(m("NVer", ver, "NSummaryVer", ver, "ObjChildren", vdevs, "Index", pgIndex(pg)),
                        normal ? Robj_interface_BASICVerNormalPG.class : Robj_interface_BASICVerVirtualPG.class);
            }
            top.add(node(Robj_interface_BASICVerAllPG.class, "BASIC/pg", pgs));
            Robj_interface_BASICVerPort[] ports = new Robj_interface_BASICVerPort[256];
            for (Map<String, Object> port : state.list("port"))
            {
                int p = (int) ArrayState.num(port, "SPort");
                ports[p] = (Robj_interface_BASICVerPort) node(Robj_interface_BASICVerPort.class, "BASIC/port/" + p, null);
            }
            top.add(node(Robj_interface_BASICVerAllPort.class, "BASIC/port", ports));
            for (int i = 3; i <= 5; i++)
                top.add(node(Robj_interface_VerBranch.class, "BASIC/" + i, new Robj_interface_VerLeaf[0]));
            top.add(node(Robj_interface_BASICVerAllLicense.class, "BASIC/license", null));
            top.add(node(Robj_interface_BASICVerAllDKA.class, "BASIC/dka", null));
            top.add(node(Robj_interface_BASICVerAllMPPCB.class, "BASIC/mpblade", null));
        }
        else if (key.equals("POOL"))
        {
            Robj_interface_POOLVerPool[] pools = new Robj_interface_POOLVerPool[256];
            for (Map<String, Object> pool : state.list("pool"))
            {
                int id = (int) ArrayState.num(pool, "SPoolId");
                pools[id] = (Robj_interface_POOLVerPool) node(Robj_interface_POOLVerPool.class, "POOL/pool/" + id, null);
            }
            top.add(node(Robj_interface_POOLVerAllPool.class, "POOL/pool", pools));
        }
        else if (key.equals("NICKNAME"))
        {
            top.add(node(Robj_interface_VerBranch.class, "NICKNAME/ldev", new Robj_interface_VerLeaf[0]));
            top.add(node(Robj_interface_VerBranch.class, "NICKNAME/pool", new Robj_interface_VerLeaf[0]));
        }
        else if (key.equals("RETENTION") || key.equals("LOCAL_COPY") || key.equals("REMOTE_COPY"))
        {
            Robj_interface_VerLeaf[] perCU = key.equals("RETENTION") ? new Robj_interface_ODGDVerLDEVPerCU[256]
                    : key.equals("REMOTE_COPY") ? new Robj_interface_RMCPVerPairPerCU[256] : new Robj_interface_VerLeaf[256];
            Class<?> leaf = key.equals("RETENTION") ? Robj_interface_ODGDVerLDEVPerCU.class
                    : key.equals("REMOTE_COPY") ? Robj_interface_RMCPVerPairPerCU.class : Robj_interface_VerBranch.class;
            // the remote copy branch has every CU slot, the others the CUs that hold LDEVs
            TreeSet<Long> held = cus();
            for (long cu = 0; cu < perCU.length; cu++)
                if (key.equals("REMOTE_COPY") || held.contains(cu))
                    perCU[(int) cu] = (Robj_interface_VerLeaf) node(leaf, key + "/cu/" + cu, new Robj_interface_VerLeaf[0]);
            Class<?> all = key.equals("RETENTION") ? Robj_interface_ODGDVerAllLDEV.class
                    : key.equals("REMOTE_COPY") ? Robj_interface_RMCPVerAllPair.class : Robj_interface_VerBranch.class;
            top.add(node(all, key + "/cu", perCU));
        }
        else if (key.equals("CACHE") || key.equals("RESOURCEGRP") || key.equals("FCSP"))
            return null;
        return node(Robj_interface_VerBranch.class, key, top.toArray(new Robj_interface_VerLeaf[top.size()]));
    }
}
