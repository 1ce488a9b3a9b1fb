/*
 * Finds a small text-entry panel (an EditText next to an OK button in a RelativeLayout) in this
 * activity's own application windows. When the panel's widgets were built at sourceDensity, it
 * resizes their text, padding, minimum sizes and cursor and selection drawables to what fresh
 * widgets would get at targetDensity. Resume, window focus changes and panel detachment each start
 * a short burst of scans on the main looper. Corrected windows are tracked so they are not
 * corrected twice. start registers the focus listener and resumes, pause suspends scanning, and
 * stop reverts the corrections and ends all work for good.
 */
package games.my.random.randomlib.window;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

final class UnityInputWindowRecovery
{
    private static final String TAG = "RRM3943.InputRecovery";
    /**
     * Length of the polling burst after each trigger; with the 16 ms re-post delay this gives
     * roughly 31 rescans.
     */
    private static final long DISCOVERY_TIMEOUT_MS = 500L;

    /**
     * Every scan is posted here, so scanning and the panels list are only touched on the main
     * thread.
     */
    private final Handler handler = new Handler( Looper.getMainLooper() );
    private final Activity activity;
    /**
     * Only panels whose resources report exactly this density are corrected; targetDensity is the
     * density their metrics are recomputed for.
     */
    private final int sourceDensity;
    private final int targetDensity;
    /**
     * Any RuntimeException from the view APIs during a scan shuts the helper down through stop(),
     * which also reverts panels already corrected, instead of letting the exception escape the
     * main looper.
     */
    private final Runnable scan = () -> {
        try
        {
            scanWindows();
        }
        catch( RuntimeException error )
        {
            Log.w( TAG, "Input correction disabled after an unexpected native UI error", error );
            stop();
        }
    };
    /**
     * Windows already corrected, matched by identity in isObserved; entries leave on detach or in
     * stop().
     */
    private final ArrayList<Panel> panels = new ArrayList<>();

    /**
     * Observer captured in start(); stop() needs it because the decor's current observer may be a
     * different object by then.
     */
    private ViewTreeObserver observer;
    private boolean resumed;
    /**
     * Terminal flag: nothing resets it, so after stop() both discover() and scanWindows() return
     * at once.
     */
    private boolean stopped;
    /**
     * Uptime deadline for re-posting scans; each discover() pushes it 500 ms past the current
     * time.
     */
    private long discoverUntil;

    /**
     * Fires both when focus is gained and when it is lost, since either can mean a panel window
     * appeared, so both start discovery.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener focusChanged =
            hasFocus -> discover();

    UnityInputWindowRecovery( Activity activity, int sourceDensity, int targetDensity )
    {
        this.activity = activity;
        this.sourceDensity = sourceDensity;
        this.targetDensity = targetDensity;
    }

    void start()
    {
        observer = activity.getWindow().getDecorView().getViewTreeObserver();
        observer.addOnWindowFocusChangeListener( focusChanged );
        resume();
    }

    void resume()
    {
        resumed = true;
        discover();
    }

    /**
     * Removing the pending scan ends the current burst; discover() ignores triggers until resume()
     * runs again.
     */
    void pause()
    {
        resumed = false;
        handler.removeCallbacks( scan );
    }

    private void discover()
    {
        if( stopped || !resumed )
            return;

        // Each trigger extends the burst to 500 ms after the latest call. Removing the pending
        // scan first keeps one chain of callbacks instead of one per trigger.
        discoverUntil = SystemClock.uptimeMillis() + DISCOVERY_TIMEOUT_MS;
        handler.removeCallbacks( scan );
        handler.post( scan );
    }

