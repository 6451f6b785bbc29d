/*
 * A LinearLayout whose header child's height the user can drag vertically between zero and its
 * measured full height. onInterceptTouchEvent takes over a gesture only when a mostly vertical
 * move beyond the touch slop points toward the other state: down when collapsed, up when expanded.
 * onTouchEvent then adds the finger's vertical movement to the header height. On release, the
 * height snaps to zero or full over 500 ms, with a background thread posting height steps to the
 * UI thread. setHeader must be called before any gesture; the full height is read from the
 * header's measurement, again later if it was 0 at that time.
 */
package com.galsario.m360;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import common.Keep;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Keep
public
class StickyLinearLayout extends LinearLayout
{
    public final static int STATE_EXPANDED  = 1;
    public final static int STATE_COLLAPSED = 2;
    private final Logger logger             = LoggerFactory.getLogger( "ST-M360" );
    private       View   header;
    /**
     * Full header height from measurement; 0 means not yet known, and setHeaderHeight then only
     * retries the measurement.
     */
    private int     headerMaxHeight;
    private int     headerHeight;
    private int     state                   = STATE_EXPANDED;
    private int     touchLastX              = 0;
    private int     touchLastY              = 0;
    private int     interceptDownX          = 0;
    private int     interceptDownY          = 0;
    private boolean interceptExpand         = true;
    private boolean interceptCollapse       = true;
    /**
     * Kept squared so the drag distance can be compared without a square root.
     */
    private int     touchSlop;
    private int     touchSlopSquared;

    public
    StickyLinearLayout( Context context )
    {
        super( context );
    }

    public
    StickyLinearLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public
    StickyLinearLayout( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    public
    void setHeader( final View view )
    {
        header = view;
        headerHeight = 0;
        headerMaxHeight = 0;
        touchSlop = ViewConfiguration.get( getContext() ).getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
        // If the header is not measured yet, getMeasuredHeight returns 0 and the full height stays
        // unknown until a later setHeaderHeight.
        initHeaderHeight();
    }

    public
    void setInterceptExpand( boolean intercept )
    {
        this.interceptExpand = intercept;
    }

    @SuppressLint("NewApi")
    @Override
    public
    boolean onInterceptTouchEvent( final MotionEvent ev )
    {
        boolean result = false;
        final int x = (int)ev.getX();
        final int y = (int)ev.getY();

        // DOWN never intercepts; it only records the origin, and also the last touch point that
        // onTouchEvent's first move will use.
        switch ( ev.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                interceptDownX = x;
                interceptDownY = y;
                result = false;

                touchLastX = x;
                touchLastY = y;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                result = false;
                interceptDownX = interceptDownY = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                final int dx = x - interceptDownX;
                final int dy = y - interceptDownY;
                final int distance = dx * dx + dy * dy;
                // Example: slop 8 gives 64; a move of dx 3, dy -9 gives 90 > 64 with |dy| > |dx|,
                // so an expanded layout intercepts to collapse.
                if ( distance > touchSlopSquared ) {
                    if ( Math.abs( dy ) > Math.abs( dx ) ) {
                        switch ( state ) {
                            case STATE_COLLAPSED:
                                result = ( dy > 0 && interceptExpand );
                                break;

                            case STATE_EXPANDED:
                                result = ( dy < 0 && interceptCollapse );
                                break;

                            default:
                                result = false;
                                break;
                        }

                    } else {
                        result = false;
                    }
                }
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    @SuppressLint("NewApi")
    @Override
    public
    boolean onTouchEvent( final MotionEvent ev )
    {
        final int x  = (int)ev.getX();
        final int y  = (int)ev.getY();

        switch ( ev.getAction() ) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // At or below half the full height the header snaps shut: with a full height of
                // 200, a release at 100 collapses and one at 101 expands.
                if ( headerHeight <= ( headerMaxHeight * 0.5 ) ) {
                    state = STATE_COLLAPSED;
                    animateHeaderHeight( headerHeight, 0, 500 );
                } else {
                    state = STATE_EXPANDED;
                    animateHeaderHeight( headerHeight, headerMaxHeight, 500 );
                }
                break;

            case MotionEvent.ACTION_MOVE:
                final int dx = x - touchLastX;
                // Height follows the vertical change since the previous event; touchLastX/Y are
                // updated after every action, so each move adds only its own delta.
                headerHeight = y - touchLastY + headerHeight;
                setHeaderHeight( headerHeight );
                break;

            default:
                break;
        }
        touchLastX = x;
        touchLastY = y;
        return true;
    }

    public
    void animateHeaderHeight( int from, int to, long durationMs )
    {
        // About 30 frames per second plus one: 500 ms gives 15 + 1 = 16 steps, each (to - from) /
        // 16 in size.
        final int    steps           = (int) ( durationMs / 1000.0f * 30 ) + 1;
        final float  stepSize        = (float) ( to - from ) / (float) steps;

        new Thread( "Thread#animateHeaderHeight" ) {
            @Override
            public
            void run()
            {
                int height;
                for ( int i = 0; i < steps; i++ ) {
                    // The last step uses the exact target, so float rounding cannot leave the
                    // header a pixel short.
                    if ( i == steps - 1 ) {
                        height = to;
                    } else {
                        height = (int) ( from + i * stepSize );
                    }
                    final int heightCopy = height;
                    // setHeaderHeight changes layout params, so each step is posted to the UI
                    // thread; this thread only sleeps 33 ms (integer 1000 / 30) between steps.
                    post( new Runnable() {
                        @Override
                        public
                        void run()
                        {
                            setHeaderHeight( heightCopy );
                        }
                    } );
                    // Ends early once the target is reached; when from equals to, the first step
                    // already matches and the loop stops.
                    if ( height == to ) break;
                    SystemClock.sleep( 1000 / 30 );
                }
            }
        }.start();
    }

    private
    void setHeaderHeight( int height )
    {
        // While the full height is unknown, the requested height is dropped and only the
        // measurement is retried.
        if ( headerMaxHeight == 0 ) {
            initHeaderHeight();
        } else {
            // Clamped to [0, headerMaxHeight]; state then follows the clamped value, so only
            // exactly 0 counts as collapsed.
            if ( height <= 0 ) {
                height = 0;
            } else if ( height > headerMaxHeight ) {
                height = headerMaxHeight;
            }

            if ( height == 0 ) {
                state = STATE_COLLAPSED;
            } else {
                state = STATE_EXPANDED;

            }
            if ( header != null && header.getLayoutParams() != null ) {
                header.getLayoutParams().height = height;
                header.requestLayout();
                headerHeight = height;
            } else {
                logger.error( "Header or LayoutParams is null" );
            }
        }
    }

    private
    void initHeaderHeight()
    {
        // Runs once, when the full height is still 0; the header then starts fully expanded.
        if ( header != null && headerMaxHeight == 0 ) {
            headerMaxHeight = header.getMeasuredHeight();
            headerHeight = headerMaxHeight;
        }
    }
}
