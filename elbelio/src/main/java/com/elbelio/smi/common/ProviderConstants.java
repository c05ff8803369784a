package com.elbelio.smi.common;

import java.io.File;
import java.math.BigInteger;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;

/**
 * Constants shared by the providers, the instrumentation and the cache, and the directories the
 * provider reads its settings from and keeps its data in.
 * Each unsigned constant is one shared instance; some callers compare them by reference.
 */
public final class ProviderConstants {

	/**
	 * Separator between the parts of an InstanceID or DeviceID, e.g. "SYS.2.8".
	 */
	public static final char ID_SEPERATOR_AS_CHAR = '.';

	/**
	 * Logger of the cache.
	 */
	public static final String cacheLoggerName = "com.elbelio.smis.logger.cache";

	/**
	 * Logger of the alert indications.
	 */
	public static final String alertLoggerName = "com.elbelio.smis.logger.alert";

	/**
	 * Message of the IllegalArgumentException thrown when generateInstance gets arguments of the
	 * wrong number or type; callers append the CIM class name.
	 */
	public static final String GENERATE_INSTANCE_ILLEGAL_ARGUMENT =
		"Illegal arguments passed to generateInstance for";

	/**
	 * Message of the IllegalArgumentException thrown when generateObjectPath gets arguments of
	 * the wrong number or type; callers append the CIM class name.
	 */
	public static final String GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT =
		"Illegal arguments passed to generateObjectPath for";

	/**
	 * System property naming the directory of the settings files.
	 */
	private static final String CONFIG_DIR_PROPERTY = "smi.config.dir";

	/**
	 * System property naming the directory of the data files the provider writes.
	 */
	private static final String DATA_DIR_PROPERTY = "smi.data.dir";

	public static final UnsignedInteger8 UINT8_100 = new UnsignedInteger8((short) 100);

	public static final UnsignedInteger16 UINT16_ZED = new UnsignedInteger16(0);
	public static final UnsignedInteger16 UINT16_ONE = new UnsignedInteger16(1);
	public static final UnsignedInteger16 UINT16_TWO = new UnsignedInteger16(2);
	public static final UnsignedInteger16 UINT16_THREE = new UnsignedInteger16(3);
	public static final UnsignedInteger16 UINT16_FOUR = new UnsignedInteger16(4);
	public static final UnsignedInteger16 UINT16_FIVE = new UnsignedInteger16(5);
	public static final UnsignedInteger16 UINT16_SIX = new UnsignedInteger16(6);
	public static final UnsignedInteger16 UINT16_SEVEN = new UnsignedInteger16(7);
	public static final UnsignedInteger16 UINT16_EIGHT = new UnsignedInteger16(8);
	public static final UnsignedInteger16 UINT16_NINE = new UnsignedInteger16(9);
	public static final UnsignedInteger16 UINT16_TEN = new UnsignedInteger16(10);
	public static final UnsignedInteger16 UINT16_ELEVEN = new UnsignedInteger16(11);
	public static final UnsignedInteger16 UINT16_TWELVE = new UnsignedInteger16(12);
	public static final UnsignedInteger16 UINT16_32768 = new UnsignedInteger16(32768);
	public static final UnsignedInteger16 UINT16_32769 = new UnsignedInteger16(32769);

	public static final UnsignedInteger32 UINT32_ZED = new UnsignedInteger32(0L);
	public static final UnsignedInteger32 UINT32_ONE = new UnsignedInteger32(1L);
	public static final UnsignedInteger32 UINT32_TWO = new UnsignedInteger32(2L);
	public static final UnsignedInteger32 UINT32_THREE = new UnsignedInteger32(3L);
	public static final UnsignedInteger32 UINT32_FOUR = new UnsignedInteger32(4L);
	public static final UnsignedInteger32 UINT32_FIVE = new UnsignedInteger32(5L);
	public static final UnsignedInteger32 UINT32_SIX = new UnsignedInteger32(6L);
	public static final UnsignedInteger32 UINT32_4096 = new UnsignedInteger32(4096L);
	public static final UnsignedInteger32 UINT32_4097 = new UnsignedInteger32(4097L);

	public static final UnsignedInteger64 UINT64_ZED = new UnsignedInteger64(BigInteger.ZERO);
	public static final UnsignedInteger64 UINT64_ONE = new UnsignedInteger64(BigInteger.ONE);
	public static final UnsignedInteger64 UINT64_512 = new UnsignedInteger64(BigInteger.valueOf(512L));

