/*
 * This project's replacement of the JSR 48 API (javax.cim): only the members the project calls.
 */
package javax.cim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A CIM instance: its object path and its properties. Properties are looked up by name ignoring
 * case.
 */
public class CIMInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CIMObjectPath mPath;
    private final CIMProperty<?>[] mProperties;

    /**
     * @param pPath the object path
     * @param pProperties the properties, may be null
     */
    public CIMInstance(CIMObjectPath pPath, CIMProperty<?>[] pProperties) {
        mPath = pPath;
        mProperties = pProperties == null ? new CIMProperty<?>[0] : pProperties.clone();
    }

    /**
     * @return the object path
     */
    public CIMObjectPath getObjectPath() {
        return mPath;
    }

    /**
     * @return a copy of the properties
     */
    public CIMProperty<?>[] getProperties() {
        return mProperties.clone();
    }

    /**
     * @param pName the property name, compared ignoring case
     * @return the property, or null when there is none of that name
     */
    public CIMProperty<?> getProperty(String pName) {
        for (CIMProperty<?> property : mProperties) {
            if (property != null && property.getName() != null && property.getName().equalsIgnoreCase(pName)) {
                return property;
            }
        }
        return null;
    }

    /**
     * @param pName the property name, compared ignoring case
     * @return the value of the property, or null when there is none of that name
     */
    public Object getPropertyValue(String pName) {
        CIMProperty<?> property = getProperty(pName);
        return property == null ? null : property.getValue();
    }

    /**
     * A copy of this instance in which each given property replaces the property of the same
     * name, or is added when there is none.
     *
     * @param pProperties the properties to set
     * @return the new instance
     */
    public CIMInstance deriveInstance(CIMProperty<?>[] pProperties) {
        List<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>(Arrays.asList(mProperties));
        if (pProperties != null) {
            for (CIMProperty<?> property : pProperties) {
                int index = indexOf(properties, property.getName());
                if (index < 0) {
                    properties.add(property);
                } else {
                    properties.set(index, property);
                }
            }
        }
        return new CIMInstance(mPath, properties.toArray(new CIMProperty<?>[properties.size()]));
    }

    /**
     * A copy of this instance with only the listed properties.
     *
     * @param pPropertyList the names to keep (ignoring case); null keeps all properties
     * @return the filtered instance
     */
    public CIMInstance filterProperties(String[] pPropertyList) {
        if (pPropertyList == null) {
            return this;
        }
        List<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
        for (CIMProperty<?> property : mProperties) {
            for (String name : pPropertyList) {
                if (property != null && property.getName() != null && property.getName().equalsIgnoreCase(name)) {
                    properties.add(property);
                    break;
                }
            }
        }
        return new CIMInstance(mPath, properties.toArray(new CIMProperty<?>[properties.size()]));
    }

    private static int indexOf(List<CIMProperty<?>> pProperties, String pName) {
        for (int i = 0; i < pProperties.size(); i++) {
            CIMProperty<?> property = pProperties.get(i);
            if (property != null && property.getName() != null && property.getName().equalsIgnoreCase(pName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Equal when the paths are equal and both hold equal properties, in any order.
     */
    @Override
    public boolean equals(Object pObj) {
        if (this == pObj) {
            return true;
        }
        if (!(pObj instanceof CIMInstance)) {
            return false;
        }
        CIMInstance other = (CIMInstance) pObj;
        if (mPath == null ? other.mPath != null : !mPath.equals(other.mPath)) {
            return false;
        }
        if (mProperties.length != other.mProperties.length) {
            return false;
        }
        for (CIMProperty<?> property : mProperties) {
            if (property == null || !property.equals(other.getProperty(property.getName()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = mPath == null ? 0 : mPath.hashCode();
        for (CIMProperty<?> property : mProperties) {
            hash += property == null ? 0 : property.hashCode();
        }
        return hash;
    }

    /**
     * @return the instance in MOF form
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("instance of ")
            .append(mPath == null ? null : mPath.getObjectName()).append(" {\n");
        for (CIMProperty<?> property : mProperties) {
            sb.append("    ").append(property).append(";\n");
        }
        return sb.append("};").toString();
    }
}
