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

			byte[] data = GraphicsUtil.toLittleEndianBytes(saveNum);

			if (record.getNumRecords() == 0) {
				record.addRecord(data, 0, data.length);
			} else {
				// Record id 1 is the only record this store ever gets, so it is overwritten in
				// place.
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
		try {
			RecordStore record = RecordStore
					.openRecordStore(musicStores[PlayerData.getInstance().level],
							true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// 当前选中章节
			dos.writeInt(PlayerData.getInstance().score);
			// 当前选中歌曲
			dos.writeInt(PlayerData.getInstance().experience);
			// 是否拖拽音符
			dos.writeInt(PlayerData.getInstance().timeLimit);
			// 当前Gage能量值
			dos.writeInt(PlayerData.getInstance().energy);
			// 当前Bonus
			dos.writeInt(PlayerData.getInstance().flags);
			// 连击4
			dos.writeInt(PlayerData.getInstance().frameCount);
			// 连击5
			dos.writeInt(PlayerData.getInstance().pendingDelay);
			// 连击6
			dos.writeInt(PlayerData.getInstance().lastAction);
			// delay5
			dos.writeInt(PlayerData.getInstance().maxLevel);
			// 分数
			dos.writeInt(PlayerData.getInstance().lives);
			// 华丽出现次数
			dos.writeInt(PlayerData.getInstance().speed);
			// 是否出现gameOver
			dos.writeInt(PlayerData.getInstance().occupied);

			byte[] tempData = baos.toByteArray();
			// setRecord needs records 1 and 2 to exist already, which syncState creates. On an
			// empty store the exception is swallowed and nothing is saved.
			record.setRecord(1, tempData, 0, tempData.length);

			// Record 1 is written before this line. If stateData is null, the throw leaves record
			// 1 updated and record 2 stale.
			record.setRecord(2, PlayerData.getInstance().dirtyMarks, 0,
					PlayerData.getInstance().dirtyMarks.length);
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

		// Valid chapters are 0..2. Higher values give null, and a negative chapter throws.
		if (PlayerData.getInstance().score >= data.length) {
			return null;
		}

		byte[] newData = new byte[data[PlayerData.getInstance().score]];

		for (int i = 0; i < newData.length; i++) {
			// Each byte has its high bit set, ORed with a value from randomInt(0, 3).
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

			// ORing with 8 makes the result nonzero once the record exists. Only the very first
			// call, which creates it, returns 0.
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
					.openRecordStore(keepStores[PlayerData.getInstance().level],
							true);

			if (record.getNumRecords() == 0) {
				record.closeRecordStore();
				return null;
			}

			byte[] data = record.getRecord(1);
			record.closeRecordStore();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			// The first int is the element count, followed by that many ints.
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
			RecordStore record = RecordStore.openRecordStore(musicStores[PlayerData.getInstance().level], true);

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

			record = RecordStore.openRecordStore(musicStores[1], true);
			if (record.getNumRecords() != 0) {
				record.closeRecordStore();
				return false;
			}

			record.closeRecordStore();
			return true;
		} catch (Exception e) {
		}
		// If opening either store fails, this counts as a fresh install.
		return true;
	}

	/**
	 * 同步状态
	 */
	public final void syncState() {
		try {
			RecordStore record = RecordStore
					.openRecordStore(musicStores[PlayerData.getInstance().level],
							true);

			// A new store gets three records: id 1 holds the fields, id 2 the state bytes, and id
			// 3 the int 8. saveState and the read branch depend on these ids.
			if (record.getNumRecords() == 0) {
				PlayerData.getInstance().score = 0;
				PlayerData.getInstance().experience = 0;
				PlayerData.getInstance().timeLimit = 0;
				PlayerData.getInstance().energy = 900000;
				PlayerData.getInstance().flags = 65535;
				PlayerData.getInstance().frameCount = 0;
				PlayerData.getInstance().pendingDelay = 0;
				PlayerData.getInstance().lastAction = 0;
				PlayerData.getInstance().maxLevel = 0;
				PlayerData.getInstance().lives = GameData.startLives[0];
				PlayerData.getInstance().speed = 0;
				PlayerData.getInstance().occupied = 0;
				// Chapter was just set to 0, so this gives 0x18 bytes and not null.
				byte[] emptyState = createEmptyState();
				PlayerData.getInstance().dirtyMarks = emptyState;

				// 占位的第1条记录
				byte[] nullData = new byte[2];
				// The placeholder takes id 1 so the state lands at id 2. It is overwritten with
				// the real fields below.
				record.addRecord(nullData, 0, nullData.length);

				// 写入初始state
				record.addRecord(emptyState, 0, emptyState.length);

				nullData = GraphicsUtil.toLittleEndianBytes(8);
				record.addRecord(nullData, 0, nullData.length);

				// The write order must match the read order in the else branch and in saveState.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// 当前选中章节
				dos.writeInt(PlayerData.getInstance().score);
				// 当前选中歌曲
				dos.writeInt(PlayerData.getInstance().experience);
				// 是否拖拽音符
				dos.writeInt(PlayerData.getInstance().timeLimit);
				// 当前Gage能量值
				dos.writeInt(PlayerData.getInstance().energy);
				// 当前Bonus
				dos.writeInt(PlayerData.getInstance().flags);
				// 连击4
				dos.writeInt(PlayerData.getInstance().frameCount);
				// 连击5
				dos.writeInt(PlayerData.getInstance().pendingDelay);
				// 连击6
				dos.writeInt(PlayerData.getInstance().lastAction);
				// delay5
				dos.writeInt(PlayerData.getInstance().maxLevel);
				// 分数
				dos.writeInt(PlayerData.getInstance().lives);
				// 华丽出现次数
				dos.writeInt(PlayerData.getInstance().speed);
				// 是否出现gameOver
				dos.writeInt(PlayerData.getInstance().occupied);
				byte[] tempData = baos.toByteArray();

				record.setRecord(1, tempData, 0, tempData.length);
			} else {
				// Fields are read back in exactly the order saveState wrote them. A shorter record
				// throws and leaves the earlier fields already assigned.
				PlayerData.getInstance().dirtyMarks = record.getRecord(2);

				DataInputStream input = new DataInputStream(
						new ByteArrayInputStream(record.getRecord(1)));
				// 当前选中章节
				PlayerData.getInstance().score = input.readInt();
				// 当前选中歌曲
				PlayerData.getInstance().experience = input.readInt();
				// 是否拖拽音符
				PlayerData.getInstance().timeLimit = input.readInt();
				// 当前Gage能量值
				PlayerData.getInstance().energy = input.readInt();
				// 当前Bonus
				PlayerData.getInstance().flags = input.readInt();
				// 连击4
				PlayerData.getInstance().frameCount = input.readInt();
				// 连击5
				PlayerData.getInstance().pendingDelay = input.readInt();
				// 连击6
				PlayerData.getInstance().lastAction = input.readInt();
				// delay5
				PlayerData.getInstance().maxLevel = input.readInt();
				// 分数
				PlayerData.getInstance().lives = input.readInt();
				// 华丽出现次数
				PlayerData.getInstance().speed = input.readInt();
				// 是否出现gameOver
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
			RecordStore recordStore = RecordStore.openRecordStore("isConcert", true);
			
			// Only the presence of a record matters; its content is never read.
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
			// Adding the record only when the store is empty keeps a single record across repeated
			// calls.
			if(recordStore.getNumRecords() <= 0)
				recordStore.addRecord(abyte,0, abyte.length);
			
			recordStore.closeRecordStore();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