    /**
     * Takes one pass over all global window views, corrects each new matching panel, then re-posts
     * itself until discoverUntil passes.
     */
    private void scanWindows()
    {
        if( stopped || !resumed || activity.isDestroyed() || activity.isFinishing() )
            return;

        final View host = activity.getWindow().getDecorView();
        // The host's LayoutParams supply the window token used to recognise this activity's own
        // windows.
        if( !(host.getLayoutParams() instanceof WindowManager.LayoutParams) )
            return;

        final WindowManager.LayoutParams hostParams =
                (WindowManager.LayoutParams) host.getLayoutParams();

        for( View view : WindowInspector.getGlobalWindowViews() )
        {
            if( !view.isAttachedToWindow() || !(view.getLayoutParams() instanceof WindowManager.LayoutParams) )
                continue;

            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            // Only TYPE_APPLICATION windows that carry the host's token are searched; the decor
            // itself and windows already tracked are skipped.
            if( view == host || params.type != WindowManager.LayoutParams.TYPE_APPLICATION ||
                    hostParams.token == null || !hostParams.token.equals( params.token ) ||
                    isObserved( view ) )
            {
                continue;
            }

            final ViewGroup unityPanel = findPanel( view );
            if( unityPanel == null )
                continue;

            // findPanel only returns groups that passed isUnityInputPanel, which guarantees
            // exactly one EditText and one Button among the two children, so these casts cannot
            // fail.
            final EditText input = (EditText) (unityPanel.getChildAt( 0 ) instanceof EditText ?
                    unityPanel.getChildAt( 0 ) :
                    unityPanel.getChildAt( 1 ));
            final Button button = (Button) (unityPanel.getChildAt( 0 ) instanceof Button ?
                    unityPanel.getChildAt( 0 ) :
                    unityPanel.getChildAt( 1 ));
            // Panels at any other density are skipped and not tracked, so later scans check them
            // again. For example, with sourceDensity 420 a panel at 480 dpi is left alone.
            if( input.getResources().getConfiguration().densityDpi != sourceDensity )
                continue;

            // Correct first, then track. The Panel listener untracks the window on detach and
            // restarts discovery, so a new panel window is corrected again.
            applyWidgetMetrics( input, button, targetDensity );
            final Panel panel = new Panel( view, input, button );
            panels.add( panel );
            view.addOnAttachStateChangeListener( panel );
            Log.i( TAG, "corrected sourceDensity=" + sourceDensity +
                    " uiDensity=" + targetDensity + " inputTextPx=" + input.getTextSize() +
                    " buttonTextPx=" + button.getTextSize() );
        }

        // Polling every 16 ms until the deadline catches windows that attach shortly after the
        // trigger.
        if( SystemClock.uptimeMillis() < discoverUntil )
            handler.postDelayed( scan, 16L );
    }

    private boolean isObserved( View window )
    {
        for( Panel panel : panels )
            if( panel.root == window )
                return true;

        return false;
    }

    /**
     * Depth-first search of the window's view tree that returns the first group matching
     * isUnityInputPanel, checking each group before its children.
     */
    private ViewGroup findPanel( View view )
    {
        if( !(view instanceof ViewGroup) )
            return null;

        final ViewGroup group = (ViewGroup) view;
        if( isUnityInputPanel( group, activity ) )
            return group;

        for( int index = 0; index < group.getChildCount(); ++index )
        {
            final ViewGroup found = findPanel( group.getChildAt( index ) );
            if( found != null )
                return found;
        }

        return null;
    }

    /**
     * All of these must hold: a RelativeLayout with exactly two children, one EditText and one
     * Button in either order, and an EditText class under the checked package prefix. Both widgets
     * must come from contexts that unwrap to this activity, and the button text must equal the
     * platform's localized OK string. The layout rules must put the input left of the button and
     * pin the button to the parent's right, vertically centred. getRule gives 0 for an unset rule,
     * hence the != 0 tests.
     */
    static boolean isUnityInputPanel( ViewGroup group, Activity activity )
    {
        if( !(group instanceof RelativeLayout) || group.getChildCount() != 2 )
            return false;

        final View first = group.getChildAt( 0 );
        final View second = group.getChildAt( 1 );
        final EditText input = first instanceof EditText ? (EditText) first :
                second instanceof EditText ? (EditText) second : null;
        final Button button = first instanceof Button ? (Button) first :
                second instanceof Button ? (Button) second : null;

        return input != null && button != null &&
                input.getClass().getName().startsWith( "com.unity3d.player." ) &&
                isActivityContext( input.getContext(), activity ) &&
                isActivityContext( button.getContext(), activity ) &&
                activity.getString( android.R.string.ok ).contentEquals( button.getText() ) &&
                input.getLayoutParams() instanceof RelativeLayout.LayoutParams &&
                button.getLayoutParams() instanceof RelativeLayout.LayoutParams &&
                button.getId() != View.NO_ID &&
                ((RelativeLayout.LayoutParams) input.getLayoutParams()).getRule(
                        RelativeLayout.LEFT_OF ) == button.getId() &&
                ((RelativeLayout.LayoutParams) button.getLayoutParams()).getRule(
                        RelativeLayout.ALIGN_PARENT_RIGHT ) != 0 &&
                ((RelativeLayout.LayoutParams) button.getLayoutParams()).getRule(
                        RelativeLayout.CENTER_VERTICAL ) != 0;
    }

    /**
     * Walks the ContextWrapper base chain. Activity is itself a ContextWrapper, so the identity
     * test runs before each unwrap. Reaching a non-wrapper context means no match.
     */
    private static boolean isActivityContext( Context context, Activity activity )
    {
        while( context instanceof ContextWrapper )
        {
            if( context == activity )
                return true;

            final Context base = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base is itself would otherwise loop forever.
            if( base == context )
                return false;

            context = base;
        }

        return false;
    }

