package unnamed;

public final class PlayerData extends SpriteAnimator
{
    public int level;// 等级；决定提前判定的时间窗口
    public int speed;
    public int flags = 0;// 状态位，按位读取
    public int score = 0;
    public int lives;
    public int energy = 0;// 不小于 0
    public int experience;
    public int timeLimit;// 除以 10 即为应激活的标记数
    public int frameCount;
    public int pendingDelay;
    public int lastAction;
    public byte[] dirtyMarks;// 标记数组，负值表示未激活
    public int maxLevel;
    public int row;
    public int col;
    public int targetRow;
    public int targetCol;

    private boolean actionLocked;// 动作锁定标志，防止输入重复触发

    public int[] slots;// 按键对应的动作帧
    public int lastMoveKind = 0; // 最近一次判定结果：1=命中，2=失误
    public int occupied; // 槽位占用位图
    public int turnCount;// 命中次数

    public boolean finished;
    private int cooldown = 0;// 解锁计时：增到 3 时解除动作锁定

    private static PlayerData instance;

    /**
     * 构造方法，初始化内部状态。
     */
    private PlayerData()
    {

        finished = false;
    }

    /**
     * 获取单例实例。
     *
     * @return 返回该类的单例实例。
     */
    public static PlayerData getInstance()
    {
        if (instance == null)
        {
            instance = new PlayerData();
        }
        return instance;
    }

    /**
     * 设置类型值。
     *
     * @param type 类型值。
     */
    public final void playSoundForId(int type)
    {
        this.type = type;
    }


    public final boolean isSlotFree(int slotIndex)  // 判断指定槽位是否可用
    {
        return ((occupied >> (slotIndex << 1)) & 0x03) == 0 ? true : false;
    }


    public final boolean isSlotOpen(int slotIndex)  // 判断指定槽位是否可打开
    {
        return ((occupied >> (slotIndex << 1)) & 0x03) == 0x03 ? false : true;
    }


    public final int findFreeSlot(int slotIndex)  // 随机选取相邻的空闲槽位
    {
        int[] resourceMap = new int[]{0, 2, 6}; // 只占单位的槽位
        for (int i = 0; i < resourceMap.length; i++)
        {
            if (slotIndex == resourceMap[i])
            {
                return slotIndex;
            }
        }
        int count = GraphicsUtil.randomInRange(0, 100);
        if (((occupied >> (slotIndex + (count % 2))) & 0x01) == 0x01)  // 随机选中的位已占用则取另一位
        {
            return slotIndex + ((count + 1) % 2);
        }
        else
        {
            return slotIndex + (count % 2);
        }
    }


    public final void occupySlot(int slotIndex)  // 标记指定槽位为已占用状态
    {
        int[] resourceMap = new int[]{0, 2, 6}; // 只占单位的槽位
        if ((occupied & (0x01 << slotIndex)) == 0)
        {
            occupied = (occupied | (0x01 << slotIndex));
        }
        else
        {
            for (int i = 0; i < resourceMap.length; i++)
            {
                if (slotIndex == resourceMap[i])
                {
                    occupied = (occupied | (0x01 << (slotIndex + 1)));
                    return;
                }
            }
            occupied = (occupied | (0x01 << slotIndex));
        }
    }


