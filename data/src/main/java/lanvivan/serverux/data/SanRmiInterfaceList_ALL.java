/*
 * Builds one list of every interface name by appending the contents of each per-version
 * SanRmiInterfaceList subclass to this instance with addAll. The whole list is filled in the
 * constructor, in source order, so entries are grouped by version from 04_07_00 through 09_01_02.
 * Its versions differ from those in SanRmiClassID_ALL: it has 04_07_00, 05_00_00 and 07_04_06,
 * which that class lacks, and lacks 07_07_00 and 08_02_11, which that class has.
 */
package lanvivan.serverux.data;

/**
 * 全てのインターフェイスの名前を取得するためのリスト
 */
public class SanRmiInterfaceList_ALL extends SanRmiInterfaceList
{
	public SanRmiInterfaceList_ALL()
	{
		// The value 512 is handed to the superclass constructor before any entries are appended.
		super(512);

		// Each per-version list is built fresh and only its contents are appended, and this
		// constructor does no filtering of names that appear in more than one version.
		this.addAll(new SanRmiInterfaceList_04_07_00());

		this.addAll(new SanRmiInterfaceList_05_00_00());
		this.addAll(new SanRmiInterfaceList_05_01_00());
		this.addAll(new SanRmiInterfaceList_05_02_00());
		this.addAll(new SanRmiInterfaceList_05_02_01());
		this.addAll(new SanRmiInterfaceList_05_02_02());
		this.addAll(new SanRmiInterfaceList_05_03_00());
		this.addAll(new SanRmiInterfaceList_05_04_00());
		this.addAll(new SanRmiInterfaceList_05_08_00());

		this.addAll(new SanRmiInterfaceList_06_01_00());
		this.addAll(new SanRmiInterfaceList_06_01_01());
		this.addAll(new SanRmiInterfaceList_06_02_00());
		this.addAll(new SanRmiInterfaceList_06_02_01());

		this.addAll(new SanRmiInterfaceList_07_00_00());
		this.addAll(new SanRmiInterfaceList_07_01_00());
		this.addAll(new SanRmiInterfaceList_07_01_01());
		this.addAll(new SanRmiInterfaceList_07_01_03());
		this.addAll(new SanRmiInterfaceList_07_02_02());
		this.addAll(new SanRmiInterfaceList_07_02_03());
		this.addAll(new SanRmiInterfaceList_07_02_05());
		this.addAll(new SanRmiInterfaceList_07_02_06());
		this.addAll(new SanRmiInterfaceList_07_03_00());
		this.addAll(new SanRmiInterfaceList_07_04_01());
		this.addAll(new SanRmiInterfaceList_07_04_04());
		this.addAll(new SanRmiInterfaceList_07_04_06());
		this.addAll(new SanRmiInterfaceList_07_05_00());
		this.addAll(new SanRmiInterfaceList_07_05_01());
		this.addAll(new SanRmiInterfaceList_07_06_00());
		this.addAll(new SanRmiInterfaceList_07_07_01());
		this.addAll(new SanRmiInterfaceList_07_08_01());

		this.addAll(new SanRmiInterfaceList_08_00_00());
		this.addAll(new SanRmiInterfaceList_08_01_00());
		this.addAll(new SanRmiInterfaceList_08_01_01());
		this.addAll(new SanRmiInterfaceList_08_01_02());
		this.addAll(new SanRmiInterfaceList_08_02_01());
		this.addAll(new SanRmiInterfaceList_08_02_03());
		this.addAll(new SanRmiInterfaceList_08_02_06());
		this.addAll(new SanRmiInterfaceList_08_06_02());

		// The 09 lists are appended last, so their names follow the entries of every earlier
		// version.
		this.addAll(new SanRmiInterfaceList_09_00_01());
		this.addAll(new SanRmiInterfaceList_09_01_01());
		this.addAll(new SanRmiInterfaceList_09_01_02());
	}

}
