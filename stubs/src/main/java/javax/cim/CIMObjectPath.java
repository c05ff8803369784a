/*
 * This project's replacement of the JSR 48 API (javax.cim): only the members the project calls.
 */
package javax.cim;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The path of a CIM class or instance: scheme, host, port, namespace, class name and keys.
 * <p>
 * Two paths are equal when host and namespace (both ignoring case), class name (ignoring case)
 * and keys are equal; keys are matched by name ignoring case and in any order, numbers by their
 * numeric value. Scheme, port and XML schema name are not compared.
 * <p>
 * {@link #toString()} gives the WBEM URI (DSP0207), e.g.
 * {@code //host:5988/root/cimv2:CIM_Class.Name="a",Number=5}; {@link #CIMObjectPath(String)}
 * parses that form back.
 */
public class CIMObjectPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern SCHEME = Pattern.compile("([A-Za-z][A-Za-z0-9+.\\-]*):(?=//)");
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");
    private static final Pattern REAL = Pattern.compile("[+-]?[0-9]*\\.?[0-9]+([eE][+-]?[0-9]+)?");

    private final String mScheme;
    private final String mHost;
    private final String mPort;
    private final String mNamespace;
    private final String mObjectName;
    private final CIMProperty<?>[] mKeys;
    private final String mXmlSchemaName;

    /**
     * @param pScheme the scheme, e.g. "http", may be null
     * @param pHost the host, may be null
     * @param pPort the port, may be null
     * @param pNamespace the namespace, may be null
     * @param pObjectName the class name
     * @param pKeys the key properties, null for a class path
     */
    public CIMObjectPath(String pScheme, String pHost, String pPort, String pNamespace,
                         String pObjectName, CIMProperty<?>[] pKeys) {
        this(pScheme, pHost, pPort, pNamespace, pObjectName, pKeys, null);
    }

    /**
     * @param pScheme the scheme, e.g. "http", may be null
     * @param pHost the host, may be null
     * @param pPort the port, may be null
     * @param pNamespace the namespace, may be null
     * @param pObjectName the class name
     * @param pKeys the key properties, null for a class path
     * @param pXmlSchemaName the XML schema name of the class (WS-Management), may be null
     */
    public CIMObjectPath(String pScheme, String pHost, String pPort, String pNamespace,
                         String pObjectName, CIMProperty<?>[] pKeys, String pXmlSchemaName) {
        mScheme = pScheme;
        mHost = pHost;
        mPort = pPort;
        mNamespace = pNamespace;
        mObjectName = pObjectName;
        mKeys = pKeys == null ? new CIMProperty<?>[0] : pKeys.clone();
        mXmlSchemaName = pXmlSchemaName;
    }

    /**
     * Parses a WBEM URI or MOF object path, e.g. {@code http://host:5988/root/cimv2:Class.Key="v"},
     * {@code //host/root/cimv2:Class.Key="v"}, {@code root/cimv2:Class.Key="v",Num=3} or
     * {@code Class}. Quoted values are strings, or references when they are themselves object
     * paths with keys; unquoted values are numbers, true, false or NULL.
     *
     * @param pObjectPath the text
     * @throws IllegalArgumentException when the text is no object path
     */
    public CIMObjectPath(String pObjectPath) {
        this(parse(pObjectPath));
    }

    private CIMObjectPath(CIMObjectPath pOther) {
        this(pOther.mScheme, pOther.mHost, pOther.mPort, pOther.mNamespace, pOther.mObjectName,
             pOther.mKeys, pOther.mXmlSchemaName);
    }

    /**
     * @return the scheme, may be null
     */
    public String getScheme() {
        return mScheme;
    }

    /**
     * @return the host, may be null
     */
    public String getHost() {
        return mHost;
    }

    /**
     * @return the port, may be null
     */
    public String getPort() {
        return mPort;
    }

    /**
     * @return the namespace, may be null
     */
    public String getNamespace() {
        return mNamespace;
    }

    /**
     * @return the class name
     */
    public String getObjectName() {
        return mObjectName;
    }

    /**
     * @return the XML schema name, may be null
     */
    public String getXmlSchemaName() {
        return mXmlSchemaName;
    }

    /**
     * @return a copy of the keys; empty for a class path
     */
    public CIMProperty<?>[] getKeys() {
        return mKeys.clone();
    }

    /**
     * @param pName the key name, compared ignoring case
     * @return the key, or null when there is none of that name
     */
    public CIMProperty<?> getKey(String pName) {
        for (CIMProperty<?> key : mKeys) {
            if (key.getName() != null && key.getName().equalsIgnoreCase(pName)) {
                return key;
            }
        }
        return null;
    }

    /**
     * @param pName the key name, compared ignoring case
     * @return the value of the key, or null when there is none of that name
     */
    public Object getKeyValue(String pName) {
        CIMProperty<?> key = getKey(pName);
        return key == null ? null : key.getValue();
    }

    /**
     * Compares class name and keys only, not host or namespace.
     *
     * @param pOther the other path
     * @return true when class name and keys are equal
     */
    public boolean equalsModelPath(CIMObjectPath pOther) {
        if (pOther == null || !equalsIgnoreCase(mObjectName, pOther.mObjectName)
            || mKeys.length != pOther.mKeys.length) {
            return false;
        }
        for (CIMProperty<?> key : mKeys) {
            CIMProperty<?> otherKey = pOther.getKey(key.getName());
            if (otherKey == null || !valueEquals(key.getValue(), otherKey.getValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object pObj) {
        if (this == pObj) {
            return true;
        }
        if (!(pObj instanceof CIMObjectPath)) {
            return false;
        }
        CIMObjectPath other = (CIMObjectPath) pObj;
        return equalsIgnoreCase(normalHost(mHost), normalHost(other.mHost))
            && equalsIgnoreCase(normalNamespace(mNamespace), normalNamespace(other.mNamespace))
            && equalsModelPath(other);
    }

    @Override
    public int hashCode() {
        int hash = lowerHash(normalHost(mHost)) * 31 + lowerHash(normalNamespace(mNamespace));
        hash = hash * 31 + lowerHash(mObjectName);
        for (CIMProperty<?> key : mKeys) {
            // a sum, so that the order of the keys does not matter
            hash += lowerHash(key.getName()) ^ valueHash(key.getValue());
        }
        return hash;
    }

    /**
     * @return the WBEM URI, e.g. {@code //host/root/cimv2:CIM_Class.Name="a",Number=5}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (mHost != null && mHost.length() > 0) {
            if (mScheme != null && mScheme.length() > 0) {
                sb.append(mScheme).append(':');
            }
            sb.append("//");
            if (mHost.indexOf(':') >= 0 && !mHost.startsWith("[")) {
                sb.append('[').append(mHost).append(']');
            } else {
                sb.append(mHost);
            }
            if (mPort != null && mPort.length() > 0) {
                sb.append(':').append(mPort);
            }
            sb.append('/');
        }
        String namespace = normalNamespace(mNamespace);
        if (namespace.length() > 0) {
            sb.append(namespace).append(':');
        }
        sb.append(mObjectName);
        for (int i = 0; i < mKeys.length; i++) {
            sb.append(i == 0 ? '.' : ',').append(mKeys[i].getName()).append('=');
            appendValue(sb, mKeys[i].getValue());
        }
        return sb.toString();
    }

    /**
     * Appends a value as MOF text: strings, references and date-times quoted with \ and "
     * escaped, numbers and booleans plain, arrays as {a, b}, null as NULL.
     */
    static void appendValue(StringBuilder pSb, Object pValue) {
        if (pValue == null) {
            pSb.append("NULL");
        } else if (pValue instanceof Number || pValue instanceof Boolean) {
            pSb.append(pValue);
        } else if (pValue.getClass().isArray()) {
            pSb.append('{');
            for (int i = 0; i < Array.getLength(pValue); i++) {
                if (i > 0) {
                    pSb.append(", ");
                }
                appendValue(pSb, Array.get(pValue, i));
            }
            pSb.append('}');
        } else {
            String text = pValue.toString();
            pSb.append('"');
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '"' || c == '\\') {
                    pSb.append('\\');
                }
                pSb.append(c);
            }
            pSb.append('"');
        }
    }

    private static boolean equalsIgnoreCase(String pA, String pB) {
        return pA == null ? pB == null : pA.equalsIgnoreCase(pB);
    }

    private static int lowerHash(String pText) {
        return pText == null ? 0 : pText.toLowerCase().hashCode();
    }

    private static String normalHost(String pHost) {
        if (pHost == null || pHost.length() == 0) {
            return null;
        }
        return pHost.startsWith("[") && pHost.endsWith("]") ? pHost.substring(1, pHost.length() - 1) : pHost;
    }

    private static String normalNamespace(String pNamespace) {
        String namespace = pNamespace == null ? "" : pNamespace;
        while (namespace.startsWith("/")) {
            namespace = namespace.substring(1);
        }
        while (namespace.endsWith("/")) {
            namespace = namespace.substring(0, namespace.length() - 1);
        }
        return namespace;
    }

    /** Numbers of any class are compared by value, everything else with equals. */
    private static boolean valueEquals(Object pA, Object pB) {
        if (pA instanceof Number && pB instanceof Number) {
            BigDecimal a = toBigDecimal((Number) pA);
            BigDecimal b = toBigDecimal((Number) pB);
            return a == null || b == null ? pA.equals(pB) : a.compareTo(b) == 0;
        }
        return pA == null ? pB == null : pA.equals(pB);
    }

    private static int valueHash(Object pValue) {
        if (pValue instanceof Number) {
            BigDecimal value = toBigDecimal((Number) pValue);
            if (value != null) {
                return value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
            }
        }
        return pValue == null ? 0 : pValue.hashCode();
    }

    private static BigDecimal toBigDecimal(Number pNumber) {
        if (pNumber instanceof UnsignedInteger64) {
            return new BigDecimal(((UnsignedInteger64) pNumber).bigIntegerValue());
        }
        if (pNumber instanceof BigInteger) {
            return new BigDecimal((BigInteger) pNumber);
        }
        if (pNumber instanceof BigDecimal) {
            return (BigDecimal) pNumber;
        }
        try {
            return new BigDecimal(pNumber.toString());
        } catch (NumberFormatException e) {
            return null; // NaN or infinity
        }
    }

    private static CIMObjectPath parse(String pObjectPath) {
        if (pObjectPath == null) {
            throw new IllegalArgumentException("object path is null");
        }
        String text = pObjectPath.trim();
        String scheme = null;
        String host = null;
        String port = null;
        String namespace = null;
        int pos = 0;
        Matcher schemeMatcher = SCHEME.matcher(text);
        if (schemeMatcher.lookingAt()) {
            scheme = schemeMatcher.group(1);
            pos = schemeMatcher.end();
        }
        if (text.startsWith("//", pos)) {
            pos += 2;
            int slash = text.indexOf('/', pos);
            if (slash < 0) {
                throw new IllegalArgumentException("no namespace or class after the host: " + pObjectPath);
            }
            String authority = text.substring(pos, slash);
            authority = authority.substring(authority.lastIndexOf('@') + 1); // drop user info
            if (authority.startsWith("[")) {
                int close = authority.indexOf(']');
                if (close < 0 || (close + 1 < authority.length() && authority.charAt(close + 1) != ':')) {
                    throw new IllegalArgumentException("bad host: " + pObjectPath);
                }
                host = authority.substring(1, close);
                if (close + 1 < authority.length()) {
                    port = authority.substring(close + 2);
                }
            } else {
                int colon = authority.lastIndexOf(':');
                host = colon < 0 ? authority : authority.substring(0, colon);
                port = colon < 0 ? null : authority.substring(colon + 1);
            }
            if (host.length() == 0) {
                host = null;
            }
            if (port != null && port.length() == 0) {
                port = null;
            }
            pos = slash + 1;
        } else if (text.startsWith("/", pos)) {
            pos++;
        }
        String rest = text.substring(pos);
        int end = rest.length();
        for (char c : new char[] {'.', '=', '"'}) {
            int at = rest.indexOf(c);
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        int colon = end == 0 ? -1 : rest.lastIndexOf(':', end - 1);
        if (colon >= 0) {
            namespace = rest.substring(0, colon);
            rest = rest.substring(colon + 1);
        }
        int dot = rest.indexOf('.');
        String className = dot < 0 ? rest : rest.substring(0, dot);
        if (!IDENTIFIER.matcher(className).matches()) {
            throw new IllegalArgumentException("bad class name \"" + className + "\": " + pObjectPath);
        }
        CIMProperty<?>[] keys = dot < 0 ? null : parseKeys(rest.substring(dot + 1), pObjectPath);
        return new CIMObjectPath(scheme, host, port,
                                 namespace == null || namespace.length() == 0 ? null : namespace,
                                 className, keys);
    }

    private static CIMProperty<?>[] parseKeys(String pKeys, String pObjectPath) {
        List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
        int len = pKeys.length();
        int pos = 0;
        while (true) {
            int eq = pKeys.indexOf('=', pos);
            if (eq < 0) {
                throw new IllegalArgumentException("key without value: " + pObjectPath);
            }
            String name = pKeys.substring(pos, eq).trim();
            if (!IDENTIFIER.matcher(name).matches()) {
                throw new IllegalArgumentException("bad key name \"" + name + "\": " + pObjectPath);
            }
            pos = skipSpace(pKeys, eq + 1);
            Object value;
            CIMDataType type;
            if (pos < len && pKeys.charAt(pos) == '"') {
                StringBuilder sb = new StringBuilder();
                boolean closed = false;
                pos++;
                while (pos < len && !closed) {
                    char c = pKeys.charAt(pos++);
                    if (c == '\\' && pos < len) {
                        sb.append(pKeys.charAt(pos++));
                    } else if (c == '"') {
                        closed = true;
                    } else {
                        sb.append(c);
                    }
                }
                if (!closed) {
                    throw new IllegalArgumentException("unterminated string: " + pObjectPath);
                }
                CIMObjectPath reference = parseReference(sb.toString());
                value = reference == null ? sb.toString() : reference;
                type = reference == null ? CIMDataType.STRING_T : new CIMDataType(reference.getObjectName());
            } else {
                int comma = pKeys.indexOf(',', pos);
                int stop = comma < 0 ? len : comma;
                String token = pKeys.substring(pos, stop).trim();
                pos = stop;
                if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
                    value = Boolean.valueOf(token);
                    type = CIMDataType.BOOLEAN_T;
                } else if (token.equalsIgnoreCase("NULL")) {
                    value = null;
                    type = null;
                } else if (INTEGER.matcher(token).matches()) {
                    BigInteger number = new BigInteger(token);
                    if (number.signum() < 0) {
                        try {
                            value = Long.valueOf(number.longValueExact());
                        } catch (ArithmeticException e) {
                            throw new IllegalArgumentException("number out of range: " + pObjectPath);
                        }
                        type = CIMDataType.SINT64_T;
                    } else {
                        value = new UnsignedInteger64(number);
                        type = CIMDataType.UINT64_T;
                    }
                } else if (REAL.matcher(token).matches()) {
                    value = Double.valueOf(token);
                    type = CIMDataType.REAL64_T;
                } else {
                    throw new IllegalArgumentException("bad value of key " + name + ": " + pObjectPath);
                }
            }
            keys.add(new CIMProperty<Object>(name, type, value, true));
            pos = skipSpace(pKeys, pos);
            if (pos >= len) {
                break;
            }
            if (pKeys.charAt(pos) != ',') {
                throw new IllegalArgumentException("',' expected after key " + name + ": " + pObjectPath);
            }
            pos++;
        }
        return keys.toArray(new CIMProperty<?>[keys.size()]);
    }

    /** A quoted key value is a reference when it parses as an instance path. */
    private static CIMObjectPath parseReference(String pText) {
        try {
            CIMObjectPath path = parse(pText);
            return path.mKeys.length > 0 ? path : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int skipSpace(String pText, int pPos) {
        int pos = pPos;
        while (pos < pText.length() && Character.isWhitespace(pText.charAt(pos))) {
            pos++;
        }
        return pos;
    }
}
