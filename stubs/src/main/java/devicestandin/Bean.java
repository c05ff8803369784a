// Plain stand-in of the storage array for this project: the one data object behind all the array's data interfaces.
package devicestandin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanvivan.common.Robj_interface_CloneMaker;

/**
 * A map of properties behind a {@link Proxy} of one or more data interfaces: getX()/isX() read
 * property X, setX(v) writes it, a getter with one argument reads "X.arg" (else X), clone() copies.
 * Values given as text (from the data file) are converted to the getter's type when read.
 * Travels by value over RMI; both sides have this class.
 */
public final class Bean implements InvocationHandler, Serializable
{
    private static final long serialVersionUID = 1L;

    /** Setters that add to a list instead of replacing (one call per item). */
    private static final List<String> APPENDING = Arrays.asList("AddVvol", "RobjPG");

    final HashMap<String, Object> props = new HashMap<String, Object>();

    private Bean()
    {
    }

    /** A new object implementing the given interfaces, filled with a copy of the given properties. */
    public static Object make(Map<String, ?> values, Class<?>... interfaces)
    {
        Bean b = new Bean();
        if (null != values)
            b.props.putAll(values);
        return Proxy.newProxyInstance(Bean.class.getClassLoader(), interfaces, b);
    }

    /** The properties of an object made by {@link #make}, or null for any other object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> props(Object o)
    {
        if (o instanceof Map)
            return (Map<String, Object>) o;
        if (null != o && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Bean)
            return ((Bean) Proxy.getInvocationHandler(o)).props;
        return null;
    }

    /** A deep copy through serialization. */
    public static Object copy(Object o)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            out.close();
            return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("cannot copy " + o, e);
        }
    }

    /** The array's clone maker: a local deep copy. */
    public static final class CloneMaker implements Robj_interface_CloneMaker
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Object createClone(Object template)
        {
            return copy(template);
        }
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args)
    {
        String name = m.getName();
        int n = (null == args) ? 0 : args.length;
        if (name.equals("equals") && n == 1)
            return proxy == args[0];
        if (name.equals("hashCode") && n == 0)
            return System.identityHashCode(proxy);
        if (name.equals("toString") && n == 0)
            return proxy.getClass().getInterfaces()[0].getSimpleName() + props;
        if (name.equals("clone") && n == 0)
            return copy(proxy);
        if (name.startsWith("set") && name.length() > 3)
        {
            String p = name.substring(3);
            if (n == 1 && APPENDING.contains(p))
            {
                @SuppressWarnings("unchecked")
                List<Object> l = (List<Object>) props.get(p);
                if (null == l)
                    props.put(p, l = new ArrayList<Object>());
                l.add(args[0]);
            }
            else if (n == 1)
                props.put(p, args[0]);
            else if (n == 0)
                props.put(p, Boolean.TRUE);
            else if (n == 3 && p.equals("LDEVIndex"))
            {
                props.put("SLDKC", args[0]);
                props.put("SCU", args[1]);
                props.put("SLDEV", args[2]);
            }
            else
                props.put(p + "." + args[0], args[1]);
            return null;
        }
        String p = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : name;
        Object v = null;
        if (n == 1)
            v = props.get(p + "." + args[0]);
        if (null == v)
            v = props.get(p);
        return convert(v, m.getReturnType());
    }

    /** Converts a stored value (possibly text) to type t; null gives the type's empty value. */
    static Object convert(Object v, Class<?> t)
    {
        if (t == void.class)
            return null;
        if (null == v)
        {
            if (t == String.class)
                return "";
            if (t.isArray())
                return Array.newInstance(t.getComponentType(), 0);
            if (t == ArrayList.class)
                return new ArrayList<Object>();
            return t.isPrimitive() ? convert("0", t) : null;
        }
        Class<?> w = wrap(t);
        if (w.isInstance(v))
            return v;
        if (v instanceof Number && w != Boolean.class && w != Character.class && t.isPrimitive())
        {
            Number x = (Number) v;
            if (t == int.class) return x.intValue();
            if (t == short.class) return x.shortValue();
            if (t == long.class) return x.longValue();
            if (t == byte.class) return x.byteValue();
            if (t == double.class) return x.doubleValue();
            return x.floatValue();
        }
        if (t.isArray() && (v instanceof Collection || v.getClass().isArray()))
        {
            Object[] src = (v instanceof Collection) ? ((Collection<?>) v).toArray() : null;
            int len = (null != src) ? src.length : Array.getLength(v);
            Object arr = Array.newInstance(t.getComponentType(), len);
            for (int i = 0; i < len; i++)
                Array.set(arr, i, convert((null != src) ? src[i] : Array.get(v, i), t.getComponentType()));
            return arr;
        }
        if (t == ArrayList.class && v instanceof Collection)
            return new ArrayList<Object>((Collection<?>) v);
        String s = v.toString().trim();
        if (t == String.class)
            return s;
        if (t == boolean.class || t == Boolean.class)
            return Boolean.valueOf(s);
        if (t == int.class || t == Integer.class)
            return (int) Long.decode(s).longValue();
        if (t == short.class || t == Short.class)
            return (short) Long.decode(s).longValue();
        if (t == long.class || t == Long.class)
            return Long.decode(s);
        if (t == byte.class || t == Byte.class)
            return (byte) Long.decode(s).longValue();
        if (t == byte[].class)
        {
            // hex digits, separators ignored: "50:06:0e:80:10:00:00:01"
            String hex = s.replaceAll("[^0-9A-Fa-f]", "");
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            return b;
        }
        if (t == BitSet.class)
        {
            BitSet b = new BitSet();
            for (String bit : s.split("[, ]+"))
                if (!bit.isEmpty())
                    b.set(Integer.parseInt(bit));
            return b;
        }
        if (t == Date.class)
            return new Date();
        return null;
    }

    private static Class<?> wrap(Class<?> t)
    {
        if (!t.isPrimitive())
            return t;
        if (t == int.class) return Integer.class;
        if (t == short.class) return Short.class;
        if (t == long.class) return Long.class;
        if (t == byte.class) return Byte.class;
        if (t == boolean.class) return Boolean.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        return Character.class;
    }

    /** A readable form of a byte[] WWN for the data file. */
    static String hex(byte[] b)
    {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** A readable form of a BitSet for the data file. */
    static String bits(BitSet b)
    {
        return b.toString().replaceAll("[{} ]", "");
    }
}
