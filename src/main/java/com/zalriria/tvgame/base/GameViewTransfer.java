package com.zalriria.tvgame.base;

/**
 * 游戏视图操作接口
 */
public abstract class GameViewTransfer {
        //提交改变
        public abstract int commit() ;

        //添加view
        public abstract GameViewTransfer add(int containerViewId,BaseContentView contentView) ;

        //移除旧的view
        public abstract GameViewTransfer remove( BaseContentView contentView);

}
