/*
 * Exercises more GameUtilJni entry points, plus ExtensionDownload, WebShare, both Log1 classes and
 * RankDialog, against StubServer and an external storage directory that setUp marks as mounted.
 * Much of the work runs network and file operations off the main thread. waitFor and waitLine
 * therefore poll EngineLog, toasts or started intents while running the main looper. Config
 * results arrive through onHttpBack or onHttpString, downloads through updateDownloadProgress
 * followed by an install intent, and prompts are fed as the packed byte buffer that prompt builds.
 */
package org.cocos2dx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.demo.WebShare;

import com.brasalia.game.ddz.douyu.R;
import com.valvatix.common.ui.widget.RankDialog;
import com.valvatix.game.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stub.engine.EngineLog;
import stub.server.StubServer;

/** The shell's engine entry points, both Log1 and RankDialog, with BaseActivity started. */
@RunWith(RobolectricTestRunner.class)
public class ShellEngineTest {
	private static final String HOST = "http://shell.example";
	private BaseActivity activity;
	/**
	 * The external storage root, read after the state is set to mounted. Downloads, logs, the ip
	 * config and pictures are all checked under it.
	 */
	private File sd;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		EngineLog.clear();
	}

	/**
	 * Polls every 20 ms for up to 20 seconds, running due main-looper tasks each round, and fail
	 * ends the test once the deadline passes.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Returns the first EngineLog line with the prefix. A prefix that ends in the request id keeps
	 * other requests' lines out.
	 */
	private String waitLine(String prefix) throws InterruptedException {
		waitFor(() -> EngineLog.lines().stream().anyMatch(l -> l.startsWith(prefix)));
		return EngineLog.lines().stream().filter(l -> l.startsWith(prefix)).findFirst().get();
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void configOverHttpReachesEngineAndFailuresGiveTheirMarks() throws Exception {
		// one at a time: the engine stand-in builds its line in one shared buffer
		GameUtilJni.getConfigXmlByHttp(7, HOST + "/shell/config?id=7");
		assertTrue(waitLine("onHttpBack(7, ").contains("<config id=\"7\""));
		GameUtilJni.getConfigXmlWithId(HOST + "/shell/config?id=8", 8);
		String s = waitLine("onHttpString(8, 0, ");
		assertTrue(s, s.contains("<config id=\"8\""));
		GameUtilJni.getConfigXmlByHttp(9, HOST + "/shell/config");
		// Without the id query, the request ends in the failure marks: onHttpBack gets a blank
		// body, and onHttpString gets -1 with INVALID_DATA.
		assertEquals("onHttpBack(9,  )", waitLine("onHttpBack(9,"));
		GameUtilJni.getConfigXmlWithId(HOST + "/shell/config", 10);
		assertEquals("onHttpString(10, -1, INVALID_DATA, 0)", waitLine("onHttpString(10,"));
		// an address no request can be built from still gets its answer
		GameUtilJni.getConfigXmlByHttp(11, HOST + "/shell/config?id=1 1");
		assertEquals("onHttpBack(11,  )", waitLine("onHttpBack(11,"));
		// An address without a scheme fails like the bad query above and gets the same blank
		// answer.
		GameUtilJni.getConfigXmlByHttp(12, "shell.example/shell/config?id=12");
		assertEquals("onHttpBack(12,  )", waitLine("onHttpBack(12,"));
	}

	@Test
	public void ipConfigFileIsReadAtInitAndOuterNetHidesTheServers() throws Exception {
		File f = new File(sd, GameUtilJni.IP_CONFIG_FILE);
		String keys = "ip=10.0.0.5\nport=8001\nbindmac=false\nhotupdateurl=http://hot/\napi3_net=http://a3n/\n"
				+ "api3_com=http://a3c/\nweb3_net=http://w3/\nimage3=http://i3/\nshejiaoip=10.0.0.6\nshejiaoport=8002\n"
				+ "wanrenchangip=10.0.0.7\nwanrenchangport=8003\n";
		// With isout=false, every server key is readable through its getter.
		Files.write(f.toPath(), ("isout=false\n" + keys).getBytes(StandardCharsets.UTF_8));
		GameUtilJni.init(activity);
		assertEquals(0, GameUtilJni.GetIpconfigIsOutNet());
		assertEquals("10.0.0.5:8001", GameUtilJni.GetIpconfigIP() + ":" + GameUtilJni.GetIpconfigPort());
		assertEquals("10.0.0.6:8002", GameUtilJni.GetSJIpconfigIP() + ":" + GameUtilJni.GetSJIpconfigPort());
		assertEquals("10.0.0.7:8003", GameUtilJni.GetWRCIpconfigIP() + ":" + GameUtilJni.GetWRCIpconfigPort());
		assertEquals("http://hot/ http://a3n/ http://a3c/ http://w3/ http://i3/ 0", GameUtilJni.GetUpdateTagUrl() + " "
				+ GameUtilJni.GetApi3NetUrl() + " " + GameUtilJni.GetApi3ComUrl() + " " + GameUtilJni.GetWeb3NetUrl() + " "
				+ GameUtilJni.GetImage3Url() + " " + GameUtilJni.IsBindMac());
		Files.write(f.toPath(), ("isout=true\n" + keys.replace("bindmac=false", "bindmac=true")).getBytes(StandardCharsets.UTF_8));
		GameUtilJni.init(activity);
		// With isout=true, init leaves all three servers with an empty address and port 0 even
		// though the keys are still in the file.
		assertEquals("1 :0 :0 :0", GameUtilJni.GetIpconfigIsOutNet() + " " + GameUtilJni.GetIpconfigIP() + ":"
				+ GameUtilJni.GetIpconfigPort() + " " + GameUtilJni.GetSJIpconfigIP() + ":" + GameUtilJni.GetSJIpconfigPort()
				+ " " + GameUtilJni.GetWRCIpconfigIP() + ":" + GameUtilJni.GetWRCIpconfigPort());
		// Deleted so no later init reads it.
		f.delete();
	}

	@Test
	public void showToastAndSendToast() throws Exception {
		GameUtilJni.showToast("tool toast");
		// Each toast is awaited before the next is sent, so the latest toast always belongs to the
		// call just made.
		waitFor(() -> "tool toast".equals(ShadowToast.getTextOfLatestToast()));
		GameUtilJni.sendToast("handler toast");
		waitFor(() -> "handler toast".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void strongUpdateChecksMd5BeforeInstalling() throws Exception {
		// md5sum stubs/server/files/ddz.apk
		GameUtilJni.updateMD5Str("0661e1b75c580144861d827bd2da8e39");
		// The expected digest is set before the download. Only a matching file leads to the
		// install intent for mykjddzdownload/ddz.apk.
		GameUtilJni.strongUpdateClient(HOST + "/files/ddz.apk");
		Intent[] install = new Intent[1];
		// The intent is stored inside the condition because getNextStartedActivity removes it from
		// the queue.
		waitFor(() -> (install[0] = nextStarted()) != null);
		File apk = new File(sd, "mykjddzdownload/ddz.apk");
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals(Uri.parse("file://" + apk), install[0].getData());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertTrue(Files.readAllBytes(apk.toPath()).length > 0);
		// The progress dialog of the download is still the latest dialog.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(com.brasalia.pay.R.id.progress));

		GameUtilJni.updateMD5Str("0123456789abcdef0123456789abcdef");
		GameUtilJni.strongUpdateClient(HOST + "/files/ddz.apk");
		waitFor(() -> "文件MD5较验错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(nextStarted());

		// the player backs out of the download dialog halfway: the download stops, no install
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			GameUtilJni.updateMD5Str("187ef4436122d1cc2f40dc2b92f0eba0"); // md5 of "ab"
			GameUtilJni.strongUpdateClient("http://127.0.0.1:" + server.getLocalPort() + "/ddz.apk");
			shadowOf(Looper.getMainLooper()).idle();
			try (Socket s = server.accept()) {
				s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\na".getBytes(StandardCharsets.US_ASCII));
				waitFor(() -> apk.length() == 1);
				// Cancelling after the first byte: the second byte still lands in the file, yet no
				// install follows, although the two bytes match the digest.
				ShadowDialog.getLatestDialog().cancel();
				shadowOf(Looper.getMainLooper()).idle();
				s.getOutputStream().write('b');
			}
			waitFor(() -> apk.length() == 2);
			// Half a second plus an idle gives any install post time to appear before the test
			// asserts that none did.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(nextStarted());
		}
	}

	@Test
	public void downloadApkInstallsAndPauseContinueClearRules() throws Exception {
		String url = HOST + "/files/ddz.apk";
		GameUtilJni.downloadApk(41, url);
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = nextStarted()) != null);
		GameUtilJni.downloadApk(42, url);
		// Two downloads of the same file under ids 41 and 42, each awaited until its install
		// intent.
		waitFor(() -> nextStarted() != null);
		assertTrue(EngineLog.lines().contains("updateDownloadProgress(41, 100)"));
		assertTrue(EngineLog.lines().contains("updateDownloadProgress(42, 100)"));
		String path = GameUtilJni.getDownloadFullPath(41);
		// The download path is the storage root plus ddzdlapk/<id>.apk.
		assertEquals(sd.getPath() + "/ddzdlapk/41.apk", path);
		assertTrue(new File(path).isFile());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// a paused thread is cleared and forgotten; a finished one still there installs again on continue
		GameUtilJni.pauseDownload(41);
		shadowOf(Looper.getMainLooper()).idle();
		GameUtilJni.ClearAllPauseDownloadThread();
		// 41 was dropped by the clear, so continuing it starts nothing.
		GameUtilJni.continueDownload(41);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextStarted());
		GameUtilJni.continueDownload(42);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("file://" + sd.getPath() + "/ddzdlapk/42.apk"), nextStarted().getData());
		// a download that fails reports 0 and shows the toast
		GameUtilJni.downloadApk(43, HOST + "/files/none.apk");
		assertEquals("updateDownloadProgress(43, 0)", waitLine("updateDownloadProgress(43,"));
		waitFor(() -> "下载出错！".equals(ShadowToast.getTextOfLatestToast()));
		// ... and so does a download folder that can't be made
		new ExtensionDownload(44, url, sd + "/none/ddzdlapk/", "44.apk").run();
		assertEquals("updateDownloadProgress(44, 0)", waitLine("updateDownloadProgress(44,"));
		assertEquals("1 0", GameUtilJni.checkApkExist(activity.getPackageName(), "com.brasalia.game.ddz.DDZ") + " "
				+ GameUtilJni.checkApkExist("no.such.pkg", "A"));
		GameUtilJni.runApk("some.pkg", "some.pkg.Main", "{\"a\":1}");
		Intent run = nextStarted();
		// runApk targets the package/class component and passes the JSON under the startDataJson
		// extra.
		assertEquals("some.pkg/some.pkg.Main {\"a\":1}", run.getComponent().flattenToString() + " " + run.getStringExtra("startDataJson"));
	}

	/**
	 * Packs the buffer handed to showPlatPrompt. It starts with one byte for the girl image,
	 * followed by title, message and the two button texts in UTF-8, each after its length. The
	 * message length takes two little-endian bytes and the others one, and eventId and param
	 * follow as four little-endian bytes each. For example, an empty title is the single byte 0,
	 * and 300 is written as 44 1 0 0.
	 */
	private static byte[] prompt(int girl, String title, String msg, String b1, String b2, int eventId, int param) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(girl);
		String[] texts = {title, msg, b1, b2};
		for (int t = 0; t < texts.length; t++) {
			byte[] b = texts[t].getBytes(StandardCharsets.UTF_8);
			out.write(b.length);
			if (t == 1) {
				out.write(b.length >> 8);
			}
			out.write(b, 0, b.length);
		}
		for (int v : new int[] {eventId, param}) {
			for (int i = 0; i < 4; i++) {
				out.write(v >> (8 * i));
			}
		}
		return out.toByteArray();
	}

	private Dialog showPrompt(byte[] buf) {
		// Runs the posted show before returning the newest dialog.
		GameUtilJni.showPlatPrompt(buf, buf.length);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void platPromptShowsParsedBytesAndButtonsReachEngine() throws Exception {
		// Girl 0 uses the rel2 layout. The empty title is replaced by a default, the tags are
		// dropped from the message text, and the empty second button is hidden.
		Dialog d = showPrompt(prompt(0, "", "<b>来了</b>", "确定", "", 300, 7));
		assertEquals(View.VISIBLE, d.findViewById(R.id.rel2).getVisibility());
		assertEquals("提示", ((TextView) d.findViewById(R.id.title)).getText().toString());
		assertEquals("来了", ((TextView) d.findViewById(R.id.tvMsg2)).getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.btnCancel2).getVisibility());
		// The confirm button reports a last value of 1 and closes the dialog.
		d.findViewById(R.id.btnConfir2).performClick();
		assertEquals("onPlatPromptEvent(300, 7, 1)", EngineLog.last("onPlatPromptEvent"));
		assertTrue(!d.isShowing());

		// Girl 2 switches to rel1 with the girl2 drawable, hides the empty confirm button and
		// reports 2 for cancel.
		d = showPrompt(prompt(2, "标题", "msg", "", "取消", 301, 8));
		assertEquals(View.VISIBLE, d.findViewById(R.id.rel1).getVisibility());
		assertEquals(View.INVISIBLE, d.findViewById(R.id.rel2).getVisibility());
		assertEquals(R.drawable.prompt_dialog_girl2, shadowOf(d.findViewById(R.id.common_girl).getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, d.findViewById(R.id.btnConfir).getVisibility());
		d.findViewById(R.id.btnCancel).performClick();
		assertEquals("onPlatPromptEvent(301, 8, 2)", EngineLog.last("onPlatPromptEvent"));
	}

	@Test
	public void shareScreenShotAndWebShareOpenTheShareSheet() throws Exception {
		GameUtilJni.shareScreenShot("/x/shot.png", "截图", "http://title.url", "http://wechat.url");
		// The started intent wraps the ACTION_SEND intent in EXTRA_INTENT. The subject gets a
		// period appended, and the text puts the two urls on their own lines.
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("截图.", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("截图.\nhttp://title.url\nhttp://wechat.url", send.getStringExtra(Intent.EXTRA_TEXT));

		String f = HOST + "/files/";
		// Fields are split on "|". The three image urls are downloaded and merged into
		// ddzAdShare.png, which is attached as EXTRA_STREAM, while the text ends with the last
		// url.
		new WebShare(activity, "0|标题|内容|3|http://t.url|" + f + "share_code.png|" + f + "share_ad.png|" + f + "share_bg.png", 8).show();
		File merged = new File(GameUtilJni.getSharePath(), "ddzAdShare.png");
		assertTrue(merged.length() > 0);
		send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("内容\nhttp://t.url\n" + f + "share_bg.png", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(merged), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void webShareWaitsForSlowDownloads() throws Exception {
		// The stand-in server answers one request at a time: an unfinished request holds the three downloads for a second.
		Socket held = new Socket("127.0.0.1", 80);
		held.getOutputStream().write("GET /files/head.png HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
		new Thread(() -> {
			try {
				Thread.sleep(1000);
				held.getOutputStream().write("\r\n".getBytes(StandardCharsets.US_ASCII));
			} catch (Exception e) {
			}
		}).start();
		String f = HOST + "/files/";
		new WebShare(activity, "0|标题|内容|3|http://t.url|" + f + "share_code.png|" + f + "share_ad.png|" + f + "share_bg.png", 8).show();
		held.close();
		// No waiting is needed, as show returns only after the downloads have finished and the
		// share intent is queued.
		assertEquals("标题", nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void downloadImageIsSavedAndHotTagStored() throws Exception {
		GameUtilJni.DownloadImage(HOST + "/files/head.png");
		File img = new File(GameUtilJni.getSharePath(), "head.png");
		// The file is saved under getSharePath with the url's file name and must equal the served
		// bytes. It is read right after the call, so the download completes before DownloadImage
		// returns.
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(StubServer.FILES, "head.png").toPath()), Files.readAllBytes(img.toPath())));
		GameUtilJni.setHotTag("hot-20");
		// setHotTag stores the tag under KEY_HOT_TAG in HotUpdateTagHelper's preferences.
		assertEquals("hot-20", activity.getSharedPreferences(HotUpdateTagHelper.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(HotUpdateTagHelper.KEY_HOT_TAG, null));
	}

	@Test
	public void oldAccountsGoToEngine() throws Exception {
		File f = new File(sd, "mingyou/accountInfo.txt");
		// Deleted first so the first call reports an empty list. The second call reads both user
		// names from the JSON file written below.
		f.delete();
		GameUtilJni.StartGetOldUserData();
		assertEquals("SendUserData(UserMsgList[])", EngineLog.last("SendUserData"));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "[{\"userName\":\"alice\",\"password\":\"p1\"},{\"userName\":\"bob\",\"password\":\"p2\"}]".getBytes(StandardCharsets.UTF_8));
		GameUtilJni.StartGetOldUserData();
		assertEquals("SendUserData(UserMsgList[alice, bob])", EngineLog.last("SendUserData"));
	}

	@Test
	public void bothLog1WriteLogcatAndTheirFile() throws Exception {
		// Each Log1 is initialised with the activity before e is called. The cocos one appends to
		// ddz2015log.txt, and the comm one appends to microlog.txt and also logs under tag
		// microlog with the tag and message in the text.
		Log1.init(activity);
		Log1.e("T1", "cocos line");
		com.brasalia.comm.util.Log1.init(activity);
		com.brasalia.comm.util.Log1.e("T2", "comm line");
		assertTrue(new String(Files.readAllBytes(new File(sd, "ddz2015log.txt").toPath()), StandardCharsets.UTF_8).contains("cocos line"));
		assertTrue(new String(Files.readAllBytes(new File(sd, "microlog.txt").toPath()), StandardCharsets.UTF_8).contains("comm line"));
		assertTrue(ShadowLog.getLogsForTag("microlog").stream().anyMatch(l -> l.msg.contains("T2") && l.msg.contains("comm line")));
	}

	@Test
	public void rankDialogWritesTheRankPicture() throws Exception {
		RankDialog d = new RankDialog(activity);
		// Showing the dialog sets the image view's drawable and writes qwyx/image1.png to storage.
		d.show();
		assertNotNull(((ImageView) d.findViewById(R.id.ImageView)).getDrawable());
		assertTrue(new File(sd, "qwyx/image1.png").length() > 0);
	}
}