    /**
     * Builds throwaway widgets from contexts whose density is overridden to densityDpi, so their
     * theme defaults resolve at that density, then copies those values onto the real widgets.
     * stop() calls it with the widgets' own density to put back their native values.
     */
    static void applyWidgetMetrics( EditText input, Button button, int densityDpi )
    {
        final EditText text = new EditText( scopedContext( input.getContext(), densityDpi ) );
        text.setBackgroundColor( Color.WHITE );
        text.setInputType( input.getInputType() );
        final Button action = new Button( scopedContext( button.getContext(), densityDpi ) );
        action.setBackgroundColor( Color.TRANSPARENT );

        copyMetrics( text, input );
        copyMetrics( action, button );
        // Cursor and selection-handle drawables also come from the template, so they match
        // densityDpi; a null handle leaves the real widget's own handle in place.
        input.setTextCursorDrawable( text.getTextCursorDrawable() );
        if( text.getTextSelectHandle() != null )
            input.setTextSelectHandle( text.getTextSelectHandle() );
        if( text.getTextSelectHandleLeft() != null )
            input.setTextSelectHandleLeft( text.getTextSelectHandleLeft() );
        if( text.getTextSelectHandleRight() != null )
            input.setTextSelectHandleRight( text.getTextSelectHandleRight() );
    }

    /**
     * A new Configuration leaves every other field undefined, so only densityDpi overrides the
     * base context's configuration.
     */
    private static Context scopedContext( Context context, int densityDpi )
    {
        final Configuration configuration = new Configuration();
        configuration.densityDpi = densityDpi;

        final ContextThemeWrapper wrapped = new ContextThemeWrapper( context, 0 );
        // applyOverrideConfiguration must run before getTheme() touches the wrapper's resources,
        // or it throws IllegalStateException. The theme is then copied from the source so style
        // defaults match the real widget.
        wrapped.applyOverrideConfiguration( configuration );
        wrapped.getTheme().setTo( context.getTheme() );
        return wrapped;
    }

    private static void copyMetrics( TextView source, TextView target )
    {
        // getTextSize is in pixels, so COMPLEX_UNIT_PX keeps the size from being scaled again by
        // the target's density. For example, a 14 sp default at 480 dpi arrives as 42 px and is
        // set as exactly 42 px.
        target.setTextSize( TypedValue.COMPLEX_UNIT_PX, source.getTextSize() );
        target.setLineSpacing( source.getLineSpacingExtra(), source.getLineSpacingMultiplier() );
        target.setMinimumWidth( source.getMinimumWidth() );
        target.setMinimumHeight( source.getMinimumHeight() );
        // These getters return -1 when the minimum was set in ems, which has no pixel value to
        // copy.
        if( source.getMinWidth() >= 0 )
            target.setMinWidth( source.getMinWidth() );
        if( source.getMinHeight() >= 0 )
            target.setMinHeight( source.getMinHeight() );
        target.setPadding( source.getPaddingLeft(), source.getPaddingTop(),
                source.getPaddingRight(), source.getPaddingBottom() );
    }

    void stop()
    {
        stopped = true;
        pause();

        // Listeners may only be removed from a live observer. The decor's current observer can
        // differ from the one captured in start(), so both are tried.
        if( observer != null && observer.isAlive() )
            observer.removeOnWindowFocusChangeListener( focusChanged );
        final ViewTreeObserver current = activity.getWindow().getDecorView().getViewTreeObserver();
        if( current != observer && current.isAlive() )
            current.removeOnWindowFocusChangeListener( focusChanged );

        for( Panel panel : panels )
        {
            panel.root.removeOnAttachStateChangeListener( panel );
            // Each tracked panel still attached is reverted at its own resources' density;
            // detached panels and a destroyed activity are skipped.
            if( panel.root.isAttachedToWindow() && !activity.isDestroyed() )
            {
                try
                {
                    applyWidgetMetrics( panel.input, panel.button,
                            panel.input.getResources().getConfiguration().densityDpi );
                }
                catch( RuntimeException error )
                {
                    // A failure is logged per panel, so the remaining panels are still reverted.
                    Log.w( TAG, "Cannot restore input widget metrics", error );
                }
            }
        }

        panels.clear();
    }

    /**
     * Tracking entry for one corrected window; as that window's attach-state listener it removes
     * itself when the window goes away.
     */
    private final class Panel implements View.OnAttachStateChangeListener
    {
        final View root;
        final EditText input;
        final Button button;

        Panel( View root, EditText input, Button button )
        {
            this.root = root;
            this.input = input;
            this.button = button;
        }

        @Override
        public void onViewAttachedToWindow( View view )
        {
        }

        @Override
        public void onViewDetachedFromWindow( View view )
        {
            // Unregisters and untracks this entry, then starts a new burst so a panel shown again
            // in a new window is found.
            root.removeOnAttachStateChangeListener( this );
            panels.remove( this );
            discover();
        }
    }
}
