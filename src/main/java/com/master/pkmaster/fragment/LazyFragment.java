/*
 * Tracks when the fragment is shown to the user, calling onFirstVisible once and
 * onVisibilityChanged on each change, for subclasses to override. Visibility comes from
 * setUserVisibleHint. A hint that arrives before the view exists is only stored by the base class,
 * and onViewCreated reads it back once the view is cached. onCreate and onDestroy reset the flags,
 * so a fresh create starts with needsInit true again.
 */
package com.master.pkmaster.fragment;

import android.os.Bundle;
import android.view.View;

import android.support.v4.app.Fragment;

/**
 * @Description: 判断fragment是否对用户可见
 *
 */
public abstract class LazyFragment extends Fragment {

    /**
     * 是否需要重新加载数据:true|false
     */
    private boolean   needsInit;
    /**
     * 当前是否对用户可见的标记
     */
    private boolean   visible;
    /**
     * state恢复时复用rootView
     */
    private boolean   useCachedView;
    private View rootView;

    private void resetState() {
        needsInit = true;
        visible = false;
        rootView=null;
        useCachedView = true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resetState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only the first view after a reset is cached. Later calls keep the cached view and fire
        // no visibility callback here.
        if(rootView==null){
            rootView=view;
               if (getUserVisibleHint()) {
                if (needsInit) {
                    onFirstVisible();
                    needsInit = false;
                }
                onVisibilityChanged(true);
                visible=true;
            }
        }
        if (useCachedView) {
            super.onViewCreated(rootView, savedInstanceState);
        } else {
            super.onViewCreated(view, savedInstanceState);
        }

    }
    /**
     * 第一次显示的时候执行。<br/>
     * 布局加载完成后才会回调当前方法
     */
    protected void onFirstVisible() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
       if(rootView==null){
           return;
       }
       if(needsInit&&isVisibleToUser){
           onFirstVisible();
           needsInit=false;
       }
       //对用户可见
        if(isVisibleToUser){
           onVisibilityChanged(true);
            visible=true;
            return ;
        }
        // Reports false only after a true, so repeated hidden hints produce a single callback.
        if(visible){
           visible=false;
            onVisibilityChanged(false);

        }
    }

    protected void onVisibilityChanged(boolean visible) {

    }


}
