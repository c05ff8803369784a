// Plain stand-in of the storage array for this project: its state, read from a plain data file and kept in memory.
package devicestandin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The array's configuration as records (property maps) per kind, plus version counters.
 * <p>
 * Data file (Java properties, UTF-8): {@code <kind>.<n>.<Property>=value} makes record n of a kind
 * (e.g. {@code ldev.3.SCU=0}); {@code <kind>.<Property>=value} makes the single record of a kind
 * (e.g. {@code system.StrDKCFullSerialNumber=410001}); {@code <kind>.default.<Property>} is used by
 * every record of that kind that lacks the property. Property names are the getter names of the
 * array's data interfaces without get/is. Numbers may be decimal or 0x hex, WWNs hex digits, BitSets
 * "1,5". See stubs/data/array.properties.
 * <p>
 * Every record belongs to version paths (e.g. "BASIC/ldev/0/5"); a change to a record bumps the
 * counters of its paths and of their prefixes, which the configuration version trees report.
 */
final class ArrayState
{
    /** Kinds that form one record each. */
    private static final Set<String> SINGLE = new HashSet<String>(java.util.Arrays.asList(
            "array", "system", "dkc", "dku", "capacity", "prm", "pdevinfo", "ssidinfo", "table"));

    final Map<String, List<Map<String, Object>>> kinds = new TreeMap<String, List<Map<String, Object>>>();
    final Map<String, Map<String, Object>> defaults = new HashMap<String, Map<String, Object>>();
    private final Map<String, Integer> versions = new HashMap<String, Integer>();

    /** The records as last read from the data file. */
    private Map<String, List<Map<String, Object>>> fromFile = new TreeMap<String, List<Map<String, Object>>>();

    /** Reads the data file, replacing the records (versions are kept). */
    synchronized void load(File file) throws Exception
    {
        kinds.clear();
        kinds.putAll(parse(file));
        fromFile = snapshot();
    }

    /**
     * Reads the data file again and applies only what changed in the file since it was last read
     * (a change made on the array directly); changes the program made stay.
     */
    synchronized void merge(File file) throws Exception
    {
        Map<String, List<Map<String, Object>>> read = parse(file);
        Map<String, List<Map<String, Object>>> old = fromFile;
        Map<String, List<Map<String, Object>>> state = new TreeMap<String, List<Map<String, Object>>>(kinds);
        kinds.clear();
        kinds.putAll(read);
        fromFile = snapshot();
        kinds.clear();
        kinds.putAll(state);
        Set<String> all = new HashSet<String>(old.keySet());
        all.addAll(fromFile.keySet());
        for (String kind : all)
        {
            List<Map<String, Object>> was = old.containsKey(kind) ? old.get(kind) : new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> now = fromFile.containsKey(kind) ? fromFile.get(kind) : new ArrayList<Map<String, Object>>();
            for (Map<String, Object> rec : was)
                if (!now.contains(rec))
                    for (java.util.Iterator<Map<String, Object>> it = list(kind).iterator(); it.hasNext();)
                        if (text(it.next()).equals(rec))
                            it.remove();
            for (int i = 0; i < now.size(); i++)
                if (!was.contains(now.get(i)))
                    list(kind).add(read.get(kind).get(i));
        }
    }

