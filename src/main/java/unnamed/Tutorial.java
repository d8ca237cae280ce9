/*
 * Shows one-time tutorial messages in a scrolling text box. readMask holds one bit per message
 * index and is loaded from and saved to SaveStore, so a message shown once is not shown again.
 * showMessage wraps the chosen text and sets up the shared ScrollingMenu. handleKey forwards keys
 * to it and, on close, resets the screens' timers and may chain to a follow-up message or switch
 * the home screen state. loadProgress should run before showMessage, or every message counts as
 * unread.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tutorial {
   private MainGameScreen homeScreen;
   private GameState gameState;
   private int readMask; // 已读消息位
   boolean messageShown; // 消息已显示
   private String[] text; // 分行后的消息文本
   private int currentIndex; // 当前消息编号

   /**
    * Null entries (5 and 8-10) can never be shown, since the read-bit path requires non-null text.
    */
   private String[] messages = {"作为一个舞者，我们的目标是定期设计好看的街舞为演唱会表演！"+
   		"对于街舞来说，灵感很重要哦！要收集灵感来面对我们的歌曲创作度。"+
   		"请选择创作室！", 
   "这是您的练功房,上方有三个属性数值.|"+
   "资金：代表现在能够支配的现金.有5000块钱的初始资金.|"+
   "知名度：这个是我们出名的基础!1%代表100个人里有一人看过您的舞蹈.|"+
   "天数：代表距离表演会还有几天.我们需要在这个时间中创作一首单曲来在演唱会表演。"+
   "需要注意的是，创作时会消耗天数。", 
   "这里有六个灵感来源的小活动，这些活动可以增加创作度。"+
   "那么，请选择轻松慢摇来增加创作度吧。",
   "课程界面中我们可以花时间和金钱学习这些课程，一共有三级，实习，正式和专家。"+
   "学习这些课程一定会带来好处的，可以按左软键看看这四门课程的介绍后再学习！",
   "接下来我们要看到一些随机出现的箭头，其实代表了演唱会单曲的创作度，"+
   "如果创作度全部完成，这些箭头就会全部显示出来，从而让你在演唱会上表演的游刃有余！"+
   "所以，我们要花足够多的时间在创作室中提高创作度，这样我们才可以在演唱会中获得足够多的薪金！",
   null,//5
   "接下来我们要看到一些随机出现的箭头，其实代表了演唱会单曲的创作度，"+
   "如果创作度全部完成，这些箭头就会全部显示出来，从而让你在演唱会上表演的游刃有余！"+
   "所以，我们要花足够多的时间在创作室中提高创作度，这样我们才可以在演唱会中获得足够多的薪金！",
   "这里可以查看我们已经获得的任务奖励物品，包括演唱会的灯光特效和练功房的装饰哦！",
   null, null, null,
   "如果我们的创作已经全部完成，并且没有其他事情可干了，可以选择快进，加速游戏进程！",
   "这里记录了您到目前为止演唱会的表演，尽情欣赏吧！",
   "距离演唱会还有N天，我们必须马上做好你的单曲创作！",//13
		   "这是您的第一次演唱会，要向您说明：还记得创作度吗，那么照着你的创作度的箭头标识在发光的圆圈中准确按下它，你表演的成功与否就在于此！",
		   "欢迎我们的超级舞神，演唱会开始！", 
		 "您已经在市级选拔赛中脱颖而出，恭喜您！接下来您将在全国举办演唱会。这样的话您的资金和知名度将会成倍上涨，当然，您的创作也将更加困难！所以，我们举办演唱会的天数也延长了！",
		 "您已经是全国数一数二的舞王了。再次恭喜您！接下来的任务将更加艰巨！您将在世界各地举办演唱会。您的资金和知名度将再次有较大幅度的提升。天数又一次延长了，可想而知，您创作和表演的难度也将上涨，来吧，准备用您的舞姿征服世界吧。",
		"开启机械舞游戏",//18
		"开启青春热舞游戏",//19
		"开启节奏军训游戏",//20
		"开启拉丁舞曲游戏",//21
		"作为新人，您现在只能进入创作室"};//22

   // 构造函数：保存主界面和演唱会界面引用
   public Tutorial(MainGameScreen homeScreen, GameState gameState) {
      this.homeScreen = homeScreen;
      this.gameState = gameState;
   }

   // 从记录库中加载已读的标志位
   public final void loadProgress() {
       readMask = SaveStore.loadHomeData();
   }

   // 尝试触发指定编号的教程消息，首次触发时弹出
   public final boolean showMessage(int index) {
      // 无效索引
      if (index < 0) {
         return false;
      }

      //演唱会出场说明
      currentIndex = index;
      // Messages 15 and 22 skip the read-mask check and are neither marked nor saved, so they
      // appear every time they are requested.
      if(index==15)
      {
    	  
    	  text = GraphicsUtil.wrapText(messages[index], 190);  //文本换行处理
          messageShown = true;
          ScrollingMenu.getInstance().setup(20,80, 200, 195, text, GameData.lineHeight, 120, 17);
          return true;
    	  
      }
      else if (index==22)
      {
    	  //如果在新人情况下
    	  if(PlayerData.getInstance().concertIndex==0&&PlayerData.getInstance().fame==0&&PlayerData.getInstance().occupied==0
        		  &&PlayerData.getInstance().hasFlag(0)&&PlayerData.getInstance().creativity==0)
          {
        	  text = GraphicsUtil.wrapText(messages[index], 190);  //文本换行处理
              messageShown = true;
              ScrollingMenu.getInstance().setup(20,80, 200, 195, text, GameData.lineHeight, 120, 17);
              return true;
          }
    	  else return false;
      }
      else if ((readMask >> index & 1) == 0 && messages[index] != null) {//如果消息存在(!=null)且在记录库中没被设置过（区别上个判断）
         // For example, index 3 sets bit value 8.
         readMask |= 1 << index; // 标记为已读
         
         String message = messages[index];
         if (index == 13) {
         int N = PlayerData.getInstance().daysLeft;
         // Every "N" is replaced with the remaining days, so 7 days left puts "7" into the text.
         message = GraphicsUtil.replaceAllOccurrences(message, "N", N+"");
         }
         
         
         text = GraphicsUtil.wrapText(message, 190);  //文本换行处理

         ScrollingMenu.getInstance().setup(20,80, 200, 195, text, GameData.lineHeight, 120, 17); // 设置滚动文本
         messageShown = true; // 标记正在显示信息
         // The mask is saved on each first showing, so the read state persists.
         SaveStore.saveHomeData(readMask);
         return true;
      } else {
         return false;
      }
   }

   // 清除第13条消息的已读标记，使其可再次显示
   public final void clearFlag() {
      // -8193 is ~(1 << 13), so only bit 13 is cleared, and the result is both kept and saved.
      SaveStore.saveHomeData(readMask &= -8193);
   }

   public static void paintAll(Graphics g) {
      ScrollingMenu.getInstance().draw(g);
      // Only the center label, word strip 0, is drawn, and the side slots stay empty.
      Hud.getInstance().drawKeyBar(g, -1, 0, -1);
   }

   // 处理教程界面下的按键（滚动文本或关闭教程）
   public final void handleKey() {
      // 未显示消息则直接返回
      if (!messageShown) {
         return;
      }

      // 将按键传递给滚动文本
     ScrollingMenu.getInstance().scroll(GameApp.currentKey);
      // 按键码为 -5 时关闭教程
      if (GameApp.currentKey == -5) {
         // Either screen reference may be null, so each is reset only when present.
         if (gameState != null) {
            gameState.drawCount = 0;
         }

         if (homeScreen != null) {
            homeScreen.stateTimer = 0;
         }

         messageShown = false; // 隐藏消息
         // The messages chain in order: closing 1 shows 0, and closing 14 shows 15. Closing 18-21
         // switches the homeScreen state, which assumes homeScreen is not null.
         if(currentIndex== 1) this.showMessage(0);
         else if(currentIndex==14) this.showMessage(15);
         else if(currentIndex>=18 && currentIndex<=21) this.homeScreen.setState(2);
         
      }

      // Any key is consumed while a message is shown, not only the closing key.
      GameApp.currentKey = 0; // 清除按键
   }
}
