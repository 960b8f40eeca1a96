/*
 * Boots the app under Robolectric with every requested permission, mounted external storage and a
 * connected wifi network, and starts StubServer. It then runs the script file line by line: a back
 * press, a click by visible text, a page navigation, a wait, or a reflective static call into
 * GameUtilJni or MingyouPay. After each line, settle runs the looper until the output goes quiet.
 * Activities of this package are tracked on stack, with their request codes at the same index in
 * requestCodes, and a caller's result is delivered when the activity above it finishes.
 */
package com.brasalia.game.ddz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import stub.server.StubServer;

/**
 * The start: Android (Robolectric) launches DDZ (or the activity -Dstart.activity names), then the
 * engine script given by -Dengine.script plays the engine's calls and the player's taps, one line
 * at a time. What comes back (dialogs, toasts, started intents, the activity's web views) is printed
 * beside the engine stand-in's own lines. -Dsdcard.files names a folder copied onto the sdcard
 * before the start. Run only by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class DDZStart {
	/**
	 * A script names a class by its simple name, and only these two classes are searched, in this
	 * order.
	 */
	private static final String[] CLASSES = {"org.cocos2dx.util.GameUtilJni", "com.brasalia.pay.jni.MingyouPay"};
	/**
	 * Writes straight to the process's standard output descriptor with autoflush, bypassing any
	 * System.out capture by the runner.
	 */
	private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Holds -1 for an activity with no waiting caller, and -2 once the first activity's finish has
	 * been printed.
	 */
	private final List<Integer> requestCodes = new ArrayList<>();
	/**
	 * Holds the last seen isShowing of every dialog, so a dialog prints only when it newly shows.
	 */
	private final Map<Dialog, Boolean> dialogShowing = new HashMap<>();
	/**
	 * Holds the last description of each WebView, so only changes print.
	 */
	private final Map<WebView, String> webViews = new HashMap<>();
	/**
	 * Counts toasts already printed and serves as the index into the shown-toast list.
	 */
	private int seenToasts;

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Granting every permission the manifest requests makes runtime checks such as
		// isCheckPermission pass.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A connected wifi network becomes the active one, and its type name is set to "WIFI" for
		// code that reads it.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		String files = System.getProperty("sdcard.files", "");
		if (!files.isEmpty()) {
			// Copying happens before the first activity starts, so the files exist when startup
			// reads them.
			copyTree(Paths.get(files), Environment.getExternalStorageDirectory().toPath());
		}
		Class<?> first = Class.forName(System.getProperty("start.activity", DDZ.class.getName()));
		stack.add(Robolectric.buildActivity((Class<? extends Activity>) first).setup());
		// -1 because the first activity has no caller waiting for a result.
		requestCodes.add(-1);
		// settle runs before "resumed" prints, so startup output appears first.
		settle();
		out.println("[start] " + top().getClass().getSimpleName() + " resumed");
		String script = System.getProperty("engine.script", "");
		if (script.isEmpty()) {
			return;
		}
		for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped.
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// Each line is echoed before it runs, so its output follows it.
			out.println("> " + line);
			run(line);
			settle();
		}
	}

	private static void copyTree(final Path from, final Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path f : (Iterable<Path>) paths::iterator) {
				// Going through a string lets paths from different file systems combine. With from
				// /a, the file /a/x/y.txt maps to to/x/y.txt, and /a itself maps to to.
				Path dest = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(dest);
				} else {
					Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private void run(String line) throws Exception {
		// The command ends at the first space and the rest is trimmed: "click OK" gives cmd
		// "click" and rest "OK".
		int sp = line.indexOf(' ');
		String cmd = sp < 0 ? line : line.substring(0, sp);
		String rest = sp < 0 ? "" : line.substring(sp + 1).trim();
		if (cmd.equals("wait")) {
			// "wait N" advances the looper in 20 ms steps of virtual time while N real
			// milliseconds pass, so both posted timers and background threads make progress.
			long end = System.currentTimeMillis() + Long.parseLong(rest);
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				Thread.sleep(20);
			}
		} else if (cmd.equals("back")) {
			KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
			// Back goes to the top dialog if one is showing, otherwise to the top activity. A full
			// down and up pair is sent because the back action fires on key up.
			Dialog d = topDialog();
			if (d != null) {
				d.dispatchKeyEvent(down);
				d.dispatchKeyEvent(up);
			} else {
				top().dispatchKeyEvent(down);
				top().dispatchKeyEvent(up);
			}
		} else if (cmd.equals("click")) {
			Dialog d = topDialog();
			// While a dialog shows, only its views are searched, so a view behind it cannot be
			// clicked.
			View v = find(d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView(), rest);
			if (v == null) {
				out.println("[start] no visible view with text " + rest);
			} else {
				v.performClick();
			}
		} else if (cmd.equals("open")) {
			Dialog d = topDialog();
			// A visible WebView in the top dialog is preferred, with the activity's as the
			// fallback.
			WebView wv = d != null ? webView(d.getWindow().getDecorView()) : null;
			wv = wv != null ? wv : webView(top().getWindow().getDecorView());
			if (wv == null) {
				out.println("[start] no web view shown");
				return;
			}
			navigate(wv, rest);
		} else {
			// Anything else is read as "Class.method arguments".
			call(cmd, rest);
		}
	}

	/** The page's navigation, as a browser makes it: the client may take the url, else it is fetched and redirects followed. */
	private void navigate(WebView wv, String url) throws Exception {
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// At most 5 hops. The client sees every url first, including redirect targets, and may
		// take it over.
		for (int hops = 0; hops < 5; hops++) {
			if (client != null && client.shouldOverrideUrlLoading(wv, request(url))) {
				return;
			}
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are followed by hand so that each target can be offered to the client.
			c.setInstanceFollowRedirects(false);
			int code = c.getResponseCode();
			String location = c.getHeaderField("Location");
			c.disconnect();
			// The loop ends on a non-3xx response or a missing Location. A relative Location is
			// resolved against the current url: "/p" from "h/a/b" gives "h/p".
			if (code / 100 != 3 || location == null) {
				break;
			}
			url = new URL(new URL(url), location).toString();
		}
		// After five redirect hops, the last url is loaded even if it would redirect again.
		wv.loadUrl(url);
		if (client != null) {
			// onPageFinished is called by hand; the client gets it only here.
			client.onPageFinished(wv, url);
		}
	}

	private void call(String cmd, String rest) throws Exception {
		// The command splits at its last dot: "GameUtilJni.init" gives class GameUtilJni and
		// method init.
		int dot = cmd.lastIndexOf('.');
		String cls = cmd.substring(0, dot);
		String name = cmd.substring(dot + 1);
		// A rest starting with [ is a JSON array of arguments. Otherwise a non-empty rest is one
		// argument and an empty one means none: [1,"a"] gives two arguments, and "hello world"
		// gives one.
		JSONArray args = rest.startsWith("[") ? new JSONArray(rest) : null;
		int count = args != null ? args.length() : rest.isEmpty() ? 0 : 1;
		for (String full : CLASSES) {
			if (!full.endsWith("." + cls)) {
				continue;
			}
			// Methods are matched by name and argument count only; among overloads with the same
			// count, the first in getMethods order wins.
			for (Method m : Class.forName(full).getMethods()) {
				if (!m.getName().equals(name) || m.getParameterTypes().length != count) {
					continue;
				}
				Class<?>[] types = m.getParameterTypes();
				Object[] values = new Object[count];
				for (int i = 0; i < count; i++) {
					values[i] = convert(types[i], args != null ? args.get(i) : rest);
				}
				// The receiver is null, so only static methods can be called.
				Object result = m.invoke(null, values);
				if (m.getReturnType() != void.class) {
					out.println("[start] " + cmd + " returned " + result);
				}
				return;
			}
		}
		out.println("[start] no method " + cmd + " with " + count + " arguments");
	}

	private static Object convert(Class<?> type, Object v) {
		// Every value passes through its string form: JSON 5 becomes "5" and then int 5. Parameter
		// types not listed below get the string.
		String s = String.valueOf(v);
		if (type == int.class) {
			return Integer.parseInt(s);
		} else if (type == long.class) {
			return Long.parseLong(s);
		} else if (type == boolean.class) {
			return Boolean.parseBoolean(s);
		} else if (type == float.class) {
			return Float.parseFloat(s);
		} else if (type == double.class) {
			return Double.parseDouble(s);
		} else if (type == byte[].class) {
			// The text is read as hex pairs: "0aff" gives {10, -1}, and an odd last character is
			// ignored.
			byte[] b = new byte[s.length() / 2];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
			}
			return b;
		}
		return s;
	}

	/** Runs the main looper and lets background threads finish, then prints what came back. */
	private void settle() throws InterruptedException {
		// Stops after 50 quiet rounds, about one second, or after 1000 rounds, whichever comes
		// first. Each round advances 20 ms of looper time and sleeps 20 ms.
		int quiet = 0;
		for (int i = 0; i < 1000 && quiet < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Any reported change restarts the quiet count.
			quiet = report() ? 0 : quiet + 1;
			Thread.sleep(20);
		}
	}

	private boolean report() {
		boolean changed = false;
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// Prints only toasts past seenToasts, reading the text from the shadow's field.
		for (; seenToasts < toasts.size(); seenToasts++, changed = true) {
			out.println("[toast] " + ReflectionHelpers.getField(shadowOf(toasts.get(seenToasts)), "text"));
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// printed each time it is shown (a dialog shown and closed between two looks is printed once)
			Boolean before = dialogShowing.put(d, d.isShowing());
			// put returns the earlier state: null means the dialog is seen for the first time, and
			// false then true means it was shown again.
			if (before == null || (d.isShowing() && !before)) {
				changed = true;
				StringBuilder sb = new StringBuilder("[dialog] " + d.getClass().getSimpleName());
				if (d instanceof AlertDialog) {
					sb.append(" title=").append(shadowOf((AlertDialog) d).getTitle());
					sb.append(" message=").append(shadowOf((AlertDialog) d).getMessage());
				}
				texts(d.getWindow().getDecorView(), sb);
				out.println(sb);
			}
		}
		changed |= reportWebViews();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			changed = true;
			// Each started intent is paired with the top activity's next for-result start; -1
			// means it was not started for a result.
			ShadowActivity.IntentForResult forResult = shadowOf(top()).getNextStartedActivityForResult();
			int code = forResult != null ? forResult.requestCode : -1;
			out.println("[intent] " + intent + (code >= 0 ? " for result " + code : "") + extras(intent));
			ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (ri != null && ri.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
				// Only intents that resolve to an activity of this package are launched; others
				// are just printed.
				launch(ri.activityInfo.name, intent, code);
			}
		}
		// Finishing activities above the first are popped and destroyed, one after another, since
		// a pop can uncover another finishing one.
		while (stack.size() > 1 && top().isFinishing()) {
			Activity done = top();
			int code = requestCodes.remove(requestCodes.size() - 1);
			stack.remove(stack.size() - 1).pause().stop().destroy();
			changed = true;
			out.println("[start] " + done.getClass().getSimpleName() + " finished with result " + shadowOf(done).getResultCode());
			if (code >= 0) {
				// A caller waiting with a code of 0 or more gets the finished activity's result
				// code and intent.
				shadowOf(top()).callOnActivityResult(code, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			}
		}
		// The first activity is never popped; -2 makes its finish print only once.
		if (top().isFinishing() && stack.size() == 1 && requestCodes.get(0) != -2) {
			requestCodes.set(0, -2);
			out.println("[start] " + top().getClass().getSimpleName() + " finished");
			changed = true;
		}
		return changed;
	}

	/** Each web view of the activities' content that comes, goes, shows, hides or loads a page. */
	private boolean reportWebViews() {
		Map<WebView, String> now = new HashMap<>();
		for (ActivityController<? extends Activity> c : stack) {
			// The map is rebuilt from every activity on the stack at each look, including covered
			// ones.
			collectWebViews(c.get().getWindow().getDecorView(), now);
		}
		boolean changed = false;
		for (Map.Entry<WebView, String> e : now.entrySet()) {
			// A change of url, position, size or visibility reprints the description.
			if (!e.getValue().equals(webViews.get(e.getKey()))) {
				out.println("[webview] " + e.getValue());
				changed = true;
			}
		}
		for (Map.Entry<WebView, String> e : webViews.entrySet()) {
			if (!now.containsKey(e.getKey())) {
				// The first word of the description is the url: "u at 0,0 size 1x1 shown" gives
				// "u".
				out.println("[webview] removed " + e.getValue().split(" ")[0]);
				changed = true;
			}
		}
		webViews.clear();
		webViews.putAll(now);
		return changed;
	}

	private static void collectWebViews(View v, Map<WebView, String> found) {
		if (v instanceof WebView) {
			// Robolectric lays no WebView out: its place is its parent's plus its own layout params
			View parent = (View) v.getParent();
			// The position is the parent's window location plus the margins. Negative widths and
			// heights, that is match_parent or wrap_content, fall back to the parent's size.
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			int[] at = new int[2];
			parent.getLocationInWindow(at);
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				at[0] += ((ViewGroup.MarginLayoutParams) lp).leftMargin;
				at[1] += ((ViewGroup.MarginLayoutParams) lp).topMargin;
			}
			// For example: "null at 10,20 size 300x200 hidden".
			found.put((WebView) v, ((WebView) v).getUrl() + " at " + at[0] + "," + at[1] + " size " + (lp.width >= 0 ? lp.width : parent.getWidth())
					+ "x" + (lp.height >= 0 ? lp.height : parent.getHeight()) + (v.isShown() ? " shown" : " hidden"));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectWebViews(((ViewGroup) v).getChildAt(i), found);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void launch(String name, Intent intent, int code) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
			// setup takes the activity through create, start, resume and becoming visible before
			// it is tracked.
			stack.add(Robolectric.buildActivity(cls, intent).setup());
			requestCodes.add(code);
			out.println("[start] " + cls.getSimpleName() + " started");
		} catch (ClassNotFoundException e) {
			out.println("[start] cannot start " + name);
		}
	}

	private static String extras(Intent intent) {
		StringBuilder sb = new StringBuilder();
		if (intent.getExtras() != null) {
			for (String k : intent.getExtras().keySet()) {
				Object v = intent.getExtras().get(k);
				// Intent extras are expanded recursively with their own extras.
				sb.append(' ').append(k).append('=').append(v instanceof Intent ? v + extras((Intent) v) : v);
			}
		}
		return sb.toString();
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** The last shown dialog of the top activity (one of an activity underneath takes no input). */
	private Dialog topDialog() {
		// Walks back from the newest dialog shown, so the most recent one that still shows wins.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context owner = shown.get(i).getContext();
			// Unwraps ContextWrapper layers until an Activity or a plain context is reached.
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			// A dialog whose context leads to no activity also counts as the top activity's.
			if (shown.get(i).isShowing() && (owner == top() || !(owner instanceof Activity))) {
				return shown.get(i);
			}
		}
		return null;
	}

	private static void texts(View v, StringBuilder sb) {
		// An invisible view hides its whole subtree, including its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Non-empty text is collected, or the url of a web view.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" | ").append(((TextView) v).getText());
		} else if (v instanceof WebView && ((WebView) v).getUrl() != null) {
			sb.append(" | web ").append(((WebView) v).getUrl());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Matches a label exactly after trimming. Children are searched last to first, so the view
		// drawn on top wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static WebView webView(View v) {
		// Only a visible WebView counts, searched from the last child first like find.
		if (v instanceof WebView && v.getVisibility() == View.VISIBLE) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				WebView f = webView(((ViewGroup) v).getChildAt(i));
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static WebResourceRequest request(final String url) {
		// A minimal GET request with no headers: a top-level navigation that is not a redirect and
		// that the user started.
		return new WebResourceRequest() {
			@Override
			public Uri getUrl() {
				return Uri.parse(url);
			}

			@Override
			public boolean isForMainFrame() {
				return true;
			}

			@Override
			public boolean isRedirect() {
				return false;
			}

			@Override
			public boolean hasGesture() {
				return true;
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public Map<String, String> getRequestHeaders() {
				return new java.util.HashMap<>();
			}
		};
	}
}
