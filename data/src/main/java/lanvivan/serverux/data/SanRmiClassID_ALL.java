/*
 * Builds one combined class-ID collection by creating each per-version SanRmiClassID subclass in
 * turn and merging it into this instance through putAll, so a caller gets every pair from a single
 * constructor call. All merging happens in the constructor, and nothing is added later. The
 * versions merged here differ from those in SanRmiInterfaceList_ALL, so adding a version to one
 * aggregate does not add it to the other.
 */
package lanvivan.serverux.data;

/**
 * 全てのクラス間のIDペアを保持する
 */
public class SanRmiClassID_ALL extends SanRmiClassID
{
	/**
	 * Each per-version object exists only to be merged and is not kept as a field.
	 */
	public SanRmiClassID_ALL()
	{
		//**ここに使用しているインターフェイスを追記**

		putAll(new SanRmiClassID_05_01_00());
		putAll(new SanRmiClassID_05_02_01());
		putAll(new SanRmiClassID_05_03_00());
		putAll(new SanRmiClassID_05_04_00());
		putAll(new SanRmiClassID_05_08_00());

		putAll(new SanRmiClassID_06_01_00());
		putAll(new SanRmiClassID_06_01_01());
		putAll(new SanRmiClassID_06_02_00());
		putAll(new SanRmiClassID_06_02_01());

		putAll(new SanRmiClassID_07_00_00());
		putAll(new SanRmiClassID_07_01_01());
		putAll(new SanRmiClassID_07_01_03());
		putAll(new SanRmiClassID_07_02_01());
		putAll(new SanRmiClassID_07_02_02());
		putAll(new SanRmiClassID_07_02_03());
		putAll(new SanRmiClassID_07_02_04());
		putAll(new SanRmiClassID_07_02_05());
		putAll(new SanRmiClassID_07_03_00());
		putAll(new SanRmiClassID_07_03_01());
		putAll(new SanRmiClassID_07_04_01());
		putAll(new SanRmiClassID_07_04_04());
		putAll(new SanRmiClassID_07_05_00());
		putAll(new SanRmiClassID_07_05_01());
		putAll(new SanRmiClassID_07_05_02());
		putAll(new SanRmiClassID_07_05_05());
		putAll(new SanRmiClassID_07_06_00());
		putAll(new SanRmiClassID_07_07_00());
		putAll(new SanRmiClassID_07_08_00());
		putAll(new SanRmiClassID_07_08_01());

		putAll(new SanRmiClassID_08_00_00());
		putAll(new SanRmiClassID_08_01_00());
		putAll(new SanRmiClassID_08_01_01());
		putAll(new SanRmiClassID_08_01_02());
		putAll(new SanRmiClassID_08_01_03());
		putAll(new SanRmiClassID_08_02_00());
		putAll(new SanRmiClassID_08_02_01());
		putAll(new SanRmiClassID_08_02_03());
		putAll(new SanRmiClassID_08_02_06());
		putAll(new SanRmiClassID_08_02_11());
		putAll(new SanRmiClassID_08_03_01());
		putAll(new SanRmiClassID_08_03_03());
		putAll(new SanRmiClassID_08_04_01());
		putAll(new SanRmiClassID_08_05_02());
		putAll(new SanRmiClassID_08_06_01());
		putAll(new SanRmiClassID_08_06_02());
		putAll(new SanRmiClassID_08_07_01());

		putAll(new SanRmiClassID_09_00_01());
		putAll(new SanRmiClassID_09_01_01());
		putAll(new SanRmiClassID_09_01_02());

		// These two are merged after the 09_01 sets rather than inside their own groups, so
		// 08_07_02 is the last 08 set merged, after all of the 09_01 sets.
		putAll(new SanRmiClassID_08_07_02());
		putAll(new SanRmiClassID_09_02_02());
	}
}