    private void handleHit(int keyInput, int currentTime)  //核心判定流程
    {
        if (actionLocked)
        {
            return;
        }
        int slot = keyInput - 48;
        if (sequenceIndex >= getKeyframes().length)
        {
            return;
        }
        if (getState() == 1 && slot != 5)
        {
            return;
        }
        int[] xtime1 = new int[]{400, 200};// 各等级的提前判定时间窗口
        if (row == targetRow && col == targetCol && !isExcluded(row) && slot >= 0 && slot < slots.length)
        {
            if (sequenceIndex >= 0 && currentTime >= getKeyframes()[sequenceIndex][0] - xtime1[getInstance().level] && currentTime <= getKeyframes()[sequenceIndex][0] && slots[slot] == getKeyframes()[sequenceIndex][1] - 1)
            {
                System.out.println("actorActionIndex=" + sequenceIndex);
                setFrame(slots[slot]);
                GameApp.currentKey = 0;
                sequenceIndex++;
                actionLocked = true;
                setLooping(true);
                SoundPlayer.getInstance().playSoundEffect(slot);
                lastMoveKind = 1;
                turnCount++;
                return;
            }
            if (sequenceIndex >= 0 && slots[slot] == getKeyframes()[sequenceIndex][1] - 1 && currentTime < getKeyframes()[sequenceIndex][0] - 100)
            {
                setFrame(slots[slot] + 1);
                GameApp.currentKey = 0;
                if (slots[slot] == getKeyframes()[sequenceIndex][1] + 1)
                {
                    sequenceIndex++;
                    ++sequenceIndex;
                }
                if (slots[slot] == getKeyframes()[sequenceIndex][1] - 1)
                {
                    sequenceIndex++;
                }
                lastMoveKind = 2;
                SoundPlayer.getInstance().playSoundEffect(-1);
                actionLocked = true;
                setLooping(true);
                return;
            }
        }
        if (row == targetRow && col == targetCol && !isExcluded(row) && sequenceIndex >= 0 && currentTime >= getKeyframes()[sequenceIndex][0] && (getKeyframes()[sequenceIndex][1] == row + 2 || getKeyframes()[sequenceIndex][1] == row + 1))
        {
            if (keyInput == 0)
            {
                setFrame(getKeyframes()[sequenceIndex][1]);
            }
            else if (slot >= 0 && slot < getKeyframes().length)
            {
                setFrame(slots[slot] + 1);
            }
            GameApp.currentKey = 0;
            sequenceIndex++;
            actionLocked = true;
            setLooping(true);
            lastMoveKind = 2;
            return;
        }
        if (!isExcluded(row) && slot >= 0 && slot < getKeyframes().length && sequenceIndex >= 0 && (row != targetRow || col != targetCol))
        {
            sequenceIndex++;
            setFrame(slots[slot]);
            actionLocked = true;
            setLooping(true);
            lastMoveKind = 2;
            GameApp.currentKey = 0;
            return;
        }
        if (isExcluded(row) && isExcluded(targetRow) && slot >= 0 && slot < slots.length && slots[slot] > 0)
        {
            SoundPlayer.getInstance().playSoundEffect(slot);  // 播放判定音效
            setFrame(slots[slot]);
            GameApp.currentKey = 0;
            setLooping(false);
            return;
        }
        else
        {
            GameApp.currentKey = 0;
            return;
        }
    }


    public final void advanceKeyframe(int state)  //动作调度与冷却处理
    {
        int keyInput = GameApp.currentKey;
        if (keyInput != 0)
        {
            switch (getState())
            {
                case 1:
                    handleHit(keyInput, state);
                    break;
                case 2:
                    if (actionLocked || sequenceIndex >= getKeyframes().length)
                    {
                        break;
                    }
                    PlayerData xp = this;
                    int xtime = keyInput - 48;
                    if (xtime >= 0 && (xtime < 0 || xtime >= xp.slots.length))
                    {
                        break;
                    }
                    // 剩余时间不足以播完该动作的总时长时直接判为失误
                    boolean ndot = false;
                    if (xtime > 0 && xtime < getKeyframes().length && xp.slots[xtime] > 0 && xp.row == xp.targetRow && xp.col == xp.targetCol && xp.isExcluded(xp.row))
                    {
                        int xidot1 = getKeyframes()[xp.sequenceIndex][0] - state;
                        int xid = xp.slots[xtime];
                        int xid1 = 0;
                        for (int xi = 0; xi < DanceResources.getInstance().boyActionData[xid].length; xi += 3)
                        {
                            xid1 += DanceResources.getInstance().boyActionData[xid][xi];
                        }
                        if (xidot1 < xid1 * 100)
                        {
                            ndot = true;
                        }

                    }
                    if (ndot)
                    {
                        System.out.println("NO10");
                        xp.setFrame(xp.slots[xtime]);
                        GameApp.currentKey = 0;
                        xp.sequenceIndex++;
                        xp.actionLocked = true;
                        xp.setLooping(true);
                        xp.lastMoveKind = 2;
                        SoundPlayer.getInstance().playSoundEffect(-1);
                        break;
                    }
                    else
                    {
                        handleHit(keyInput, state);
                        break;
                    }
            }
        }
        if (cooldown > 0)
        {
            ++cooldown;
            if (cooldown == 3)
            {
                cooldown = 0;
                actionLocked = false;
            }
        }
        if (sequenceIndex >= getKeyframes().length || state < getKeyframes()[sequenceIndex][0])
        {
            return;
        }
        setFrame(getKeyframes()[sequenceIndex][1]);
        if (isExcluded(getKeyframes()[sequenceIndex][1]))
        {
            setLooping(false);
        }
        else
        {
            setLooping(true);
        }
        if (actionLocked)
        {
            cooldown = 1;
        }
        if (lastMoveKind != 1 && isExcluded(getKeyframes()[sequenceIndex][1]) && sequenceIndex != 0)
        {
            SoundPlayer.getInstance().playSoundEffect(-1);
            lastMoveKind = 2;
        }
        ++sequenceIndex;
    }


