/*
 * Exposes each MP's flash memory microcode versions as CIM instances of
 * HITACHI_FlashMemoryMicrocodeVersionMaintenance, keyed by an InstanceID built from the embedded
 * storage system name and an MP number. Version data arrives as FMMicroVersion holders from
 * MaintenanceUtils.getFMMicroVersion. enumerate asks for the whole set, while getInstance parses
 * the MP number back out of a requested InstanceID and asks for that one. Both paths hand each
 * holder to generateInstance, which calls generateObjectPath first, so the key property and the
 * instance path always come from the same createInstanceID output. MP numbers of 32 or more are
 * excluded on both paths.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class FlashMemoryMicrocodeVersionMaintenanceInstrumentation
   extends BaseInstrumentation
{
   /**
    * An InstanceID is accepted only when it splits on '.' into exactly this many tokens, and
    * getInstance reads the last token as the MP number.
    */
   private static final int NUM_INSTANCEID_ELEMENTS = 4;

   /**
    * Holder for one MP's microcode version strings. As an inner class, each holder is tied to the
    * instrumentation object that created it, and equals and hashCode take that object into
    * account.
    */
   public class FMMicroVersion
   {
      private final UnsignedInteger16 mpNum;
      private String dkcVersion;
      private String dkafVersion;
      private String fcdgVersion;
      private String ramBootVersion;
      private String romBootVerison;
      private String htpVersion;
      private String fchfVersion;

      /**
       * Arguments come in the order mp, dkc, htp, dka, fcdg, ram, rom, fchf, so htp sits second
       * among the strings, and callers must match that order. Each version string that is null or
       * empty is stored as null, so "" and null give the same field value, the same equals and
       * hashCode result, and a null CIM property.
       */
      public FMMicroVersion(int mp, String dkc, String htp, String dka,
         String fcdg, String ram, String rom, String fchf)
      {
         this.mpNum = new UnsignedInteger16(mp);

         if (dkc != null && dkc.length() > 0) {
            this.dkcVersion = dkc;
         } else {
            this.dkcVersion = null;
         }

         if (dka != null && dka.length() > 0) {
            this.dkafVersion = dka;
         } else {
            this.dkafVersion = null;
         }

         if (fcdg != null && fcdg.length() > 0) {
            this.fcdgVersion = fcdg;
         } else {
            this.fcdgVersion = null;
         }

         if (fchf != null && fchf.length() > 0) {
            this.fchfVersion = fchf;
         } else {
            this.fchfVersion = null;
         }

         if (ram != null && ram.length() > 0) {
            this.ramBootVersion = ram;
         } else {
            this.ramBootVersion = null;
         }
         if (rom != null && rom.length() > 0) {
            this.romBootVerison = rom;
         } else {
            this.romBootVerison = null;
         }
         if (htp != null && htp.length() > 0) {
            this.htpVersion = htp;
         } else {
            this.htpVersion = null;
         }
      }

      /**
       * Compares the fields null-safely. Two holders from different outer instrumentation objects
       * are never equal, even when every version string matches.
       */
      @Override
      public boolean equals(Object obj)
      {
         if ( this == obj ) {
            return true;
         }
         if ( obj == null ) {
            return false;
         }
         if ( getClass() != obj.getClass() ) {
            return false;
         }
         FMMicroVersion other = (FMMicroVersion) obj;
         if ( !getOuterType().equals(other.getOuterType()) ) {
            return false;
         }
         if ( this.ramBootVersion == null ) {
            if ( other.ramBootVersion != null ) {
               return false;
            }
         } else if ( !this.ramBootVersion.equals(other.ramBootVersion) ) {
            return false;
         }
         if ( this.dkafVersion == null ) {
            if ( other.dkafVersion != null ) {
               return false;
            }
         } else if ( !this.dkafVersion.equals(other.dkafVersion) ) {
            return false;
         }
         if ( this.dkcVersion == null ) {
            if ( other.dkcVersion != null ) {
               return false;
            }
         } else if ( !this.dkcVersion.equals(other.dkcVersion) ) {
            return false;
         }
         if ( this.fcdgVersion == null ) {
            if ( other.fcdgVersion != null ) {
               return false;
            }
         } else if ( !this.fcdgVersion.equals(other.fcdgVersion) ) {
            return false;
         }
         if ( this.fchfVersion == null ) {
            if ( other.fchfVersion != null ) {
               return false;
            }
         } else if ( !this.fchfVersion.equals(other.fchfVersion) ) {
            return false;
         }
         if ( this.htpVersion == null ) {
            if ( other.htpVersion != null ) {
               return false;
            }
         } else if ( !this.htpVersion.equals(other.htpVersion) ) {
            return false;
         }
         // The constructor always assigns a new UnsignedInteger16, so holders built through it
         // never take the null branch here.
         if ( this.mpNum == null ) {
            if ( other.mpNum != null ) {
               return false;
            }
         } else if ( !this.mpNum.equals(other.mpNum) ) {
            return false;
         }
         if ( this.romBootVerison == null ) {
            if ( other.romBootVerison != null ) {
               return false;
            }
         } else if ( !this.romBootVerison.equals(other.romBootVerison) ) {
            return false;
         }
         return true;
      }

      public final String getDkafVersion()
      {
         return this.dkafVersion;
      }

      public final String getDkcVersion()
      {
         return this.dkcVersion;
      }

      public final String getFcdgVersion()
      {
         return this.fcdgVersion;
      }

      public String getFchfFVersion()
      {
         return this.fchfVersion;
      }

      /**
       * Protected rather than public, but generateInstance can still call it because an outer
       * class can reach its inner class's members.
       */
      protected final String getHtpVersion()
      {
         return this.htpVersion;
      }

      public final UnsignedInteger16 getMpNum()
      {
         return this.mpNum;
      }

      private FlashMemoryMicrocodeVersionMaintenanceInstrumentation getOuterType()
      {
         return FlashMemoryMicrocodeVersionMaintenanceInstrumentation.this;
      }

      public final String getRamBootVersion()
      {
         return this.ramBootVersion;
      }

      public final String getRomBootVerison()
      {
         return this.romBootVerison;
      }

      /**
       * Mixes in the outer instance and the same eight fields as equals, using the multiply-by-31
       * scheme with 0 for null fields, so equal holders always hash equally.
       */
      @Override
      public int hashCode()
      {
         final int prime = 31;
         int result = 1;
         result = prime * result + getOuterType().hashCode();
         result = prime * result
            + (this.ramBootVersion == null ? 0
               : this.ramBootVersion.hashCode());
         result = prime * result
            + (this.dkafVersion == null ? 0 : this.dkafVersion.hashCode());
         result = prime * result
            + (this.dkcVersion == null ? 0 : this.dkcVersion.hashCode());
         result = prime * result
            + (this.fcdgVersion == null ? 0 : this.fcdgVersion.hashCode());
         result = prime * result
            + (this.fchfVersion == null ? 0 : this.fchfVersion.hashCode());
         result = prime * result
            + (this.htpVersion == null ? 0 : this.htpVersion.hashCode());
         result = prime * result
            + (this.mpNum == null ? 0 : this.mpNum.hashCode());
         result = prime * result
            + (this.romBootVerison == null ? 0 : this.romBootVerison.hashCode());
         return result;
      }

      @Override
      public String toString()
      {
         StringBuilder builder = new StringBuilder();
         builder.append("FMMicroVersion [mpNum=");
         builder.append(this.mpNum);
         builder.append(", dkcVersion=");
         builder.append(this.dkcVersion);
         builder.append(", dkafVersion=");
         builder.append(this.dkafVersion);
         builder.append(", fcdgVersion=");
         builder.append(this.fcdgVersion);
         builder.append(", VxWorksRAMVersion=");
         builder.append(this.ramBootVersion);
         builder.append(", romBootVerison=");
         builder.append(this.romBootVerison);
         builder.append(", htpVersion=");
         builder.append(this.htpVersion);
         builder.append(", fchfVersion=");
         builder.append(this.fchfVersion);
         builder.append("]");
         return builder.toString();
      }
   }

   /**
    * Appends "HITACHI_StorageSystem", the separator constant, the embedded array's storage system
    * name, the separator again, and then the decimal MP number. For example, MP 3 ends in the
    * separator followed by "3". Any failure, including one from the name lookup, is rethrown as a
    * WBEMException with CIM_ERR_FAILED and the cause attached.
    */
   public static String createInstanceID(int mpNum)
      throws Exception
   {
      try {
         StringBuilder ret = new StringBuilder("HITACHI_StorageSystem");
         ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
         ret.append(RMIObjectMapping.getEmbeddedRMIObjectMapping().getStorageSystemName());
         ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
         ret.append(mpNum);
         return ret.toString();
      } catch (Exception e) {
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception getting instance ID: " + e, null, e);
      }
   }

   /**
    * Splits on '.' with StringTokenizer, which drops empty tokens, so "a..b" counts as two tokens.
    * Null input or any count other than four raises CIM_ERR_INVALID_PARAMETER, so the method never
    * returns null. Example: "A.B.C.7" yields {"A","B","C","7"}.
    */
   public static String[] parseInstanceID(String instanceID)
      throws WBEMException
   {
      String[] ret = null;

      if (null != instanceID) {
         StringTokenizer tokenizer = new StringTokenizer(instanceID, ".");
         int tokCount = tokenizer.countTokens();
         if (tokCount == NUM_INSTANCEID_ELEMENTS) {
            ret = new String[NUM_INSTANCEID_ELEMENTS];
            for (int x = 0; x < NUM_INSTANCEID_ELEMENTS; x++) {
               ret[x] = tokenizer.nextToken();
            }
         }
      }
      if (null == ret) {
         throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Invalid instanceID value for FlashMemoryMicrocodeVersion");
      }
      return ret;
   }

   /**
    * Passes -1 instead of a specific MP number to fetch the holder list. Each holder numbered
    * below 32 then becomes a reference registered with refInfo, an object path, or a full
    * instance, depending on refInfo and isObjectPath.
    */
   @Override
   public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
      throws WBEMException
   {
      try {
         short mpNum = -1;

         ArrayList<FMMicroVersion> elements = MaintenanceUtils.getFMMicroVersion(this,mpNum);
         if (elements != null) {
            for (FMMicroVersion element: elements) {
               // Holders numbered 32 or higher are skipped without logging, matching the limit
               // that getInstance enforces.
               if (element.getMpNum().intValue() < 32) {
               // When refInfo is set, only object paths are produced and passed to refInfo, and
               // isObjectPath and the property options are not consulted.
               if (null != refInfo) {
                  CIMObjectPath retOP = generateObjectPath(op, new Object[] {element});
                  refInfo.addReference(iter, retOP);
               } else {
                  if (isObjectPath) {
                     CIMObjectPath obj = generateObjectPath(op, new Object[] {element});
                     iter.add(obj);
                  } else {
                     CIMInstance inst = generateInstance(op, localOnly, includeClassOrigin, propertyList, new Object[] {element});
                     iter.add(inst);
                  }
               }
            }
         }
      }

      } catch (WBEMException we) {
         // The iterator is given the exception and closed before the rethrow, so a consumer
         // reading from it sees the failure as well as the caller.
         if (null != iter) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      } catch (Throwable th) {
         // Any other Throwable, including runtime errors, is wrapped as CIM_ERR_FAILED, so callers
         // only ever receive a WBEMException.
         WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
         if (null != iter) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      } finally {
         // Runs after both success and failure, and calls done() only when the iterator does not
         // already report being done.
         if ((iter != null) && (!iter.isDone())) {
            iter.done();
         }
      }
   }

   /**
    * Requires exactly one argument, an FMMicroVersion. A wrong count throws
    * IllegalArgumentException and a wrong type throws ClassCastException, both before the try, so
    * neither is wrapped into a WBEMException.
    */
   @Override
   public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... o)
      throws Exception
   {
      if (o.length != 1) {
         throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + "HITACHI_FlashMemoryMicrocodeVersionMaintenance");
      }
      FMMicroVersion ver = (FMMicroVersion) o[0];
      CIMInstance ret = null;
      try {
         // The path is regenerated from the holder rather than taken from p, so the InstanceID
         // property always matches the holder's MP number whatever key p carried.
         CIMObjectPath op = generateObjectPath(p, new Object[] {ver});
         CIMProperty[] keys = op.getKeys();

         // keys[0] is the single InstanceID key built by generateObjectPath, and the other eight
         // are non-key properties. Version fields that the constructor normalized to null become
         // null-valued STRING properties.
         CIMProperty<?>[] props =
            {
             keys[0],
             new CIMProperty<javax.cim.UnsignedInteger16>(
                "MPNumber", CIMDataType.UINT16_T, ver.getMpNum(), false),
             new CIMProperty<Object>(
                "DKCVersion", CIMDataType.STRING_T, ver.getDkcVersion(), false),
             new CIMProperty<Object>(
                "FCHFVersion", CIMDataType.STRING_T, ver.getFchfFVersion(), false),
             new CIMProperty<Object>(
                "HTPVersion", CIMDataType.STRING_T, ver.getHtpVersion(), false),
             new CIMProperty<Object>(
                "DKAFVersion", CIMDataType.STRING_T, ver.getDkafVersion(), false),
             new CIMProperty<Object>(
                "FCDGVersion", CIMDataType.STRING_T, ver.getFcdgVersion(), false),
             new CIMProperty<Object>(
                "RAMBOOTVersion", CIMDataType.STRING_T, ver.getRamBootVersion(), false),
             new CIMProperty<Object>(
                "ROMBootVersion", CIMDataType.STRING_T, ver.getRomBootVerison(), false)
            };
         ret = new CIMInstance(op, props);
         return ret;
      } catch (Throwable th) {
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      }
   }

   /**
    * Uses only the first argument, even when more are supplied. Scheme, host, port, namespace and
    * XML schema name are copied from op, the class name is fixed, and the only key is InstanceID
    * from createInstanceID.
    */
   @Override
   public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
      throws Exception
   {
      if ((null == o) || (o.length < 1)) { throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + "HITACHI_FlashMemoryMicrocodeVersionMaintenance"); }
      FMMicroVersion ver = (FMMicroVersion)o[0];
      CIMObjectPath ret = null;
      try {
         String instanceID = createInstanceID(ver.getMpNum().intValue());
         CIMProperty<?>[] keys = {new CIMProperty<Object>("InstanceID", CIMDataType.STRING_T, instanceID, true)};
         ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_FlashMemoryMicrocodeVersionMaintenance", keys, op.getXmlSchemaName());
         return ret;
      }
      catch (Throwable th) {
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      }
   }

   @Override
   public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
      throws WBEMException
   {
      try {
         // A missing InstanceID key leaves cvInstanceID null and falls straight through to
         // CIM_ERR_NOT_FOUND.
         String cvInstanceID = (null != op.getKey("InstanceID")) ? (String)op.getKey("InstanceID").getValue() : null;
         if (null != cvInstanceID) {
            String[] keyComponents = parseInstanceID(cvInstanceID);
            if (keyComponents.length == NUM_INSTANCEID_ELEMENTS) {
               // Reads the fourth token as a short, so "A.B.C.5" gives 5. A non-numeric token
               // throws NumberFormatException, which surfaces as CIM_ERR_FAILED.
               short mpNum = Short.parseShort(keyComponents[3]);
               // MP numbers of 32 or more only log a warning. The lookup must return exactly one
               // holder, and every other outcome ends in CIM_ERR_NOT_FOUND.
               if (mpNum < 32){
               ArrayList<FMMicroVersion> obj = MaintenanceUtils.getFMMicroVersion(this,mpNum);
               if (null != obj && obj.size() == 1) {
                  return generateInstance(op, localOnly, includeClassOrigin, propertyList, new Object[] { obj.get(0) });
               }
            } else {
               mLogger.warning(cvInstanceID + " refers to an invalid value.");
            }
         }
       }
         throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
      } catch (WBEMException we) {
         // Caught first so that NOT_FOUND and INVALID_PARAMETER pass through unchanged instead of
         // being rewrapped as CIM_ERR_FAILED.
         throw we;
      }
      catch (Throwable th) {
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      }
   }
}
