package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a person sees: the top activity's visible texts, list rows and menu, and each dialog shown
 * over it. tap() clicks what carries a given text, as a finger would.
 */
public class Screen {
    private final Host host;

    public Screen(Host host) {
        this.host = host;
    }

    public static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !shown.contains(dialog)) { // a managed dialog shown again is listed again
                shown.add(dialog);
            }
        }
        return shown;
    }

    /** The screen as text: one line per visible text, row, menu item and dialog element. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity activity = host.top();
        if (activity == null) {
            return "(no activity)\n";
        }
        out.append("[").append(activity.getClass().getSimpleName()).append("]\n");
        walk(activity.getWindow().getDecorView(), "  ", out);
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu != null) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    items.add(String.valueOf(menu.getItem(i).getTitle()));
                }
            }
            if (!items.isEmpty()) {
                out.append("  menu: ").append(String.join(" | ", items)).append('\n');
            }
        }
        for (Dialog dialog : dialogs()) {
            out.append("  [dialog]\n");
            walk(dialog.getWindow().getDecorView(), "    ", out);
        }
        return out.toString();
    }

    private static void walk(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            for (int i = 0; i < count; i++) {
                StringBuilder row = new StringBuilder();
                walk(adapter.getView(i, null, (ViewGroup) view), "", row);
                out.append(indent).append("row: ").append(row.toString().trim().replace("\n", " / ")).append('\n');
            }
            return;
        }
        if (view instanceof WebView) {
            out.append(indent).append("web: ").append(((WebView) view).getUrl()).append('\n');
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(indent);
                if (view instanceof CompoundButton) {
                    out.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
                } else if (!view.isEnabled()) {
                    out.append("(disabled) ");
                }
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (inView(group, group.getChildAt(i))) {
                    walk(group.getChildAt(i), indent, out);
                }
            }
        }
    }

    /**
     * Taps what shows the text: a dialog's view first, then a list row, a view of the activity or
     * a menu item. "Back" presses Back, "Swipe" swipes a pager on. Returns false when nothing shows it.
     */
    public boolean tap(String text) {
        Activity activity = host.top();
        if ("Back".equals(text)) {
            // Robolectric's Activity.onBackPressed only finishes; a device pops the fragment back stack first.
            if (!activity.getFragmentManager().popBackStackImmediate()) {
                activity.onBackPressed();
            }
            return true;
        }
        if ("Swipe".equals(text)) {
            return swipe(activity.getWindow().getDecorView());
        }
        List<Dialog> dialogs = dialogs();
        if (text.startsWith("type ")) {
            View root = dialogs.isEmpty() ? activity.getWindow().getDecorView() : dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
            EditText field = firstField(root);
            if (field != null) {
                field.setText(text.substring(5));
            }
            return field != null;
        }
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (tapIn(dialogs.get(i).getWindow().getDecorView(), text)) {
                return true;
            }
        }
        if (tapIn(activity.getWindow().getDecorView(), text)) {
            return true;
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && text.contentEquals(item.getTitle())) {
                // The result only tells whether onOptionsItemSelected reported it handled.
                shadowOf(activity).clickMenuItem(item.getItemId());
                return true;
            }
        }
        return false;
    }

    /** A pager shows only its current page; the pages beside it are kept off screen. */
    private static boolean inView(ViewGroup group, View child) {
        return !(group instanceof ViewPager) || child.getLeft() == ((ViewPager) group).getCurrentItem() * group.getWidth();
    }

    /** Drags the first visible pager from right to left, as a finger swipes to the next page. */
    private static boolean swipe(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ViewPager) {
            long t = SystemClock.uptimeMillis();
            float w = view.getWidth(), y = view.getHeight() / 2f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
            for (int i = 1; i <= 8; i++) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
            }
            return view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (swipe(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static EditText firstField(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = firstField(((ViewGroup) view).getChildAt(i));
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    private static boolean tapIn(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                StringBuilder texts = new StringBuilder();
                walk(row, "", texts);
                if (texts.toString().contains(text)) {
                    return list.performItemClick(row, i, adapter.getItemId(i));
                }
            }
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // A checkbox toggles even when no click listener reports the click.
            return view.performClick() || view instanceof CompoundButton;
        }
        if (text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (inView(group, group.getChildAt(i)) && tapIn(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lets the app run in real time, printing each new screen, until nothing changes for quietMs or
     * maxMs has passed. Returns the last screen.
     */
    public String settle(long quietMs, long maxMs, boolean print) {
        String last = null;
        long quiet = 0;
        for (long t = 0; t < maxMs && quiet < quietMs; t += 100) {
            host.advance(100);
            String now = describe();
            if (!now.equals(last)) {
                if (print) {
                    System.out.print(now);
                    System.out.println();
                }
                last = now;
                quiet = 0;
            } else {
                quiet += 100;
            }
        }
        return last;
    }
}