    public final void advanceTurn(int state)
    {
        int xtime = GameApp.currentKey - 48;
        if (xtime >= 0 && xtime < slots.length && slots[xtime] > 0)
        {
            actionLocked = true;
            start(slots[xtime], 0);
            GameApp.currentKey = 0;
        }
        if (sequenceIndex < getKeyframes().length && state >= getKeyframes()[sequenceIndex][0])
        {
            if (actionLocked)
            {
                cooldown = 1;
            }

            if (!isExcluded(getKeyframes()[sequenceIndex][1]) && getKeyframes()[sequenceIndex][1] == instance.frame && instance.frameTime <= 1)
            {
                lastMoveKind = 1;
                ++turnCount;
            }
            else if (!isExcluded(getKeyframes()[sequenceIndex][1]) && getKeyframes()[sequenceIndex][1] == instance.frame && instance.frameTime > 1)
            {
                lastMoveKind = 2;
            }
            else if (!isExcluded(getKeyframes()[sequenceIndex][1]) && getKeyframes()[sequenceIndex][1] != instance.frame)
            {
                lastMoveKind = 2;
            }
            ++sequenceIndex;
        }
        if (instance.frame == 0)
        {
            actionLocked = false;
        }
    }

    /**
     * 判断指定标记位是否为真。
     *
     * @param flagIndex 标记位索引。
     * @return 返回检查结果。
     */
    public final boolean hasFlag(int flagIndex)
    {
        return ((flags >> flagIndex) & 0x01) != 0;
    }

    /**
     * 随机激活未激活的标记，直到激活数达到 timeLimit / 10。
     */
    public final void fillMarkers()
    {
        int totalMarkers = PlayerData.getInstance().timeLimit / 10;
        int filledCount = 0;
        for (int i = 0; i < dirtyMarks.length; i++)
        {
            if (dirtyMarks[i] >= '\u0000')
            {
                ++filledCount;
            }
        }
        int remaining = totalMarkers - filledCount;
        for (int i = 0; i < remaining; i++)
        {
            flipRandomMarker();
        }
    }

    /**
     * 随机翻转一个未激活的标记。
     */
    public final void flipRandomMarker()
    {
        int target = 0;
        int i = 0;
        boolean available = false;
        while (i < dirtyMarks.length)
        {
            if (dirtyMarks[i] < '\u0000')
            {
                available = true;
                break;
            }
            ++i;
        }
        if (!available)
        {
            return;
        }
        int count = GraphicsUtil.randomInRange(1, 100);
        i = 0;
        while (target <= count)
        {
            if (dirtyMarks[i % dirtyMarks.length] < '\u0000')
            {
                ++target;
            }
            if (target == count)
            {
                int n = i % dirtyMarks.length;
                dirtyMarks[n] ^= 128;
                return;
            }
            ++i;
        }
    }

    /**
     * 获取剩余次数。
     *
     * @return 返回剩余次数。
     */
    public final int getLives()
    {
        return lives;
    }

    /**
     * 剩余次数减一。
     */
    public final void loseLife()
    {
        --lives;
    }

    /**
     * 获取当前能量值。
     *
     * @return 返回能量值。
     */
    public final int getEnergy()
    {
        return energy;
    }

    /**
     * 增加指定量的能量值（可正可负，结果不小于 0）。
     *
     * @param delta 能量变化量。
     */
    public final void addEnergy(int delta)
    {
        energy += delta;
        if (energy < 0)
        {
            energy = 0;
        }
    }

    /**
     * 获取当前经验值。
     *
     * @return 返回经验值。
     */
    public final int getExperience()
    {
        return experience;
    }

    /**
     * 增加经验值。
     *
     * @param delta 经验变化量。
     */
    public final void addExperience(int delta)
    {
        experience += delta;
    }

    /**
     * 获取最高等级上限。
     *
     * @return 返回最高等级上限。
     */
    public final int getMaxLevel()
    {
        return maxLevel;
    }

    /**
     * 重置状态并将序列索引归零。
     *
     */
    public final void reset2()
    {
        reset();
        sequenceIndex = 0;
    }
}
