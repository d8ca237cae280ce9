/*
 * Persists game data in MIDP record stores, opening and closing the store inside each method and
 * turning exceptions into defaults such as 0, null or false. The music store for each difficulty
 * holds record 1 as twelve PlayerData ints, record 2 as the arrows bytes and record 3 as an extra
 * int. syncState creates or loads that store and must run before saveState, which only overwrites
 * records 1 and 2. Keep stores hold a count followed by that many ints, while "home", "teach" and
 * "isConcert" hold single small values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 保存存档类
 */
public final class SaveStore {

	/** 单例 */
	private static SaveStore instance;

	/** 保持存档 */
	public final String[] keepStores;

	/** 游戏存档 */
	public final String[] musicStores;

	/**
	 * 构造函数
	 */
	private SaveStore() {
		// Index 0 or 1 is chosen by PlayerData.difficulty; any other difficulty throws inside the
		// callers' try blocks and yields their default result.
		keepStores = new String[] { "keepEasy", "keepHard" };
		musicStores = new String[] { "musiceasy", "musichard" };

	}

	/**
	 * 获取实例
	 * 
	 * @return SaveStore 类实例
	 */
	public static SaveStore getInstance() {
		if (null == instance) {
			instance = new SaveStore();
		}

		return instance;
	}

	/**
	 * 保存主界面数据
	 * 
	 * @param saveNum
	 *            int
	 */
	public static void saveHomeData(int saveNum) {
		try {
			RecordStore record = RecordStore.openRecordStore("home", true);

			// The value is encoded by GraphicsUtil.toLittleEndianBytes here and decoded by
			// readLittleEndianInt in loadHomeData.
			byte[] data = GraphicsUtil.toLittleEndianBytes(saveNum);

			// Record IDs in a new store start at 1, so the first addRecord creates the record that
			// later setRecord(1) calls overwrite.
			if (record.getNumRecords() == 0) {
				record.addRecord(data, 0, data.length);
			} else {
				record.setRecord(1, data, 0, data.length);
			}
			record.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * 读取主界面数据
	 * 
	 * @return final int
	 */
	public static int loadHomeData() {
		try {
			RecordStore record = RecordStore.openRecordStore("home", true);

			// An empty store reads as 0, the same value returned on any exception.
			if (record.getNumRecords() == 0) {
				record.closeRecordStore();
				return 0;
			}

			byte[] data = record.getRecord(1);
			record.closeRecordStore();
			return GraphicsUtil.readLittleEndianInt(data);
		} catch (Exception e) {

		}

		return 0;
	}

	/**
	 * 保存当前状态
	 */
	public final void saveState() {
		// Overwrites records 1 and 2 of the current difficulty's store; if syncState has not
		// created them, setRecord throws and nothing is saved.
		try {
			RecordStore record = RecordStore
					.openRecordStore(musicStores[PlayerData.getInstance().difficulty],
							true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// 层级
			dos.writeInt(PlayerData.getInstance().tier);
			// 知名度
			dos.writeInt(PlayerData.getInstance().fame);
			// 创作度
			dos.writeInt(PlayerData.getInstance().creativity);
			// 资金
			dos.writeInt(PlayerData.getInstance().money);
			// 礼物
			dos.writeInt(PlayerData.getInstance().flags);
			// 摄影课等级
			dos.writeInt(PlayerData.getInstance().skillCamera);
			// 宣传课等级
			dos.writeInt(PlayerData.getInstance().skillPromo);
			// 理财课等级
			dos.writeInt(PlayerData.getInstance().skillFinance);
			// 管理课等级
			dos.writeInt(PlayerData.getInstance().skillManage);
			// 剩余天数
			dos.writeInt(PlayerData.getInstance().daysLeft);
			// 演唱会场次
			dos.writeInt(PlayerData.getInstance().concertIndex);
			// 本期活动次数
			dos.writeInt(PlayerData.getInstance().occupied);

			// Twelve ints at four bytes each give a 48-byte record, in the order syncState reads
			// them back.
			byte[] tempData = baos.toByteArray();
			record.setRecord(1, tempData, 0, tempData.length);

			// Record 1 is written before this line. If arrows is null, the throw leaves record
			// 1 updated and record 2 stale.
			record.setRecord(2, PlayerData.getInstance().arrows, 0,
					PlayerData.getInstance().arrows.length);
			record.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * 按当前章节生成随机的初始状态数据
	 * 
	 * @return 状态数据，章节超出范围时为 null
	 */
	public static byte[] createEmptyState() {
		// 各章节的状态数据长度
		byte[] data = { 0x18, 0x28, 0x38 };

		// The table gives lengths of 24, 40 and 56 bytes for tiers 0, 1 and 2; tier 3 or higher
		// gets null.
		if (PlayerData.getInstance().tier >= data.length) {
			return null;
		}

		byte[] newData = new byte[data[PlayerData.getInstance().tier]];

		for (int i = 0; i < newData.length; i++) {
			// Each byte has its high bit set, ORed with a value from randomInRange(0, 3).
			newData[i] = (byte) (0x80 | GraphicsUtil.randomInRange(0, 3));
		}

		return newData;
	}

	/**
	 * 取得是否开启了教学功能
	 * 
	 * @return int
	 */
	public static int loadTeachFlag() {
		try {
			RecordStore record = RecordStore.openRecordStore("teach", true);

			if (record.getNumRecords() == 0) {
				byte[] data = new byte[4];

				record.addRecord(data, 0, data.length);
				record.closeRecordStore();

				return 0;
			}

			int tempFlag = GraphicsUtil.readLittleEndianInt(record.getRecord(1));

			// Any stored record comes back with the 8 bit set, so a stored 0 reads as 8; only the
			// first call, which writes four zero bytes, returns 0.
			int value = tempFlag | 8;

			record.closeRecordStore();

			return value;
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * 保持过关记录
	 */
	public final int[] loadKeepScores() {
		try {
			RecordStore record = RecordStore
					.openRecordStore(keepStores[PlayerData.getInstance().difficulty],
							true);

			if (record.getNumRecords() == 0) {
				record.closeRecordStore();
				return null;
			}

			byte[] data = record.getRecord(1);
			record.closeRecordStore();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			// The first int is the count; a record shorter than the count claims makes readInt
			// throw, and the method returns null.
			int[] keepScores = new int[dis.readInt()];
			for (int i = 0; i < keepScores.length; i++) {
				keepScores[i] = dis.readInt();
			}

			return keepScores;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 保持过关记录
	 */
	public final int[] loadKeepScoresAt(int idx) {
		try {
			// Same format as loadKeepScores, but the caller picks the store; an idx other than 0
			// or 1 throws inside the try and yields null.
			RecordStore record = RecordStore.openRecordStore(keepStores[idx], true);

			if (record.getNumRecords() == 0) {
				record.closeRecordStore();
				return null;
			}

			byte[] data = record.getRecord(1);
			record.closeRecordStore();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			int[] keepScores = new int[dis.readInt()];
			for (int i = 0; i < keepScores.length; i++) {
				keepScores[i] = dis.readInt();
			}

			return keepScores;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 是否有游戏的存档
	 * 
	 * @return boolean
	 */
	public final boolean hasMusicSave() {
		try {
			RecordStore record = RecordStore.openRecordStore(musicStores[PlayerData.getInstance().difficulty], true);

			// syncState adds records whenever it finds this store empty, so once it has run for
			// this difficulty this returns true.
			if (record.getNumRecords() == 0) {
				record.closeRecordStore();
				return false;
			}

			record.closeRecordStore();
			return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * 是否首次安装（两个游戏存档均为空）
	 */
	public final boolean isFreshInstall() {
		try {
			RecordStore record = RecordStore.openRecordStore(musicStores[0],
					true);

			if (record.getNumRecords() != 0) {
				record.closeRecordStore();
				return false;
			} else {
				record.closeRecordStore();
				Thread.sleep(100);
			}

			// Only reached when the first store is empty, so the second store decides the result.
			record = RecordStore.openRecordStore(musicStores[1], true);
			if (record.getNumRecords() != 0) {
				record.closeRecordStore();
				return false;
			}

			record.closeRecordStore();
			return true;
		} catch (Exception e) {
		}
		// An exception from either store counts as a fresh install.
		return true;
	}

	/**
	 * 同步状态
	 */
	public final void syncState() {
		try {
			RecordStore record = RecordStore
					.openRecordStore(musicStores[PlayerData.getInstance().difficulty],
							true);

			if (record.getNumRecords() == 0) {
				// Because tier is forced to 0 before createEmptyState runs, that call always
				// returns a 24-byte array, never null.
				PlayerData.getInstance().tier = 0;
				PlayerData.getInstance().fame = 0;
				PlayerData.getInstance().creativity = 0;
				// 65535 sets all sixteen low bits of flags.
				PlayerData.getInstance().money = 900000;
				PlayerData.getInstance().flags = 65535;
				PlayerData.getInstance().skillCamera = 0;
				PlayerData.getInstance().skillPromo = 0;
				PlayerData.getInstance().skillFinance = 0;
				PlayerData.getInstance().skillManage = 0;
				PlayerData.getInstance().daysLeft = GameData.startDays[0];
				PlayerData.getInstance().concertIndex = 0;
				PlayerData.getInstance().occupied = 0;
				byte[] emptyState = createEmptyState();
				PlayerData.getInstance().arrows = emptyState;

				// 占位的第1条记录
				byte[] nullData = new byte[2];
				// Adding in this order makes the placeholder record 1, the initial arrows record 2
				// and the int 8 record 3, matching the IDs that the read branch and saveState use.
				record.addRecord(nullData, 0, nullData.length);

				// 写入初始state
				record.addRecord(emptyState, 0, emptyState.length);

				nullData = GraphicsUtil.toLittleEndianBytes(8);
				record.addRecord(nullData, 0, nullData.length);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// 层级
				dos.writeInt(PlayerData.getInstance().tier);
				// 知名度
				dos.writeInt(PlayerData.getInstance().fame);
				// 创作度
				dos.writeInt(PlayerData.getInstance().creativity);
				// 资金
				dos.writeInt(PlayerData.getInstance().money);
				// 礼物
				dos.writeInt(PlayerData.getInstance().flags);
				// 摄影课等级
				dos.writeInt(PlayerData.getInstance().skillCamera);
				// 宣传课等级
				dos.writeInt(PlayerData.getInstance().skillPromo);
				// 理财课等级
				dos.writeInt(PlayerData.getInstance().skillFinance);
				// 管理课等级
				dos.writeInt(PlayerData.getInstance().skillManage);
				// 剩余天数
				dos.writeInt(PlayerData.getInstance().daysLeft);
				// 演唱会场次
				dos.writeInt(PlayerData.getInstance().concertIndex);
				// 本期活动次数
				dos.writeInt(PlayerData.getInstance().occupied);
				byte[] tempData = baos.toByteArray();

				// Replaces the two-byte placeholder with the 48-byte state, so a new save has the
				// same shape as one written by saveState.
				record.setRecord(1, tempData, 0, tempData.length);
			} else {
				// Fields are read in exactly the order saveState and the branch above write them;
				// adding a field means changing all three places.
				PlayerData.getInstance().arrows = record.getRecord(2);

				DataInputStream input = new DataInputStream(
						new ByteArrayInputStream(record.getRecord(1)));
				// 层级
				PlayerData.getInstance().tier = input.readInt();
				// 知名度
				PlayerData.getInstance().fame = input.readInt();
				// 创作度
				PlayerData.getInstance().creativity = input.readInt();
				// 资金
				PlayerData.getInstance().money = input.readInt();
				// 礼物
				PlayerData.getInstance().flags = input.readInt();
				// 摄影课等级
				PlayerData.getInstance().skillCamera = input.readInt();
				// 宣传课等级
				PlayerData.getInstance().skillPromo = input.readInt();
				// 理财课等级
				PlayerData.getInstance().skillFinance = input.readInt();
				// 管理课等级
				PlayerData.getInstance().skillManage = input.readInt();
				// 剩余天数
				PlayerData.getInstance().daysLeft = input.readInt();
				// 演唱会场次
				PlayerData.getInstance().concertIndex = input.readInt();
				// 本期活动次数
				PlayerData.getInstance().occupied = input.readInt();
			}
			record.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * 读取 isConcert 标志（存档中有记录即为真）
	 */
	public static boolean getConcertFlag()
	{
		boolean flag = false;
		try {
			// Opening with create set to true makes the store if it is absent, so a first call
			// returns false instead of failing.
			RecordStore recordStore = RecordStore.openRecordStore("isConcert", true);
			
			// Only presence matters: any record, whatever its bytes, makes the flag true.
			if(recordStore.getNumRecords() > 0)
			{
				flag = true;
			}
			recordStore.closeRecordStore();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return flag;
	}
	
	/**
	 * 设置 isConcert 标志
	 */
	public static void setConcertFlag()
	{
		try {
			RecordStore recordStore = RecordStore.openRecordStore("isConcert", true);
			
			byte abyte[] = new byte[1];
			// Adds only to an empty store, so repeated calls do not add further records.
			if(recordStore.getNumRecords() <= 0)
				recordStore.addRecord(abyte,0, abyte.length);
			
			recordStore.closeRecordStore();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