    private Map<String, List<Map<String, Object>>> parse(File file) throws Exception
    {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try
        {
            Reader r = new InputStreamReader(in, "UTF-8");
            p.load(r);
        }
        finally
        {
            in.close();
        }
        Map<String, TreeMap<Integer, Map<String, Object>>> read = new TreeMap<String, TreeMap<Integer, Map<String, Object>>>();
        defaults.clear();
        for (String key : p.stringPropertyNames())
        {
            String value = p.getProperty(key).trim();
            int dot = key.indexOf('.');
            if (dot < 0)
                continue;
            String kind = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            int dot2 = rest.indexOf('.');
            Integer n = 0;
            if (!SINGLE.contains(kind) && dot2 > 0)
            {
                String idx = rest.substring(0, dot2);
                if (idx.equals("default"))
                {
                    map(defaults, kind).put(rest.substring(dot2 + 1), value);
                    continue;
                }
                n = Integer.valueOf(idx);
                rest = rest.substring(dot2 + 1);
            }
            TreeMap<Integer, Map<String, Object>> recs = read.get(kind);
            if (null == recs)
                read.put(kind, recs = new TreeMap<Integer, Map<String, Object>>());
            Map<String, Object> rec = recs.get(n);
            if (null == rec)
                recs.put(n, rec = new LinkedHashMap<String, Object>());
            rec.put(rest, value);
        }
        Map<String, List<Map<String, Object>>> ret = new TreeMap<String, List<Map<String, Object>>>();
        for (Map.Entry<String, TreeMap<Integer, Map<String, Object>>> e : read.entrySet())
        {
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> rec : e.getValue().values())
                l.add(withDefaults(e.getKey(), rec));
            ret.put(e.getKey(), l);
        }
        return ret;
    }

    private static Map<String, Object> map(Map<String, Map<String, Object>> m, String k)
    {
        Map<String, Object> r = m.get(k);
        if (null == r)
            m.put(k, r = new LinkedHashMap<String, Object>());
        return r;
    }

    /** Fills in the kind's defaults the record lacks. */
    Map<String, Object> withDefaults(String kind, Map<String, Object> rec)
    {
        Map<String, Object> d = defaults.get(kind);
        if (null != d)
            for (Map.Entry<String, Object> e : d.entrySet())
                if (!rec.containsKey(e.getKey()))
                    rec.put(e.getKey(), e.getValue());
        return rec;
    }

    /** The records of a kind (a live list; empty if none). */
    synchronized List<Map<String, Object>> list(String kind)
    {
        List<Map<String, Object>> l = kinds.get(kind);
        if (null == l)
            kinds.put(kind, l = new ArrayList<Map<String, Object>>());
        return l;
    }

    /** The single record of a kind. */
    Map<String, Object> one(String kind)
    {
        List<Map<String, Object>> l = list(kind);
        if (l.isEmpty())
            l.add(new LinkedHashMap<String, Object>());
        return l.get(0);
    }

    /** The records of a kind whose properties equal the given numbers, given as name, value, .... */
    List<Map<String, Object>> find(String kind, Object... match)
    {
        List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> rec : list(kind))
        {
            boolean ok = true;
            for (int i = 0; ok && i < match.length; i += 2)
                ok = num(rec, (String) match[i]) == ((Number) match[i + 1]).longValue();
            if (ok)
                ret.add(rec);
        }
        return ret;
    }

    static long num(Map<String, ?> rec, String prop)
    {
        return (Long) Bean.convert(rec.get(prop), long.class);
    }

    static boolean flag(Map<String, ?> rec, String prop)
    {
        return (Boolean) Bean.convert(rec.get(prop), boolean.class);
    }

    static String str(Map<String, ?> rec, String prop)
    {
        return (String) Bean.convert(rec.get(prop), String.class);
    }

    // ---- versions

    synchronized int version(String path)
    {
        Integer v = versions.get(path);
        return null == v ? 1 : v;
    }

    /** Bumps a path and all its prefixes. */
    synchronized void bump(String path)
    {
        String p = path;
        while (true)
        {
            versions.put(p, version(p) + 1);
            int slash = p.lastIndexOf('/');
            if (slash < 0)
                break;
            p = p.substring(0, slash);
        }
    }

    /** The configuration version tree slot of a parity group (normal below 2048, virtual above). */
    static int pgSlot(Map<String, ?> pg)
    {
        if (pg.containsKey("Slot"))
            return (int) num(pg, "Slot");
        boolean virtual = flag(pg, "ExternalVolume") || flag(pg, "Vvol") || flag(pg, "AOUVvol") || flag(pg, "QSVvol");
        return (virtual ? 2048 : 0) + (int) num(pg, "IPG");
    }

    /** The version paths a record belongs to. */
    Set<String> paths(String kind, Map<String, ?> r)
    {
        Set<String> s = new HashSet<String>();
        if (kind.equals("ldev"))
        {
            s.add("BASIC/ldev/" + num(r, "SCU") + "/" + num(r, "SLDEV"));
            s.add("RETENTION/cu/" + num(r, "SCU"));
            for (Map<String, Object> pg : find("pg", "IFB4", num(r, "IFB4"), "IPG", num(r, "IPG")))
                s.add("BASIC/pg/" + pgSlot(pg) + "/" + num(r, "IVDEV"));
            if (flag(r, "BPoolVol") || num(r, "ByVolumeType") == 3)
            {
                s.add("POOL/pool/" + num(r, "SPoolID"));
                s.add("THIN_PROVISION/pool/" + num(r, "SPoolID"));
            }
        }
        else if (kind.equals("pg"))
            s.add("BASIC/pg/" + pgSlot(r));
        else if (kind.equals("vdev"))
            for (Map<String, Object> pg : find("pg", "IFB4", num(r, "IFB4"), "IPG", num(r, "IPG")))
                s.add("BASIC/pg/" + pgSlot(pg) + "/" + num(r, "IVDEV"));
        else if (kind.equals("pdev"))
            for (Map<String, Object> pg : find("pg", "IFB4", num(r, "IFB4"), "IPG", num(r, "IPG")))
                s.add("BASIC/pg/" + pgSlot(pg));
        else if (kind.equals("pool") || kind.equals("tier"))
            s.add("POOL/pool/" + num(r, "SPoolId"));
        else if (kind.equals("port") || kind.equals("hostgroup") || kind.equals("wwn") || kind.equals("fcoe"))
            s.add("BASIC/port/" + num(r, "SPort"));
        else if (kind.equals("lupath"))
        {
            s.add("BASIC/port/" + num(r, "SPort"));
            s.add("BASIC/ldev/" + num(r, "SCU") + "/" + num(r, "SLDEV"));
        }
        else if (kind.equals("name"))
            s.add(num(r, "Type") == 2 ? "NICKNAME/pool" : "NICKNAME/ldev");
        else if (kind.equals("pair") || kind.equals("snapshot"))
            s.add("LOCAL_COPY/cu/" + num(r, "SCU"));
        else if (kind.equals("rmcppair"))
            s.add("REMOTE_COPY/cu/" + num(r, "SCU"));
        else if (kind.equals("license"))
            s.add("BASIC/license");
        else if (kind.equals("cha") || kind.equals("dka") || kind.equals("mpblade"))
            s.add("BASIC/" + kind);
        else if (kind.equals("dkc") || kind.equals("dku") || kind.equals("dcr"))
            s.add("CACHE");
        return s;
    }

    /** A copy of all records, to compare against after a change. */
    synchronized Map<String, List<Map<String, Object>>> snapshot()
    {
        Map<String, List<Map<String, Object>>> copy = new TreeMap<String, List<Map<String, Object>>>();
        for (Map.Entry<String, List<Map<String, Object>>> e : kinds.entrySet())
        {
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> rec : e.getValue())
                l.add(text(rec));
            copy.put(e.getKey(), l);
        }
        return copy;
    }

    /** A record with its values as text, so that "5" and (short) 5 compare equal. */
    private static Map<String, Object> text(Map<String, Object> rec)
    {
        Map<String, Object> m = new TreeMap<String, Object>();
        for (Map.Entry<String, Object> e : rec.entrySet())
        {
            Object v = e.getValue();
            if (v instanceof byte[])
                v = Bean.hex((byte[]) v);
            else if (v instanceof java.util.BitSet)
                v = Bean.bits((java.util.BitSet) v);
            else if (null != v && !(v instanceof String))
                v = v.toString();
            m.put(e.getKey(), v);
        }
        return m;
    }

    /** Bumps the versions of every record that was added, removed or changed since the snapshot. */
    synchronized int bumpChanges(Map<String, List<Map<String, Object>>> before)
    {
        Map<String, List<Map<String, Object>>> after = snapshot();
        Set<String> all = new HashSet<String>(before.keySet());
        all.addAll(after.keySet());
        Set<String> bumped = new HashSet<String>();
        for (String kind : all)
        {
            List<Map<String, Object>> a = before.containsKey(kind) ? before.get(kind) : new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> b = after.containsKey(kind) ? after.get(kind) : new ArrayList<Map<String, Object>>();
            for (Map<String, Object> rec : a)
                if (!b.contains(rec))
                    bumped.addAll(paths(kind, rec));
            for (Map<String, Object> rec : b)
                if (!a.contains(rec))
                    bumped.addAll(paths(kind, rec));
        }
        for (String path : bumped)
            bump(path);
        return bumped.size();
    }
}
