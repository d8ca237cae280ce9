/*
 * Holds a single on-screen message box, reached through getInstance. show stores the text and
 * mode, wraps it into lines and makes the box visible. paint draws the box on each frame while it
 * is visible, and dismissOnInput closes a confirm-mode box when a key is pending. Text that starts
 * with the first entry of busyFrames or lightFrames gets no buttons and is not closed by
 * dismissOnInput, so only hide or a new show removes it. play only sets visible, so show must have
 * run first, or paint would read null lines.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 对话框管理器。
 * <p>
 * 管理游戏内提示框的显示与关闭。支持两种模式：
 * <ul>
 *   <li>确定模式：显示文本与“确定”，用户按任意键关闭</li>
 *   <li>选择模式：显示文本与“是/否”选项</li>
 * </ul>
 */
public final class DialogManager
{
    private boolean confirmMode;// 是否为确定模式

    private String text;// 对话框显示文本
    /** 按宽度拆分后的文本行 */
    private String[] lines;

    /**
     * Only element 0 of this array and of lightFrames is compared, through startsWith, in paint
     * and dismissOnInput.
     */
    public static final String[] busyFrames = {"学习中", "学习中.", "学习中..", "学习中..."};
    public static final String[] lightFrames = {"灯光、音乐准备！", "灯光、音乐准备！", "灯光、音乐准备！", "灯光、音乐准备！"};
    private static DialogManager instance;

    private DialogManager()
    {

    }

    /**
     * 绘制对话框。
     *
     * @param g Graphics 绘图上下文
     */
    public final void paint(Graphics g)
    {
        if (!visible)
        {
            return;
        }
        g.setColor(0xFFFFFF);
        // Three fills, each inset by one pixel, give a white outer border, a black inner border
        // and a pale yellow 169x119 body starting at (35,86).
        g.fillRect(33, 84, 173, 123);
        g.setColor(0x000000);
        g.fillRect(34, 85, 171, 121);
        g.setColor(0xFB, 0xF4, 0xBE);
        g.fillRect(35, 86, 169, 119);
        g.setColor(0x000000);
        for (int i = 0; i < lines.length; i++)
        {
            g.drawString(lines[i], 120, 142 + ((i - (lines.length >> 1)) * GameData.lineHeight), Graphics.TOP | Graphics.HCENTER);
        }
        if (confirmMode && !text.startsWith(busyFrames[0]) && !text.startsWith(lightFrames[0]))
        {
            g.drawString("确定", 120, 204, Graphics.BOTTOM | Graphics.HCENTER);
            Hud.getInstance().drawKeyBar(g, -1, 0, -1);
        }
        else if (!text.startsWith(busyFrames[0]) && !text.startsWith(lightFrames[0]))
        {
            g.drawString("是", 35, 204, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("否", 204, 204, Graphics.BOTTOM | Graphics.RIGHT);
            Hud.getInstance().drawKeyBar(g, 0, -1, 1);
        }
    }


    public final void show(String text, boolean isConfirm)
    {
        this.text = text;
        this.confirmMode = isConfirm;
        this.visible = true;
        // The wrap width of 163 is 6 pixels narrower than the 169-pixel body, which leaves a
        // margin inside the box.
        this.lines =GraphicsUtil.wrapText(text, 163);
    }


    /**
     * Shows again the message last given to show, for the first visible tick after
     * MusicManager.start (the canvas may have been hidden when it was given).
     */
    public final void play()
    {
        visible = true;
    }

    public final void dismissOnInput()
    {
        if (confirmMode && visible && GameApp.currentKey != 0 && !text.startsWith(busyFrames[0]) && !text.startsWith(lightFrames[0]))
        {
            // Clearing currentKey uses up the press, so later handlers that read
            // GameApp.currentKey in the same tick do not act on it again.
            GameApp.currentKey = 0;
            visible = false;
        }
    }

    public static DialogManager getInstance()
    {
        if (instance == null)
        {
            instance = new DialogManager();
        }
        return instance;
    }

    /**
     * 对话框是否可见。
     *
     * @return 返回是否可见。
     */
    public final boolean isVisible()
    {
        return visible;
    }

    /**
     * 隐藏对话框（参数不起作用）。
     *
     * @param param 未使用。
     */
    public final void hide(boolean param)
    {
        visible = false;
    }

    /**
     * 获取确认模式。
     *
     * @return 返回确认模式状态。
     */
    public final boolean isConfirmMode()
    {
        return confirmMode;
    }

    /**
     * 获取当前显示的文本。
     *
     * @return 返回显示文本。
     */
    public final String getText()
    {
        return text;
    }

    /**
     * 对话框是否可见。
     */
    private boolean visible;
}