	/**
	 * Bytes of one thin provisioning pool page (42 MB).
	 */
	public static final long THINPOOL_METADATASPACE_CONSTANT = 44040192L;

	/**
	 * Smallest thin volume in bytes: one pool page.
	 */
	public static final UnsignedInteger64 THIN_VOLUME_MIN_ALLOWED_SIZE =
		new UnsignedInteger64(BigInteger.valueOf(THINPOOL_METADATASPACE_CONSTANT));

	/**
	 * Largest thin volume in bytes: the largest OPEN-V volume (3221159680 KB).
	 */
	public static final UnsignedInteger64 THIN_VOLUME_MAX_ALLOWED_SIZE =
		new UnsignedInteger64(BigInteger.valueOf(3221159680L * 1024L));

	/**
	 * ElementTypes of the block statistics supported: 2 computer system, 6 front-end port,
	 * 8 volume. The position of each is part of the BlockStatisticsManifest InstanceID, so the
	 * order must not change.
	 */
	public static final UnsignedInteger16[] BLOCKSTATISTICS_SUPPORTED = {
		UINT16_TWO, UINT16_SIX, UINT16_EIGHT
	};

	/**
	 * OperationalStatus values used by name.
	 */
	public enum OP_STATUS_INDEX {
		OK(2);

		private final int mStatusValue;

		private OP_STATUS_INDEX(int statusValue) {
			mStatusValue = statusValue;
		}

		/**
		 * @return the OperationalStatus value
		 */
		public int getStatusValue() {
			return mStatusValue;
		}
	}

	/**
	 * RAID levels. The names of RAID0_1 and RAID1_0 are also the text they are parsed from.
	 */
	public enum RAID_Level {
		UNKNOWN, RAID0, RAID1, RAID0_1, RAID1_0, RAID10, RAID3, RAID5, RAID6
	}

	/**
	 * Descriptions of the OperationalStatus values 0 to 18 (CIM_ManagedSystemElement).
	 */
	private static final String[] OP_STATUS_DESCRIPTIONS = {
		"Unknown", "Other", "OK", "Degraded", "Stressed", "Predictive Failure", "Error",
		"Non-Recoverable Error", "Starting", "Stopping", "Stopped", "In Service", "No Contact",
		"Lost Communication", "Aborted", "Dormant", "Supporting Entity in Error", "Completed",
		"Power Mode"
	};

	private ProviderConstants() {
	}

	/**
	 * @param opStatus an OperationalStatus value
	 * @return the description of the value
	 */
	public static String getOpStatusDescription(int opStatus) {
		if ((opStatus >= 0) && (opStatus < OP_STATUS_DESCRIPTIONS.length)) {
			return OP_STATUS_DESCRIPTIONS[opStatus];
		}
		return (opStatus < 32768) ? "DMTF Reserved" : "Vendor Reserved";
	}

	/**
	 * @param opStatus an OperationalStatus value
	 * @return the description of the value
	 */
	public static String getOpStatusDescription(OP_STATUS_INDEX opStatus) {
		return getOpStatusDescription(opStatus.getStatusValue());
	}

	/**
	 * @param opStatus OperationalStatus values
	 * @return the description of each value, in the same order
	 */
	public static String[] getOpStatusDescriptions(UnsignedInteger16[] opStatus) {
		String[] ret = new String[opStatus.length];
		for (int i = 0; i < opStatus.length; i++) {
			ret[i] = getOpStatusDescription(opStatus[i].intValue());
		}
		return ret;
	}

	/**
	 * The directory of the settings files (ehcache.xml, provider.properties, ...): the system
	 * property smi.config.dir, ending with a file separator. Empty (the working directory) when
	 * the property is not set.
	 */
	public static String getConfigDirectory() {
		return withSeparator(System.getProperty(CONFIG_DIR_PROPERTY));
	}

	/**
	 * The directory of the data files the provider writes: the system property smi.data.dir,
	 * ending with a file separator, or the settings directory when it is not set.
	 */
	public static String getDatDirectory() {
		String dir = System.getProperty(DATA_DIR_PROPERTY);
		return (null == dir) ? getConfigDirectory() : withSeparator(dir);
	}

	/**
	 * The directory of the repository files (cagProperties.xml); the same as getDatDirectory.
	 */
	public static String getRepositoryDirectory() {
		return getDatDirectory();
	}

	private static String withSeparator(String dir) {
		if ((null == dir) || (dir.length() == 0)) {
			return "";
		}
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}
}
