/*
 * Extends ListView with pull-to-refresh through a resizable header row and load-more through a
 * footer row. Touch moves at the top change the header's height, and the header's tip text doubles
 * as the pull state: the go-on tip, the release tip once the header passes the first threshold,
 * and the refreshing tip after a release in that state, which also fires onRefresh. onScroll fires
 * onLoadmore when the last row shows, and otherwise snaps past the header when the list reaches
 * the top. The owner must call refreshOver and loadMoreOver when each job ends; until then pulls
 * are ignored and no further load-more fires.
 */
package com.galronor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galronor.farmer.R;
import com.galronor.tools.DisplayUtils;
import com.galronor.tools.MathUtils;

/**
 * 具有下拉刷新和加载更多功能的ListView
 */
public class XListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener {

    private LayoutInflater inflater=null;
    private View headerView=null;
    private View footerView=null;
    /**
     * Y of the last touch point that moved the header; 0 means not yet recorded for this gesture,
     * so the next move only records it.
     */
    private float moveDownHeight=0f;
    /**
     * Header height in pixels at which the tip switches to the release state and further pulling
     * is slowed.
     */
    private final float HEIGHT_HEADER_TO_MENTION= DisplayUtils.dipToPx(getContext(),120f);
    /**
     * Cap in pixels: once the header is this tall, moves no longer grow it.
     */
    private final float HEIGHT_HEADER_TO_REFRESH= DisplayUtils.dipToPx(getContext(), 140f);
    /**
     * The three tip strings are compared against the header's text to tell the pull state, so each
     * must stay distinct.
     */
    private final String TIP_HEADER_GO_ON="继续下拉刷新";
    private final String TIP_HEADER_REFRESH="放手刷新";
    private final String TIP_HEADER_REFRESHING="正在刷新";
    private onXListViewActionListener listener=null;
    /**
     * Set when onLoadmore fires and cleared only by loadMoreOver; blocks repeat calls while the
     * last row stays visible.
     */
    private boolean isLoadingMore = false;
    private boolean refreshEnable=true;
    private boolean loadMoreEnable=true;
    /**
     * True between a down and its up or cancel; keeps onScroll from snapping past the header while
     * the finger is pulling it.
     */
    private boolean touching=false;
    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Each constructor ends here, so the header and footer are added before any adapter can be
     * set, and the header becomes list position 0.
     */
    private void init(Context context){
        // 初始化
        inflater=LayoutInflater.from(context);
        headerView=inflater.inflate(R.layout.header_view_xlistview_farmer,null);
        footerView=inflater.inflate(R.layout.footer_view_xlistview_farmer,null);
        // 加上头和脚
        addHeaderView(headerView);
        addFooterView(footerView);
        // The view is its own touch and scroll listener, so a caller replacing either one disables
        // pull-to-refresh or load-more.
        setOnTouchListener(this);
        setOnScrollListener(this);
        // The header was inflated without a parent and may have no layout params yet, in which
        // case this does nothing; setAdapter repeats it.
        updateHeaderHeight(0);
        // 设置列表项动画
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_farmer);
        final LayoutAnimationController lac=new LayoutAnimationController(animation);
        lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
        // Each row starts its slide 0.4 of the animation's duration after the one before it, top
        // to bottom.
        lac.setDelay(0.4f);
        setLayoutAnimation(lac);
    }

    private void updateHeaderHeight(float height){
        ViewGroup.LayoutParams lp=headerView.getLayoutParams();
        if(lp!=null) {
            // Never below 0: a negative height would read as MATCH_PARENT or WRAP_CONTENT.
            lp.height=(int)Math.max(height,0);
            headerView.setLayoutParams(lp);
        }
    }

    private int getHeaderHeight(){
        ViewGroup.LayoutParams lp=headerView.getLayoutParams();
        return lp.height;
    }

    private void setHeaderTip(String tip){
        TextView tipView=(TextView)headerView.findViewById(R.id.tv_refresh_tip_header);
        tipView.setText(tip);
    }

    private String getHeaderTip(){
        TextView tipView=(TextView)headerView.findViewById(R.id.tv_refresh_tip_header);
        return tipView.getText().toString();
    }

    /**
     * Turns the arrow 180 degrees about its centre in 200ms; fill-after keeps it turned once the
     * animation ends.
     */
    private void aniHeaderNormalToRefresh(){
        RotateAnimation animation=new RotateAnimation(
                0,
                180,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        headerView.findViewById(R.id.ic_refresh_header).startAnimation(animation);

    }

    /**
     * Continues the turn from 180 to 359 degrees instead of going back, ending just short of
     * upright.
     */
    private void aniHeaderRefreshToNormal(){
        RotateAnimation animation=new RotateAnimation(
                180,
                359,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        headerView.findViewById(R.id.ic_refresh_header).startAnimation(animation);
    }

    /**
     * Swaps in the spinner drawable and spins it once per 800ms; 100000 repeats run about 22
     * hours, so refreshOver's clearAnimation is what stops it.
     */
    private void aniHeaderRefreshing(){
        RotateAnimation animation=new RotateAnimation(
                0,
                360,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        animation.setDuration(800);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(100000);
        ImageView ic=(ImageView)headerView.findViewById(R.id.ic_refresh_header);
        ic.setImageResource(R.drawable.default_ptr_rotate);
        ic.startAnimation(animation);
    }

    /**
     * 1000000 repeats of a 1s turn keep the footer icon spinning for over eleven days.
     */
    private void aniFooterLoadingMore(){
        RotateAnimation animation=new RotateAnimation(
                0,
                360,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(1000000);
        ImageView ic=(ImageView)footerView.findViewById(R.id.ic_loadmore_header);
        ic.startAnimation(animation);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Collapses the header again, now that it may have layout params.
        updateHeaderHeight(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every path returns false so ListView still handles the event and scrolls; this listener
        // only observes.
        if(!refreshEnable)
            return false;
        // While a refresh runs, pull handling stays frozen until refreshOver changes the tip.
        if(getHeaderTip().equalsIgnoreCase(TIP_HEADER_REFRESHING)) {
            return false;
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                moveDownHeight=0f;
                touching=true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a pull while the header at position 0 is the first visible row resizes it.
                if(getFirstVisiblePosition()==0){
                    headerView.setVisibility(View.VISIBLE);
                    if(moveDownHeight==0f){
                        // 初始Y轴位置
                        moveDownHeight=event.getY();
                    }else{
                        // 开始动态改变位置
                        int height=getHeaderHeight();
                        // Moves are applied as deltas from the last recorded Y, so the header
                        // tracks the finger event by event; a negative delta shrinks it.
                        float newMovedY = event.getY()-moveDownHeight;
                        // Below 120dp the header follows the finger 1:1 and the tip returns to
                        // go-on, flipping the arrow back only when leaving the release state.
                        if(height<HEIGHT_HEADER_TO_MENTION){
                            // 刷新动态监测
                            moveDownHeight=event.getY();
                            updateHeaderHeight(height+newMovedY);
                            if(getHeaderTip().equalsIgnoreCase(TIP_HEADER_REFRESH))
                                aniHeaderRefreshToNormal();
                            setHeaderTip(TIP_HEADER_GO_ON);
                        }else if(height >= HEIGHT_HEADER_TO_MENTION && height < HEIGHT_HEADER_TO_REFRESH){
                            // 接近刷新高度时减速下拉
                            newMovedY = newMovedY /15;
                            // Between 120dp and 140dp the delta was cut to a fifteenth, e.g. a
                            // 30px drag adds 2px, and the arrow flips only on entry from the go-on
                            // state.
                            moveDownHeight=event.getY();
                            updateHeaderHeight(height+newMovedY);
                            if(getHeaderTip().equalsIgnoreCase(TIP_HEADER_GO_ON))
                                aniHeaderNormalToRefresh();
                            setHeaderTip(TIP_HEADER_REFRESH);
                        }

                    }
                }
                // At 140dp or more neither branch runs and moveDownHeight is left as is, so a
                // later move is measured from the last applied point.
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled pull (a parent took the touch) ends without a refresh.
                touching = false;
                updateHeaderHeight(0);
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                // Releasing in the release state starts a refresh: the header settles at 40dp with
                // the spinner, the refreshing tip locks out pulls and the listener is told.
                if(getHeaderTip().equalsIgnoreCase(TIP_HEADER_REFRESH)) {
                    updateHeaderHeight(DisplayUtils.dipToPx(getContext(),40f));
                    aniHeaderRefreshing();
                    setHeaderTip(TIP_HEADER_REFRESHING);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }else{
                    // Any other release hides and collapses the header; at the top, selecting
                    // position 1 brings the first data row up past the header.
                    headerView.setVisibility(View.GONE);
                    updateHeaderHeight(0);
                    if(getFirstVisiblePosition()==0)
                        try{
                            setSelection(1);
                        }catch (Exception e){}
                }
                break;
        }
        return false;
    }

    public void setXListViewListener(onXListViewActionListener listener){
        this.listener = listener;
    }

    /**
     * Turning refresh off removes the header row, and onTouch then ignores every event.
     */
    public void setRefreshEnable(boolean enable){
        refreshEnable= enable;
        if(!enable)
            removeHeaderView(headerView);
    }

    /**
     * Turning load-more off removes the footer row and stops onScroll from firing onLoadmore.
     */
    public void setLoadMoreEnable(boolean enable){
        loadMoreEnable= enable;
        if(!enable)
            removeFooterView(footerView);
    }
    /**
     * Call when the owner's refresh is done: restores the arrow and the go-on tip, which reopens
     * pulls, scrolls past the header and stamps the current time.
     */
    public void refreshOver(){
        ImageView ic=(ImageView)headerView.findViewById(R.id.ic_refresh_header);
        // Stops the long repeating spin of aniHeaderRefreshing.
        ic.clearAnimation();
        ic.setImageResource(R.drawable.indicator_arrow);
        setHeaderTip(TIP_HEADER_GO_ON);
        setSelection(1);
        String refreshTime = MathUtils.timeFormat(System.currentTimeMillis());
        setRefreshTime(refreshTime);
    }

    public void setRefreshTime(String timeFormated){
        TextView time=(TextView)headerView.findViewById(R.id.tv_time_tip_header);
        time.setText("上次刷新："+timeFormated);
    }

    /**
     * Call when a load-more is done, so onLoadmore can fire again the next time the last row
     * shows.
     */
    public void loadMoreOver(){
        isLoadingMore = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * The second branch snaps to position 1 when the list reaches the top with no finger down and
     * no refresh running, so the header shows only during a pull or a refresh.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // The footer counts in totalItemCount, so this holds once the footer row shows, e.g. 10
        // items plus header and footer, first 4 and 8 visible gives 12; a list that fits on screen
        // also matches.
        if(loadMoreEnable && firstVisibleItem + visibleItemCount == totalItemCount
                && listener != null && !isLoadingMore){
            listener.onLoadmore();
            isLoadingMore = true;
            aniFooterLoadingMore();
        }else if(refreshEnable && !touching && firstVisibleItem==0
                && !getHeaderTip().equalsIgnoreCase(TIP_HEADER_REFRESHING)){
            // While refreshing the header stays in view; refreshOver scrolls past it.
            setSelection(1);
        }//去掉刷新头
    }
}
