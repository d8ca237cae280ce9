/*
 * Holds the player's career state (money, fame, creativity, skills, days left) and judges key
 * presses against the dance keyframes inherited from SpriteAnimator, through one shared instance.
 * On each tick, advanceKeyframe or advanceTurn reads GameApp.currentKey, subtracts Canvas.KEY_NUM0
 * to get a slot, maps the slot through keyActions to an action frame, and compares that frame with
 * the keyframe at sequenceIndex, where [0] is its time and [1] its frame. The result goes into
 * lastMoveKind and hitCount. A judged press sets actionLocked, which blocks more input until a
 * cooldown releases it. occupied is a slot bitmap, and arrows holds markers whose sign bit
 * fillMarkers and flipRandomMarker toggle.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class PlayerData extends SpriteAnimator
{
    public int difficulty;// 难度：0 简单，1 困难；决定提前判定的时间窗口
    public int concertIndex;
    public int flags = 0;// 状态位，按位读取
    public int tier = 0;
    public int daysLeft;
    public int money = 0;// 不小于 0
    public int fame;
    public int creativity;// 除以 10 即为应激活的标记数
    public int skillCamera;
    public int skillPromo;
    public int skillFinance;
    /**
     * flipRandomMarker activates a marker with ^= 128, which flips the byte's sign bit: -3 (0xFD)
     * becomes 125 (0x7D), keeping the low seven bits.
     */
    public byte[] arrows;// 标记数组，负值表示未激活
    public int skillManage;
    public int npc1Frame;
    public int npc1Step;
    public int npc2Frame;
    public int npc2Step;

    private boolean actionLocked;// 动作锁定标志，防止输入重复触发

    public int[] keyActions;// 按键对应的动作帧
    public int lastMoveKind = 0; // 最近一次判定结果：1=命中，2=失误
    /**
     * isSlotFree and isSlotOpen read two bits per slot, at bits 2*slot and 2*slot+1, while
     * findFreeSlot and occupySlot use slotIndex directly as a bit number.
     */
    public int occupied; // 槽位占用位图
    public int hitCount;// 命中次数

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
     * 设置舞者类型（0 男、1 女、2 明星男、3 明星女）。
     *
     * @param type 类型值。
     */
    public final void setType(int type)
    {
        // type is a field inherited from SpriteAnimator.
        this.type = type;
    }


    public final boolean isSlotFree(int slotIndex)  // 判断指定槽位是否可用
    {
        // For occupied = 0x10 and slot 2, shifting by 4 leaves 1, and 1 & 3 is nonzero, so the
        // slot is not free.
        return ((occupied >> (slotIndex << 1)) & 0x03) == 0;
    }


    public final boolean isSlotOpen(int slotIndex)  // 判断指定槽位是否可打开
    {
        // A slot counts as open unless both of its bits are set.
        return ((occupied >> (slotIndex << 1)) & 0x03) != 0x03;
    }


    /**
     * For 0, 2 and 6 the index comes back unchanged; for any other index, the parity of a random
     * number picks bit slotIndex or slotIndex+1, and if that bit is set the other one is returned
     * without being checked.
     */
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
        // For slotIndex 4 and count 37, bit 5 is tested; if it is set, 4 is returned.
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
        // On the first call bit slotIndex is set; on a repeat call slots 0, 2 and 6 set the next
        // bit instead, so calling it twice for slot 2 sets bits 2 and 3.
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


    /**
     * Judges one press against the keyframe at sequenceIndex; every branch that acts clears
     * GameApp.currentKey so the same press is judged only once.
     */
    private void handleHit(int keyInput, int currentTime)  //核心判定流程
    {
        if (actionLocked)
        {
            return;
        }
        // KEY_NUM0 through KEY_NUM9 map to slots 0 through 9.
        int slot = keyInput - Canvas.KEY_NUM0;
        if (sequenceIndex >= getKeyframes().length)
        {
            return;
        }
        // In state 1, only slot 5 is judged.
        if (getState() == 1 && slot != 5)
        {
            return;
        }
        int[] earlyWindows = new int[]{400, 200};// 各难度的提前判定时间窗口
        if (npc1Frame == npc2Frame && npc1Step == npc2Step && !isExcluded(npc1Frame) && slot >= 0 && slot < keyActions.length)
        {
            // A hit needs the right action, which is the keyframe frame minus one, and a press
            // time inside the difficulty's window; with difficulty 0 and a keyframe at 5000,
            // presses from 4600 to 5000 hit.
            if (sequenceIndex >= 0 && currentTime >= getKeyframes()[sequenceIndex][0] - earlyWindows[difficulty] && currentTime <= getKeyframes()[sequenceIndex][0] && keyActions[slot] == getKeyframes()[sequenceIndex][1] - 1)
            {
                System.out.println("actorActionIndex=" + sequenceIndex);
                setFrame(keyActions[slot]);
                GameApp.currentKey = 0;
                sequenceIndex++;
                actionLocked = true;
                setLooping(true);
                SoundPlayer.getInstance().playSoundEffect(slot);
                lastMoveKind = 1;
                hitCount++;
                return;
            }
            // The right action pressed more than 100 before the keyframe time is a miss; with
            // difficulty 0 that covers presses before 4600, since 4600 to 4900 already hit above.
            if (sequenceIndex >= 0 && keyActions[slot] == getKeyframes()[sequenceIndex][1] - 1 && currentTime < getKeyframes()[sequenceIndex][0] - 100)
            {
                // Frame keyActions[slot]+1 is shown for a miss, while a hit shows
                // keyActions[slot].
                setFrame(keyActions[slot] + 1);
                GameApp.currentKey = 0;
                if (keyActions[slot] == getKeyframes()[sequenceIndex][1] + 1)
                {
                    sequenceIndex++;
                    ++sequenceIndex;
                }
                // This branch is entered only when keyActions[slot] equals the expected frame
                // minus one, so this test holds and the index moves past the missed keyframe.
                if (keyActions[slot] == getKeyframes()[sequenceIndex][1] - 1)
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
        // Once the keyframe time has passed and the expected frame is npc1Frame+1 or +2, a press
        // is recorded as a miss and the keyframe is consumed.
        if (npc1Frame == npc2Frame && npc1Step == npc2Step && !isExcluded(npc1Frame) && sequenceIndex >= 0 && currentTime >= getKeyframes()[sequenceIndex][0] && (getKeyframes()[sequenceIndex][1] == npc1Frame + 2 || getKeyframes()[sequenceIndex][1] == npc1Frame + 1))
        {
            if (keyInput == 0)
            {
                setFrame(getKeyframes()[sequenceIndex][1]);
            }
            else if (slot >= 0 && slot < getKeyframes().length)
            {
                setFrame(keyActions[slot] + 1);
            }
            GameApp.currentKey = 0;
            sequenceIndex++;
            actionLocked = true;
            setLooping(true);
            lastMoveKind = 2;
            return;
        }
        // When the two npc frame/step pairs differ, any numeric press consumes a keyframe as a
        // miss.
        if (!isExcluded(npc1Frame) && slot >= 0 && slot < getKeyframes().length && sequenceIndex >= 0 && (npc1Frame != npc2Frame || npc1Step != npc2Step))
        {
            sequenceIndex++;
            setFrame(keyActions[slot]);
            actionLocked = true;
            setLooping(true);
            lastMoveKind = 2;
            GameApp.currentKey = 0;
            return;
        }
        // When both npc frames are excluded, a press just plays its action and sound, leaving
        // sequenceIndex and the score unchanged.
        if (isExcluded(npc1Frame) && isExcluded(npc2Frame) && slot >= 0 && slot < keyActions.length && keyActions[slot] > 0)
        {
            SoundPlayer.getInstance().playSoundEffect(slot);  // 播放判定音效
            setFrame(keyActions[slot]);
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


    /**
     * Runs once per tick: it judges the pending key, advances the unlock cooldown, and then
     * applies any keyframe whose time has come.
     */
    public final void advanceKeyframe(int time)  //动作调度与冷却处理
    {
        int keyInput = GameApp.currentKey;
        if (keyInput != 0)
        {
            switch (getState())
            {
                case 1:
                    handleHit(keyInput, time);
                    break;
                case 2:
                    if (actionLocked || sequenceIndex >= getKeyframes().length)
                    {
                        break;
                    }
                    int slot = keyInput - Canvas.KEY_NUM0;
                    if (slot >= keyActions.length)
                    {
                        break;
                    }
                    // 剩余时间不足以播完该动作的总时长时直接判为失误
                    boolean tooLate = false;
                    // The duration check applies only in state 2 when both npc frames match and
                    // are excluded.
                    if (slot > 0 && slot < getKeyframes().length && keyActions[slot] > 0 && npc1Frame == npc2Frame && npc1Step == npc2Step && isExcluded(npc1Frame))
                    {
                        int timeLeft = getKeyframes()[sequenceIndex][0] - time;
                        int frameId = keyActions[slot];
                        int totalTicks = 0;
                        // boyActionData[frameId] holds triples whose first value is a tick count;
                        // for counts 3, 2 and 5, the total of 10 needs 1000, so a keyframe 800
                        // away makes the press too late.
                        for (int i = 0; i < DanceResources.getInstance().boyActionData[frameId].length; i += 3)
                        {
                            totalTicks += DanceResources.getInstance().boyActionData[frameId][i];
                        }
                        if (timeLeft < totalTicks * 100)
                        {
                            tooLate = true;
                        }

                    }
                    if (tooLate)
                    {
                        System.out.println("NO10");
                        setFrame(keyActions[slot]);
                        GameApp.currentKey = 0;
                        sequenceIndex++;
                        actionLocked = true;
                        setLooping(true);
                        lastMoveKind = 2;
                        SoundPlayer.getInstance().playSoundEffect(-1);
                        break;
                    }
                    else
                    {
                        handleHit(keyInput, time);
                        break;
                    }
            }
        }
        if (cooldown > 0)
        {
            // A cooldown started at 1 reaches 3 two calls later, and then the lock is lifted.
            ++cooldown;
            if (cooldown == 3)
            {
                cooldown = 0;
                actionLocked = false;
            }
        }
        // Nothing more happens until the current keyframe's time is reached or after the last
        // keyframe.
        if (sequenceIndex >= getKeyframes().length || time < getKeyframes()[sequenceIndex][0])
        {
            return;
        }
        // A due keyframe's frame is shown whatever was pressed.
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
            // The cooldown starts only when a keyframe is reached, so a lock set by a press lasts
            // at least until the next keyframe plus two calls.
            cooldown = 1;
        }
        // Reaching an excluded keyframe after anything but a hit plays the miss sound, except at
        // the first keyframe.
        if (lastMoveKind != 1 && isExcluded(getKeyframes()[sequenceIndex][1]) && sequenceIndex != 0)
        {
            SoundPlayer.getInstance().playSoundEffect(-1);
            lastMoveKind = 2;
        }
        ++sequenceIndex;
    }


    /**
     * In this mode a press starts its action at once, and at each keyframe time the frame then
     * playing is compared with the expected one.
     */
    public final void advanceTurn(int time)
    {
        int slot = GameApp.currentKey - Canvas.KEY_NUM0;
        if (slot >= 0 && slot < keyActions.length && keyActions[slot] > 0)
        {
            actionLocked = true;
            start(keyActions[slot], 0);
            GameApp.currentKey = 0;
        }
        if (sequenceIndex < getKeyframes().length && time >= getKeyframes()[sequenceIndex][0])
        {
            if (actionLocked)
            {
                cooldown = 1;
            }

            // The right frame still at frameTime 1 or less counts as a hit; a later frameTime or a
            // different frame is a miss, and excluded keyframes leave lastMoveKind as it was.
            if (!isExcluded(getKeyframes()[sequenceIndex][1]) && getKeyframes()[sequenceIndex][1] == instance.frame && instance.frameTime <= 1)
            {
                lastMoveKind = 1;
                ++hitCount;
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
        // The lock is lifted only when the animation is back on frame 0.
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
        // For flags 0b101, index 2 gives true and index 1 gives false.
        return ((flags >> flagIndex) & 0x01) != 0;
    }

    /**
     * 随机激活未激活的标记，直到激活数达到 creativity / 10。
     */
    public final void fillMarkers()
    {
        // With creativity 45 the target is 4; if 1 marker is already active, 3 are flipped, and a
        // target at or below the active count flips nothing.
        int totalMarkers = PlayerData.getInstance().creativity / 10;
        int filledCount = 0;
        for (int i = 0; i < arrows.length; i++)
        {
            if (arrows[i] >= 0)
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
        while (i < arrows.length)
        {
            if (arrows[i] < 0)
            {
                available = true;
                break;
            }
            ++i;
        }
        // Returning when no marker is inactive keeps the loop below from running forever.
        if (!available)
        {
            return;
        }
        int count = GraphicsUtil.randomInRange(1, 100);
        i = 0;
        // The loop counts inactive markers, wrapping with the modulo until it reaches the count-th
        // one; for arrows of length 5 with markers 1 and 3 inactive and count 3, it stops at i=6,
        // which is index 1.
        while (target <= count)
        {
            if (arrows[i % arrows.length] < 0)
            {
                ++target;
            }
            if (target == count)
            {
                int n = i % arrows.length;
                arrows[n] ^= 128;
                return;
            }
            ++i;
        }
    }

    /**
     * 获取演唱会前的剩余天数。
     *
     * @return 返回剩余天数。
     */
    public final int getDaysLeft()
    {
        return daysLeft;
    }

    /**
     * 剩余天数减一。
     */
    public final void advanceDay()
    {
        // No lower bound is applied, so daysLeft can go below 0.
        --daysLeft;
    }

    /**
     * 获取当前资金。
     *
     * @return 返回资金。
     */
    public final int getMoney()
    {
        return money;
    }

    /**
     * 增加指定量的资金（可正可负，结果不小于 0）。
     *
     * @param delta 资金变化量。
     */
    public final void addMoney(int delta)
    {
        money += delta;
        // Money is clamped at 0, so for money 50, addMoney(-80) leaves 0 rather than -30.
        if (money < 0)
        {
            money = 0;
        }
    }

    /**
     * 获取当前知名度。
     *
     * @return 返回知名度。
     */
    public final int getFame()
    {
        return fame;
    }

    /**
     * 增加知名度。
     *
     * @param delta 知名度变化量。
     */
    public final void addFame(int delta)
    {
        fame += delta;
    }

    /**
     * 获取管理课等级。
     *
     * @return 返回管理课等级。
     */
    public final int getSkillManage()
    {
        return skillManage;
    }

    /**
     * 重置状态并将序列索引归零。
     *
     */
    public final void clearSession()
    {
        reset();
        // The index is set after reset(), so it is 0 whatever reset() leaves it at.
        sequenceIndex = 0;
    }
}
