/*
 * Reads the block statistics that the program builds from the array's performance data. Each
 * volume has one statistics instance, and all of them belong to a single collection; each Fibre
 * Channel port has one instance linked to that port. The tests follow associations from the
 * collection, from a port and from a port's statistics, and enumerate the links to check that each
 * one joins matching IDs. They also check that paths with a wrong key or value are not found. All
 * tests share one program handle set in start.
 */
package com.elbelio.smi.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.BeforeClass;
import org.junit.Test;

/** Block server performance statistics of the system, its volumes and its ports. */
public class BlockStatisticsTest {
	private static final String NS = "root/hitachi/smis:";
	private static final String SYSTEM = "VSP G1000.410001";
	private static final String COLLECTION = NS + "HITACHI_StatisticsCollection.InstanceID=\"" + SYSTEM + "\"";
	/**
	 * The port belongs to the processor system SYSTEM.8, not to the storage system, and its
	 * DeviceID is the WWN that the port's statistics InstanceID repeats after SYSTEM.
	 */
	private static final String PORT_CL2A = NS + "HITACHI_FCPort.CreationClassName=\"HITACHI_FCPort\",DeviceID=\"50060E8010000010\","
			+ "SystemCreationClassName=\"HITACHI_StorageProcessorSystem\",SystemName=\"" + SYSTEM + ".8\"";

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = RunningProgram.get();
	}

	/** The collection holds one statistics instance per volume, read from the array's LDEV statistics. */
	@Test
	public void collectsTheVolumeStatistics() {
		String out = program.run("Associators " + COLLECTION + " HITACHI_MemberOfStatisticsCollectionStorageVolume");
		// The newlines pin the exact IDs, so .0 cannot be satisfied by .01, nor .33 by .330.
		assertTrue(out, out.contains("InstanceID = " + SYSTEM + ".0\n") && out.contains("InstanceID = " + SYSTEM + ".33\n"));
		// Only KBytesTransferred is closed by a newline; the other counts are matched as the start
		// of their lines.
		assertTrue(out, out.contains("ReadIOs = 100") && out.contains("WriteHitIOs = 100") && out.contains("TotalIOs = 330")
				&& out.contains("KBytesTransferred = 3072\n"));
		// Only the leading 20 of the CIM datetime is checked, so any sample time in the years 2000
		// to 2099 passes.
		assertTrue(out, out.contains("StatisticTime = 20"));
		out = program.run("EnumerateInstances HITACHI_StatisticsCollection");
		assertTrue(out, out.contains("TimeLastSampled = 20") && out.contains("1 instance(s)"));
	}

	/** Each port is paired with its own statistics only, from either end and when all pairs are listed. */
	@Test
	public void eachPortHasItsOwnStatistics() {
		String out = program.run("Associators " + PORT_CL2A + " HITACHI_ElementStatisticalDataFCPort");
		assertTrue(out, out.contains("InstanceID = " + SYSTEM + ".50060E8010000010") && out.contains("1 instance(s)"));
		out = program.run("Associators " + NS + "HITACHI_BlockStatisticalDataFCPort.InstanceID=\"" + SYSTEM
				+ ".50060E8010000020\" HITACHI_ElementStatisticalDataFCPort");
		assertTrue(out, out.contains("DeviceID = 50060E8010000020") && out.contains("1 instance(s)"));
		out = program.run("EnumerateInstances HITACHI_ElementStatisticalDataFCPort");
		// Each piece after the first is one link, starting at its ManagedElement value; piece 0 is
		// the text before the first link and is skipped.
		String[] pairs = out.split("\n    ManagedElement = ");
		for (int i = 1; i < pairs.length; i++) {
			// The reluctant .*? takes the first DeviceID in the piece, the port's WWN; for example
			// 50060E8010000010 must appear again as SYSTEM.50060E8010000010 in the same link's
			// statistics path.
			String wwn = pairs[i].replaceAll("(?s).*?DeviceID=\"(\\w+)\".*", "$1");
			assertTrue(pairs[i], pairs[i].contains("HITACHI_BlockStatisticalDataFCPort.InstanceID=\"" + SYSTEM + "." + wwn + "\""));
		}
		// Both splits leave one leading piece, so equal lengths mean there are as many links as
		// port statistics instances.
		assertEquals(out, program.run("EnumerateInstances HITACHI_BlockStatisticalDataFCPort").split("\n    InstanceID = ").length,
				pairs.length);
	}

	/** A statistics path without InstanceID, an unknown volume or a service of another name is not found. */
	@Test
	public void unknownStatisticsAreNotFound() {
		// Volume 2's statistics are found by InstanceID, and the refusals below differ from this
		// path only in the ID value or the key name, while the last one asks for a service named
		// Other.
		assertTrue(program.run("GetInstance " + NS + "HITACHI_BlockStatisticalDataStorageVolume.InstanceID=\"" + SYSTEM + ".2\"")
				.contains("ReadHitIOs = 80"));
		String out = program.run("GetInstance " + NS + "HITACHI_BlockStatisticalDataStorageVolume.InstanceID=\"" + SYSTEM + ".99\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		// Uses the same value as the found path but keys it by ElementName, which the statistics
		// path does not accept.
		out = program.run("GetInstance " + NS + "HITACHI_BlockStatisticalDataStorageVolume.ElementName=\"" + SYSTEM + ".2\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		out = program.run("GetInstance " + NS + "HITACHI_BlockStatisticsService.CreationClassName=\"HITACHI_BlockStatisticsService\","
				+ "Name=\"Other\",SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"" + SYSTEM + "\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}
}
