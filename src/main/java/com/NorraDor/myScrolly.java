/*
 * Extends HorizontalScrollView to report when a scroll has come to rest. startScrollerTask records
 * the position and posts a task that, every newCheck milliseconds, compares it with getScrollX
 * until two readings match, then stores stoppedPosition and calls the OnScrollStoppedListener.
 */
package com.NorraDor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class myScrolly extends HorizontalScrollView {

	private static final String TAG = "MyScrolly";
    private OnScrollStoppedListener onScrollStoppedListener;
    public int  stoppedPosition = 0;
    private int initialPosition;
    /**
     * Delay in milliseconds between position checks.
     */
    private int newCheck 		= 100;

    public interface OnScrollStoppedListener{
        void onScrollStopped();
    }

    public myScrolly(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Runnable scrollerTask = new Runnable() {

        @Override
        public void run() {
        	int newPosition = getScrollX();
        	// With no listener set, a stopped scroll ends the chain without updating
        	// stoppedPosition.
        	if(initialPosition - newPosition == 0){ //has stopped
        		if(onScrollStoppedListener!=null){
        			stoppedPosition = newPosition;
        			onScrollStoppedListener.onScrollStopped();        			
        		}
        	}else{
                initialPosition = getScrollX();
                myScrolly.this.postDelayed(scrollerTask, newCheck);
                
        	}
        }
    };

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener){
        onScrollStoppedListener = listener;
    }

    public void startScrollerTask(){
        initialPosition = getScrollX();
        // a new start replaces a chain still polling, so only one chain runs
        myScrolly.this.removeCallbacks(scrollerTask);
        myScrolly.this.postDelayed(scrollerTask, newCheck);
    }
}
